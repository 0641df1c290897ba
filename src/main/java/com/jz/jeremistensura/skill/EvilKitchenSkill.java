/*
 * Implements a three-mode skill (slice, dice, cook) whose active mode is kept in the skill
 * instance's tag rather than taken from the framework's mode argument. nextMode cycles that stored
 * mode and stamps the game time, and onRelease uses the stamp to ignore a release that lands
 * within two ticks of a switch. Otherwise the release dispatches to the matching use method; cook
 * builds charge during onHeld first. Every hit goes through truePercentDamage, and block breaking
 * is gated by the theatre-dimension check and the per-block protection check. Attribute passives
 * are added on learn, reapplied every 100 ticks and removed on forget.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EvilKitchenSkill extends Skill {
    /**
     * Mode indices double as cooldown slots for setCoolDown/onCoolDown, and the range checks in
     * safeMode and getSelectedMode assume they run contiguously from SLICE to COOK.
     */
    public static final int MODE_SLICE = 0;
    public static final int MODE_DICE = 1;
    public static final int MODE_COOK = 2;

    protected static final String TAG_SLICE_HIT = "EvilKitchenHeldSliceHit";
    /**
     * Counts consecutive slice misses across releases; useSlice resets it to 0 on a hit or on the
     * second miss.
     */
    protected static final String TAG_SLICE_MISSES = "EvilKitchenSliceMisses";
    /**
     * Once written, this stored value overrides the mode the framework passes into cost, hold and
     * release handling.
     */
    protected static final String TAG_SELECTED_MODE = "EvilKitchenSelectedMode";
    /**
     * Game time of the last mode switch, compared in onRelease to drop the release that can follow
     * a switch.
     */
    protected static final String TAG_MODE_SWITCH_TICK = "EvilKitchenModeSwitchTick";

    /**
     * Fixed modifier ids let applyPassives replace its own modifiers instead of stacking them, and
     * let removePassives find them again.
     */
    private static final ResourceLocation FIRE_RESIST = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "evil_kitchen_fire_resist");
    private static final ResourceLocation PHYSICAL_RESIST = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "evil_kitchen_physical_resist");
    private static final ResourceLocation COST_REDUCTION = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "evil_kitchen_cost_reduction");

    public EvilKitchenSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/evil_kitchen.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Cost follows the stored mode when the tag has one, so a tag holding 2 charges 30000
        // whatever mode is passed. An invalid value maps to slice (8000). safeMode only returns 0
        // to 2, so the default branch is not reached.
        return switch (safeMode(instance, mode)) {
            case MODE_SLICE -> 8000.0D;
            case MODE_DICE -> 12000.0D;
            case MODE_COOK -> 30000.0D;
            default -> 0.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_SLICE, MODE_DICE, MODE_COOK);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int stored = getSelectedMode(instance, currentMode);
        // Wraps both ways: stored 0 with reverse gives COOK (2), and stored 2 going forward gives
        // SLICE (0).
        int next = reverse ? (stored <= 0 ? MODE_COOK : stored - 1) : (stored >= MODE_COOK ? MODE_SLICE : stored + 1);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_SELECTED_MODE, next);
        // This stamp is what onRelease checks, so it must be written on every switch.
        tag.putLong(TAG_MODE_SWITCH_TICK, entity.level().getGameTime());
        instance.markDirty();
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown modes fall through to the superclass id instead of failing.
        return switch (mode) {
            case MODE_SLICE -> "evil_kitchen.slice";
            case MODE_DICE -> "evil_kitchen.dice";
            case MODE_COOK -> "evil_kitchen.cook";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Cook reaches full charge at 60 held ticks, so ticks 61 to 70 add no power.
        return 70;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Passives are added after the superclass has run its own learn handling.
        applyPassives(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers are stripped before the superclass forget handling runs.
        removePassives(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side refresh every 100 ticks. addOrReplace swaps modifiers by id, so repeated
        // calls do not stack, and a modifier that has gone missing is put back.
        if (!entity.level().isClientSide() && entity.tickCount % 100 == 0) {
            applyPassives(entity, false);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Nothing happens on keydown; every mode fires on release.
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client returns early without reading or writing the tag; all branches report that
        // holding may continue.
        if (entity.level().isClientSide()) {
            return true;
        }

        // This may write the fallback mode into the tag on the first hold.
        int selected = getSelectedMode(instance, mode);

        if (selected == MODE_SLICE) {
            // Slice does not charge; it fires on release only.
            return true;
        }

        if (selected == MODE_COOK) {
            // Charge grows linearly to 1.0 over 60 ticks. For example, 30 held ticks give 0.5,
            // shown as "Cook Charge: 50%" on the action bar every 10 ticks, turning gold at 100%.
            // Dice does nothing while held.
            double charge = Math.min(1.0D, heldTicks / 60.0D);
            spawnChargeParticles(entity, charge);
            if (heldTicks % 10 == 0) {
                sendAction(entity, "Cook Charge: " + ((int)(charge * 100.0D)) + "%", charge >= 1.0D ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
            }
        }

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // A missing stamp reads as 0. Example: switch at game time 1000, release at 1002 gives a
        // difference of 2, so it is ignored; a release at 1003 proceeds.
        if (now - tag.getLong(TAG_MODE_SWITCH_TICK) <= 2L) {
            return;
        }

        // A release with no held ticks fires nothing.
        if (heldTicks < 1) {
            return;
        }

        int selected = getSelectedMode(instance, mode);

        if (selected == MODE_SLICE) {
            useSlice(instance, entity);
        } else if (selected == MODE_DICE) {
            useDice(instance, entity);
        } else if (selected == MODE_COOK) {
            useCook(instance, entity, heldTicks);
        }
    }

    /**
     * Read-only counterpart of getSelectedMode used for cost: it never writes the tag, and any
     * out-of-range value, stored or fallback, becomes SLICE.
     */
    private static int safeMode(ManasSkillInstance instance, int fallback) {
        CompoundTag tag = instance.getOrCreateTag();
        int mode = tag.contains(TAG_SELECTED_MODE) ? tag.getInt(TAG_SELECTED_MODE) : fallback;
        return mode >= MODE_SLICE && mode <= MODE_COOK ? mode : MODE_SLICE;
    }

    /**
     * The first call persists the framework's mode, or SLICE if that mode is invalid. After that,
     * later calls ignore the fallback until nextMode changes the tag.
     */
    private static int getSelectedMode(ManasSkillInstance instance, int fallback) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_SELECTED_MODE)) {
            int safe = fallback >= MODE_SLICE && fallback <= MODE_COOK ? fallback : MODE_SLICE;
            tag.putInt(TAG_SELECTED_MODE, safe);
            instance.markDirty();
            return safe;
        }

        int mode = tag.getInt(TAG_SELECTED_MODE);
        return mode >= MODE_SLICE && mode <= MODE_COOK ? mode : MODE_SLICE;
    }

    private void useSlice(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_SLICE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        boolean hit = false;
        // Sneaking gives three slashes of widths 0.85, 1.00 and 1.15, each taking 5% of max
        // health. Standing gives one 0.90-wide slash at 15%. A target on all three sneaking lines
        // takes 5% three times. Each slash also breaks blocks of hardness up to 5 within 6 blocks.
        int slashes = entity.isShiftKeyDown() ? 3 : 1;

        for (int i = 0; i < slashes; i++) {
            double width = entity.isShiftKeyDown() ? 0.85D + i * 0.15D : 0.90D;
            hit |= slashLine(entity, 6.0D, entity.isShiftKeyDown() ? 0.05F : 0.15F, 5.0F, false, width);
        }

        if (hit) {
            tag.putInt(TAG_SLICE_MISSES, 0);
            // A hit starts a 15-tick cooldown and clears the miss count.
            instance.setCoolDown(15, MODE_SLICE);
            instance.addMasteryPoint(entity);
            send(entity, entity.isShiftKeyDown() ? "Slice released 3 slashes." : "Slice carved through the target.", ChatFormatting.RED);
        } else {
            int misses = tag.getInt(TAG_SLICE_MISSES) + 1;
            tag.putInt(TAG_SLICE_MISSES, misses);
            // The first miss costs no cooldown. The second starts the 15-tick cooldown and resets
            // the counter, so the next cycle again allows one free miss.
            if (misses >= 2) {
                tag.putInt(TAG_SLICE_MISSES, 0);
                instance.setCoolDown(15, MODE_SLICE);
                send(entity, "Slice missed twice and went on cooldown.", ChatFormatting.GRAY);
            } else {
                send(entity, "Slice missed. One free miss left.", ChatFormatting.GRAY);
            }
        }
        instance.markDirty();
    }

    private void useDice(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DICE)) {
            return;
        }

        // Picks the nearest living entity whose centre lies within 3 blocks along the look ray and
        // 1.6 blocks off it.
        LivingEntity target = getTarget(entity, 3.0D);
        if (target == null) {
            // A miss costs a 20-tick cooldown, longer than the 15 after a hit, and breaks no
            // blocks.
            instance.setCoolDown(20, MODE_DICE);
            send(entity, "Dice missed.", ChatFormatting.GRAY);
            return;
        }

        destroyBlocksLine(entity, 3.0D, 5.0F);
        truePercentDamage(entity, target, 0.25F);
        slashParticles(entity, 3.0D, 1.10D);
        instance.setCoolDown(15, MODE_DICE);
        instance.addMasteryPoint(entity);
        send(entity, "Dice adjusted to the target.", ChatFormatting.RED);
    }

    private void useCook(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (instance.onCoolDown(MODE_COOK)) {
            return;
        }

        // Charge is clamped to 0.10 to 1.0. For example, 6 held ticks give 0.10 and 5% damage, 30
        // ticks give 0.5 and 25%, and 57 or more give at least 0.95, which counts as full:
        // explosion power 6, destruction radius 6, hit width 3.
        double charge = Math.min(1.0D, Math.max(0.10D, heldTicks / 60.0D));
        float percent = (float)(0.50D * charge);
        boolean full = charge >= 0.95D;
        boolean hit = flameArrow(entity, 55.0D, percent, true, full ? 6.0F : 3.0F, full ? 6 : 3, full ? 3.0F : 2.0F);
        // The 60-tick cooldown applies whether or not anything was hit. With explosion set to
        // true, flameArrow reports a hit whenever it runs on a server level.
        instance.setCoolDown(60, MODE_COOK);
        if (hit) {
            instance.addMasteryPoint(entity);
        }
        send(entity, full ? "Cook: Furnace opened at full charge." : "Cook released before full charge.", ChatFormatting.GOLD);
    }

    protected static void applyPassives(LivingEntity entity, boolean ultimate) {
        // The -0.30 ADD_MULTIPLIED_TOTAL modifier scales the final cost multiplier by 0.7, so 1.0
        // becomes 0.7. The ultimate variant uses separate ids and values of 10 instead of 1 for
        // the two resistances. This class only passes false.
        addOrReplace(entity, TensuraAttributes.FLAME_RESISTANCE, ultimate ? ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_flame_null") : FIRE_RESIST, ultimate ? 10.0D : 1.0D, AttributeModifier.Operation.ADD_VALUE);
        addOrReplace(entity, TensuraAttributes.PHYSICAL_BARRIER, ultimate ? ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_physical_null") : PHYSICAL_RESIST, ultimate ? 10.0D : 1.0D, AttributeModifier.Operation.ADD_VALUE);
        addOrReplace(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, ultimate ? ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_cost_reduction") : COST_REDUCTION, -0.30D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Clears both the base and the ultimate id sets, so either variant is removed.
     */
    protected static void removePassives(LivingEntity entity) {
        remove(entity, TensuraAttributes.FLAME_RESISTANCE, FIRE_RESIST);
        remove(entity, TensuraAttributes.PHYSICAL_BARRIER, PHYSICAL_RESIST);
        remove(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, COST_REDUCTION);
        remove(entity, TensuraAttributes.FLAME_RESISTANCE, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_flame_null"));
        remove(entity, TensuraAttributes.PHYSICAL_BARRIER, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_physical_null"));
        remove(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "shrine_cost_reduction"));
    }

    /**
     * Damages every entity on the line, then breaks blocks and draws particles whether or not
     * anything was hit. diamondBlocks raises the hardness cap to 50. Returns true if at least one
     * entity was found on the line.
     */
    protected static boolean slashLine(LivingEntity user, double range, float hpPercent, float maxBlockHardness, boolean diamondBlocks, double width) {
        boolean hit = false;
        for (LivingEntity target : getEntitiesOnLine(user, range, width)) {
            truePercentDamage(user, target, hpPercent);
            hit = true;
        }
        destroyBlocksLine(user, range, diamondBlocks ? 50.0F : maxBlockHardness);
        slashParticles(user, range, width);
        return hit;
    }

    /**
     * Preset wrapper: an explosive shot uses power 10, radius 10 and width 4; a plain one uses
     * power 4, radius 4 and width 2.5.
     */
    protected static boolean fireLine(LivingEntity user, double range, float hpPercent, boolean explosion) {
        return flameArrow(user, range, hpPercent, explosion, explosion ? 10.0F : 4.0F, explosion ? 10 : 4, explosion ? 4.0F : 2.5F);
    }

    /**
     * The flame travels from the eye in 0.45-block steps. It stops at the first step that has
     * living entities within hitWidth, damaging and igniting all of them, or at the first non-air
     * block with a non-negative destroy speed. If neither happens, the impact stays at full range.
     */
    protected static boolean flameArrow(LivingEntity user, double range, float hpPercent, boolean explosion, float explosionPower, int destructionRadius, float hitWidth) {
        boolean hit = false;
        Vec3 start = user.getEyePosition();
        Vec3 dir = user.getLookAngle().normalize();
        Vec3 impact = start.add(dir.scale(range));

        // Particles and world queries need a server level; elsewhere the shot does nothing and
        // reports no hit.
        if (!(user.level() instanceof ServerLevel level)) {
            return false;
        }

        for (double d = 0.0D; d <= range; d += 0.45D) {
            Vec3 p = start.add(dir.scale(d));
            level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 5, 0.08D, 0.08D, 0.08D, 0.04D);
            level.sendParticles(ParticleTypes.SMOKE, p.x, p.y, p.z, 2, 0.05D, 0.05D, 0.05D, 0.01D);

            List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(p, p).inflate(hitWidth), e -> e != user && e.isAlive());
            if (!near.isEmpty()) {
                impact = p;
                for (LivingEntity target : near) {
                    truePercentDamage(user, target, hpPercent);
                    target.igniteForSeconds(explosion ? 15.0F : 5.0F);
                    hit = true;
                }
                break;
            }

            BlockState state = level.getBlockState(BlockPos.containing(p));
            // Blocks with negative destroy speed, the unbreakable ones, do not stop the flame.
            if (!state.isAir() && state.getDestroySpeed(level, BlockPos.containing(p)) >= 0.0F) {
                impact = p;
                break;
            }
        }

        if (explosion) {
            // The blast runs the vanilla explosion, then sphere destruction up to hardness 50. For
            // radius 6 it emits 2 emitter bursts, 216 flames and 36 lava particles.
            level.explode(user, impact.x, impact.y, impact.z, explosionPower, true, Level.ExplosionInteraction.MOB);
            destroySphere(level, impact, destructionRadius, 50.0F, user);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, impact.x, impact.y, impact.z, Math.min(6, Math.max(2, destructionRadius / 4)), 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.FLAME, impact.x, impact.y, impact.z, Math.min(600, destructionRadius * 36), destructionRadius * 0.45D, destructionRadius * 0.30D, destructionRadius * 0.45D, 0.18D);
            level.sendParticles(ParticleTypes.LAVA, impact.x, impact.y, impact.z, Math.min(96, destructionRadius * 6), destructionRadius * 0.35D, destructionRadius * 0.25D, destructionRadius * 0.35D, 0.08D);
            // Area damage reaches radius + 2 around the impact, so an entity struck directly by
            // the flame is damaged a second time here.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(impact, impact).inflate(destructionRadius + 2.0D), e -> e != user && e.isAlive())) {
                truePercentDamage(user, target, hpPercent);
                target.igniteForSeconds(15.0F);
                hit = true;
            }
            hit = true;
        }

        return hit;
    }

    protected static void percentDamage(LivingEntity user, LivingEntity target, float hpPercent) {
        truePercentDamage(user, target, hpPercent);
    }

    /**
     * A null, dead or self target is skipped, so callers can pass any entity list without
     * filtering.
     */
    protected static void truePercentDamage(LivingEntity user, LivingEntity target, float hpPercent) {
        if (target == null || !target.isAlive() || target == user) {
            return;
        }

        // Subtracts a share of max health directly and follows with a token hit from a bypassing source.
        // If the share would be lethal, health is lowered to at most 1 and a large hit is applied instead.
        float maxHealth = Float.isFinite(target.getMaxHealth()) ? Math.max(1.0F, target.getMaxHealth()) : Math.max(1.0F, target.getHealth());
        // A non-finite or negative share counts as 0, and the resulting damage is floored at 1 and
        // capped at 1e9.
        float safePercent = Float.isFinite(hpPercent) ? Math.max(0.0F, hpPercent) : 0.0F;
        float damage = (float)Math.max(1.0D, Math.min(1000000000.0D, maxHealth * (double)safePercent));
        DamageSource source = trueDamageSource(user, target);

        // Clearing invulnerability lets repeated hits in one tick register, such as three slashes
        // or an explosion following a direct hit.
        target.invulnerableTime = 0;

        // Example: max health 20 and share 0.25 give 5 damage. A target at 20 health drops to 15,
        // then takes the 0.01 token hit.
        if (target.getHealth() > damage) {
            target.setHealth(Math.max(1.0F, target.getHealth() - damage));
            target.hurt(source, 0.01F);
        } else {
            // Example: the same target at 4 health, not above 5, is set to 1 and then hit for
            // max(10, 20 × 10) = 200.
            target.setHealth(Math.min(1.0F, target.getHealth()));
            float lethalDamage = (float)Math.max(10.0D, Math.min(1000000000.0D, maxHealth * 10.0D));
            target.hurt(source, lethalDamage);
        }
    }

    private static DamageSource trueDamageSource(LivingEntity user, LivingEntity target) {
        // Bypass levels and dodge bypass are set only when the source is the library's own damage
        // source type; any other source is returned unchanged.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.MAGIC_GENERIC, user);
        if (source instanceof TensuraDamageSource tensuraSource) {
            tensuraSource.tensura$setResistanceBypassLevel(2.0F);
            tensuraSource.tensura$setBarrierBypassLevel(2.0F);
            tensuraSource.tensura$setDodgeBypass();
        }
        return source;
    }

    protected static LivingEntity getTarget(LivingEntity user, double range) {
        Vec3 start = user.getEyePosition();
        Vec3 dir = user.getLookAngle().normalize();
        LivingEntity best = null;
        // Starting one block beyond range lets any candidate that passes the along check win the
        // first comparison.
        double bestDist = range + 1.0D;

        AABB box = user.getBoundingBox().expandTowards(dir.scale(range)).inflate(1.5D);
        for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class, box, candidate -> candidate != user && candidate.isAlive())) {
            Vec3 center = e.getBoundingBox().getCenter();
            // The projection of the candidate's centre onto the look ray; negative values are
            // behind the eye.
            double along = center.subtract(start).dot(dir);
            if (along < 0.0D || along > range) {
                continue;
            }
            double dist = center.distanceTo(start.add(dir.scale(along)));
            if (dist <= 1.6D && along < bestDist) {
                best = e;
                bestDist = along;
            }
        }
        return best;
    }

    protected static List<LivingEntity> getEntitiesOnLine(LivingEntity user, double range, double width) {
        Vec3 start = user.getEyePosition();
        Vec3 dir = user.getLookAngle().normalize();
        // The search box is inflated by width + 1 so wide slashes still reach entities near the
        // box edge before the exact ray test.
        AABB box = user.getBoundingBox().expandTowards(dir.scale(range)).inflate(width + 1.0D);
        return user.level().getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == user || !e.isAlive()) return false;
            Vec3 center = e.getBoundingBox().getCenter();
            double along = center.subtract(start).dot(dir);
            if (along < 0.0D || along > range) return false;
            // Tolerance grows with the target's own bounding-box width, so large mobs are caught
            // farther from the ray. The list keeps the level's order and is not sorted.
            return center.distanceTo(start.add(dir.scale(along))) <= width + e.getBbWidth();
        });
    }

    protected static void destroyBlocksLine(LivingEntity user, double range, float maxHardness) {
        // No blocks break off the server or inside the theatre dimension.
        if (!(user.level() instanceof ServerLevel level) || TheatreDungeonManager.isTheatreDimension(user.level())) {
            return;
        }

        Vec3 start = user.getEyePosition();
        Vec3 dir = user.getLookAngle().normalize();

        Set<BlockPos> destroyed = new HashSet<>();

        for (double d = 0.0D; d <= range; d += 0.5D) {
            Vec3 p = start.add(dir.scale(d));
            BlockPos center = BlockPos.containing(p);
            // Each half-block sample clears a 3×3×3 cube around the block containing it, cutting a
            // tunnel about three blocks wide.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
                // betweenClosed reuses a mutable position, so the copy is what goes into the set.
                // The set stops overlapping cubes from re-testing a block.
                if (!destroyed.add(pos.immutable())) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                float hardness = state.getDestroySpeed(level, pos);
                if (hardness >= 0.0F && hardness <= maxHardness && !state.isAir() && NebulaProtectionManager.canAbilityModify(level, pos, user.getUUID())) {
                    // Destroyed blocks drop items here, unlike destroySphere.
                    level.destroyBlock(pos, true, user);
                }
            }
        }
    }

    /**
     * Radius is clamped to 1 to 18. Only blocks within Euclidean distance are tested. Destruction
     * stops once the cap is reached: 768 blocks, or 1536 from radius 14 up. Example: radius 6
     * gives r2 = 36 over a 13×13×13 scan of 2197 positions.
     */
    protected static void destroySphere(ServerLevel level, Vec3 center, int radius, float maxHardness, LivingEntity user) {
        if (TheatreDungeonManager.isTheatreDimension(level)) {
            return;
        }
        int safeRadius = Math.max(1, Math.min(radius, 18));
        int r2 = safeRadius * safeRadius;
        BlockPos c = BlockPos.containing(center);
        int destroyed = 0;
        int cap = safeRadius >= 14 ? 1536 : 768;
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-safeRadius, -safeRadius, -safeRadius), c.offset(safeRadius, safeRadius, safeRadius))) {
            if (destroyed >= cap) {
                return;
            }
            int dx = pos.getX() - c.getX();
            int dy = pos.getY() - c.getY();
            int dz = pos.getZ() - c.getZ();
            if (dx * dx + dy * dy + dz * dz > r2) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness >= 0.0F && hardness <= maxHardness && !state.isAir() && NebulaProtectionManager.canAbilityModify(level, pos, user.getUUID())) {
                // Sphere destruction drops no items.
                level.destroyBlock(pos, false, user);
                destroyed++;
            }
        }
    }

    protected static void slashParticles(LivingEntity user, double range, double width) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 start = user.getEyePosition();
        Vec3 dir = user.getLookAngle().normalize();
        // The side vector is horizontal and perpendicular to the look. Looking straight up or down
        // makes the cross product zero, so the x axis is used instead.
        Vec3 side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        for (double d = 0.0D; d <= range; d += 0.35D) {
            Vec3 base = start.add(dir.scale(d));
            // The sine offsets make the two particle strands weave on opposite sides, with
            // amplitude equal to the slash width.
            double wave = Math.sin(d * 2.7D) * width;
            Vec3 p1 = base.add(side.scale(wave));
            Vec3 p2 = base.add(side.scale(-wave * 0.65D)).add(0.0D, Math.sin(d * 1.7D) * 0.45D, 0.0D);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, p1.x, p1.y, p1.z, 1, width * 0.08D, width * 0.08D, width * 0.08D, 0.0D);
            level.sendParticles(ParticleTypes.CRIT, p1.x, p1.y, p1.z, 4, 0.18D, 0.18D, 0.18D, 0.08D);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, p2.x, p2.y, p2.z, 6, 0.22D, 0.12D, 0.22D, 0.025D);
            if ((int)(d * 10.0D) % 5 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, base.x, base.y, base.z, 1, 0.08D, 0.08D, 0.08D, 0.01D);
            }
        }
    }

    protected static void spawnChargeParticles(LivingEntity user, double charge) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 p = user.getEyePosition().add(user.getLookAngle().scale(1.2D));
        // Flame count rises from 4 at no charge to 16 at full. Lava joins above 0.75 charge and a
        // small explosion puff appears at full.
        level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 4 + (int)(charge * 12.0D), 0.2D, 0.2D, 0.2D, 0.02D);
        if (charge > 0.75D) {
            level.sendParticles(ParticleTypes.LAVA, p.x, p.y, p.z, 3, 0.15D, 0.15D, 0.15D, 0.03D);
        }
        if (charge >= 1.0D) {
            level.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
        }
    }

    /**
     * Entities without this attribute are skipped. An existing modifier with the same id is
     * removed before the permanent one is added, so values never stack.
     */
    private static void addOrReplace(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, double value, AttributeModifier.Operation op) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance == null) {
            return;
        }
        if (instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, op));
    }

    private static void remove(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * The message goes to the action bar, not chat; non-players get nothing.
     */
    protected static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }

    /**
     * Unlike send, this writes a system message into the player's chat log.
     */
    protected static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(message).withStyle(color));
        }
    }

    protected static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message).withStyle(color), true);
        }
    }
}
