// Stand-in for Minecraft's LivingEntity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A living entity: health, attributes with modifiers, effects that tick down, equipment, and damage, healing and
 * death that post NeoForge's events.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private int airSupply = 300;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    protected Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = this.getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE).add(Attributes.JUMP_STRENGTH);
    }

    public AttributeMap getAttributes() {
        return this.attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return this.attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return this.attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return this.attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) this.getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return this.absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public int getArmorValue() {
        return (int) Math.floor(this.getAttributeValue(Attributes.ARMOR));
    }

    public int getAirSupply() {
        return this.airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return this.isAlive() && !this.isSpectator();
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !this.isRemoved() && this.health > 0.0F;
    }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (this.health > 0.0F && amount > 0.0F) this.setHealth(this.health + amount);
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return this.isRemoved() || this.isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * Unlike Minecraft's, this hurt does no shield blocking, gives no knockback from the attacker,
     * plays no hurt sound or animation, and ignores the BYPASSES_COOLDOWN tag during the
     * invulnerability window.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.isInvulnerableTo(source) || this.level() == null || this.level().isClientSide() || this.isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && this.hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0.0F) return false;
        if (this.invulnerableTime > 10) {
            if (amount <= this.lastHurt) return false;
            this.actuallyHurt(source, amount - this.lastHurt);
            this.lastHurt = amount;
        } else {
            this.lastHurt = amount;
            this.invulnerableTime = 20;
            this.hurtTime = 10;
            this.actuallyHurt(source, amount);
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            this.setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
            if (attacker instanceof Player player) this.lastHurtByPlayer = player;
        }
        if (this.isDeadOrDying()) this.die(source);
        return true;
    }

    /**
     * Unlike Minecraft with NeoForge, this stub posts no LivingDamageEvent.Pre or Post here, and
     * worn armor takes no durability damage.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = this.getArmorValue();
            float toughness = (float) this.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float reduction = Math.max(armor * 0.2F, Math.min(20.0F, armor - amount / (2.0F + toughness / 4.0F)));
            amount *= 1.0F - reduction / 25.0F;
        }
        MobEffectInstance resistance = this.getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        float absorbed = Math.min(amount, this.absorptionAmount);
        this.setAbsorptionAmount(this.absorptionAmount - absorbed);
        amount -= absorbed;
        if (amount > 0.0F) this.setHealth(this.getHealth() - amount);
    }

    @Override
    public void kill() {
        this.hurt(this.damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (this.isRemoved() || this.dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (this.health <= 0.0F) this.health = 1.0F;
            return;
        }
        this.dead = true;
        this.setPose(Pose.DYING);
        this.dropAllDeathLoot(source);
    }

    /** Drops the experience, then what dropEquipment gives through LivingDropsEvent; a cancelled event drops nothing. */
    protected void dropAllDeathLoot(DamageSource source) {
        // Minecraft also drops from the entity's loot table and its custom death loot, while this
        // stub drops only experience and equipment.
        this.dropExperience();
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, this.dropEquipment(), this.lastHurtByPlayer != null));
        if (!event.isCanceled()) event.getDrops().forEach(this.level()::addFreshEntity);
    }

    /** The worn equipment, taken off as drops. */
    protected List<ItemEntity> dropEquipment() {
        // In this stub every worn stack drops and the slots are emptied; Minecraft's LivingEntity
        // drops no equipment itself and leaves that to a mob's drop chances or a player's
        // inventory.
        List<ItemEntity> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.equipment.getOrDefault(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) drops.add(new ItemEntity(this.level(), this.getX(), this.getY(), this.getZ(), stack.copy()));
        }
        this.equipment.clear();
        return drops;
    }

    /** A player's kill (any death of one that always drops it) drops the experience as an orb, unless LivingExperienceDropEvent is cancelled. */
    protected void dropExperience() {
        if (this.lastHurtByPlayer == null && !this.isAlwaysExperienceDropper()) return;
        // Here one orb holds the whole reward, and a player's hit counts however long ago it
        // landed; Minecraft splits the reward across several orbs, checks the doMobLoot game rule
        // and counts a player's hit only for a limited time.
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, this.getExperienceReward()));
        if (!event.isCanceled() && event.getDroppedExperience() > 0) {
            this.level().addFreshEntity(new ExperienceOrb(this.level(), this.getX(), this.getY(), this.getZ(), event.getDroppedExperience()));
        }
    }

    protected int getExperienceReward() {
        return 0;
    }

    protected boolean isAlwaysExperienceDropper() {
        return false;
    }

    protected void tickDeath() {
        if (++this.deathTime >= 20 && !this.isRemoved()) this.remove(RemovalReason.KILLED);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0D - this.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0D) return;
        this.hurtMarked = true;
        Vec3 push = new Vec3(event.getRatioX(), 0.0D, event.getRatioZ()).normalize().scale(strength);
        Vec3 motion = this.getDeltaMovement();
        this.setDeltaMovement(motion.x / 2.0D - push.x, this.onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - push.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isDeadOrDying()) {
            this.tickDeath();
            return;
        }
        if (this.isOnFire() && this.tickCount % 20 == 0) this.hurt(this.damageSources().onFire(), 1.0F);
        this.tickEffects();
        if (this.isUsingItem()) this.updateUsingItem();
        if (this.hurtTime > 0) this.hurtTime--;
        this.aiStep();
    }

    /**
     * Empty in this stub; Minecraft's aiStep moves the entity, handles jumping and travel, and
     * pushes nearby entities.
     */
    public void aiStep() {
    }

    protected void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(this.activeEffects.values())) {
            if (!effect.tick(this) && this.activeEffects.remove(effect.getEffect().value(), effect)) this.onEffectRemoved(effect);
        }
    }

    protected void onEffectAdded(MobEffectInstance effect) {
        effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
        effect.getEffect().value().addAttributeModifiers(this.attributes, effect.getAmplifier());
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(this.attributes);
        if (this.health > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
    }

    /**
     * This stub accepts every effect, while Minecraft's refuses some effects for some entity
     * types.
     */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return this.addEffect(effect, null);
    }

    /**
     * Unlike Minecraft with NeoForge, this stub posts none of the MobEffectEvent checks or notices
     * when an effect is applied, added or removed.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!this.canBeAffected(effect)) return false;
        MobEffectInstance existing = this.activeEffects.get(effect.getEffect().value());
        if (existing == null) {
            this.activeEffects.put(effect.getEffect().value(), effect);
            this.onEffectAdded(effect);
            return true;
        }
        if (!existing.update(effect)) return false;
        existing.getEffect().value().removeAttributeModifiers(this.attributes);
        existing.getEffect().value().addAttributeModifiers(this.attributes, existing.getAmplifier());
        return true;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance previous = this.activeEffects.put(effect.getEffect().value(), effect);
        if (previous != null) previous.getEffect().value().removeAttributeModifiers(this.attributes);
        this.onEffectAdded(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.activeEffects.get(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = this.activeEffects.remove(effect.value());
        if (removed != null) this.onEffectRemoved(removed);
        return removed != null;
    }

    public boolean removeAllEffects() {
        List<MobEffectInstance> removed = new ArrayList<>(this.activeEffects.values());
        this.activeEffects.clear();
        removed.forEach(this::onEffectRemoved);
        return !removed.isEmpty();
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return this.activeEffects.values();
    }

    public LivingEntity getLastHurtByMob() {
        return this.lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = this.tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return this.lastHurtByMobTimestamp;
    }

    public LivingEntity getLastHurtMob() {
        return this.lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    public LivingEntity getKillCredit() {
        if (this.lastHurtByPlayer != null) return this.lastHurtByPlayer;
        return this.lastHurtByMob;
    }

    /**
     * Minecraft's also refuses a player target on peaceful difficulty; this stub asks only
     * canBeSeenAsEnemy.
     */
    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !this.isInvulnerable() && this.isAlive() && !this.isSpectator();
    }

    /**
     * This stub checks only the level and a 128-block distance; Minecraft also casts a ray and
     * fails when blocks stand between the two entities.
     */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == this.level() && this.distanceToSqr(other) < 128.0D * 128.0D;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(this.getItemBySlot(EquipmentSlot.FEET), this.getItemBySlot(EquipmentSlot.LEGS),
                this.getItemBySlot(EquipmentSlot.CHEST), this.getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getMainHandItem() {
        return this.getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.getMainHandItem() : this.getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        this.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    /**
     * This stub posts no LivingEntityUseItemEvent.Start, Tick or Stop, so no listener can change
     * the use duration; only Finish is posted, from updateUsingItem.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = this.getItemInHand(hand);
        if (stack.isEmpty() || this.isUsingItem()) return;
        this.useItem = stack;
        this.useHand = hand;
        this.useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    /** Counts the use down each tick; at zero the item finishes (eaten, opened) and Finish is posted. */
    private void updateUsingItem() {
        if (this.getItemInHand(this.useHand) != this.useItem) {
            this.stopUsingItem();
            return;
        }
        this.useItem.getItem().onUseTick(this.level(), this, this.useItem, this.useItemRemaining);
        if (--this.useItemRemaining != 0 || this.level().isClientSide()) return;
        ItemStack before = this.useItem.copy();
        ItemStack result = this.useItem.getItem().finishUsingItem(this.useItem, this.level(), this);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before));
        if (result != this.useItem) this.setItemInHand(this.useHand, result);
        this.stopUsingItem();
    }

    /**
     * This stub only shrinks the stack; Minecraft's also plays the eating sound and applies the
     * food's effects.
     */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        if (!(this instanceof Player player && player.getAbilities().instabuild)) stack.shrink(1);
        return stack;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !this.useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return this.useItem;
    }

    public boolean isBlocking() {
        return this.isUsingItem() && this.useItem.getItem().getUseAnimation(this.useItem) == UseAnim.BLOCK;
    }

    public boolean isFallFlying() {
        return this.getPose() == Pose.FALL_FLYING;
    }

    public boolean isSleeping() {
        return this.getPose() == Pose.SLEEPING;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", this.health);
        tag.putFloat("AbsorptionAmount", this.absorptionAmount);
        tag.put("attributes", this.attributes.save());
        ListTag effects = new ListTag();
        this.activeEffects.values().forEach(effect -> effects.add(effect.save()));
        tag.put("active_effects", effects);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) this.attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        this.absorptionAmount = tag.getFloat("AbsorptionAmount");
        this.activeEffects.clear();
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.load(effects.getCompound(i));
            if (effect != null) this.activeEffects.put(effect.getEffect().value(), effect);
        }
        if (tag.contains("Health")) this.setHealth(tag.getFloat("Health"));
    }
}
