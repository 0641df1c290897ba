/*
 * Defines the Judgement unique skill: onPressed dispatches the current mode to one helper per
 * mode, and each helper returns a cooldown in ticks, 0 for none, or -1 when nothing happened. The
 * shared combat state lives in JudgementManager, which the helpers feed through blueSoul,
 * schedule, karma and startFinalCorridor. The health and SHP penalty is set on learn, cleared on
 * forget, and reapplied every 20 ticks in onTick. Dodge charges live in the skill instance tag,
 * while the time of their next restore sits in the player's persisted data, which JudgementManager
 * also writes after a perfect dodge.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Judgement: max HP -80% and SHP -50% while owned, in exchange for the Dodge QTE and KARMA (JudgementManager). Modes:
 * Bone Spear (line; sneak: wall; sneak-hold: tracking rain), Blue Soul, Gaster Blaster, Dodge (8 blocks, 2 charges
 * when mastered), Gravity Flip and Final Corridor (5 KARMA, target under half HP or SHP, prior Blue Soul).
 */
public final class JudgementSkill extends Skill {
    /**
     * Values are indexes into MODE_IDS and must keep its order.
     */
    public static final int MODE_BONE_SPEAR = 0;
    public static final int MODE_BLUE_SOUL = 1;
    public static final int MODE_GASTER_BLASTER = 2;
    public static final int MODE_DODGE = 3;
    public static final int MODE_GRAVITY_FLIP = 4;
    public static final int MODE_FINAL_CORRIDOR = 5;
    /**
     * When this tag is absent the skill has full charges.
     */
    private static final String TAG_CHARGES = "JudgementDodgeCharges";
    private static final String[] MODE_IDS = {"bone_spear", "blue_soul", "gaster_blaster", "dodge", "gravity_flip", "final_corridor"};

    public JudgementSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/judgement.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_SPEAR -> 2_000.0D;
            case MODE_GASTER_BLASTER -> 10_000.0D;
            case MODE_DODGE -> 1_000.0D;
            case MODE_FINAL_CORRIDOR -> 50_000.0D;
            default -> 5_000.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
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
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, MODE_IDS.length);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod keeps any mode inside the array; for example -1 maps to index 5,
        // final_corridor.
        return "judgement." + MODE_IDS[Math.floorMod(mode, MODE_IDS.length)];
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 100;
    }

    private static void penalty(LivingEntity entity, boolean owned) {
        NewSkillSupport.modifier(entity, Attributes.MAX_HEALTH, "judgement_fragile_body", owned ? -0.8D : 0.0D);
        NewSkillSupport.modifier(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "judgement_fragile_soul", owned ? -0.5D : 0.0D);
        // Clamps current health when the lowered maximum falls below it.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        penalty(entity, true);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removed before super so the modifiers are cleared while the skill is still being
        // forgotten.
        penalty(entity, false);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only for server players and only on ticks where tickCount is a multiple of 20, so a
        // restore can arrive up to 19 ticks late.
        if (!(entity instanceof ServerPlayer player) || entity.tickCount % 20 != 0) return;
        penalty(player, true);
        CompoundTag data = JudgementManager.persisted(player);
        long restoreAt = data.getLong(JudgementManager.DODGE_RESTORE_AT);
        if (restoreAt > 0L && restoreAt <= player.level().getGameTime()) {
            data.remove(JudgementManager.DODGE_RESTORE_AT);
            // Example: mastered with 0 charges, the first restore gives 1 and schedules another
            // 200 ticks later, which gives 2 and schedules none.
            int restored = Math.min(maxCharges(instance, player), charges(instance, player) + 1);
            instance.getOrCreateTag().putInt(TAG_CHARGES, restored);
            if (restored < maxCharges(instance, player)) {
                data.putLong(JudgementManager.DODGE_RESTORE_AT, player.level().getGameTime() + 200L);
            }
            instance.markDirty();
        }
    }

    private static int maxCharges(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? 2 : 1;
    }

    private static int charges(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // An absent tag reads as full, so maxCharges rising on mastery also raises the default.
        return tag.contains(TAG_CHARGES) ? tag.getInt(TAG_CHARGES) : maxCharges(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)
                || instance.onCoolDown(mode)) return;
        int cooldown = switch (mode) {
            case MODE_BONE_SPEAR -> boneSpear(instance, player);
            case MODE_BLUE_SOUL -> blueSoul(player);
            case MODE_GASTER_BLASTER -> gasterBlaster(instance, player);
            case MODE_DODGE -> dodge(instance, player);
            case MODE_GRAVITY_FLIP -> gravityFlip(instance, player);
            case MODE_FINAL_CORRIDOR -> finalCorridor(player);
            default -> -1;
        };
        // -1 skips cooldown and mastery; 0 grants mastery with no cooldown.
        if (cooldown < 0) return;
        if (cooldown > 0) instance.setCoolDown(cooldown, mode);
        boolean before = instance.isMastered(player);
        instance.addMasteryPoint(player);
        instance.markDirty();
        // Checks evolution only on the press that turns the skill mastered.
        if (!before && instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }

    private LivingEntity target(ServerPlayer player, double range) {
        LivingEntity target = NewSkillSupport.target(player, range);
        // Tells the player when nothing is in range, so callers just return -1 on null.
        if (target == null) NewSkillSupport.send(player, "No target in sight.", ChatFormatting.GRAY);
        return target;
    }

    private int boneSpear(ManasSkillInstance instance, ServerPlayer player) {
        NewSkillSupport.lineParticles(player, 10.0D, ParticleTypes.CRIT);
        // Sneaking hits every enemy within 4 blocks whose offset has a positive dot product with
        // the look vector, meaning it lies in front, and knocks it along the look.
        if (player.isShiftKeyDown()) {
            Vec3 look = player.getLookAngle();
            for (LivingEntity enemy : NewSkillSupport.enemies(player, 4.0D)) {
                if (enemy.position().subtract(player.position()).dot(look) <= 0.0D) continue;
                enemy.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_BONE_SPEAR), 6.0F);
                enemy.setDeltaMovement(look.scale(1.2D));
                // Marks the entity so its new velocity is sent to clients.
                enemy.hurtMarked = true;
            }
            return 3;
        }
        LivingEntity target = NewSkillSupport.target(player, 10.0D);
        if (target != null) target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_BONE_SPEAR), 8.0F);
        // The one-tick cooldown applies even when no target was hit.
        return 1;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only a sneaking hold in Bone Spear mode does anything here.
        if (!(entity instanceof ServerPlayer player) || mode != MODE_BONE_SPEAR || !player.isShiftKeyDown()) return false;
        // Every 10 held ticks the three nearest enemies within 16 blocks take 3 damage each.
        if (heldTicks % 10 == 0) {
            NewSkillSupport.enemies(player, 16.0D).stream()
                    .sorted(Comparator.comparingDouble(enemy -> enemy.distanceToSqr(player))).limit(3)
                    .forEach(enemy -> enemy.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_BONE_SPEAR), 3.0F));
        }
        return true;
    }

    private int blueSoul(ServerPlayer player) {
        LivingEntity target = target(player, 24.0D);
        if (target == null) return -1;
        // 200 ticks of Blue Soul, which also records this player as a prior Blue Soul source for
        // the Final Corridor.
        JudgementManager.blueSoul(target, player, 200);
        NewSkillSupport.send(player, target.getName().getString() + "'s soul turns blue.", ChatFormatting.BLUE);
        return 15;
    }

    private int gasterBlaster(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = target(player, 32.0D);
        if (target == null) return -1;
        // Two blasts, 20 and 30 ticks later; each does 6 plus 5% of the target's max health, so 8
        // against a 40 max-HP target.
        for (int delay : new int[]{20, 30}) {
            JudgementManager.schedule(player, delay, () -> {
                // Skipped if either side has died by then.
                if (!target.isAlive() || !player.isAlive()) return;
                player.serverLevel().sendParticles(ParticleTypes.SONIC_BOOM, target.getX(), target.getY() + 1.0D, target.getZ(), 1, 0, 0, 0, 0);
                target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_GASTER_BLASTER),
                        6.0F + target.getMaxHealth() * 0.05F);
            });
        }
        NewSkillSupport.send(player, "Gaster Blasters charge around " + target.getName().getString() + ".", ChatFormatting.AQUA);
        return 8;
    }

    private int dodge(ManasSkillInstance instance, ServerPlayer player) {
        int charges = charges(instance, player);
        if (charges <= 0) {
            NewSkillSupport.send(player, "No Dodge charge is ready.", ChatFormatting.RED);
            return -1;
        }
        // Vertical look is removed and the rest scaled to 8 blocks; looking straight up or down
        // leaves a zero vector, so the player stays put but still spends a charge.
        Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize().scale(8.0D);
        player.teleportTo(player.getX() + look.x, player.getY(), player.getZ() + look.z);
        instance.getOrCreateTag().putInt(TAG_CHARGES, charges - 1);
        CompoundTag data = JudgementManager.persisted(player);
        // Starts a restore only when none is pending, so an earlier restore time is kept.
        if (!data.contains(JudgementManager.DODGE_RESTORE_AT)) {
            data.putLong(JudgementManager.DODGE_RESTORE_AT, player.level().getGameTime() + 200L);
        }
        return 0;
    }

    private int gravityFlip(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = target(player, 16.0D);
        if (target == null) return -1;
        // Launches the target upward, then 15 ticks later slams it down and deals 6 damage unless
        // it has died.
        target.setDeltaMovement(0.0D, 1.6D, 0.0D);
        target.hurtMarked = true;
        JudgementManager.schedule(player, 15, () -> {
            if (!target.isAlive()) return;
            target.setDeltaMovement(0.0D, -3.0D, 0.0D);
            target.hurtMarked = true;
            target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, MODE_GRAVITY_FLIP), 6.0F);
        });
        return 10;
    }

    private int finalCorridor(ServerPlayer player) {
        LivingEntity target = target(player, 16.0D);
        if (target == null) return -1;
        double maxShp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Example: a target with 40 max health counts as weakened below 20 health, or below half
        // its max SHP.
        boolean weakened = target.getHealth() < target.getMaxHealth() * 0.5F
                || TensuraStorages.getExistenceFrom(target).getSpiritualHealth() < maxShp * 0.5D;
        if (JudgementManager.karma(target) >= 5 && weakened && JudgementManager.hadBlueSoulFrom(target, player)) {
            // Returns -1 if either side is already in a corridor, leaving no cooldown.
            if (!JudgementManager.startFinalCorridor(player, target)) return -1;
        } else {
            // A refused attempt still overloads KARMA and takes the full 120-tick cooldown.
            JudgementManager.overloadKarma(target, player);
            NewSkillSupport.send(player, "The corridor refuses them: Overloaded KARMA.", ChatFormatting.RED);
        }
        return 120;
    }
}
