// Stand-in for Tensura's SmithingSchematicItem, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends Item {
    public SmithingSchematicItem() {
        super(new Properties().stacksTo(1));
    }
}
