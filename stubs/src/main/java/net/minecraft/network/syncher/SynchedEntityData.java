// Stand-in for Minecraft's SynchedEntityData, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
