/*
 * Creates an empty DeferredRegister for block entity types in the jeremis_tensura namespace, which
 * init attaches to the given event bus.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entity registration; no block of the mod uses one yet. */
public final class ModBlockEntities {
    private ModBlockEntities() {
    }

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jeremis_tensura");

    /**
     * Call once, with the mod's event bus.
     */
    public static void init(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
