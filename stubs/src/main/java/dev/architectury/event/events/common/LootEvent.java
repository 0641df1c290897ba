// Stand-in for Architectury's LootEvent, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

/** The host posts {@code MODIFY_LOOT_TABLE.invoker().modifyLootTable(key, context, true)} when it loads a loot table. */
public interface LootEvent {
    Event<ModifyLootTable> MODIFY_LOOT_TABLE = EventFactory.of(listeners -> (key, context, builtin) ->
            listeners.forEach(listener -> listener.modifyLootTable(key, context, builtin)));

    @FunctionalInterface
    interface ModifyLootTable {
        void modifyLootTable(ResourceKey<LootTable> key, LootTableModificationContext context, boolean builtin);
    }

    interface LootTableModificationContext {
        void addPool(LootPool.Builder pool);
    }
}
