/*
 * A flying GeckoLib NPC whose behaviour is driven by NpcDokkaebiManager, which the server tick and
 * player interaction call into, while the entity keeps the per-NPC state the manager reads and
 * writes: target player, refusal count, cooldown ticks, member and escort sets, and the
 * retaliation target. Combat stats and Tensura existence values are reasserted on spawn, every 100
 * ticks and on load. Damage is gated through hurt, die and setHealth so that health cannot drop
 * below 1 except on a qualifying final blow. A synced integer selects the client animation and is
 * reset on the server once its game-time deadline passes.
 */
package com.jz.jeremistensura.starstream;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class NpcDokkaebiEntity extends PathfinderMob implements GeoEntity {
   public static final double EXISTENCE_POINTS = 1_000_0000D;
   public static final double MAX_SPIRITUAL_HEALTH = 100_000D;
   public static final double MAX_PHYSICAL_HEALTH = 20_000D;
   /**
    * Synced animation selector: 0 means automatic idle or fly, 2 wave, 3 laugh; read by the client
    * controller in registerControllers.
    */
   private static final EntityDataAccessor<Integer> ANIMATION_STATE = SynchedEntityData.defineId(NpcDokkaebiEntity.class, EntityDataSerializers.INT);
   private static final RawAnimation SPAWN = RawAnimation.begin().thenPlayAndHold("animation.dokkaebi.spawn");
   private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.dokkaebi.idle_hover");
   private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.dokkaebi.fly_follow");
   private static final RawAnimation WAVE = RawAnimation.begin().thenPlay("animation.dokkaebi.wave").thenLoop("animation.dokkaebi.idle_hover");
   private static final RawAnimation LAUGH = RawAnimation.begin().thenPlay("animation.dokkaebi.laugh").thenLoop("animation.dokkaebi.idle_hover");
   private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
   /**
    * Default name that initializeName falls back to for null or blank input.
    */
   private String dokkaebiName = "Dokkaebi";
   private UUID targetPlayer;
   /**
    * Count of offers the current target player has refused; reset whenever the target changes to a
    * different player or is cleared.
    */
   private int refusedOffers;
   private long nextOfferTick;
   /**
    * Game time at which the animation state reverts to 0; 0 means no timed animation is running.
    */
   private long animationUntil;
   /**
    * LinkedHashSet keeps insertion order, so join writes the UUIDs in the order they were added
    * and read restores that order.
    */
   private final Set<UUID> members = new LinkedHashSet<>();
   private final Set<UUID> escorts = new LinkedHashSet<>();
   private UUID retaliationTarget;
   private long nextShrineTick;
   private long nextMercilessTick;
   private long nextMeleeTick;
   /**
    * Both flags are set only while hurt runs and are cleared in its finally block; die and
    * setHealth consult them.
    */
   private boolean authorizedLethalDamage;
   private boolean allowFinalDeath;

   /**
    * Persistence is required so the NPC never despawns naturally; noPhysics lets it pass through
    * blocks while it flies.
    */
   public NpcDokkaebiEntity(EntityType<? extends NpcDokkaebiEntity> type, Level level) { super(type, level); this.setNoGravity(true); this.setInvulnerable(false); this.noPhysics = true; this.setPersistenceRequired(); }
   public static AttributeSupplier.Builder createAttributes() { return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, MAX_PHYSICAL_HEALTH).add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, MAX_SPIRITUAL_HEALTH).add(Attributes.ATTACK_DAMAGE, 500D).add(Attributes.ARMOR, 30D).add(Attributes.ARMOR_TOUGHNESS, 20D).add(Attributes.KNOCKBACK_RESISTANCE, 1D).add(Attributes.MOVEMENT_SPEED, 0.42D).add(Attributes.FLYING_SPEED, 0.55D).add(Attributes.FOLLOW_RANGE, 96D); }
   /**
    * Left empty so no vanilla AI goals run; movement comes only from flyToward and the manager.
    */
   protected void registerGoals() {}
   @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(ANIMATION_STATE, 0); }

   @Override
   public void tick() {
      // Gravity and noPhysics are reapplied every tick after super.tick, so anything that changes
      // them is undone within one tick.
      super.tick();
      this.setNoGravity(true);
      this.noPhysics = true;
      if (this.level().isClientSide()) return;
      // On tick 1 the stats are refilled; every 100 ticks after that they are only reasserted,
      // topping up pools that reached zero.
      if (this.tickCount == 1 || this.tickCount % 100 == 0) this.initializeCombatStats(this.tickCount == 1);
      NpcDokkaebiManager.tickEntity(this);
      // Once the deadline set by setAnimation passes, the synced state drops back to 0 so the
      // client resumes idle or fly.
      if (this.animationUntil > 0L && this.level().getGameTime() >= this.animationUntil) {
         this.animationUntil = 0L;
         this.entityData.set(ANIMATION_STATE, 0);
      }
   }

   /**
    * Steers toward a point 2.7 blocks above the player by blending velocity; it does nothing if
    * the player is null or in another level.
    */
   public void flyToward(ServerPlayer player) {
      if (player == null || player.level() != this.level()) return;
      Vec3 destination = player.position().add(0D, 2.7D, 0D);
      Vec3 offset = destination.subtract(this.position());
      double distance = offset.length();
      // Within 5 blocks the NPC only damps its velocity by 0.55 each call, so it settles into a
      // hover near the player.
      if (distance > 5D) {
         // Speed grows with distance and caps at 0.48: at 20 blocks it is 0.18 + 0.16 = 0.34; from
         // 37.5 blocks onward the 0.48 cap applies.
         Vec3 wanted = offset.normalize().scale(Math.min(0.48D, 0.18D + distance * 0.008D));
         // Keeps 55% of the old velocity and adds 45% of the wanted one, so turns are smoothed
         // over several ticks rather than instant.
         this.setDeltaMovement(this.getDeltaMovement().scale(0.55D).add(wanted.scale(0.45D)));
         // Yaw is derived from the horizontal offset using Minecraft's convention, in which a yaw
         // of 0 faces +Z.
         this.setYRot((float)Math.toDegrees(Math.atan2(-offset.x, offset.z)));
      } else this.setDeltaMovement(this.getDeltaMovement().scale(0.55D));
   }

   public void initializeName(String name) {
      // Null or blank names fall back to the default, which is also what happens on load when the
      // tag has no name.
      this.dokkaebiName = name == null || name.isBlank() ? "Dokkaebi" : name;
      this.setCustomName(Component.literal(this.dokkaebiName).withStyle(ChatFormatting.AQUA));
      this.setCustomNameVisible(true);
   }
   public String dokkaebiName() { return this.dokkaebiName; }
   public UUID targetPlayerId() { return this.targetPlayer; }
   /**
    * A null id clears the target. Re-targeting the same player keeps the refusal count, while a
    * different player resets it; either way the next offer becomes due at the current game time.
    */
   public void setTargetPlayer(UUID id) { if (id == null) { this.clearTargetPlayer(); return; } if (!id.equals(this.targetPlayer)) this.refusedOffers = 0; this.targetPlayer = id; this.nextOfferTick = this.level().getGameTime(); }
   public void clearTargetPlayer() { this.targetPlayer = null; this.refusedOffers = 0; this.nextOfferTick = 0L; }
   public int refusedOffers() { return this.refusedOffers; }
   /**
    * Increments first and returns the new count, so the first refusal returns 1.
    */
   public int recordRefusal() { return ++this.refusedOffers; }
   public long nextOfferTick() { return this.nextOfferTick; }
   public void setNextOfferTick(long value) { this.nextOfferTick = value; }
   /**
    * Returns immutable copies, so callers cannot change the internal sets except through the add
    * and remove methods.
    */
   public Set<UUID> members() { return Set.copyOf(this.members); }
   public Set<UUID> escorts() { return Set.copyOf(this.escorts); }
   public void addMember(UUID id) { if (id != null) this.members.add(id); }
   public void removeMember(UUID id) { if (id != null) this.members.remove(id); }
   public void addEscort(UUID id) { if (id != null) this.escorts.add(id); }
   public UUID retaliationTargetId() { return this.retaliationTarget; }
   public void setRetaliationTarget(UUID id) { this.retaliationTarget = id; }
   public void clearRetaliationTarget() { this.retaliationTarget = null; }
   public long nextShrineTick() { return this.nextShrineTick; }
   public void setNextShrineTick(long value) { this.nextShrineTick = value; }
   public long nextMercilessTick() { return this.nextMercilessTick; }
   public void setNextMercilessTick(long value) { this.nextMercilessTick = value; }
   public long nextMeleeTick() { return this.nextMeleeTick; }
   public void setNextMeleeTick(long value) { this.nextMeleeTick = value; }

   /**
    * Forces base max health and spiritual health back to the constants and sets the EP, magicule
    * and aura maximums; refill also restores the current pools and physical health to full.
    */
   public void initializeCombatStats(boolean refill) {
      AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
      if (hp != null && Math.abs(hp.getBaseValue() - MAX_PHYSICAL_HEALTH) > 0.001D) hp.setBaseValue(MAX_PHYSICAL_HEALTH);
      AttributeInstance shp = this.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
      if (shp != null && Math.abs(shp.getBaseValue() - MAX_SPIRITUAL_HEALTH) > 0.001D) shp.setBaseValue(MAX_SPIRITUAL_HEALTH);
      try {
         EnergyHelper.setBaseMaxEP(this, EXISTENCE_POINTS);
         EnergyHelper.setMaxMagicule(this, EXISTENCE_POINTS);
         EnergyHelper.setMaxAura(this, EXISTENCE_POINTS);
         IExistence existence = TensuraStorages.getExistenceFrom(this);
         existence.setEP(EXISTENCE_POINTS);
         // Without refill, magicule and aura are restored only once they are depleted to zero or
         // below, so partial drain persists between the 100-tick checks.
         if (refill || existence.getMagicule() <= 0D) existence.setMagicule(EXISTENCE_POINTS);
         if (refill || existence.getAura() <= 0D) existence.setAura(EXISTENCE_POINTS);
         // Spiritual health is refilled when it is zero or below and clamped down when it is above
         // the maximum; values in between are left as they are.
         if (refill || existence.getSpiritualHealth() <= 0D) existence.setSpiritualHealth(MAX_SPIRITUAL_HEALTH); else if (existence.getSpiritualHealth() > MAX_SPIRITUAL_HEALTH) existence.setSpiritualHealth(MAX_SPIRITUAL_HEALTH);
         existence.setSkippingEPDrop(true);
         existence.markDirty();
      } catch (RuntimeException ignored) {}
      // Runs even if the existence calls threw, because the catch above swallows RuntimeException.
      if (refill) this.setHealth(this.getMaxHealth());
   }

   public void playOfferAnimation() { this.setAnimation(2, 34L); }
   public void playBountyAnimation() { this.setAnimation(3, 32L); }
   /**
    * Duration is in game ticks: the offer animation is 34 and the bounty animation 32, after which
    * tick resets the state.
    */
   private void setAnimation(int state, long duration) { this.entityData.set(ANIMATION_STATE, state); this.animationUntil = this.level().getGameTime() + duration; }

   @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
      // Only main-hand server interactions reach the manager; vanilla fires interact once per
      // hand, so this avoids handling one click twice.
      if (!this.level().isClientSide() && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) NpcDokkaebiManager.interact(serverPlayer, this);
      // SUCCESS on the client plays the arm swing, and CONSUME on the server stops further
      // interaction processing.
      return this.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
   }

   /**
    * Member and escort sets are stored as semicolon-joined strings; a null target or retaliation
    * UUID is simply omitted.
    */
   @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putString("DokkaebiName", this.dokkaebiName); if (this.targetPlayer != null) tag.putUUID("TargetPlayer", this.targetPlayer); tag.putInt("RefusedOffers", this.refusedOffers); tag.putLong("NextOfferTick", this.nextOfferTick); tag.putLong("AnimationUntil", this.animationUntil); tag.putString("Members", join(this.members)); tag.putString("Escorts", join(this.escorts)); if (this.retaliationTarget != null) tag.putUUID("RetaliationTarget", this.retaliationTarget); tag.putLong("NextShrineTick", this.nextShrineTick); tag.putLong("NextMercilessTick", this.nextMercilessTick); tag.putLong("NextMeleeTick", this.nextMeleeTick); }
   /**
    * Ends with initializeCombatStats(false), so a loaded NPC gets its maximums reapplied without
    * refilling its current pools.
    */
   @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); this.initializeName(tag.getString("DokkaebiName")); this.targetPlayer = tag.hasUUID("TargetPlayer") ? tag.getUUID("TargetPlayer") : null; this.refusedOffers = Math.max(0, tag.getInt("RefusedOffers")); this.nextOfferTick = tag.getLong("NextOfferTick"); this.animationUntil = tag.getLong("AnimationUntil"); this.members.clear(); this.members.addAll(read(tag.getString("Members"))); this.escorts.clear(); this.escorts.addAll(read(tag.getString("Escorts"))); this.retaliationTarget = tag.hasUUID("RetaliationTarget") ? tag.getUUID("RetaliationTarget") : null; this.nextShrineTick = tag.getLong("NextShrineTick"); this.nextMercilessTick = tag.getLong("NextMercilessTick"); this.nextMeleeTick = tag.getLong("NextMeleeTick"); this.initializeCombatStats(false); }

   // Only qualified player attacks land; huge or non-finite hits are capped so they can never kill outright.
   @Override public boolean hurt(DamageSource source, float amount) { ServerPlayer attacker = NpcDokkaebiManager.qualifiedAttacker(source); if (attacker == null || amount <= 0.0F) return false; NpcDokkaebiManager.onAuthorizedAttack(this, attacker); float safe = Float.isFinite(amount) ? amount : Float.MAX_VALUE; boolean executeSized = !Float.isFinite(amount) || amount >= this.getMaxHealth() * 9.0F; if (executeSized) safe = Math.min(this.getMaxHealth() * 0.25F, Math.max(0.0F, this.getHealth() - 1.0F)); if (safe <= 0.0F) return false; this.authorizedLethalDamage = true; this.allowFinalDeath = !executeSized && this.getHealth() <= 1.0F; try { this.invulnerableTime = 0; return super.hurt(source, safe); } finally { this.authorizedLethalDamage = false; this.allowFinalDeath = false; } }
   /**
    * Death proceeds only inside hurt when the NPC already had at most 1 health and the hit was not
    * execute-sized. Every other death request is dropped, including execute-sized hits, which hurt
    * caps at a quarter of max health and at one less than current health.
    */
   @Override public void die(DamageSource source) { if (this.authorizedLethalDamage && this.allowFinalDeath) super.die(source); }
   /**
    * On the server, any attempt to set health to zero or below becomes 1 unless a final death is
    * allowed; client-side values pass through unchanged.
    */
   @Override public void setHealth(float health) { if (!this.allowFinalDeath && health <= 0.0F && this.level() != null && !this.level().isClientSide()) { super.setHealth(1.0F); return; } super.setHealth(health); }
   /**
    * Kill requests, such as the /kill command, are ignored.
    */
   @Override public void kill() {}
   /**
    * Rejects every mob effect, so neither potions nor status effects ever apply.
    */
   @Override public boolean canBeAffected(MobEffectInstance effect) { return false; }
   @Override public boolean isPushable() { return false; }
   /**
    * The manager is notified only for destroying removals such as kill or discard, not for
    * unloading or changing dimension.
    */
   @Override public void remove(Entity.RemovalReason reason) { if (!this.level().isClientSide() && reason.shouldDestroy()) NpcDokkaebiManager.onDestroyed(this); super.remove(reason); }

   @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
      // A three-tick transition smooths switches between the animations chosen below.
      controllers.add(new AnimationController<>(this, "dokkaebi", 3, state -> {
         // The spawn animation holds for the first 17 ticks, before any synced state is
         // considered.
         if (this.tickCount < 17) return state.setAndContinue(SPAWN);
         // With no timed animation, FLY plays when horizontal speed squared exceeds 0.002, roughly
         // 0.045 blocks per tick; otherwise IDLE plays.
         RawAnimation animation = switch (this.entityData.get(ANIMATION_STATE)) { case 2 -> WAVE; case 3 -> LAUGH; default -> this.getDeltaMovement().horizontalDistanceSqr() > 0.002D ? FLY : IDLE; };
         return state.setAndContinue(animation);
      }));
   }
   @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }
   /**
    * Joins UUIDs with ';'; an empty collection gives an empty string, which read turns back into
    * an empty set.
    */
   private static String join(Collection<UUID> values) { StringBuilder out = new StringBuilder(); for (UUID value : values) { if (!out.isEmpty()) out.append(';'); out.append(value); } return out.toString(); }
   /**
    * Splits on ';' and skips blank or malformed parts, so "a;;b" yields two UUIDs when a and b are
    * valid and an unreadable entry is dropped silently.
    */
   private static Set<UUID> read(String raw) { Set<UUID> values = new LinkedHashSet<>(); if (raw == null) return values; for (String part : raw.split(";")) { try { if (!part.isBlank()) values.add(UUID.fromString(part)); } catch (IllegalArgumentException ignored) {} } return values; }
}
