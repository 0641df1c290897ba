// Stand-in for Tensura's ResetScrollItem, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class ResetScrollItem extends Item {
    public ResetScrollItem(Properties properties) {
        super(properties);
    }
}
