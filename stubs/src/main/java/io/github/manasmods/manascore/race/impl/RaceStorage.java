// Stand-in for ManasCore's RaceStorage, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.api.EntityStorage;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceEvents;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** The race of one living entity: set (posting SET_RACE, swapping the races' attribute modifiers), ticked and told of damage. */
public class RaceStorage extends EntityStorage<LivingEntity> {
    private static final Map<UUID, RaceStorage> STORAGES = newMap();
    private ManasRaceInstance race;

    public static RaceStorage of(LivingEntity entity) {
        return of(STORAGES, entity, RaceStorage::new);
    }

    public static Optional<RaceStorage> existing(LivingEntity entity) {
        if (STORAGES.containsKey(entity.getUUID()) || entity.getPersistentData().contains("ManasCoreRace")) return Optional.of(of(entity));
        return Optional.empty();
    }

    @Override
    protected String key() {
        return "ManasCoreRace";
    }

    @Override
    protected void load(CompoundTag tag) {
        race = tag.contains("race") ? ManasRaceInstance.fromNBT(tag.getCompound("race")) : null;
    }

    @Override
    protected void save(CompoundTag tag) {
        if (race != null) {
            tag.put("race", race.toNBT());
            race.resetDirty();
        }
    }

    /** The race's attribute modifiers stay on its bearer across respawn and relog. */
    @Override
    protected void attached() {
        if (race != null) race.getRace().applyAttributeModifiers(owner);
    }

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    public boolean setRace(ManasRace next, boolean resetExistence, Component reason) {
        return setRace(next.createDefaultInstance(), resetExistence, reason);
    }

    /** Replaces the race unless a SET_RACE listener refuses; an evolution when the new race follows the old one. */
    public boolean setRace(ManasRaceInstance next, boolean resetExistence, Component reason) {
        ManasRaceInstance previous = race;
        Changeable<ManasRaceInstance> chosen = Changeable.of(next);
        Changeable<Boolean> reset = Changeable.of(resetExistence);
        Changeable<MutableComponent> why = Changeable.of(reason.copy());
        if (!RaceEvents.SET_RACE.post(l -> l.set(previous, owner, chosen, false, reset, why)) || chosen.isEmpty()) return false;
        race = chosen.get();
        boolean evolution = previous != null && previous.getRace().getNextEvolutions(previous, owner).contains(race.getRace());
        if (previous != null) previous.getRace().removeAttributeModifiers(owner);
        race.getRace().applyAttributeModifiers(owner);
        if (evolution) previous.getRace().onRaceEvolution(previous, owner, race);
        race.getRace().onRaceSet(race, owner);
        markDirty();
        return true;
    }

    public void tick() {
        if (race == null) return;
        if (race.getRace().canTick(race, owner)) race.getRace().onTick(race, owner);
        if (race.isDirty()) markDirty();
    }

    public static boolean onHurt(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        Optional<RaceStorage> storage = existing(entity);
        ManasRaceInstance race = storage.map(s -> s.race).orElse(null);
        return race == null || race.getRace().onHurt(race, entity, source, amount);
    }
}
