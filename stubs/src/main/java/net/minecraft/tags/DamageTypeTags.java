// Stand-in for Minecraft's DamageTypeTags, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.tags;

public class DamageTypeTags {
}
