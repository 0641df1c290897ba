// Stand-in for Minecraft's EnderDragon, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
