// Stand-in for Minecraft's ShulkerBoxBlock, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }
}
