// Stand-in for Minecraft's ItemLike, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
