/*
 * Extends the HakiField entity with two client-synced values, an int colour and a texture-choice
 * flag, and saves both to NBT. Hit and effect logic is passed straight through to HakiField.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public final class CosmicAuraField extends HakiField {
    /**
     * These are registered as synced entity data so the client sees the values set on the server.
     */
    private static final EntityDataAccessor<Integer> AURA_COLOR =
            SynchedEntityData.defineId(CosmicAuraField.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> TRANSCENDENCE_TEXTURE =
            SynchedEntityData.defineId(CosmicAuraField.class, EntityDataSerializers.BOOLEAN);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CosmicAuraField(EntityType<? extends Projectile> type, Level level) {
        super((EntityType) type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are defined after super so the parent's entries are already registered. The
        // colour starts at -1 and the flag at false.
        builder.define(AURA_COLOR, -1);
        builder.define(TRANSCENDENCE_TEXTURE, false);
    }

    public int getAuraColor() {
        return this.entityData.get(AURA_COLOR);
    }

    public void setAuraColor(int argb) {
        this.entityData.set(AURA_COLOR, argb);
    }

    public boolean usesTranscendenceTexture() {
        return this.entityData.get(TRANSCENDENCE_TEXTURE);
    }

    public void setTranscendenceTexture(boolean value) {
        this.entityData.set(TRANSCENDENCE_TEXTURE, value);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return super.canHitEntity(entity);
    }

    @Override
    protected void hitTarget(boolean firstHit) {
        super.hitTarget(firstHit);
    }

    @Override
    public void applyEffect(LivingEntity target, boolean firstHit) {
        super.applyEffect(target, firstHit);
    }

    public void spawnAmbientParticles() {
        // Intentionally spawns no ambient particles.
    }

    @Override
    public void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putInt("AuraColor", this.getAuraColor());
        nbt.putBoolean("TranscendenceTexture", this.usesTranscendenceTexture());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        // AuraColor is only overwritten when the key exists, so old saves keep the -1 default. The
        // flag is read unconditionally, and getBoolean yields false when the key is absent.
        if (nbt.contains("AuraColor")) {
            this.setAuraColor(nbt.getInt("AuraColor"));
        }
        this.setTranscendenceTexture(nbt.getBoolean("TranscendenceTexture"));
    }
}
