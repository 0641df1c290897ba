// Stand-in for Minecraft's GameType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

public enum GameType {
}
