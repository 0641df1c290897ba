/*
 * Defines a player's Avatar body, which stays unconscious and AI-less until it is given a state,
 * then acts on the server every fifth tick. A loyal body keeps near its online owner, teleports
 * back when far or in another level, and attacks its current target. A rogue body runs from its
 * former owner. Appearance and Harem flag are synced to clients. State, epoch and expiry time are
 * saved with the entity and restored on load.
 */
package com.jz.jeremistensura.avatar;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * An Avatar body: unconscious and stationary until its owner designates a consciousness (appearance and sealed
 * skill); loyal bodies follow and fight for the owner, rogue ones flee, Harem bodies expire.
 */
public class AvatarEntity extends CloneEntity {
    /**
     * State codes kept in state and saved under AvatarState; setState turns AI off only for
     * UNCONSCIOUS.
     */
    public static final int UNCONSCIOUS = 0;
    public static final int LOYAL = 1;
    public static final int ROGUE = 2;
    /**
     * Synced so the client renderer can pick a skin from the appearance name and the fixed texture
     * for Harem bodies.
     */
    private static final EntityDataAccessor<String> DATA_APPEARANCE =
            SynchedEntityData.defineId(AvatarEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_HAREM =
            SynchedEntityData.defineId(AvatarEntity.class, EntityDataSerializers.BOOLEAN);
    int state = UNCONSCIOUS;
    /**
     * The owner's epoch when the body was spawned; AvatarManager compares it with the current
     * epoch to discard bodies made before an owner death.
     */
    int epoch;
    /**
     * Game time at which the body is discarded; 0 means it never expires.
     */
    long expiresAt;
    /**
     * Game time before which a loyal body will not strike again.
     */
    private long nextAttack;

    public AvatarEntity(EntityType<? extends AvatarEntity> type, Level level) {
        super(type, level);
        // Bodies never despawn and start unconscious with AI off until designated.
        setPersistenceRequired();
        setNoAi(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_APPEARANCE, "");
        builder.define(DATA_HAREM, false);
    }

    public String appearanceName() {
        return this.entityData.get(DATA_APPEARANCE);
    }

    void setAppearanceName(String name) {
        // Null is stored as an empty string, so readers can call isBlank without a null check.
        this.entityData.set(DATA_APPEARANCE, name == null ? "" : name);
    }

    public boolean isHarem() {
        return this.entityData.get(DATA_HAREM);
    }

    void setHarem(boolean harem) {
        this.entityData.set(DATA_HAREM, harem);
    }

    public int state() {
        return state;
    }

    void setState(int state) {
        this.state = state;
        // Deriving noAi from the state here also restores it when readAdditionalSaveData calls
        // this on load.
        setNoAi(state == UNCONSCIOUS);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Logic runs only on the server and only every fifth tick, so range and cooldown checks
        // are coarse.
        if (!(level() instanceof ServerLevel level) || tickCount % 5 != 0) return;
        // Expiry comes first so an expired body does nothing else; expiresAt of 0 skips the check.
        if (expiresAt > 0L && level.getGameTime() >= expiresAt) {
            discard();
            return;
        }
        // The owner counts only while online; an offline owner leaves loyal bodies idle.
        ServerPlayer owner = getOwnerUUID() == null ? null : level.getServer().getPlayerList().getPlayer(getOwnerUUID());
        if (state == ROGUE) {
            if (owner != null && owner.level() == level && distanceToSqr(owner) < 16.0 * 16.0) {
                // Flees toward the owner's position mirrored through the body: avatar x 10 and
                // owner x 4 give a goal at x 16.
                getNavigation().moveTo(getX() * 2.0 - owner.getX(), getY(), getZ() * 2.0 - owner.getZ(), 1.4);
            }
            return;
        }
        if (state != LOYAL || owner == null) return;
        // Beyond 48 blocks or in another level, the body is placed one block off the owner on x
        // and z instead of pathing there.
        if (owner.level() != level || distanceToSqr(owner) > 48.0 * 48.0) {
            teleportTo(owner.serverLevel(), owner.getX() + 1.0, owner.getY(), owner.getZ() + 1.0, Set.of(), getYRot(), 0.0F);
            return;
        }
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            getNavigation().moveTo(target, 1.2);
            // Within 3 blocks and off cooldown it hits; the next hit waits 20 game ticks, checked
            // on the 5-tick rhythm.
            if (distanceToSqr(target) <= 3.0 * 3.0 && level.getGameTime() >= nextAttack) {
                nextAttack = level.getGameTime() + 20L;
                doHurtTarget(target);
            }
        } else if (distanceToSqr(owner) > 6.0 * 6.0) {
            getNavigation().moveTo(owner, 1.2);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Appearance", appearanceName());
        tag.putBoolean("Harem", isHarem());
        tag.putInt("AvatarState", state);
        tag.putInt("Epoch", epoch);
        tag.putLong("ExpiresAt", expiresAt);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAppearanceName(tag.getString("Appearance"));
        setHarem(tag.getBoolean("Harem"));
        // Missing tags read as 0, so an untagged body loads unconscious.
        setState(tag.getInt("AvatarState"));
        epoch = tag.getInt("Epoch");
        expiresAt = tag.getLong("ExpiresAt");
    }
}
