/*
 * Keeps all its state in the instance tag and relies on JudgementManager for KARMA, blue souls,
 * delayed strikes and the Final Corridor. Damage taken from other living entities raises
 * Consequence and gives the attacker KARMA. onTick resets Consequence after a quiet minute and
 * ends an expired Last Breath with a kill. Each pressed mode runs one helper that returns a
 * cooldown, or -1 for no effect, and finish turns that into cooldown and mastery. Bone Dominion
 * differs: onHeld removes projectiles while held and onRelease picks an attack by hold length.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Last Judgement, Lord of Consequence: KARMA to ten levels and the Dodge Master QTE (JudgementManager), Consequence
 * for hostile actions against the holder, the Ultimate modes and Last Breath (once per 15 minutes, 1 HP for 15 s).
 */
public final class LastJudgementSkill extends Skill {
    public static final int MODE_BONE_DOMINION = 0;
    public static final int MODE_BLUE_JUDGEMENT = 1;
    public static final int MODE_GASTER_ARRAY = 2;
    public static final int MODE_DODGE = 3;
    public static final int MODE_GRAVITY_SENTENCE = 4;
    public static final int MODE_NO_MERCY = 5;
    public static final int MODE_FINAL_CORRIDOR = 6;
    /**
     * The order must match the MODE_ constants, since getModes uses the array length and getModeId
     * indexes it by mode.
     */
    private static final String[] MODE_IDS = {"bone_dominion", "blue_judgement", "gaster_array", "dodge",
            "gravity_sentence", "no_mercy", "final_corridor"};
    /**
     * Keys for the Consequence count, the game time of the last hostile hit, the No Mercy and Last
     * Breath deadlines, the earliest time Last Breath can trigger again, and whether the Blue
     * Judgement redirect was spent.
     */
    private static final String TAG_CONSEQUENCE = "LastJudgementConsequence";
    private static final String TAG_LAST_HOSTILE = "LastJudgementLastHostile";
    private static final String TAG_NO_MERCY_UNTIL = "LastJudgementNoMercyUntil";
    private static final String TAG_BREATH_UNTIL = "LastJudgementBreathUntil";
    private static final String TAG_BREATH_READY = "LastJudgementBreathReady";
    private static final String TAG_REDIRECT_USED = "LastJudgementRedirectUsed";

    public LastJudgementSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/last_judgement_lord_of_consequence.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_DOMINION -> 2_000.0D;
            case MODE_BLUE_JUDGEMENT -> 5_000.0D;
            case MODE_GASTER_ARRAY -> 10_000.0D;
            case MODE_DODGE -> 1_000.0D;
            case MODE_GRAVITY_SENTENCE -> 8_000.0D;
            case MODE_NO_MERCY -> 50_000.0D;
            // Final Corridor and unknown modes cost nothing.
            default -> 0.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 3_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_IDS.length;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod wraps any mode into range; e.g. -1 becomes 6, final_corridor.
        return "last_judgement." + MODE_IDS[Math.floorMod(mode, MODE_IDS.length)];
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Bone Dominion's release splits at 10 and 30 held ticks within this 60-tick cap.
        return 60;
    }

    private static int consequence(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_CONSEQUENCE);
    }

    /** Really Bad Time rises one level for every four Consequence, up to five. */
    private static int reallyBadTime(ManasSkillInstance instance) {
        // E.g. 13 Consequence gives 3; 20 or more gives 5.
        return Math.min(5, consequence(instance) / 4);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs every 20 of the entity's own ticks whether or not the skill is toggled, since
        // canTick always returns true.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // Consequence drops to 0 once more than 1,200 game ticks pass with no hostile hit.
        if (tag.getInt(TAG_CONSEQUENCE) > 0 && now - tag.getLong(TAG_LAST_HOSTILE) > 1_200L) tag.putInt(TAG_CONSEQUENCE, 0);
        long breath = tag.getLong(TAG_BREATH_UNTIL);
        if (breath > 0L && now >= breath) {
            // The deadline is removed before the kill, so onTakenDamage no longer sees an active
            // breath and lets the damage through. TAG_BREATH_READY is still in the future, so Last
            // Breath cannot catch this kill either.
            tag.remove(TAG_BREATH_UNTIL);
            NewSkillSupport.send(entity, "Your last breath runs out.", ChatFormatting.DARK_RED);
            entity.hurt(entity.damageSources().genericKill(), Float.MAX_VALUE);
        }
        instance.markDirty();
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // Consequence and the attacker's KARMA grow on every hit from another living entity,
        // before the lethal check, even when the hit is then zeroed.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) {
            tag.putInt(TAG_CONSEQUENCE, tag.getInt(TAG_CONSEQUENCE) + 1);
            tag.putLong(TAG_LAST_HOSTILE, now);
            JudgementManager.addKarma(attacker, entity);
        }
        instance.markDirty();
        // Damage at or above current health counts as lethal; anything less passes unchanged.
        if (amount.get() < entity.getHealth()) return true;
        // During Last Breath every lethal hit is zeroed.
        if (tag.getLong(TAG_BREATH_UNTIL) > now) {
            amount.set(0.0F);
            return false;
        }
        // An absent ready time reads 0, so the first lethal hit can always trigger.
        if (now < tag.getLong(TAG_BREATH_READY)) return true;
        // Grants 300 ticks at 1 health and blocks retriggering for 18,000 ticks: at game time
        // 50,000 the breath ends at 50,300 and the next one is ready at 68,000.
        tag.putLong(TAG_BREATH_UNTIL, now + 300L);
        tag.putLong(TAG_BREATH_READY, now + 18_000L);
        amount.set(0.0F);
        entity.setHealth(1.0F);
        NewSkillSupport.send(entity, "Last Breath: fifteen seconds to finish this.", ChatFormatting.RED);
        return false;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // While No Mercy lasts, outgoing damage is multiplied by 1.5 (8 becomes 12) and the target
        // gets KARMA from the user.
        if (!user.level().isClientSide() && instance.getOrCreateTag().getLong(TAG_NO_MERCY_UNTIL) > user.level().getGameTime()) {
            amount.set(amount.get() * 1.5F);
            JudgementManager.addKarma(target, user);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Bone Dominion has no press action; it works through onHeld and onRelease.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)
                || instance.onCoolDown(mode) || mode == MODE_BONE_DOMINION) return;
        int cooldown = switch (mode) {
            case MODE_BLUE_JUDGEMENT -> blueJudgement(instance, player);
            case MODE_GASTER_ARRAY -> gasterArray(instance, player);
            case MODE_DODGE -> dodge(player);
            case MODE_GRAVITY_SENTENCE -> gravitySentence(instance, player);
            case MODE_NO_MERCY -> {
                // No Mercy lasts 200 ticks, with a cooldown of 90.
                instance.getOrCreateTag().putLong(TAG_NO_MERCY_UNTIL, player.level().getGameTime() + 200L);
                NewSkillSupport.send(player, "No Mercy.", ChatFormatting.DARK_RED);
                yield 90;
            }
            case MODE_FINAL_CORRIDOR -> finalCorridor(instance, player);
            // -1 makes finish do nothing, so unknown modes and failed helpers set no cooldown and
            // earn no mastery.
            default -> -1;
        };
        finish(instance, player, mode, cooldown);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_BONE_DOMINION || !(entity instanceof ServerPlayer player)) return false;
        Vec3 look = player.getLookAngle();
        for (Entity near : player.level().getEntities(player, player.getBoundingBox().inflate(4.0D))) {
            // Only projectiles in the 4-block inflated box whose offset points along the look
            // vector (positive dot product) are removed; those behind the player stay.
            if (near instanceof Projectile && near.position().subtract(player.position()).dot(look) > 0.0D) near.discard();
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        // Bone Dominion checks its cooldown only on release.
        if (mode != MODE_BONE_DOMINION || !(entity instanceof ServerPlayer player) || instance.onCoolDown(mode)) return;
        DamageSource bone = createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, mode);
        // Under 10 ticks hits one target within 16 blocks for 12; 10 to 29 hits every enemy within
        // 12 blocks for 6; 30 or more paralyses one target for 3 seconds and deals 4.
        if (heldTicks < 10) {
            NewSkillSupport.lineParticles(player, 16.0D, ParticleTypes.CRIT);
            LivingEntity target = NewSkillSupport.target(player, 16.0D);
            if (target != null) hit(target, player, bone, 12.0F);
        } else if (heldTicks < 30) {
            for (LivingEntity enemy : NewSkillSupport.enemies(player, 12.0D)) hit(enemy, player, bone, 6.0F);
        } else {
            LivingEntity target = NewSkillSupport.target(player, 16.0D);
            if (target != null) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.PARALYSIS, 60, 0));
                hit(target, player, bone, 4.0F);
            }
        }
        // The cooldown of 2 and the mastery point apply even when no target was found.
        finish(instance, player, mode, 2);
    }

    private static void hit(LivingEntity target, ServerPlayer player, DamageSource source, float damage) {
        target.hurt(source, damage);
        // KARMA is added whether or not the hurt call applied damage.
        JudgementManager.addKarma(target, player);
    }

    private static void finish(ManasSkillInstance instance, ServerPlayer player, int mode, int cooldown) {
        // Negative means nothing happened; 0 would grant mastery without setting a cooldown.
        if (cooldown < 0) return;
        if (cooldown > 0) instance.setCoolDown(cooldown, mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private int blueJudgement(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = NewSkillSupport.target(player, 24.0D);
        if (target == null) return -1;
        CompoundTag tag = instance.getOrCreateTag();
        // The redirect needs sneaking, a blue soul this player put on the target and an unspent
        // redirect. It launches the target along the look vector at 2.5 blocks per tick and deals
        // 10 damage.
        if (player.isShiftKeyDown() && JudgementManager.hadBlueSoulFrom(target, player) && !tag.getBoolean(TAG_REDIRECT_USED)) {
            tag.putBoolean(TAG_REDIRECT_USED, true);
            target.setDeltaMovement(player.getLookAngle().scale(2.5D));
            // hurtMarked makes the server send the new velocity to clients.
            target.hurtMarked = true;
            target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_BLUE_JUDGEMENT), 10.0F);
            return 20;
        }
        // A normal cast clears the flag, so one redirect is allowed per blue soul applied.
        tag.remove(TAG_REDIRECT_USED);
        JudgementManager.blueSoul(target, player, 300);
        NewSkillSupport.send(player, target.getName().getString() + " is judged blue.", ChatFormatting.BLUE);
        return 12;
    }

    private int gasterArray(ManasSkillInstance instance, ServerPlayer player) {
        // The enemy list is captured at press time; later waves hit only these entities, skipping
        // dead ones or all of them once the player is dead.
        var enemies = NewSkillSupport.enemies(player, 16.0D);
        if (enemies.isEmpty()) return -1;
        // Three waves are scheduled with delays of 20, 30 and 40.
        for (int delay : new int[]{20, 30, 40}) {
            JudgementManager.schedule(player, delay, () -> {
                for (LivingEntity enemy : enemies) {
                    if (!enemy.isAlive() || !player.isAlive()) continue;
                    player.serverLevel().sendParticles(ParticleTypes.SONIC_BOOM, enemy.getX(), enemy.getY() + 1.0D, enemy.getZ(), 1, 0, 0, 0, 0);
                    // Each wave deals 6 plus 4% of the enemy's max health, e.g. 10 against 100 max
                    // health.
                    hit(enemy, player, createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_GASTER_ARRAY),
                            6.0F + enemy.getMaxHealth() * 0.04F);
                }
            });
        }
        NewSkillSupport.send(player, "A Gaster Array forms around " + enemies.size() + " targets.", ChatFormatting.AQUA);
        return 10;
    }

    private static int dodge(ServerPlayer player) {
        // Flattens the look to the horizontal plane and moves 10 blocks along it, or 10 backwards
        // when sneaking; height is unchanged.
        Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(player.isShiftKeyDown() ? -10.0D : 10.0D);
        player.teleportTo(player.getX() + look.x, player.getY(), player.getZ() + look.z);
        return 3;
    }

    private int gravitySentence(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = NewSkillSupport.target(player, 20.0D);
        if (target == null) return -1;
        // Sprinting takes precedence over sneaking: sprint launches the target up at 1.8, sneak
        // slams it down at 3, and otherwise it is pulled toward the player at 1.5.
        Vec3 motion = player.isSprinting() ? new Vec3(0.0D, 1.8D, 0.0D)
                : player.isShiftKeyDown() ? new Vec3(0.0D, -3.0D, 0.0D)
                : player.position().subtract(target.position()).normalize().scale(1.5D);
        target.setDeltaMovement(motion);
        target.hurtMarked = true;
        hit(target, player, createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_GRAVITY_SENTENCE), 8.0F);
        return 8;
    }

    private int finalCorridor(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = NewSkillSupport.target(player, 16.0D);
        if (target == null) return -1;
        long now = player.level().getGameTime();
        // True while more than 100 ticks of Last Breath remain.
        boolean breathOverride = instance.getOrCreateTag().getLong(TAG_BREATH_UNTIL) - 100L > now;
        // && binds tighter than ||, so the breath override waives Really Bad Time 5 and 10
        // Consequence but never the target's 5 KARMA.
        if (reallyBadTime(instance) < 5 && !breathOverride || JudgementManager.karma(target) < 5
                || consequence(instance) < 10 && !breathOverride) {
            NewSkillSupport.send(player, "The Final Corridor needs Really Bad Time 5 (" + reallyBadTime(instance)
                    + "), 5 KARMA (" + JudgementManager.karma(target) + ") and 10 Consequence (" + consequence(instance) + ").",
                    ChatFormatting.RED);
            return -1;
        }
        // A cooldown of 300 applies only when JudgementManager starts the corridor.
        return JudgementManager.startFinalCorridor(player, target) ? 300 : -1;
    }
}
