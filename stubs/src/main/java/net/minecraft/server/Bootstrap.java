// Stand-in for Minecraft's Bootstrap, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Registers the vanilla blocks, items, effects, attributes and entity types the stand-ins name. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Only loads these classes; Minecraft's also freezes registries.
        Blocks.AIR.defaultBlockState();
        Items.AIR.getDefaultInstance();
        MobEffects.LUCK.value();
        Attributes.MAX_HEALTH.value();
        EntityType.PLAYER.getCategory();
    }
}
