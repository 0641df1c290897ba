// Stand-in for Minecraft's AttributeModifier, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
