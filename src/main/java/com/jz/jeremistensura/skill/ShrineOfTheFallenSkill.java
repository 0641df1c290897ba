/*
 * Implements a five-mode skill whose per-player state lives in the skill instance's NBT tag: the
 * selected mode, barrage counters, chant timers and the centre, radius and end tick of an active
 * domain. While the key is held, onHeld gives charge feedback and runs the shift barrage.
 * onRelease then dispatches on the stored mode to one use method. nextMode writes the new mode and
 * the tick of the switch so that a release right after a switch is ignored. openUnifiedDomain and
 * closeUnifiedDomain write and clear the domain fields. onTick runs tickDomain while the end tick
 * is still in the future, and isDomainActive also lets an open domain change Divine Furnace charge
 * and the damage multipliers.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.block.RestlessDomainBlock;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shrine of the Fallen.
 *
 * Modes: Dismantle, Cleave, Divine Furnace, Malevolent Shrine, World Cutting Slash.
 */
public class ShrineOfTheFallenSkill extends Skill {
    /**
     * Mode indices shared by the framework's mode argument and by TAG_SELECTED_MODE; safeMode and
     * getSelectedMode turn any stored value outside 0..4 into MODE_DISMANTLE.
     */
    public static final int MODE_DISMANTLE = 0;
    public static final int MODE_CLEAVE = 1;
    public static final int MODE_DIVINE_FURNACE = 2;
    public static final int MODE_MALEVOLENT_SHRINE = 3;
    public static final int MODE_WORLD_CUTTING_SLASH = 4;

    /**
     * Domain state: end tick, tick of the last damage pulse, centre and radius. A missing end tick
     * reads as 0, so the domain counts as inactive until openUnifiedDomain writes a future tick.
     */
    private static final String TAG_DOMAIN_UNTIL = "ShrineDomainUntil";
    private static final String TAG_LAST_DOMAIN_TICK = "ShrineLastDomainTick";
    private static final String TAG_DOMAIN_X = "ShrineDomainX";
    private static final String TAG_DOMAIN_Y = "ShrineDomainY";
    private static final String TAG_DOMAIN_Z = "ShrineDomainZ";
    private static final String TAG_DOMAIN_RADIUS = "ShrineDomainRadius";
    /**
     * Barrage state: shots fired in the current barrage and the game tick of the last shot, where
     * 0 means no shot has been fired yet.
     */
    private static final String TAG_DISMANTLE_BARRAGE_COUNT = "ShrineDismantleBarrageCount";
    private static final String TAG_DISMANTLE_BARRAGE_LAST = "ShrineDismantleBarrageLast";
    /**
     * Timed-cast state read and reset only by processWorldCuttingSlashCast and
     * processDivineFurnaceChant; a release tick of 0 or less means no cast is pending.
     */
    private static final String TAG_WCS_START = "ShrineWorldCutStart";
    private static final String TAG_WCS_RELEASE = "ShrineWorldCutRelease";
    private static final String TAG_WCS_STAGE = "ShrineWorldCutStage";
    private static final String TAG_FURNACE_START = "ShrineFurnaceStart";
    private static final String TAG_FURNACE_RELEASE = "ShrineFurnaceRelease";
    private static final String TAG_FURNACE_STAGE = "ShrineFurnaceStage";
    private static final String TAG_FURNACE_CHARGE = "ShrineFurnaceCharge";
    private static final String TAG_FURNACE_DOMAIN = "ShrineFurnaceDomain";
    /**
     * The stored mode wins over the mode argument passed by the framework; the switch tick lets
     * onRelease drop a release that arrives within 2 ticks of a mode change.
     */
    private static final String TAG_SELECTED_MODE = "ShrineSelectedMode";
    private static final String TAG_MODE_SWITCH_TICK = "ShrineModeSwitchTick";

    public ShrineOfTheFallenSkill() { super(SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/shrine_of_the_fallen.png");
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return 1_500_000.0; }

    /**
     * Prices the stored mode through safeMode rather than the passed one, so a passed mode of 2
     * with a stored mode of 0 costs 20000, not 120000.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (safeMode(instance, mode)) {
            case MODE_DISMANTLE -> 20000.0;
            case MODE_CLEAVE -> 30000.0;
            case MODE_DIVINE_FURNACE -> 120000.0;
            case MODE_MALEVOLENT_SHRINE -> 0.0; // opening Malevolent Shrine is free
            case MODE_WORLD_CUTTING_SLASH -> 500000.0;
            default -> 0.0;
        };
    }

    @Override public int getMaxMastery() { return 1000; }

    /**
     * Never toggled; every effect comes from holding or releasing the key.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    @Override public int getModes(ManasSkillInstance instance) { return 5; }
    @Override public List<Integer> getModeLearningList(ManasSkillInstance instance) { return List.of(0, 1, 2, 3, 4); }

    /**
     * Cycles through 0..4 with wrap-around, starting from the stored mode: stored 4 going forward
     * gives 0, and stored 0 in reverse gives 4. The switch tick written here is what the 2-tick
     * guard in onRelease compares against.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int stored = getSelectedMode(instance, currentMode);
        int next = reverse ? (stored <= 0 ? 4 : stored - 1) : (stored >= 4 ? 0 : stored + 1);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_SELECTED_MODE, next);
        tag.putLong(TAG_MODE_SWITCH_TICK, entity.level().getGameTime());
        instance.markDirty();
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DISMANTLE -> "shrine_of_the_fallen.dismantle";
            case MODE_CLEAVE -> "shrine_of_the_fallen.cleave";
            case MODE_DIVINE_FURNACE -> "shrine_of_the_fallen.divine_furnace";
            case MODE_MALEVOLENT_SHRINE -> "shrine_of_the_fallen.malevolent_shrine";
            case MODE_WORLD_CUTTING_SLASH -> "shrine_of_the_fallen.world_cutting_slash";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Caps a hold at 90 ticks, which covers the 60 ticks World Cutting Slash needs and the 80
     * ticks at which Divine Furnace charge saturates.
     */
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 90; }

    /**
     * Passives are applied on learning and removed before the superclass forgets the skill; onTick
     * also reapplies them every 100 ticks.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        EvilKitchenSkill.applyPassives(entity, true);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        EvilKitchenSkill.removePassives(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * Runs only on the server. Passives are refreshed whenever the entity's age is a multiple of
     * 100, and the domain pulses only while the stored end tick is ahead of game time; a missing
     * tag reads as 0, so tickDomain is never reached without an open domain.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (entity.tickCount % 100 == 0) EvilKitchenSkill.applyPassives(entity, true);
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long until = tag.getLong(TAG_DOMAIN_UNTIL);
        if (until > now) tickDomain(instance, entity, now);
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {}

    /**
     * Per-tick hold handling; the client returns at once. Dismantle acts only while sneaking and
     * off cooldown, Divine Furnace only shows charge, and World Cutting Slash pins the caster and
     * counts down; Cleave and Malevolent Shrine do nothing while held.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        int selected = getSelectedMode(instance, mode);
        CompoundTag tag = instance.getOrCreateTag();
        if (selected == MODE_DISMANTLE) {
            if (entity.isShiftKeyDown() && !instance.onCoolDown(MODE_DISMANTLE)) {
                int fired = tag.getInt(TAG_DISMANTLE_BARRAGE_COUNT);
                long now = entity.level().getGameTime();
                long last = tag.getLong(TAG_DISMANTLE_BARRAGE_LAST);
                // Barrage: up to five ranged hits at least 4 ticks apart; no block breaking.
                if (fired < 5 && (last == 0 || now - last >= 4)) {
                    boolean hit = rangedEntityOnlyDismantle(entity, 8.0, 0.10f, 0.9 + fired * 0.1);
                    tag.putInt(TAG_DISMANTLE_BARRAGE_COUNT, fired + 1);
                    tag.putLong(TAG_DISMANTLE_BARRAGE_LAST, now);
                    instance.markDirty();
                    if (hit) instance.addMasteryPoint(entity);
                }
                EvilKitchenSkill.sendAction(entity, "Dismantle Barrage: " + Math.min(5, tag.getInt(TAG_DISMANTLE_BARRAGE_COUNT)) + "/5", ChatFormatting.RED);
            }
        } else if (selected == MODE_DIVINE_FURNACE) {
            // Charge ramps over 80 ticks (40 held ticks gives 0.5, shown as 50%) and is forced to
            // 1.0 inside an open domain. The chant lines at ticks 1 and 16 line up with the
            // 16-tick minimum useDivineFurnace requires outside a domain.
            double charge = isDomainActive(instance, entity) ? 1.0 : Math.min(1.0, (double) heldTicks / 80.0);
            if (heldTicks == 1) EvilKitchenSkill.sendChat(entity, "Furnace", ChatFormatting.GOLD);
            if (heldTicks == 16) EvilKitchenSkill.sendChat(entity, "Open", ChatFormatting.GOLD);
            EvilKitchenSkill.spawnChargeParticles(entity, charge);
            if (heldTicks % 10 == 0) EvilKitchenSkill.sendAction(entity, "Divine Furnace Charge: " + (int) (charge * 100) + "%", charge >= 1.0 ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
        } else if (selected == MODE_WORLD_CUTTING_SLASH) {
            // Zeroes horizontal speed and clamps vertical speed to at most 0, so the caster can
            // fall but not rise or drift during the chant; hurtMarked flags the changed velocity
            // for syncing to the client.
            entity.setDeltaMovement(0.0, Math.min(entity.getDeltaMovement().y, 0.0), 0.0);
            entity.hurtMarked = true;
            if (heldTicks == 1) EvilKitchenSkill.sendChat(entity, "Scales of the dragon", ChatFormatting.DARK_RED);
            if (heldTicks == 20) EvilKitchenSkill.sendChat(entity, "Recoil", ChatFormatting.DARK_RED);
            if (heldTicks == 40) EvilKitchenSkill.sendChat(entity, "Twin meteors", ChatFormatting.DARK_RED);
            // Counts down from the 60 ticks useWorldCuttingSlash requires: 30 held ticks shows
            // 1.5s, and the value stays at 0 after tick 60.
            double secondsLeft = Math.max(0.0, (60 - heldTicks) / 20.0);
            EvilKitchenSkill.sendAction(entity, "World Cutting Slash: " + String.format(Locale.ROOT, "%.1f", secondsLeft) + "s", ChatFormatting.DARK_RED);
            // Every fifth held tick, particles are placed 1.5 blocks in front of the eyes along
            // the look direction.
            if (entity.level() instanceof ServerLevel level && heldTicks % 5 == 0) {
                Vec3 p = entity.getEyePosition().add(entity.getLookAngle().scale(1.5));
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, p.x, p.y, p.z, 14, 0.35, 0.35, 0.35, 0.04);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 2, 0.12, 0.12, 0.12, 0.0);
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // Ignores any release within 2 ticks of nextMode, so the key press that changed mode does
        // not also fire the new mode.
        if (now - tag.getLong(TAG_MODE_SWITCH_TICK) <= 2L) return;
        if (heldTicks < 1) return;
        int selected = getSelectedMode(instance, mode);
        if (selected == MODE_DISMANTLE) useDismantle(instance, entity, heldTicks);
        else if (selected == MODE_CLEAVE) useCleave(instance, entity);
        else if (selected == MODE_DIVINE_FURNACE) useDivineFurnace(instance, entity, heldTicks);
        else if (selected == MODE_MALEVOLENT_SHRINE) useMalevolentShrine(instance, entity);
        else if (selected == MODE_WORLD_CUTTING_SLASH) useWorldCuttingSlash(instance, entity, heldTicks);
    }

    /**
     * Clamps like getSelectedMode but never writes the fallback into the tag, which keeps cost
     * lookups free of side effects.
     */
    private static int safeMode(ManasSkillInstance instance, int fallback) {
        CompoundTag tag = instance.getOrCreateTag();
        int mode = tag.contains(TAG_SELECTED_MODE) ? tag.getInt(TAG_SELECTED_MODE) : fallback;
        return mode < MODE_DISMANTLE || mode > MODE_WORLD_CUTTING_SLASH ? MODE_DISMANTLE : mode;
    }

    /**
     * On first use, persists the clamped fallback so later calls ignore the framework's mode
     * argument; a fallback of 7 is stored as 0.
     */
    private static int getSelectedMode(ManasSkillInstance instance, int fallback) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_SELECTED_MODE)) {
            int safe = fallback < MODE_DISMANTLE || fallback > MODE_WORLD_CUTTING_SLASH ? MODE_DISMANTLE : fallback;
            tag.putInt(TAG_SELECTED_MODE, safe);
            instance.markDirty();
            return safe;
        }
        int mode = tag.getInt(TAG_SELECTED_MODE);
        return mode < MODE_DISMANTLE || mode > MODE_WORLD_CUTTING_SLASH ? MODE_DISMANTLE : mode;
    }

    /**
     * Three paths. Releasing after a barrage ends it with a 15-tick cooldown. Releasing while
     * sneaking with no shots fired makes one ranged hit. Otherwise a line slash runs that also
     * receives the domain multiplier.
     */
    private void useDismantle(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.onCoolDown(MODE_DISMANTLE)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Shift-release ends an active barrage, or fires a single ranged Dismantle if none was fired.
        if (entity.isShiftKeyDown() || tag.getInt(TAG_DISMANTLE_BARRAGE_COUNT) > 0) {
            int fired = tag.getInt(TAG_DISMANTLE_BARRAGE_COUNT);
            // Clearing both fields lets the next barrage start at count 0 with last == 0, so its
            // first shot fires without the 4-tick spacing check.
            tag.putInt(TAG_DISMANTLE_BARRAGE_COUNT, 0);
            tag.putLong(TAG_DISMANTLE_BARRAGE_LAST, 0L);
            if (fired > 0) {
                instance.setCoolDown(15, MODE_DISMANTLE);
                EvilKitchenSkill.send(entity, "Dismantle barrage finished.", ChatFormatting.RED);
            } else {
                boolean hit = rangedEntityOnlyDismantle(entity, 8.0, 0.10f, 0.9);
                instance.setCoolDown(15, MODE_DISMANTLE);
                if (hit) instance.addMasteryPoint(entity);
            }
            instance.markDirty();
            return;
        }
        // The 0.20 damage argument becomes 0.25 when the caster is mastered inside an open domain.
        // The cooldown is set only on a hit, so a miss leaves Dismantle ready to use again at
        // once.
        boolean hit = EvilKitchenSkill.slashLine(entity, 8.0, 0.20f * domainDamageMultiplier(instance, entity), 50.0f, true, 0.9);
        EvilKitchenSkill.slashParticles(entity, 8.0, 1.25);
        if (hit) {
            instance.setCoolDown(15, MODE_DISMANTLE);
            instance.addMasteryPoint(entity);
        } else {
            EvilKitchenSkill.send(entity, "Dismantle missed.", ChatFormatting.GRAY);
        }
    }

    /**
     * Hits every entity getEntitiesOnLine returns at the given width and returns true if there was
     * at least one; particles use a width 0.35 wider than the hit test. No blocks are passed to a
     * destroy call and no domain multiplier is applied here.
     */
    private static boolean rangedEntityOnlyDismantle(LivingEntity entity, double range, float hpPercent, double width) {
        boolean hit = false;
        EvilKitchenSkill.slashParticles(entity, range, width + 0.35);
        for (LivingEntity target : EvilKitchenSkill.getEntitiesOnLine(entity, range, width)) {
            EvilKitchenSkill.truePercentDamage(entity, target, hpPercent);
            hit = true;
        }
        return hit;
    }

    /**
     * Needs a target within 4 blocks. A miss costs a 20-tick cooldown, longer than the 15 ticks
     * after a hit. Damage is 0.30, or 0.40 on a target at or below 15% health, times the domain
     * multiplier: mastered inside a domain that gives 0.375 or 0.50.
     */
    private void useCleave(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_CLEAVE)) return;
        LivingEntity target = EvilKitchenSkill.getTarget(entity, 4.0);
        if (target == null) {
            instance.setCoolDown(20, MODE_CLEAVE);
            EvilKitchenSkill.send(entity, "Cleave missed.", ChatFormatting.GRAY);
            return;
        }
        float percent = isMarked(target) ? 0.40f : 0.30f;
        percent *= domainDamageMultiplier(instance, entity);
        EvilKitchenSkill.truePercentDamage(entity, target, percent);
        EvilKitchenSkill.destroyBlocksLine(entity, 4.0, 50.0f);
        EvilKitchenSkill.slashParticles(entity, 4.0, 1.20);
        instance.setCoolDown(15, MODE_CLEAVE);
        instance.addMasteryPoint(entity);
        // isMarked is checked again after the damage, so the message reflects the target's health
        // after the hit rather than before it.
        EvilKitchenSkill.send(entity, isMarked(target) ? "Cleave prepared the target." : "Cleave adjusted.", ChatFormatting.RED);
    }

    /**
     * Outside a domain, a hold under 16 ticks only sets a 60-tick cooldown. Charge is held/80
     * clamped to [0.2, 1], so 16 ticks gives 0.2, 40 gives 0.5 (percent 0.35) and 76 reaches the
     * 0.95 full threshold. Full charge doubles the later flameArrow arguments and ignites the area
     * ahead.
     */
    private void useDivineFurnace(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.onCoolDown(MODE_DIVINE_FURNACE)) return;
        boolean domain = isDomainActive(instance, entity);
        if (!domain && heldTicks < 16) {
            instance.setCoolDown(60, MODE_DIVINE_FURNACE);
            EvilKitchenSkill.send(entity, "Divine Furnace chant was interrupted.", ChatFormatting.GRAY);
            return;
        }
        double charge = domain ? 1.0 : Math.min(1.0, Math.max(0.20, (double) heldTicks / 80.0));
        boolean full = charge >= 0.95;
        float percent = (float) (0.70 * charge);
        boolean hit = EvilKitchenSkill.flameArrow(entity, 90.0, percent, true, full ? 12.0f : 6.0f, full ? 16 : 8, full ? 8.0f : 4.0f);
        if (hit) instance.addMasteryPoint(entity);
        // Cooldown drops from 60 to 10 ticks only when cast inside an open domain by a mastered
        // caster.
        instance.setCoolDown(domain && instance.isMastered(entity) ? 10 : 60, MODE_DIVINE_FURNACE);
        if (full) leaveBurningArea(entity, 300);
        EvilKitchenSkill.send(entity, domain ? "Divine Furnace opened inside Malevolent Shrine." : full ? "Divine Furnace detonated at full charge." : "Divine Furnace released.", ChatFormatting.GOLD);
    }

    /**
     * Acts as a toggle: an active shrine is ended even during cooldown, while opening a new one is
     * blocked by cooldown. Opening costs no magicules.
     */
    private void useMalevolentShrine(ManasSkillInstance instance, LivingEntity entity) {
        if (DomainManager.isDomainActive(entity, DomainManager.DomainType.MALEVOLENT_SHRINE)) {
            DomainManager.endExternalDomain(entity, DomainManager.DomainType.MALEVOLENT_SHRINE);
            return;
        }
        if (instance.onCoolDown(MODE_MALEVOLENT_SHRINE)) return;
        DomainManager.beginExternalDomain(entity, DomainManager.DomainType.MALEVOLENT_SHRINE);
    }

    /**
     * Does nothing if the player lacks this skill. Resetting the last pulse tick to 0 means the
     * first tickDomain call sees now - 0 >= 4 and pulses at once; the open also grants a mastery
     * point.
     */
    public static void openUnifiedDomain(ServerPlayer player, Vec3 center, double radius, long endsAt) {
        Optional<ManasSkillInstance> found = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.SHRINE_OF_THE_FALLEN.get());
        if (found.isEmpty()) return;
        ManasSkillInstance instance = found.get();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_DOMAIN_UNTIL, endsAt);
        tag.putLong(TAG_LAST_DOMAIN_TICK, 0L);
        tag.putDouble(TAG_DOMAIN_X, center.x);
        tag.putDouble(TAG_DOMAIN_Y, center.y);
        tag.putDouble(TAG_DOMAIN_Z, center.z);
        tag.putDouble(TAG_DOMAIN_RADIUS, radius);
        instance.addMasteryPoint(player);
        instance.markDirty();
        EvilKitchenSkill.send(player, "Malevolent Shrine opened.", ChatFormatting.DARK_RED);
    }

    /**
     * Removing the tags makes the end tick read as 0, so isDomainActive turns false and onTick
     * stops calling tickDomain.
     */
    public static void closeUnifiedDomain(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.SHRINE_OF_THE_FALLEN.get()).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            tag.remove(TAG_DOMAIN_UNTIL);
            tag.remove(TAG_LAST_DOMAIN_TICK);
            tag.remove(TAG_DOMAIN_X);
            tag.remove(TAG_DOMAIN_Y);
            tag.remove(TAG_DOMAIN_Z);
            tag.remove(TAG_DOMAIN_RADIUS);
            instance.markDirty();
        });
    }

    /**
     * Needs the full 60 ticks of the chant, and an interrupted chant still costs the whole
     * cooldown: 180 ticks, or 120 when mastered.
     */
    private void useWorldCuttingSlash(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.onCoolDown(MODE_WORLD_CUTTING_SLASH)) return;
        if (heldTicks < 60) {
            instance.setCoolDown(instance.isMastered(entity) ? 120 : 180, MODE_WORLD_CUTTING_SLASH);
            EvilKitchenSkill.send(entity, "World Cutting Slash chant was interrupted.", ChatFormatting.GRAY);
            return;
        }
        boolean hit = worldCuttingTriangle(entity);
        if (hit) instance.addMasteryPoint(entity);
        instance.setCoolDown(instance.isMastered(entity) ? 120 : 180, MODE_WORLD_CUTTING_SLASH);
        EvilKitchenSkill.send(entity, "World Cutting Slash released.", ChatFormatting.DARK_RED);
    }

    /**
     * Tag-driven version of the chant that advances at most one stage per call: the first line is
     * sent at once, the second once 20 ticks have passed since start and the third after 40. While
     * the cast is pending it pins the caster like onHeld does. When now reaches the release tick
     * it fires, then zeroes start, release and stage so later calls return early.
     */
    private void processWorldCuttingSlashCast(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long release = tag.getLong(TAG_WCS_RELEASE);
        if (release <= 0L) return;
        entity.setDeltaMovement(0.0, Math.min(entity.getDeltaMovement().y, 0.0), 0.0);
        entity.hurtMarked = true;

        long start = tag.getLong(TAG_WCS_START);
        int stage = tag.getInt(TAG_WCS_STAGE);
        if (stage == 0) {
            EvilKitchenSkill.sendChat(entity, "Scales of the dragon", ChatFormatting.DARK_RED);
            tag.putInt(TAG_WCS_STAGE, 1);
            instance.markDirty();
        } else if (stage == 1 && now - start >= 20L) {
            EvilKitchenSkill.sendChat(entity, "Recoil", ChatFormatting.DARK_RED);
            tag.putInt(TAG_WCS_STAGE, 2);
            instance.markDirty();
        } else if (stage == 2 && now - start >= 40L) {
            EvilKitchenSkill.sendChat(entity, "Twin meteors", ChatFormatting.DARK_RED);
            tag.putInt(TAG_WCS_STAGE, 3);
            instance.markDirty();
        }

        // With a release tick 30 ticks ahead this shows "1.5s"; the max keeps the display at 0
        // once the release tick has passed.
        long ticksLeft = Math.max(0L, release - now);
        EvilKitchenSkill.sendAction(entity, "World Cutting Slash: " + String.format(Locale.ROOT, "%.1f", ticksLeft / 20.0) + "s", ChatFormatting.DARK_RED);
        if (now >= release) {
            boolean hit = worldCuttingTriangle(entity);
            if (hit) instance.addMasteryPoint(entity);
            tag.putLong(TAG_WCS_START, 0L);
            tag.putLong(TAG_WCS_RELEASE, 0L);
            tag.putInt(TAG_WCS_STAGE, 0);
            instance.markDirty();
            EvilKitchenSkill.send(entity, "World Cutting Slash released.", ChatFormatting.DARK_RED);
        }
    }

    /**
     * Same staged pattern for Divine Furnace, with two chant lines at start and after 20 ticks.
     * Charge and the domain flag are read from the tag only at release, and full charge at 0.95
     * gives the same larger flameArrow arguments and burning area as useDivineFurnace. Afterwards
     * every furnace field is reset.
     */
    private void processDivineFurnaceChant(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long release = tag.getLong(TAG_FURNACE_RELEASE);
        if (release <= 0L) return;
        long start = tag.getLong(TAG_FURNACE_START);
        int stage = tag.getInt(TAG_FURNACE_STAGE);
        if (stage == 0) {
            EvilKitchenSkill.sendChat(entity, "Furnace", ChatFormatting.GOLD);
            tag.putInt(TAG_FURNACE_STAGE, 1);
            instance.markDirty();
        } else if (stage == 1 && now - start >= 20L) {
            EvilKitchenSkill.sendChat(entity, "Open", ChatFormatting.GOLD);
            tag.putInt(TAG_FURNACE_STAGE, 2);
            instance.markDirty();
        }
        long ticksLeft = Math.max(0L, release - now);
        EvilKitchenSkill.sendAction(entity, "Divine Furnace opening: " + String.format(Locale.ROOT, "%.1f", ticksLeft / 20.0) + "s", ChatFormatting.GOLD);
        // Particle charge rises as release approaches: 20 ticks left gives 1 - 20/40 = 0.5.
        EvilKitchenSkill.spawnChargeParticles(entity, Math.min(1.0, 1.0 - ticksLeft / 40.0));
        if (now >= release) {
            boolean domain = tag.getBoolean(TAG_FURNACE_DOMAIN);
            double charge = tag.getDouble(TAG_FURNACE_CHARGE);
            boolean full = charge >= 0.95;
            float percent = (float) (0.70 * charge);
            boolean hit = EvilKitchenSkill.flameArrow(entity, 90.0, percent, true, full ? 12.0f : 6.0f, full ? 16 : 8, full ? 8.0f : 4.0f);
            if (hit) instance.addMasteryPoint(entity);
            EvilKitchenSkill.send(entity, domain ? "Divine Furnace opened inside Malevolent Shrine." : full ? "Divine Furnace detonated at full charge." : "Divine Furnace released before full charge.", ChatFormatting.GOLD);
            if (full) leaveBurningArea(entity, 300);
            tag.putLong(TAG_FURNACE_START, 0L);
            tag.putLong(TAG_FURNACE_RELEASE, 0L);
            tag.putInt(TAG_FURNACE_STAGE, 0);
            tag.putDouble(TAG_FURNACE_CHARGE, 0.0);
            tag.putBoolean(TAG_FURNACE_DOMAIN, false);
            instance.markDirty();
        }
    }

    /**
     * Hits a flat wedge 20 blocks long whose half-width grows linearly to 15: at 10 blocks along
     * the look direction the width is 7.5, with a floor of 0.7 near the eyes. A swept and inflated
     * box gathers candidates, and each one is tested against the width at its own distance. Blocks
     * are then cut in the same shape, and the method reports whether any entity was hit.
     */
    private static boolean worldCuttingTriangle(LivingEntity entity) {
        boolean hit = false;
        double range = 20.0;
        double maxWidth = 15.0;
        Vec3 start = entity.getEyePosition();
        Vec3 dir = entity.getLookAngle().normalize();
        // On the client the method returns false before any particles, damage or block changes.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        // Crimson slash field widening along the forward triangle.
        for (double d = 0.0; d <= range; d += 0.7) {
            double width = Math.max(0.7, d / range * maxWidth);
            Vec3 p = start.add(dir.scale(d));
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, Math.max(1, (int) (width / 2.5)), width * 0.12, 0.25, width * 0.12, 0.0);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, p.x, p.y, p.z, Math.max(2, (int) (width * 1.2)), width * 0.20, 0.30, width * 0.20, 0.02);
        }
        // The box is swept 20 blocks along the look direction and grown 15 sideways and 4
        // vertically, so it contains the whole wedge before the exact test below.
        AABB area = entity.getBoundingBox().expandTowards(dir.scale(range)).inflate(maxWidth, 4.0, maxWidth);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && e.isAlive())) {
            Vec3 center = target.getBoundingBox().getCenter();
            double along = center.subtract(start).dot(dir);
            // Projection onto the look direction: targets behind the eyes or past 20 blocks are
            // skipped.
            if (along < 0.0 || along > range) continue;
            double width = Math.max(0.7, along / range * maxWidth);
            Vec3 closest = start.add(dir.scale(along));
            // Perpendicular distance from the aim line, allowed up to the local width plus the
            // target's box width; at along = 4 the width is 3, so a target 1 wide counts within 4
            // blocks of the line.
            if (center.distanceTo(closest) <= width + target.getBbWidth()) {
                worldCuttingTrueDamage(entity, target);
                hit = true;
            }
        }
        destroyTriangleBlocks(level, entity, start, dir, range, maxWidth);
        return hit;
    }

    private static void worldCuttingTrueDamage(LivingEntity user, LivingEntity target) {
        // World Cutting Slash deals fixed 90% true percent damage.
        EvilKitchenSkill.truePercentDamage(user, target, 0.90f);
    }

    /**
     * Not run in the theatre dimension. It steps one block at a time along the aim line and clears
     * blocks within the local width of each step (at least 1), but only two blocks above and below
     * the line. It skips RestlessDomainBlock, unbreakable blocks (hardness below 0), blocks harder
     * than 50, air and positions NebulaProtectionManager refuses, and drops items on break.
     * Overlapping steps revisit cleared positions, which are then skipped as air.
     */
    private static void destroyTriangleBlocks(ServerLevel level, LivingEntity entity, Vec3 start, Vec3 dir, double range, double maxWidth) {
        if (TheatreDungeonManager.isTheatreDimension(level)) return;
        // Caps the total destroyed across all steps at 4500.
        int cap = 4500;
        int destroyed = 0;
        for (double d = 0.0; d <= range && destroyed < cap; d += 1.0) {
            double width = Math.max(1.0, d / range * maxWidth);
            Vec3 center = start.add(dir.scale(d));
            BlockPos c = BlockPos.containing(center);
            int r = (int) Math.ceil(width);
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
                // Returns rather than continues, so reaching the cap ends the whole sweep.
                if (destroyed >= cap) return;
                Vec3 blockCenter = Vec3.atCenterOf(pos);
                if (blockCenter.distanceTo(center) > width) continue;
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof RestlessDomainBlock) continue;
                float hardness = state.getDestroySpeed(level, pos);
                if (hardness < 0.0f || hardness > 50.0f || state.isAir()) continue;
                if (!NebulaProtectionManager.canAbilityModify(level, pos, entity.getUUID())) continue;
                level.destroyBlock(pos, true, entity);
                destroyed++;
            }
        }
    }

    /**
     * Shows the time left once per second, rounded up: 21 ticks left gives (21 + 19) / 20 = 2s.
     * Damage pulses run every 4 ticks, with only ambience particles in between. A pulse gathers
     * living entities in a cube of the radius around the centre, pulls each inside, damages and
     * ignites it, then draws 22 slashes, tries to shred 2 blocks and adds ambience.
     */
    private void tickDomain(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        Vec3 center = new Vec3(tag.getDouble(TAG_DOMAIN_X), tag.getDouble(TAG_DOMAIN_Y), tag.getDouble(TAG_DOMAIN_Z));
        long until = tag.getLong(TAG_DOMAIN_UNTIL);
        // Falls back to a 35-block radius when no radius was stored.
        double radius = tag.contains(TAG_DOMAIN_RADIUS) ? tag.getDouble(TAG_DOMAIN_RADIUS) : 35.0;
        if (now % 20L == 0L) {
            long secondsLeft = Math.max(0L, (until - now + 19L) / 20L);
            EvilKitchenSkill.sendAction(entity, "Malevolent Shrine: " + secondsLeft + "s", ChatFormatting.DARK_RED);
        }
        if (now - tag.getLong(TAG_LAST_DOMAIN_TICK) < 4L) {
            // Only ambience particles between damage pulses.
            if (entity.level() instanceof ServerLevel level) domainAmbience(level, center, radius, entity);
            return;
        }
        // Stored before the damage loop so the 4-tick spacing is measured from this pulse.
        tag.putLong(TAG_LAST_DOMAIN_TICK, now);
        instance.markDirty();
        if (!(entity.level() instanceof ServerLevel level)) return;

        AABB area = new AABB(center, center).inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && e.isAlive());
        for (LivingEntity target : targets) {
            keepInsideDomain(target, center, radius);
            // 0.20, or 0.40 on targets at or below 15% health; a mastered caster turns these into
            // 0.25 and 0.50.
            float pct = isMarked(target) ? 0.40f : 0.20f;
            // Mastery increases domain damage.
            if (instance.isMastered(entity)) pct *= 1.25f;
            EvilKitchenSkill.truePercentDamage(entity, target, pct);
            target.igniteForSeconds(2.0f);
            // Randomized slash particles around each victim.
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 12, 0.85, 0.65, 0.85, 0.0);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 24, 0.70, 0.70, 0.70, 0.10);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 30, 1.0, 0.8, 1.0, 0.04);
            entitySlashEffects(level, target, entity);
        }

        domainSlashField(level, center, radius, entity, 22);
        shredDomainBlocks(level, center, radius, entity, 2);
        domainAmbience(level, center, radius, entity);
    }

    /**
     * Works only on the horizontal plane. A target further than radius - 2 from the centre is
     * moved to radius - 3 on the same bearing at its own height. With radius 35 and distance 34,
     * scale is 32/34 and the target lands 32 blocks out. It is then pushed toward the centre at
     * 0.8. Entities in the corners of the gathering cube are caught by this.
     */
    private static void keepInsideDomain(LivingEntity target, Vec3 center, double radius) {
        Vec3 pos = target.position();
        double dx = pos.x - center.x;
        double dz = pos.z - center.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > radius - 2.0) {
            // The 0.001 floor keeps the division finite when a tiny radius lets a target at the
            // exact centre reach this branch.
            double scale = (radius - 3.0) / Math.max(dist, 0.001);
            double nx = center.x + dx * scale;
            double nz = center.z + dz * scale;
            target.teleportTo(nx, target.getY(), nz);
            Vec3 pull = new Vec3(center.x - target.getX(), 0, center.z - target.getZ()).normalize().scale(0.8);
            target.setDeltaMovement(pull.x, target.getDeltaMovement().y, pull.z);
            target.hurtMarked = true;
        }
    }

    /**
     * Marked means at or below 15% of max health: a 20-health target is marked at 3 or less.
     */
    private static boolean isMarked(LivingEntity target) {
        return target.getHealth() <= target.getMaxHealth() * 0.15f;
    }

    /**
     * Returns 1.25 only when both conditions hold; mastery alone or an open domain alone gives
     * 1.0.
     */
    private static float domainDamageMultiplier(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) && isDomainActive(instance, entity) ? 1.25f : 1.0f;
    }

    /**
     * Compares the stored end tick with current game time; a cleared or missing tag reads as 0,
     * which is never ahead.
     */
    private static boolean isDomainActive(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_DOMAIN_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Ignites every living entity other than the caster for 15 seconds in a cube 12 blocks to each
     * side, centred 24 blocks ahead of the eyes along the look direction.
     */
    private static void leaveBurningArea(LivingEntity entity, int ticks) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Vec3 center = entity.getEyePosition().add(entity.getLookAngle().normalize().scale(24.0));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(12.0), e -> e != entity && e.isAlive())) {
            target.igniteForSeconds(15.0f);
        }
    }

    /**
     * Not run in the theatre dimension. It makes up to 80 random tries per pulse and stops once
     * blocksPerPulse blocks are broken, so one pulse never breaks more than that count. It uses
     * the same hardness, air, RestlessDomainBlock and protection filters as the wedge sweep.
     */
    private static void shredDomainBlocks(ServerLevel level, Vec3 center, double radius, LivingEntity entity, int blocksPerPulse) {
        if (TheatreDungeonManager.isTheatreDimension(level)) return;
        int destroyed = 0;
        for (int attempt = 0; attempt < 80 && destroyed < blocksPerPulse; attempt++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads picks evenly over the disc's area
            // instead of crowding them near the centre; the disc radius is radius - 1, with a
            // floor of 2.
            double dist = Math.sqrt(entity.getRandom().nextDouble()) * Math.max(2.0, radius - 1.0);
            int x = (int) Math.round(center.x + Math.cos(angle) * dist);
            // nextInt(30) yields 0..29, so heights span from 8 below to 21 above the centre.
            int y = (int) Math.round(center.y + entity.getRandom().nextInt(30) - 8);
            int z = (int) Math.round(center.z + Math.sin(angle) * dist);
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof RestlessDomainBlock) continue;
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness >= 0.0f && hardness <= 50.0f && !state.isAir()) {
                if (NebulaProtectionManager.canAbilityModify(level, pos, entity.getUUID())) {
                    level.destroyBlock(pos, true, entity);
                    destroyed++;
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, x + 0.5, y + 0.5, z + 0.5, 2, 0.3, 0.3, 0.3, 0.0);
                    level.sendParticles(ParticleTypes.CRIMSON_SPORE, x + 0.5, y + 0.5, z + 0.5, 10, 0.45, 0.45, 0.45, 0.04);
                }
            }
        }
    }

    /**
     * Draws five randomly oriented line slashes through the target at 55% of its height. Each
     * slash is at least the target's width plus 1.8 long and made of 8 points, with sweep
     * particles at points 0, 3 and 6 and crit particles elsewhere; a damage-indicator burst
     * follows.
     */
    private static void entitySlashEffects(ServerLevel level, LivingEntity target, LivingEntity owner) {
        double baseY = target.getY() + target.getBbHeight() * 0.55;
        for (int slash = 0; slash < 5; slash++) {
            double angle = owner.getRandom().nextDouble() * Math.PI * 2.0;
            double tilt = (owner.getRandom().nextDouble() - 0.5) * 1.2;
            double length = Math.max(1.4, target.getBbWidth() + 1.8 + owner.getRandom().nextDouble() * 1.5);
            Vec3 direction = new Vec3(Math.cos(angle), tilt, Math.sin(angle)).normalize();
            Vec3 start = new Vec3(target.getX(), baseY, target.getZ()).subtract(direction.scale(length * 0.5));
            for (int point = 0; point <= 7; point++) {
                Vec3 p = start.add(direction.scale(length * point / 7.0));
                level.sendParticles(point % 3 == 0 ? ParticleTypes.SWEEP_ATTACK : ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.025, 0.025, 0.025, 0.0);
            }
        }
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), baseY, target.getZ(), 8, Math.max(0.35, target.getBbWidth() * 0.65), target.getBbHeight() * 0.45, Math.max(0.35, target.getBbWidth() * 0.65), 0.06);
    }

    /**
     * Scatters slashCount random line slashes over a disc of radius - 2 (at least 2) and from 2
     * below to 13 above the centre. Each slash is 2.5 to 9 blocks long and made of 10 points, with
     * sweep particles only at the middle points 4 and 5.
     */
    private static void domainSlashField(ServerLevel level, Vec3 center, double radius, LivingEntity owner, int slashCount) {
        for (int slash = 0; slash < slashCount; slash++) {
            double angleFromCenter = owner.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(owner.getRandom().nextDouble()) * Math.max(2.0, radius - 2.0);
            double x = center.x + Math.cos(angleFromCenter) * distance;
            double z = center.z + Math.sin(angleFromCenter) * distance;
            double y = center.y - 2.0 + owner.getRandom().nextDouble() * 15.0;
            double slashAngle = owner.getRandom().nextDouble() * Math.PI * 2.0;
            double tilt = (owner.getRandom().nextDouble() - 0.5) * 1.4;
            double length = 2.5 + owner.getRandom().nextDouble() * 6.5;
            Vec3 direction = new Vec3(Math.cos(slashAngle), tilt, Math.sin(slashAngle)).normalize();
            Vec3 start = new Vec3(x, y, z).subtract(direction.scale(length * 0.5));
            for (int point = 0; point <= 9; point++) {
                Vec3 p = start.add(direction.scale(length * point / 9.0));
                level.sendParticles(point == 4 || point == 5 ? ParticleTypes.SWEEP_ATTACK : ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    /**
     * Adds bursts around the caster and 10 field slashes, then samples 70 random points in a
     * square of side 2 × radius. Only points inside the horizontal circle emit, which is on
     * average about 79% of them, and every fifth sample index also adds a sweep particle.
     */
    private static void domainAmbience(ServerLevel level, Vec3 center, double radius, LivingEntity entity) {
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, entity.getX(), entity.getY() + 1.4, entity.getZ(), 80, 5.5, 2.5, 5.5, 0.035);
        level.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getY() + 1.0, entity.getZ(), 35, 4.0, 1.8, 4.0, 0.025);
        domainSlashField(level, center, radius, entity, 10);
        for (int i = 0; i < 70; i++) {
            double x = center.x + (entity.getRandom().nextDouble() - 0.5) * radius * 2.0;
            double y = center.y + entity.getRandom().nextDouble() * 8.0;
            double z = center.z + (entity.getRandom().nextDouble() - 0.5) * radius * 2.0;
            if (new Vec3(x, center.y, z).distanceTo(new Vec3(center.x, center.y, center.z)) <= radius) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, x, y, z, 2, 0.2, 0.2, 0.2, 0.01);
                if (i % 5 == 0) level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.2, 0.2, 0.2, 0.0);
            }
        }
    }
}
