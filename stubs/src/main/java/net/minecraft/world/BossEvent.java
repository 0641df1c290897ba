// Stand-in for Minecraft's BossEvent, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public class BossEvent {
}
