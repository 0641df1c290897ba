// Stand-in for Minecraft's Unbreakable, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
