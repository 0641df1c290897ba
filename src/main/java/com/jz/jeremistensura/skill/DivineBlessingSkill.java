/*
 * Grants timed named buffs, called blessings, that are stored in the skill instance's NBT, and can
 * open a skill-creation menu. A blessing joins the active list through prayer, through hazards
 * detected each tick, or through incoming damage of a known kind, up to a slot limit. Each
 * blessing gets a game-time deadline in an expiry map. The tick handler prunes expired blessings
 * and turns each enabled name into short potion effects that it keeps refreshing. Damage of a
 * blessed kind is cut or cancelled, and hits that would have been lethal but are survived are
 * counted. Expiry data in the older relative format is rebased once to game time before anything
 * reads or writes it.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The hooks maxBlessingSlots, blessingDuration, inspirationSkillCount and
 * inspirationDurationSeconds are called on every use and never cached, so a subclass changes
 * behaviour just by overriding them. The protected constructor lets a subclass choose another
 * SkillType.
 */
public class DivineBlessingSkill extends Skill implements IAbilityCreator {
    /**
     * These mode indices match the order nextMode cycles through and the cases in getMagiculeCost,
     * getModeId and onPressed. Adding a mode also means changing getModes and the modulus in
     * nextMode.
     */
    public static final int MODE_DIVINE_PRAYER = 0;
    public static final int MODE_MIRACLE = 1;
    public static final int MODE_BLESSING_MANAGEMENT = 2;
    public static final int MODE_DIVINE_INSPIRATION = 3;

    /**
     * Keys inside the skill instance's tag. ACTIVE lists the blessings that occupy slots, ENABLED
     * lists those whose effects and damage cuts apply, and EXPIRE maps each name to a game-time
     * deadline or -1.
     */
    protected static final String TAG_ACTIVE = "DivineBlessingsActive";
    protected static final String TAG_ENABLED = "DivineBlessingsEnabled";
    protected static final String TAG_EXPIRE = "DivineBlessingsExpire";
    /** Marks that the current expiry map has already been rebased to game time (absolute). */
    protected static final String TAG_ABSOLUTE_EXPIRY = "DivineBlessingsUseAbsoluteExpiry";
    protected static final String TAG_CURSOR = "DivineBlessingsCursor";
    protected static final String TAG_TEMP_SKILLS = "DivineBlessingsTempSkills";
    /**
     * Public counters, read through the static accessors below; a missing key reads as 0.
     */
    public static final String TAG_FATAL_SURVIVALS = "DivineBlessingFatalSurvivals";
    public static final String TAG_DEMON_LORD_SEED_KILLS = "DivineBlessingDemonLordSeedKills";
    /**
     * Picks left in the current Divine Inspiration session; set when the menu opens and lowered by
     * one for each created skill.
     */
    private static final String TAG_INSPIRATION_PICKS = "DivineInspirationPicksRemaining";

    /**
     * Names Divine Prayer can draw from; each one has a case in applyBlessingEffects.
     * divine_inspiration is granted elsewhere and only fills a slot.
     */
    protected static final List<String> BLESSING_POOL = List.of(
            "fire_resistance", "poison_resistance", "night_vision", "fall_resistance",
            "speed", "explosion_resistance", "gravity_resistance", "spatial_resistance",
            "holy_resistance", "cold_resistance", "water_breathing", "damage_resistance",
            "jump_boost", "luck", "strength", "haste", "health_boost");

    public DivineBlessingSkill() {
        this(SkillType.UNIQUE);
    }

    protected DivineBlessingSkill(SkillType type) {
        super(type);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/divine_blessing.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DIVINE_PRAYER -> 12000.0;
            case MODE_MIRACLE -> 25000.0;
            case MODE_BLESSING_MANAGEMENT -> 500.0;
            case MODE_DIVINE_INSPIRATION -> 40000.0;
            default -> 0.0;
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
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Always steps forward and ignores reverse; 3 wraps to 0 because (3 + 1) % 4 is 0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return (currentMode + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DIVINE_PRAYER -> "divine_blessing.divine_prayer";
            case MODE_MIRACLE -> "divine_blessing.miracle";
            case MODE_BLESSING_MANAGEMENT -> "divine_blessing.blessing_management";
            case MODE_DIVINE_INSPIRATION -> "divine_blessing.divine_inspiration";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Compared with the size of the active list by tryGrantBlessing and hasFreeSlot, and shown as
     * the denominator of the action-bar counter.
     */
    protected int maxBlessingSlots() {
        return 3;
    }

    /**
     * How long a blessing lasts from its last refresh, in ticks (converted to an absolute
     * game-time deadline).
     * A subclass returning a value {@code <= 0} makes blessings permanent (no expiry).
     */
    protected long blessingDuration() {
        return 6000L; // 5 minutes
    }

    /** How many unique skills a single Divine Inspiration use lets the player create. */
    protected int inspirationSkillCount() {
        return 1;
    }

    /**
     * How long an inspiration-created skill lingers before auto-removal, in seconds
     * (used for the created skill's remove time and timer).
     */
    protected int inspirationDurationSeconds() {
        return 45;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Every step below reads and writes this one tag, so all blessing state lives on the skill
        // instance.
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // Convert legacy relative expiry -> absolute game-time deadlines exactly once,
        // so existing saved blessings migrate cleanly without refreshing or leaking forever.
        migrateExpiryToGameTime(tag, now);

        // A non-positive duration means nothing expires, so pruning is skipped. The instance is
        // marked dirty only when an entry was actually removed.
        if (pruneExpired(tag, now, blessingDuration() <= 0L)) {
            instance.markDirty();
        }

        // Detection runs before effects, so a blessing granted on this tick already applies its
        // effect on the same tick.
        detectPhenomena(instance, entity, tag);
        applyBlessingEffects(entity, tag);

        if (entity.getHealth() >= entity.getMaxHealth() * 0.9F) {
            applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 120, 0);
            applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 120, 0);
            applyShortEffect(entity, MobEffects.LUCK, 120, 0);
        }

        // Action bar keeps the active blessing count visible.
        if (entity.tickCount % 40 == 0 && entity instanceof ServerPlayer player) {
            List<String> active = readStringList(tag, TAG_ACTIVE);
            if (!active.isEmpty()) {
                player.displayClientMessage(Component
                        .literal("Blessings: " + active.size() + "/" + maxBlessingSlots())
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Only the server acts, so client-side presses end at the check above.
        switch (mode) {
            case MODE_DIVINE_PRAYER -> useDivinePrayer(instance, entity);
            case MODE_MIRACLE -> useMiracle(instance, entity);
            case MODE_BLESSING_MANAGEMENT -> useBlessingManagement(instance, entity);
            case MODE_DIVINE_INSPIRATION -> useDivineInspiration(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The grant runs before the enabled check, so the hit that grants a new blessing is
        // already reduced. When all slots are full, the grant fails and a kind of damage that is
        // not yet blessed passes through unchanged.
        String classified = classifyBlessingFromDamage(source);
        if (classified != null) {
            tryGrantBlessing(instance, entity, classified, false);
        }
        float originalDamage = amount.get();
        if (classified != null && isBlessingEnabled(tag, classified)) {
            float maxHp = entity.getMaxHealth();
            // Hits below half of max health are cancelled and larger hits are halved; with 20 max
            // health, 8 damage becomes 0 and 14 becomes 7.
            if (amount.get() < maxHp * 0.5F) {
                amount.set(0.0F);
            } else {
                amount.set(amount.get() * 0.5F);
            }
        }
        // Counts a lethal hit that the reduction made survivable; at 6 health, an 8-damage hit cut
        // to 0 raises the counter, while an unreduced hit or one that is still lethal does not.
        if (originalDamage >= entity.getHealth() && amount.get() < entity.getHealth()) {
            tag.putInt(TAG_FATAL_SURVIVALS, tag.getInt(TAG_FATAL_SURVIVALS) + 1);
            instance.markDirty();
        }
        return true;
    }

    protected void useDivinePrayer(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_PRAYER)) {
            return;
        }
        // Candidates are the pool minus the names already active, so prayer never picks a blessing
        // it would only refresh.
        List<String> available = new ArrayList<>(BLESSING_POOL);
        available.removeAll(readStringList(instance.getOrCreateTag(), TAG_ACTIVE));
        if (available.isEmpty()) {
            send(entity, "Divine Prayer found no new blessing.", ChatFormatting.YELLOW);
            instance.setCoolDown(15, MODE_DIVINE_PRAYER);
            return;
        }
        String blessing = available.get(entity.getRandom().nextInt(available.size()));
        // Mastery and the full cooldown follow only a real grant; when all slots are full,
        // tryGrantBlessing says so and returns false, and the mode stays ready.
        if (tryGrantBlessing(instance, entity, blessing, false)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(45, MODE_DIVINE_PRAYER);
        }
    }

    protected void useMiracle(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_MIRACLE)) {
            return;
        }
        // Clearing all effects also strips the blessing effects, but the next onTick puts them
        // back because applyShortEffect finds no current effect. Amplifier 2 gives Regeneration
        // III for 200 ticks.
        entity.removeAllEffects();
        applyShortEffect(entity, MobEffects.REGENERATION, 200, 2);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(120, MODE_MIRACLE);
        send(entity, "Miracle purged all negativity.", ChatFormatting.AQUA);
    }

    protected void useBlessingManagement(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Only players get the menu; other entities trigger nothing and set no cooldown.
            DivineBlessingMenus.open(player);
            instance.setCoolDown(1, MODE_BLESSING_MANAGEMENT);
        }
    }

    protected void useDivineInspiration(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_INSPIRATION)) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            CompoundTag tag = instance.getOrCreateTag();
            // Od Laguna skips the free-slot requirement; every other flavor needs at
            // least one free slot to receive its granted skill.
            if (!(this instanceof OdLagunaLordOfDivineProtectionSkill) && !hasFreeSlot(tag)) {
                send(entity, "No Blessing Slot is free for Divine Inspiration.", ChatFormatting.RED);
                instance.setCoolDown(30, MODE_DIVINE_INSPIRATION);
                return;
            }
            // The pick count is stored before the menu opens because onCreateAbility lowers it for
            // each skill created in this session.
            tag.putInt(TAG_INSPIRATION_PICKS, inspirationSkillCount());
            // Choices are the registry names of the eligible pool; null skills and null names are
            // dropped.
            List<ResourceLocation> choices = uniqueSkillPool().stream().filter(Objects::nonNull)
                    .map(ManasSkill::getRegistryName).filter(Objects::nonNull).toList();
            if (choices.isEmpty()) {
                send(entity, "Divine Inspiration found no suitable skill.", ChatFormatting.YELLOW);
                instance.setCoolDown(30, MODE_DIVINE_INSPIRATION);
                return;
            }
            openSkillCreationMenu(instance, player, MODE_DIVINE_INSPIRATION, choices);
        }
    }

    @Override
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // An OdLaguna instance has a longer creation cooldown until it is mastered; every other
        // flavor always uses the mastered value.
        if (this instanceof OdLagunaLordOfDivineProtectionSkill) {
            return instance.isMastered(player) ? 180 : 300;
        }
        return 180;
    }

    @Override
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return inspirationDurationSeconds();
    }

    @Override
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        addMasteryPoint(instance, player);
    }

    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {
        CompoundTag tag = instance.getOrCreateTag();
        // Seconds become ticks at 20 per second; the default 45 gives a remove time of 900.
        created.setRemoveTime(inspirationDurationSeconds() * 20);
        if (!(this instanceof OdLagunaLordOfDivineProtectionSkill)) {
            // Other flavors occupy a blessing slot with the inspiration for as long as
            // the created skill lasts.
            tryGrantBlessing(instance, player, "divine_inspiration", false);
            // tryGrantBlessing has just written a blessingDuration deadline. This overwrites it so
            // the slot frees together with the created skill; created at game time 1000 with 45
            // seconds, the deadline becomes 1900.
            CompoundTag expire = tag.getCompound(TAG_EXPIRE);
            expire.putLong("divine_inspiration", player.level().getGameTime()
                    + inspirationDurationSeconds() * 20L);
            tag.put(TAG_EXPIRE, expire);
            // Mark the map as absolute so migrateExpiryToGameTime won't re-shift it.
            tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
        }
        // Clamped at zero; with the default of one pick, 1 becomes 0 and no menu is reopened.
        int remaining = Math.max(0, tag.getInt(TAG_INSPIRATION_PICKS) - 1);
        tag.putInt(TAG_INSPIRATION_PICKS, remaining);
        if (this instanceof OdLagunaLordOfDivineProtectionSkill) {
            tag.remove("CreatedSkill");
        }
        instance.markDirty();
        if (remaining > 0 && player instanceof ServerPlayer serverPlayer) {
            // The cooldown is cleared so the reopened menu can be used for the next pick at once.
            instance.setCoolDown(0, MODE_DIVINE_INSPIRATION);
            // Reopen the menu for the remaining picks as a later server task.
            serverPlayer.getServer().execute(() -> {
                // The pool is rebuilt when the task runs, so it reflects the registry and feature
                // config at that moment.
                List<ResourceLocation> choices = uniqueSkillPool().stream().filter(Objects::nonNull)
                        .map(ManasSkill::getRegistryName).filter(Objects::nonNull).toList();
                openSkillCreationMenu(instance, serverPlayer, MODE_DIVINE_INSPIRATION, choices);
            });
        }
    }

    @Override
    public boolean allowToCreateDuplicateAbility(ManasSkillInstance instance, Player player, ManasSkill skill) {
        return false;
    }

    /**
     * Skill pool for this skill's creation menu, sorted by registry name. Excludes
     * Return by Death and skills disabled in the feature config. Magic, Battlewill,
     * and common/extra/intrinsic/unique skills are eligible.
     */
    protected List<ManasSkill> uniqueSkillPool() {
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill candidate = SkillAPI.getSkillRegistry().get(id);
            if (candidate == null || id == null) continue;
            // Respect the feature config: a disabled skill must not be offered.
            if (!FeatureConfig.skillEnabled(id)) continue;
            if (id.equals(ModSkills.RETURN_BY_DEATH.get().getRegistryName())) continue;
            // Magic and Battlewill qualify by class, but for a Skill its type decides and
            // overrides that result, so only COMMON, EXTRA, INTRINSIC and UNIQUE skills pass.
            boolean eligible = candidate instanceof Magic || candidate instanceof Battlewill;
            if (candidate instanceof Skill skill) {
                eligible = switch (skill.getType()) {
                    case COMMON, EXTRA, INTRINSIC, UNIQUE -> true;
                    default -> false;
                };
            }
            if (eligible) {
                pool.add(candidate);
            }
        }
        // Sorting by the registry name string gives the menu a fixed order that does not depend on
        // registry iteration.
        pool.sort(Comparator.comparing(manasSkill -> manasSkill.getRegistryName().toString()));
        return pool;
    }

    protected boolean tryGrantBlessing(ManasSkillInstance instance, LivingEntity entity, String blessing, boolean permanent) {
        CompoundTag tag = instance.getOrCreateTag();
        // Migration runs first so that relative entries in the older format are rebased before
        // refreshBlessing sets the absolute flag; otherwise those entries would later be read as
        // deadlines.
        migrateExpiryToGameTime(tag, entity.level().getGameTime());
        List<String> active = readStringList(tag, TAG_ACTIVE);
        // An already active blessing only gets a new deadline and the method returns false, so
        // callers treat a refresh as no new grant.
        if (active.contains(blessing)) {
            refreshBlessing(tag, blessing, permanent, entity.level().getGameTime());
            instance.markDirty();
            return false;
        }
        // Slots count active entries only; a full set blocks new names but not the refresh above.
        if (active.size() >= maxBlessingSlots()) {
            send(entity, "All Blessing Slots are occupied.", ChatFormatting.RED);
            return false;
        }
        active.add(blessing);
        writeStringList(tag, TAG_ACTIVE, active);
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        // Enabled may already hold the name, so it is added only once.
        if (!enabled.contains(blessing)) {
            enabled.add(blessing);
        }
        writeStringList(tag, TAG_ENABLED, enabled);
        refreshBlessing(tag, blessing, permanent, entity.level().getGameTime());
        instance.markDirty();
        send(entity, "Received Divine Blessing: " + pretty(blessing), ChatFormatting.GOLD);
        return true;
    }

    /**
     * Writes an absolute game-time deadline for a blessing. Permanent blessings (and
     * subclasses that never expire) get a {@code -1} sentinel that is never pruned.
     */
    protected void refreshBlessing(CompoundTag tag, String blessing, boolean permanent, long now) {
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        // For example, at game time 1000 with the default 6000 ticks the deadline is 7000.
        expire.putLong(blessing, permanent || blessingDuration() <= 0L ? -1L : now + blessingDuration());
        tag.put(TAG_EXPIRE, expire);
        // Once this flag is set, any later migrateExpiryToGameTime call leaves the map alone.
        tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
    }

    /**
     * Legacy saves stored remaining-time-until-expiry. Rebase those to absolute
     * game-time deadlines once so old blessings neither refresh nor linger forever.
     */
    protected static void migrateExpiryToGameTime(CompoundTag tag, long now) {
        if (tag.getBoolean(TAG_ABSOLUTE_EXPIRY)) {
            return;
        }
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        for (String blessing : expire.getAllKeys()) {
            long remaining = expire.getLong(blessing);
            // Only positive values are shifted; 2400 remaining at game time 50000 becomes 52400.
            // -1 stays permanent, and 0 stays 0, which pruneExpired then removes.
            if (remaining > 0L) {
                expire.putLong(blessing, now + remaining);
            }
        }
        tag.put(TAG_EXPIRE, expire);
        tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
    }

    /**
     * Drops every blessing whose absolute deadline has been reached. Permanent mode
     * (a subclass returning a {@code <= 0} duration) never expires and never touches
     * the map.
     *
     * @return whether anything was removed
     */
    protected boolean pruneExpired(CompoundTag tag, long now, boolean permanentMode) {
        if (permanentMode) {
            return false;
        }
        List<String> active = readStringList(tag, TAG_ACTIVE);
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        boolean changed = false;
        Iterator<String> it = active.iterator();
        while (it.hasNext()) {
            String blessing = it.next();
            // A blessing with no expiry entry reads as 0 and is removed on the first prune; only
            // negative values are kept without limit.
            long expiry = expire.getLong(blessing);
            // For example, a deadline of 7000 is kept at game time 6999 and removed at 7000.
            if (expiry >= 0L && expiry <= now) {
                it.remove();
                // Only active blessings are scanned. Removing one also drops it from enabled and
                // from the expiry map, while an enabled name with no active entry is left alone
                // here.
                enabled.remove(blessing);
                expire.remove(blessing);
                changed = true;
            }
        }
        if (changed) {
            writeStringList(tag, TAG_ACTIVE, active);
            writeStringList(tag, TAG_ENABLED, enabled);
            tag.put(TAG_EXPIRE, expire);
        }
        return changed;
    }

    /** Ticks left before a blessing expires, or {@code -1} for permanent blessings. */
    protected static long remainingBlessingTicks(CompoundTag tag, String blessing, long now) {
        // This may rebase the map and set the absolute flag as a side effect.
        migrateExpiryToGameTime(tag, now);
        long expiry = tag.getCompound(TAG_EXPIRE).getLong(blessing);
        // For example, a deadline of 7000 at game time 6500 gives 500, and a deadline already
        // passed gives 0 rather than a negative number.
        return expiry < 0L ? -1L : Math.max(0L, expiry - now);
    }

    /**
     * The hazards are checked every tick. While a condition lasts, the matching blessing's
     * deadline is pushed forward each tick, so fire_resistance cannot expire while the entity
     * keeps burning. A fall counts once the fall distance passes 4.
     */
    protected void detectPhenomena(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        if (entity.isOnFire()) {
            detectBlessing(instance, entity, tag, "fire_resistance");
        }
        if (entity.hasEffect(MobEffects.POISON)) {
            detectBlessing(instance, entity, tag, "poison_resistance");
        }
        if (entity.hasEffect(MobEffects.BLINDNESS)) {
            detectBlessing(instance, entity, tag, "night_vision");
        }
        if (entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            detectBlessing(instance, entity, tag, "speed");
        }
        if (entity.fallDistance > 4.0F) {
            detectBlessing(instance, entity, tag, "fall_resistance");
        }
    }

    private void detectBlessing(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag, String blessing) {
        // The free-slot check stops the slots-occupied message from being sent every tick when all
        // slots are full, while a blessing that is already active is still refreshed.
        if (hasFreeSlot(tag) || readStringList(tag, TAG_ACTIVE).contains(blessing)) {
            tryGrantBlessing(instance, entity, blessing, false);
        }
    }

    /**
     * Iterates over enabled names, not active ones. Each effect is requested every tick, but
     * applyShortEffect only adds it again near expiry, so after a blessing ends its last effect
     * runs out on its own.
     */
    protected void applyBlessingEffects(LivingEntity entity, CompoundTag tag) {
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        for (String blessing : enabled) {
            switch (blessing) {
                case "fire_resistance" -> applyShortEffect(entity, MobEffects.FIRE_RESISTANCE, 120, 0);
                // Poison resistance has no effect of its own; it removes poison whenever the
                // entity has it.
                case "poison_resistance" -> {
                    if (entity.hasEffect(MobEffects.POISON)) {
                        entity.removeEffect(MobEffects.POISON);
                    }
                }
                case "night_vision" -> applyShortEffect(entity, MobEffects.NIGHT_VISION, 240, 0);
                // Several names share one effect; fall and jump both give Jump Boost II, and the
                // six resistance names all give Resistance I.
                case "fall_resistance", "jump_boost" -> applyShortEffect(entity, MobEffects.JUMP, 120, 1);
                case "speed" -> applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 120, 1);
                case "explosion_resistance", "gravity_resistance", "spatial_resistance", "holy_resistance",
                     "cold_resistance", "damage_resistance" -> applyShortEffect(entity, MobEffects.DAMAGE_RESISTANCE, 120, 0);
                case "water_breathing" -> applyShortEffect(entity, MobEffects.WATER_BREATHING, 120, 0);
                case "luck" -> applyShortEffect(entity, MobEffects.LUCK, 120, 1);
                case "strength" -> applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 120, 1);
                case "haste" -> applyShortEffect(entity, MobEffects.DIG_SPEED, 120, 1);
                case "health_boost" -> applyShortEffect(entity, MobEffects.HEALTH_BOOST, 120, 1);
                default -> { }
            }
        }
    }

    protected String classifyBlessingFromDamage(DamageSource source) {
        // Matching uses substrings of the lowercased message id, and the first match in this order
        // wins; a null id becomes empty and matches nothing. For example, an id containing lava
        // gives fire_resistance.
        String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        if (msg.contains("in_fire") || msg.contains("on_fire") || msg.contains("lava") || msg.contains("hot_floor")) {
            return "fire_resistance";
        }
        if (msg.contains("fall")) {
            return "fall_resistance";
        }
        if (msg.contains("explosion")) {
            return "explosion_resistance";
        }
        if (msg.contains("magic")) {
            return "holy_resistance";
        }
        if (msg.contains("freeze") || msg.contains("cold")) {
            return "cold_resistance";
        }
        if (msg.contains("gravity")) {
            return "gravity_resistance";
        }
        if (msg.contains("spatial") || msg.contains("world_cutting")) {
            return "spatial_resistance";
        }
        return null;
    }

    public static int getFatalSurvivalCount(ManasSkillInstance instance) {
        // Uses getTag rather than getOrCreateTag so that reading never adds a tag; a null instance
        // or tag reads as 0.
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_FATAL_SURVIVALS);
    }

    public static int getDemonLordSeedKillCount(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_DEMON_LORD_SEED_KILLS);
    }

    public static void recordDemonLordSeedKill(ManasSkillInstance instance) {
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // A missing counter starts at 0, so the first recorded kill stores 1.
        tag.putInt(TAG_DEMON_LORD_SEED_KILLS, tag.getInt(TAG_DEMON_LORD_SEED_KILLS) + 1);
        instance.markDirty();
    }

    protected boolean hasFreeSlot(CompoundTag tag) {
        // With 3 slots, two active blessings leave one free.
        return readStringList(tag, TAG_ACTIVE).size() < maxBlessingSlots();
    }

    protected boolean isBlessingEnabled(CompoundTag tag, String blessing) {
        // onTakenDamage uses enabled, not active, to decide whether to reduce damage.
        return readStringList(tag, TAG_ENABLED).contains(blessing);
    }

    protected static boolean removeStoredBlessing(ManasSkillInstance instance, String blessing) {
        if (instance == null || blessing == null || blessing.isBlank()) return false;
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, TAG_ACTIVE);
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        // changed records whether any store held the name; when none did, nothing is written back
        // or marked dirty.
        boolean changed = active.remove(blessing);
        changed |= enabled.remove(blessing);
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        if (expire.contains(blessing)) {
            expire.remove(blessing);
            changed = true;
        }
        // A nullification entry naming this blessing is cleared together with its end time.
        if (blessing.equals(tag.getString("OdLagunaNullification"))) {
            tag.remove("OdLagunaNullification");
            tag.remove("OdLagunaNullificationUntil");
            changed = true;
        }
        if (changed) {
            writeStringList(tag, TAG_ACTIVE, active);
            writeStringList(tag, TAG_ENABLED, enabled);
            tag.put(TAG_EXPIRE, expire);
            instance.markDirty();
        }
        return changed;
    }

    protected static void writeStringList(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        // Replaces the whole list under the key and keeps the order; duplicates in values are
        // written as they are.
        tag.put(key, list);
    }

    protected static List<String> readStringList(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        // Type id 8 asks for string entries, and a missing key gives an empty list, so callers can
        // always change the returned copy and write it back.
        ListTag list = tag.getList(key, 8);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.getString(i));
        }
        return out;
    }

    protected static void applyShortEffect(LivingEntity entity, Holder<MobEffect> effect, int duration, int amp) {
        MobEffectInstance current = entity.getEffect(effect);
        // Adds the effect again only when it is missing, has another amplifier, or has a quarter
        // of its duration or less left; for 120 ticks it refreshes once 30 or fewer remain, not
        // every tick. The three false flags make it non-ambient, with no particles and no icon.
        int refreshAt = Math.max(2, duration / 4);
        if (current != null && current.getAmplifier() == amp && current.getDuration() > refreshAt) {
            return;
        }
        entity.addEffect(new MobEffectInstance(effect, duration, amp, false, false, false));
    }

    protected static String pretty(String key) {
        // Splits on underscores and capitalises each part, so fire_resistance becomes Fire
        // Resistance.
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    protected static void send(LivingEntity entity, String text, ChatFormatting color) {
        // Entities that are not players get no message.
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(text).withStyle(color));
        }
    }
}
