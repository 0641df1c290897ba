// Stand-in for Minecraft's WitherBoss, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
