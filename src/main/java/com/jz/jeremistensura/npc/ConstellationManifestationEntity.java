/*
 * Defines a persistent pathfinding mob whose only extra state is a Constellation id string. The id
 * is synced to clients through entity data and kept in the save tag under "ConstellationId".
 * defineSynchedData registers the id with an empty default, and the getter and setter read and
 * write it. The save and load overrides round-trip it, and loading goes through
 * setConstellationId, so a missing tag still leaves the empty string.
 */
package com.jz.jeremistensura.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The body of an NPC Constellation: a boss, a Subway opponent, a linked sponsor or a player's manifestation. */
public class ConstellationManifestationEntity extends PathfinderMob {
    /**
     * The accessor is bound to this class; defineSynchedData must define it before
     * getConstellationId or setConstellationId touch entityData.
     */
    private static final EntityDataAccessor<String> DATA_CONSTELLATION =
            SynchedEntityData.defineId(ConstellationManifestationEntity.class, EntityDataSerializers.STRING);

    public ConstellationManifestationEntity(EntityType<? extends ConstellationManifestationEntity> type, Level level) {
        super(type, level);
        // Stops the mob from despawning when no player is nearby, so a manifestation stays where
        // it was spawned.
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CONSTELLATION, "");
    }

    @Override
    protected void registerGoals() {
        // Priority 0 keeps it afloat in water before anything else runs, and priority 7 turns it
        // to face players within 16 blocks. No movement or attack goals are added, so it only
        // moves under physics.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
    }

    public String getConstellationId() {
        return this.entityData.get(DATA_CONSTELLATION);
    }

    public void setConstellationId(String id) {
        // Null is stored as the empty string, so the synced value and the saved "ConstellationId"
        // are never null.
        this.entityData.set(DATA_CONSTELLATION, id == null ? "" : id);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ConstellationId", getConstellationId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setConstellationId(tag.getString("ConstellationId"));
    }
}
