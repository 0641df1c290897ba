/*
 * Keeps a non-colliding, invulnerable entity pinned beside a held target and plays a GeckoLib
 * animation that switches from restraining to releasing. bind stores the caster and target UUIDs
 * in synced data and snaps the entity into place. Each server tick looks the target up again and
 * follows it while it is alive and AbyssalAuthorityManager.isHardGraspedBy still reports it held
 * by the stored owner; otherwise the tick starts the release. Once releasing, the entity counts
 * RELEASE_TICKS and then discards itself. The synced RELEASING flag picks the client animation,
 * and all of this state is written to NBT so a reload resumes it.
 */
package com.jz.jeremistensura.skill;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class AbyssalTentacleEntity extends Entity implements GeoEntity {
    /**
     * Distance in blocks between the target's position and the tentacle, measured along the yaw
     * captured in bind.
     */
    private static final double GRAB_CENTER_OFFSET = 0.9;
    /**
     * Owner and target are kept as optional UUIDs rather than entity references. Both stay empty
     * until bind or a save load fills them.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET = SynchedEntityData.defineId(AbyssalTentacleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(AbyssalTentacleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Synced so the client-side animation controller can read it; releaseTicks is not synced and
     * only advances on the server.
     */
    private static final EntityDataAccessor<Boolean> RELEASING = SynchedEntityData.defineId(AbyssalTentacleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Plays emerge, then grab, once each, then loops hold until the release flag flips.
     */
    private static final RawAnimation RESTRAIN = RawAnimation.begin()
            .thenPlay("animation.squid_tentacle.emerge")
            .thenPlay("animation.squid_tentacle.grab")
            .thenLoop("animation.squid_tentacle.hold");
    /**
     * The retract step uses thenPlayAndHold, so it freezes on its last frame while the removal
     * countdown finishes.
     */
    private static final RawAnimation RELEASE = RawAnimation.begin()
            .thenPlay("animation.squid_tentacle.release")
            .thenPlayAndHold("animation.squid_tentacle.retract");
    /**
     * Server ticks spent releasing before discard.
     */
    private static final int RELEASE_TICKS = 47;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts only while releasing; bind and beginRelease reset it, and it is saved so a reload
     * does not restart the countdown.
     */
    private int releaseTicks;

    public AbyssalTentacleEntity(EntityType<? extends AbyssalTentacleEntity> type, Level level) {
        super(type, level);
        // Without collision or gravity, the position set in follow is not moved by blocks or
        // falling; invulnerability keeps damage from removing it.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TARGET, Optional.empty());
        builder.define(OWNER, Optional.empty());
        builder.define(RELEASING, false);
    }

    /**
     * Null arguments are ignored. Clearing RELEASING lets a tentacle that had begun releasing be
     * bound again.
     */
    public void bind(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) {
            return;
        }
        this.entityData.set(OWNER, Optional.of(caster.getUUID()));
        this.entityData.set(TARGET, Optional.of(target.getUUID()));
        this.entityData.set(RELEASING, false);
        this.releaseTicks = 0;
        float anchorYaw = target.getYRot();
        this.setYRot(anchorYaw);
        // Setting the previous yaw too means the new facing is not blended from an old one.
        this.yRotO = anchorYaw;
        follow(target);
    }

    /**
     * True only when both arguments are non-null and both stored UUIDs are present and equal; an
     * empty Optional fails the filter.
     */
    public boolean belongsTo(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null
                && this.entityData.get(OWNER).filter(caster.getUUID()::equals).isPresent()
                && this.entityData.get(TARGET).filter(target.getUUID()::equals).isPresent();
    }

    /**
     * Idempotent, so repeated calls during release do not reset the counter and stretch the
     * countdown.
     */
    public void beginRelease() {
        if (this.entityData.get(RELEASING)) {
            return;
        }
        this.entityData.set(RELEASING, true);
        this.releaseTicks = 0;
    }

    public boolean isReleasing() {
        return this.entityData.get(RELEASING);
    }

    @Override
    public void tick() {
        super.tick();
        // Reasserted every tick and motion zeroed, so the entity only moves through follow.
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);
        // Clients run just the base tick and animation; following, release and removal are decided
        // on the server.
        if (this.level().isClientSide()) {
            return;
        }
        if (isReleasing()) {
            // Pre-increment from 0 means discard happens on the 47th releasing tick.
            if (++this.releaseTicks >= RELEASE_TICKS) {
                this.discard();
            }
            return;
        }
        Optional<UUID> targetId = this.entityData.get(TARGET);
        Optional<UUID> ownerId = this.entityData.get(OWNER);
        // findLiving yields null outside a ServerLevel, or when the UUID is not loaded or is not a
        // living entity.
        LivingEntity target = targetId.map(this::findLiving).orElse(null);
        // Any failed check starts the release instead of discarding at once, so the release
        // animation gets to play.
        if (target == null || !target.isAlive() || ownerId.isEmpty() || !AbyssalAuthorityManager.isHardGraspedBy(target, ownerId.get())) {
            beginRelease();
            return;
        }
        follow(target);
    }

    private LivingEntity findLiving(UUID id) {
        return this.level() instanceof ServerLevel level && id != null && level.getEntity(id) instanceof LivingEntity living
                ? living : null;
    }

    private void follow(LivingEntity target) {
        // Uses the tentacle's own yaw, fixed at bind, not the target's current yaw. Yaw 0 gives
        // cos 1 and sin 0, so the tentacle sits 0.9 blocks toward negative X; yaw 90 puts it 0.9
        // blocks toward negative Z, and 0.03 below the target's Y.
        double yaw = Math.toRadians(this.getYRot());
        double inwardX = Math.cos(yaw);
        double inwardZ = Math.sin(yaw);
        this.setPos(target.getX() - inwardX * GRAB_CENTER_OFFSET,
                target.getY() - 0.03,
                target.getZ() - inwardZ * GRAB_CENTER_OFFSET);
    }

    /**
     * Not pickable, so ray picks and crosshair selection pass through it.
     */
    @Override
    public boolean isPickable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Absent keys leave the current value, which is empty on a freshly created entity.
        if (tag.hasUUID("Target")) {
            this.entityData.set(TARGET, Optional.of(tag.getUUID("Target")));
        }
        if (tag.hasUUID("Owner")) {
            this.entityData.set(OWNER, Optional.of(tag.getUUID("Owner")));
        }
        // Missing keys read as false and 0, so an old save without them loads as actively holding.
        this.entityData.set(RELEASING, tag.getBoolean("Releasing"));
        this.releaseTicks = tag.getInt("ReleaseTicks");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only present UUIDs are written, matching the hasUUID checks on load.
        this.entityData.get(TARGET).ifPresent(id -> tag.putUUID("Target", id));
        this.entityData.get(OWNER).ifPresent(id -> tag.putUUID("Owner", id));
        tag.putBoolean("Releasing", isReleasing());
        tag.putInt("ReleaseTicks", this.releaseTicks);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller re-evaluates the synced flag on each pass, with a 2-tick transition, so
        // release starts as soon as RELEASING arrives.
        controllers.add(new AnimationController<>(this, "abyssal_tentacle", 2,
                state -> state.setAndContinue(isReleasing() ? RELEASE : RESTRAIN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }
}
