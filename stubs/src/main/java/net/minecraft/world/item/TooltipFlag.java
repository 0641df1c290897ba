// Stand-in for Minecraft's TooltipFlag, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
