// Stand-in for Minecraft's SavedData, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
