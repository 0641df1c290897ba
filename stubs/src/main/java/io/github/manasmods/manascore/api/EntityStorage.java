// Stand-in for ManasCore's per-entity storage attachment, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Data kept per entity: one object per UUID (so it outlives a relog in the console session), loaded from and saved to
 * the entity's persistent data under {@link #key()} (so it follows the entity wherever the host saves that data).
 */
public abstract class EntityStorage<E extends Entity> {
    protected E owner;

    protected abstract String key();

    protected abstract void load(CompoundTag tag);

    protected abstract void save(CompoundTag tag);

    /** Fills a storage that the entity had no saved data for. */
    protected void init() {
    }

    public E getOwner() {
        return owner;
    }

    public void markDirty() {
        CompoundTag tag = new CompoundTag();
        save(tag);
        owner.getPersistentData().put(key(), tag);
    }

    protected static <E extends Entity, S extends EntityStorage<E>> S of(Map<UUID, S> storages, E entity, Supplier<S> factory) {
        S storage = storages.get(entity.getUUID());
        if (storage == null) {
            storage = factory.get();
            storage.owner = entity;
            if (entity.getPersistentData().contains(storage.key())) {
                storage.load(entity.getPersistentData().getCompound(storage.key()));
            } else {
                storage.init();
            }
            storages.put(entity.getUUID(), storage);
            storage.attached();
        } else if (storage.owner != entity) {
            storage.owner = entity;
            storage.markDirty();
            storage.attached();
        }
        return storage;
    }

    /** Called when the storage meets its entity (loaded, or a respawned player): what the entity itself does not keep. */
    protected void attached() {
    }

    protected static <S> Map<UUID, S> newMap() {
        return new HashMap<>();
    }
}
