/*
 * Defines a scenario mob whose identity, stats, energy, skills and combat behaviour come either
 * from a random roll or from an authored preset. rollIdentity, applyPreset, bindToScenario and
 * readAdditionalSaveData each set fields and synced data, then run the same chain:
 * applyRolledStats, refreshDisplayName, writePersistentMarkers, grantScenarioDefenses,
 * grantClassLoadout and learnDivineKiIfNeeded. State is mirrored into the entity's persistent
 * data, which the static helpers and other classes read for the scenario id, divine ki, bestowed
 * uniques, betrayal and retaliation targets. On the server, aiStep re-pins magicules every 20
 * ticks, retries the loadout every 40 ticks and hands timed class actions to
 * NpcIncarnationManager.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class NpcIncarnationEntity extends PathfinderMob {
    /**
     * Synced to clients; raceName() and skinName() read these synced values, because on the client
     * the plain fields keep their defaults.
     */
    private static final EntityDataAccessor<String> DATA_SKIN_NAME = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_RACE_NAME = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_DIVINE_KI = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Persistent-data keys shared with other classes, so code that only holds a LivingEntity can
     * recognise and query an incarnation.
     */
    public static final String TAG_INCARNATION = "JeremisNpcIncarnation";
    public static final String TAG_SCENARIO_ID = "JeremisNpcIncarnationScenario";
    public static final String TAG_SCOPE = "JeremisNpcIncarnationScenarioScope";
    public static final String TAG_DIVINE = "JeremisNpcIncarnationDivine";
    public static final String TAG_SCENARIO_DEFENSES = "JeremisNpcIncarnationScenarioDefenses";
    public static final String TAG_BESTOWED_UNIQUES = "JeremisNpcIncarnationBestowedUniques";
    public static final String TAG_BETRAYAL_TARGET = "JeremisNpcIncarnationBetrayalTarget";
    public static final String TAG_CLASS_LOADOUT = "JeremisNpcIncarnationClassLoadout";
    public static final String TAG_RETALIATION_TARGET = "JeremisNpcIncarnationRetaliationTarget";
    public static final String TAG_RETALIATION_UNTIL = "JeremisNpcIncarnationRetaliationUntil";
    /**
     * Per-class lists of skill ids, built from the skill registry on the first request and then
     * shared by every incarnation; a list is never rebuilt, so it reflects the registry as it
     * stood at that first call.
     */
    private static final Map<NpcIncarnationData.IncarnationClass, List<ResourceLocation>> CLASS_ABILITY_CACHE = new EnumMap<>(NpcIncarnationData.IncarnationClass.class);
    /**
     * Same build-once caching for the two defensive pools, kept apart because
     * grantRandomDefensiveSkills asks for one kind at a time.
     */
    private static List<ResourceLocation> resistanceAbilityCache;
    private static List<ResourceLocation> nullificationAbilityCache;

    private String incarnationName = "Wandering Incarnation";
    private String raceName = "Human";
    private String sponsorId = "";
    private String skinName = "Steve";
    private NpcIncarnationData.IncarnationClass classType = NpcIncarnationData.IncarnationClass.WARRIOR;
    private NpcIncarnationData.Personality personality = NpcIncarnationData.Personality.BOSS_HUNTER;
    private NpcIncarnationData.ScenarioScope scope = NpcIncarnationData.ScenarioScope.REGIONAL;
    private WorldScenarioManager.Grade scenarioGrade = WorldScenarioManager.Grade.C;
    /**
     * Null means no scenario: the marker and the save entry are skipped, and the linked-sponsor
     * bond never starts.
     */
    private UUID scenarioId;
    /**
     * Placeholder only; applyRolledStats lifts EP to at least 1,000,000 unless the preset uses
     * exact stats.
     */
    private double existencePoints = 50000.0D;
    private double maxMagicules = 5000.0D;
    private boolean divineKi;
    /**
     * Empty for rolled incarnations; exact stats, flight, true damage, weapons and the sponsor
     * bond are all looked up from this id on each use.
     */
    private String customPresetId = "";
    /**
     * Zero means no authored value; applyRolledStats uses a positive presetHp as the max-health
     * override and then floors both values.
     */
    private double presetHp = 0D;
    private double presetShp = 0D;
    /**
     * Set once the bond summons a sponsor; after that no second sponsor is summoned, and the
     * incarnation dies when that entity is gone.
     */
    private UUID linkedSponsorUuid;
    /**
     * Game-time ticks before which no class action or retarget is allowed; the random offsets
     * spread incarnations across different ticks.
     */
    private long nextClassActionTick;
    private long nextRetargetTick;

    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
        // Marked at construction, so isNpcIncarnation works even before an identity is rolled.
        getPersistentData().putBoolean(TAG_INCARNATION, true);
        // Example: spawned at game time 1000, the first class action lands between 1010 and 1049
        // and the first retarget between 1000 and 1039.
        this.nextClassActionTick = level.getGameTime() + 10L + this.getRandom().nextInt(40);
        this.nextRetargetTick = level.getGameTime() + this.getRandom().nextInt(40);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults match the field defaults, so clients see the same values until an
        // identity is rolled.
        builder.define(DATA_SKIN_NAME, "Steve");
        builder.define(DATA_RACE_NAME, "Human");
        builder.define(DATA_DIVINE_KI, false);
    }

    /**
     * Vanilla baseline only; applyRolledStats overwrites health, armor, damage, speed and follow
     * range once an identity is set.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.05D);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win. HurtByTargetGoal is the only target goal, so any other
        // target has to come through setTarget, as beginRetaliation does.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    public static NpcIncarnationEntity createForScenario(ServerLevel level, WorldScenarioManager.Grade grade,
                                                         NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        // create may return null; that null is passed straight to the caller.
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        if (npc == null) return null;
        // The entity is not added to the level here; the caller positions it and spawns it.
        npc.rollIdentity(grade, scope, scenarioId);
        return npc;
    }

    public void rollIdentity(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        this.scenarioGrade = grade;
        this.scope = scope;
        this.scenarioId = scenarioId;

        // An authored preset is tried first, and the picker is told whether this spawn lacks a
        // scenario id. If a preset is picked, applyPreset does all the remaining setup and the
        // random roll below is skipped.
        Optional<NpcIncarnationData.CustomPreset> authored = NpcIncarnationData.randomCustomPreset(grade, scope, scenarioId == null, getRandom());
        if (authored.isPresent()) {
            applyPreset(authored.get(), grade, scope, scenarioId);
            return;
        }

        this.classType = NpcIncarnationData.IncarnationClass.random(getRandom());
        this.personality = NpcIncarnationData.Personality.random(getRandom());
        this.incarnationName = NpcIncarnationData.randomName(getRandom());
        this.raceName = NpcIncarnationData.randomRace(getRandom());
        this.skinName = NpcIncarnationData.randomSkinName(getRandom());
        NpcConstellation[] sponsors = NpcConstellation.values();
        // If the constellation list is empty, sponsorId stays empty and later shows as No Sponsor.
        if (sponsors.length > 0) {
            this.sponsorId = sponsors[this.getRandom().nextInt(sponsors.length)].id();
        }
        this.existencePoints = NpcIncarnationData.baseEpFor(grade, classType, this.getRandom());
        // Example: a base roll of 600 EP gives max(250, 200) = 250 magicules. applyRolledStats
        // then raises EP to 1,000,000 and magicules to about 333,333.
        this.maxMagicules = Math.max(250.0D, this.existencePoints / 3.0D);
        this.divineKi = NpcIncarnationData.shouldHaveDivineKi(grade, this.existencePoints);
        // The synced copies must be updated with the fields, or clients keep the defaults.
        this.entityData.set(DATA_SKIN_NAME, this.skinName);
        this.entityData.set(DATA_RACE_NAME, this.raceName);
        this.entityData.set(DATA_DIVINE_KI, this.divineKi);

        // Stats come first so the EP and magicule floors are in place before
        // writePersistentMarkers records them. Divine ki is learned last, once the flag is final.
        applyRolledStats();
        refreshDisplayName();
        writePersistentMarkers();
        grantScenarioDefenses();
        grantClassLoadout();
        learnDivineKiIfNeeded();
    }
    public void applyPreset(NpcIncarnationData.CustomPreset preset, WorldScenarioManager.Grade grade,
                            NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        if (preset == null) return;
        // The id is set before anything else, because applyRolledStats and the grant helpers find
        // the preset through it.
        this.customPresetId = preset.id;
        this.incarnationName = preset.displayName;
        this.raceName = preset.raceName;
        this.skinName = preset.skinName;
        this.classType = preset.clazz;
        this.personality = preset.personality;
        this.sponsorId = preset.sponsorId;
        // A null grade falls back to B and a null scope to REGIONAL, so a preset can be placed
        // without a scenario.
        this.scenarioGrade = grade == null ? WorldScenarioManager.Grade.B : grade;
        this.scope = scope == null ? NpcIncarnationData.ScenarioScope.REGIONAL : scope;
        this.scenarioId = scenarioId;
        this.existencePoints = preset.ep;
        // Magicules take the larger of the race's amount and a third of the preset's EP.
        this.maxMagicules = Math.max(preset.raceMagicules(), preset.ep / 3.0D);
        this.presetHp = preset.hp;
        this.presetShp = preset.shp;
        // Exact-stat presets ignore the grade rule, and only one specific preset among them gets
        // divine ki. Any other preset keeps an earlier flag, or gains it from a divine race or
        // from the grade and EP rule.
        this.divineKi = preset.authoredExactStats()
                ? preset == NpcIncarnationData.CustomPreset.SAKAI_FUSHIGURO
                : this.divineKi || preset.divineRace() || NpcIncarnationData.shouldHaveDivineKi(this.scenarioGrade, this.existencePoints);
        this.entityData.set(DATA_SKIN_NAME, this.skinName);
        this.entityData.set(DATA_RACE_NAME, this.raceName);
        this.entityData.set(DATA_DIVINE_KI, this.divineKi);

        applyRolledStats();
        refreshDisplayName();
        writePersistentMarkers();
        // The kit is granted before grantScenarioDefenses, so its recorded defensive skills
        // already count toward the grade's quotas.
        grantPresetKit(preset);
        equipPresetWeapon(preset);
        grantScenarioDefenses();
        grantClassLoadout();
        learnDivineKiIfNeeded();
    }

    private void applyRolledStats() {
        // The preset is looked up again from its id on every call, because this also runs on load,
        // where only the id is known.
        NpcIncarnationData.CustomPreset preset = NpcIncarnationData.CustomPreset.byId(this.customPresetId).orElse(null);
        boolean exactStats = preset != null && preset.authoredExactStats();
        // A non-exact incarnation never goes below 1,000,000 EP; an exact-stat preset only needs a
        // positive value.
        this.existencePoints = Math.max(exactStats ? 1.0D : 1_000_000.0D, this.existencePoints);
        this.maxMagicules = Math.max(this.maxMagicules, this.existencePoints / 3.0D);
        // epScale follows the order of magnitude of EP. For 1,000,000 EP, log10 is 6 and 6 / 5 =
        // 1.2. Small values bottom out at 0.35.
        double epScale = Math.max(0.35D, Math.log10(Math.max(10.0D, this.existencePoints)) / 5.0D);
        // Traced at epScale 1.2 with class scales of 1.0: health 18 + 50.4 = 68.4, damage 2 + 9.6
        // = 11.6, speed 0.295, armor 9.6 (15.36 for TANK). The floor below then lifts health from
        // 68.4 to 500.
        double health = Math.max(20.0D, 18.0D + epScale * 42.0D * this.classType.healthScale);
        double damage = Math.max(3.0D, 2.0D + epScale * 8.0D * this.classType.damageScale);
        double speed = Math.min(0.46D, 0.25D + 0.045D * this.classType.speedScale);
        double armor = Math.min(30.0D, epScale * 8.0D * (this.classType == NpcIncarnationData.IncarnationClass.TANK ? 1.6D : 1.0D));

        // Only the presets named in usesExactRaceBaseStats swap the formula for the race table,
        // which also supplies spiritual health, attack speed and knockback resistance.
        Optional<NpcIncarnationData.RaceBaseStats> raceStats = usesExactRaceBaseStats()
                ? NpcIncarnationData.raceBaseStats(this.raceName) : Optional.empty();
        if (raceStats.isPresent()) {
            NpcIncarnationData.RaceBaseStats stats = raceStats.get();
            health = stats.maxHealth();
            damage = stats.attack();
            speed = stats.movementSpeed();
            this.presetShp = stats.maxSpiritualHealth();
            setAttribute(Attributes.ATTACK_SPEED, stats.attackSpeed());
            setAttribute(Attributes.KNOCKBACK_RESISTANCE, stats.knockbackResistance());
        }
        // Authored HP and attack damage override both the formula and the race table; a negative
        // authored damage means there is none.
        if (this.presetHp > 0D) {
            health = this.presetHp;
        }
        if (preset != null && preset.authoredAttackDamage() >= 0.0D) {
            damage = preset.authoredAttackDamage();
        }

        // Floors are 500 health, 500 preset HP and 2500 spiritual health, or 1 for exact-stat
        // presets.
        health = Math.max(exactStats ? 1.0D : 500.0D, health);
        this.presetHp = Math.max(exactStats ? 1.0D : 500.0D, this.presetHp);
        this.presetShp = Math.max(exactStats ? 1.0D : 2500.0D, this.presetShp);
        setAttribute(Attributes.MAX_HEALTH, health);
        setAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH, this.presetShp);
        setAttribute(Attributes.ATTACK_DAMAGE, damage);
        setAttribute(Attributes.MOVEMENT_SPEED, speed);
        setAttribute(Attributes.ARMOR, armor);
        // Raid grades track targets from 96 blocks, other grades from 56.
        setAttribute(Attributes.FOLLOW_RANGE, this.scenarioGrade.raidGrade() ? 96.0D : 56.0D);
        // One preset spawns at a quarter of normal size.
        setAttribute(Attributes.SCALE, "kyrgios".equals(this.customPresetId) ? 0.25D : 1.0D);
        // Health is reset to the new maximum here; readAdditionalSaveData puts the saved health
        // back afterwards.
        this.setHealth(getMaxHealth());
        applyEnergyStats();
    }

    private void applyEnergyStats() {
        try {
            // Set base EP from NPC system
            EnergyHelper.setBaseMaxEP(this, this.existencePoints);
            // Apply race-specific energy stats for exact-stat race presets.
            Optional<NpcIncarnationData.RaceBaseStats> raceStats = usesExactRaceBaseStats()
                    ? NpcIncarnationData.raceBaseStats(this.raceName) : Optional.empty();
            raceStats.ifPresent(stats -> {
                EnergyHelper.setMaxAura(this, stats.maxAura());
                this.maxMagicules = Math.max(this.maxMagicules, stats.maxMagicules());
            });
            // The maximum is raised to at least the pinned current value (EP / 3, at least 1), so
            // the current amount set below never exceeds it.
            this.maxMagicules = Math.max(this.maxMagicules, safeCurrentMagicules());
            EnergyHelper.setMaxMagicule(this, this.maxMagicules);
            // Also set EP via storage directly for immediate consistency
            IExistence cap = TensuraStorages.getExistenceFrom(this);
            cap.setEP(this.existencePoints);
            cap.setMagicule(safeCurrentMagicules());
            raceStats.ifPresent(stats -> cap.setAura(stats.maxAura()));
            boolean exactStats = NpcIncarnationData.CustomPreset.byId(this.customPresetId)
                    .map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false);
            // Uses the same floor of 2500, or 1 for exact stats, as applyRolledStats.
            cap.setSpiritualHealth(Math.max(exactStats ? 1.0D : 2500.0D, this.presetShp));
            cap.markDirty();
            sanitizeMagiculeState(true);
        } catch (RuntimeException ignored) {
            // Energy storage unavailable; still clean up the magicule state.
            sanitizeMagiculeState(true);
        }
    }

    /**
     * Current magicules are pinned to a third of EP and never fall below 1; for example, 1,000,000
     * EP gives about 333,333.33.
     */
    private double safeCurrentMagicules() {
        return Math.max(1.0D, this.existencePoints / 3.0D);
    }

    /**
     * Only these two preset ids take their base stats from the race table.
     */
    private boolean usesExactRaceBaseStats() {
        return "sacrificed_shadow".equals(this.customPresetId) || "black_dragon_contractor".equals(this.customPresetId);
    }

    /**
     * Clears magicule poison and insanity, can restart a one-second regeneration pulse, then
     * forces current magicules back to EP / 3 when they drift. Called with spawnPulse true from
     * applyEnergyStats, and with false every 20 ticks from aiStep and from hurt.
     */
    private void sanitizeMagiculeState(boolean spawnPulse) {
        try {
            this.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
            this.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            if (spawnPulse) {
                // Short magicule regeneration pulse, applied only at spawn.
                this.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
                this.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION),
                        20,
                        255,
                        false,
                        false,
                        true));
            }
            IExistence cap = TensuraStorages.getExistenceFrom(this);
            double safeMagicules = safeCurrentMagicules();
            // Keeps the maximum at or above the pinned value; for example, if EP has become
            // 3,000,000, the maximum climbs to 1,000,000.
            if (this.maxMagicules < safeMagicules) {
                this.maxMagicules = safeMagicules;
                EnergyHelper.setMaxMagicule(this, this.maxMagicules);
            }
            // The 0.5 tolerance stops the storage from being rewritten and marked dirty on every
            // pass when the value already matches.
            if (Math.abs(cap.getMagicule() - safeMagicules) > 0.5D) {
                cap.setMagicule(safeMagicules);
                cap.markDirty();
            }
        } catch (RuntimeException ignored) {
            // Tensura's storage or effect registries may be unavailable.
        }
    }

    private void refreshDisplayName() {
        // Divine-ki incarnations get a light purple name and the rest a white one; the name is
        // always shown.
        this.setCustomName(Component.literal(this.incarnationName).withStyle(this.divineKi ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
        this.setCustomNameVisible(true);
    }

    /**
     * getAttribute returns null for an attribute this entity lacks, and such a value is skipped
     * without error.
     */
    private void setAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Mirrors the identity into persistent data for code that only has a LivingEntity. The
     * optional keys (scenario id, preset, preset HP and SHP, linked sponsor) are written only when
     * set.
     */
    private void writePersistentMarkers() {
        CompoundTag tag = this.getPersistentData();
        tag.putBoolean(TAG_INCARNATION, true);
        tag.putString("JeremisNpcIncarnationName", this.incarnationName);
        tag.putString("JeremisNpcIncarnationRace", this.raceName);
        tag.putString("JeremisNpcIncarnationClass", this.classType.name());
        tag.putString("JeremisNpcIncarnationPersonality", this.personality.name());
        tag.putString("JeremisNpcIncarnationSponsor", this.sponsorId);
        tag.putString("JeremisNpcIncarnationSkin", this.skinName);
        tag.putString("JeremisNpcIncarnationGrade", this.scenarioGrade.name());
        tag.putString(TAG_SCOPE, this.scope.name());
        if (this.scenarioId != null) tag.putUUID(TAG_SCENARIO_ID, this.scenarioId);
        tag.putDouble("JeremisNpcIncarnationEP", this.existencePoints);
        tag.putDouble("JeremisNpcIncarnationMP", this.maxMagicules);
        tag.putBoolean(TAG_DIVINE, this.divineKi);
        if (!this.customPresetId.isBlank()) {
            tag.putString("JeremisNpcIncarnationPreset", this.customPresetId);
        }
        // One preset also gets a true-hero flag; the same id turns on the sponsor bond in
        // tickPredeterminedSponsorBond.
        if (this.customPresetId.equals("true_hero_berserker")) {
            tag.putBoolean("JeremisNpcIncarnationTrueHero", true);
        }
        if (this.presetHp > 0D) tag.putDouble("JeremisNpcIncarnationPresetHP", this.presetHp);
        if (this.presetShp > 0D) tag.putDouble("JeremisNpcIncarnationPresetSHP", this.presetShp);
        if (this.linkedSponsorUuid != null) tag.putUUID("JeremisNpcIncarnationLinkedSponsor", this.linkedSponsorUuid);
    }

    /**
     * Grants the preset's listed skills and records them. Defensive ids are recorded as
     * nullification if the raw string contains that word, otherwise as resistance. Ids that fail
     * to parse are skipped. Parsed ids are recorded even when grantSkillDirect returns false.
     */
    private void grantPresetKit(NpcIncarnationData.CustomPreset preset) {
        if (preset == null) return;
        // getCompound gives a detached empty tag when the key is missing, so the result is stored
        // back with put after the loop.
        CompoundTag defenses = this.getPersistentData().getCompound(TAG_SCENARIO_DEFENSES);
        for (String raw : preset.defensiveSkills) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) continue;
            grantSkillDirect(id, "Predetermined Incarnation Defense");
            defenses.putString(id.toString(), raw.contains("nullification") ? "nullification" : "resistance");
        }
        this.getPersistentData().put(TAG_SCENARIO_DEFENSES, defenses);

        CompoundTag uniques = this.getPersistentData().getCompound(TAG_BESTOWED_UNIQUES);
        for (String raw : preset.uniqueSkills) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) continue;
            grantSkillDirect(id, "Predetermined Incarnation Unique");
            uniques.putString(id.toString(), "predetermined");
        }
        this.getPersistentData().put(TAG_BESTOWED_UNIQUES, uniques);
    }

    private void equipPresetWeapon(NpcIncarnationData.CustomPreset preset) {
        if (preset == null) return;
        // Maps a few presets to a main-hand item id; every other preset gets no weapon.
        String weaponId = switch (preset) {
            case ALOOFLIME171101 -> "tensura:spatial_blade";
            case MATEJ1002 -> "tensura_neb:white_tiger_azure_dragon_halberd";
            case SAKAI_FUSHIGURO -> "minecraft:netherite_sword";
            case LUMIXOCTO -> "minecraft:netherite_sword";
            case THE_SMERF_LORD -> "minecraft:glass_bottle";
            default -> "";
        };
        if (weaponId.isBlank()) return;
        // The item registry returns air for an id it does not know, for example when the providing
        // mod is absent, so the AIR check skips equipping.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(weaponId));
        if (item == Items.AIR) return;
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        // Dual-wielding preset: mirror the weapon into the offhand.
        if (preset == NpcIncarnationData.CustomPreset.LUMIXOCTO) {
            this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(item));
        }
    }

    /**
     * Gives a non-exact incarnation a random set of class skills. The done flag is set only once
     * at least one class skill is learned, so the 40-tick call from aiStep keeps retrying while
     * nothing usable has been granted.
     */
    private void grantClassLoadout() {
        boolean exactStats = NpcIncarnationData.CustomPreset.byId(this.customPresetId)
                .map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false);
        if (exactStats) return;
        CompoundTag tag = this.getPersistentData();
        if (tag.getBoolean(TAG_CLASS_LOADOUT)) return;

        List<ResourceLocation> candidates = new ArrayList<>(classAbilityCandidates(this.classType));
        // A shuffled copy, seeded from the entity's random, leaves the shared cached list
        // untouched and gives each incarnation its own subset.
        Collections.shuffle(candidates, new Random(this.getRandom().nextLong()));
        // The switch covers every class and has no default, so a new class constant will not
        // compile until it gets a count here and a cooldown in classCooldown.
        int wanted = switch (this.classType) {
            case MAGE -> 8;
            case WARRIOR, BERSERKER, ARCHER -> 5;
            case ASSASSIN, TANK -> 5;
            case HEALER, SUPPORTER -> 6;
            case SUMMONER -> 5;
            case SPELLBLADE -> 6;
        };
        int granted = 0;
        // granted counts ids that end up present in storage, including ones already learned, but
        // not failed grants. Example: a MAGE with only 3 eligible skills gets all 3 and stops
        // short of 8.
        for (ResourceLocation id : candidates) {
            if (granted >= wanted) break;
            grantSkillDirect(id, "NPC Incarnation " + this.classType.name() + " class kit");
            try {
                if (SkillAPI.getSkillsFrom(this).getSkill(id).isPresent()) granted++;
            } catch (RuntimeException ignored) {
            }
        }
        try {
            // Counts every learned skill that matches the class, wherever it came from, and
            // records that count with the done flag.
            long learnedClassSkills = SkillAPI.getSkillsFrom(this).getLearnedSkills().stream()
                    .filter(instance -> instance != null && instance.getSkill() != null && instance.getSkillId() != null)
                    .filter(instance -> isClassAbility(this.classType, instance.getSkill(), instance.getSkillId()))
                    .count();
            if (learnedClassSkills > 0L) {
                tag.putBoolean(TAG_CLASS_LOADOUT, true);
                tag.putInt("JeremisNpcIncarnationClassLoadoutCount", (int) Math.min(Integer.MAX_VALUE, learnedClassSkills));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Scans every registered skill once per class and caches an immutable list, so callers must
     * copy it before changing it.
     */
    private static List<ResourceLocation> classAbilityCandidates(NpcIncarnationData.IncarnationClass clazz) {
        List<ResourceLocation> cached = CLASS_ABILITY_CACHE.get(clazz);
        if (cached != null) return cached;
        List<ResourceLocation> built = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && isClassAbility(clazz, skill, id)) built.add(id);
        }
        List<ResourceLocation> immutable = List.copyOf(built);
        CLASS_ABILITY_CACHE.put(clazz, immutable);
        return immutable;
    }

    /**
     * Decides which skills are resistances or nullifications by asking RegressorCommand, then
     * caches the pool the same way as the class lists.
     */
    private static List<ResourceLocation> defensiveAbilityCandidates(boolean nullification) {
        List<ResourceLocation> cached = nullification ? nullificationAbilityCache : resistanceAbilityCache;
        if (cached != null) return cached;
        List<ResourceLocation> built = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            boolean wanted = nullification
                    ? RegressorCommand.isNullificationAbility(id)
                    : RegressorCommand.isResistanceAbility(id);
            if (wanted) built.add(id);
        }
        cached = List.copyOf(built);
        if (nullification) {
            nullificationAbilityCache = cached;
        } else {
            resistanceAbilityCache = cached;
        }
        return cached;
    }

    /**
     * A skill qualifies by type (Magic or Battlewill) or by substrings in its lower-cased id path,
     * and protected paths are excluded for every class first. Example: a skill that is neither
     * Magic nor Battlewill, with path spirit_sword, fits WARRIOR, SPELLBLADE and SUMMONER but not
     * MAGE.
     */
    public static boolean isClassAbility(NpcIncarnationData.IncarnationClass clazz, ManasSkill skill, ResourceLocation id) {
        if (clazz == null || skill == null || id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (isProtectedClassAbility(path)) return false;
        boolean magic = skill instanceof Magic;
        boolean battlewill = skill instanceof Battlewill;
        return switch (clazz) {
            case MAGE -> magic;
            case WARRIOR -> battlewill || containsAny(path, "sword", "slash", "thrust", "punch", "kick", "martial");
            case BERSERKER -> battlewill || containsAny(path, "berserk", "strength", "rage", "slash", "punch", "kick");
            // ARCHER takes a Battlewill skill only when its path also names a ranged attack, while
            // the second group of words needs no type.
            case ARCHER -> (battlewill && containsAny(path, "projectile", "bullet", "cannon", "flame"))
                    || containsAny(path, "arrow", "archer", "bow", "wind");
            case ASSASSIN -> containsAny(path, "shadow", "dark", "stealth", "poison", "assassin", "haze", "instant_move");
            case TANK -> containsAny(path, "barrier", "shield", "guard", "defense", "resistance", "armor", "taunt");
            case HEALER -> containsAny(path, "heal", "healer", "recovery", "regeneration", "restoration", "holy", "blessing");
            case SUPPORTER -> containsAny(path, "support", "barrier", "shield", "buff", "blessing", "haste", "speed", "weakness", "curse");
            case SUMMONER -> containsAny(path, "summon", "summoning", "elemental", "spirit", "familiar", "golem");
            case SPELLBLADE -> magic || battlewill || containsAny(path, "sword", "slash", "blade", "lightning", "thunder", "electrification");
        };
    }

    /**
     * Blocklist checked before any class test, so paths containing these words never enter a class
     * kit, even a Magic skill offered to MAGE.
     */
    private static boolean isProtectedClassAbility(String path) {
        return containsAny(path,
                "return_by_death", "the_oldest_dream", "regressor",
                "dawn_of_creation", "world_after_the_fall",
                "empty_domain", "advanced_domain", "malevolent_shrine",
                "creator", "administrative", "possession");
    }

    /**
     * Case-sensitive substring search; callers pass paths already lower-cased.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Tops up random resistances and nullifications to the grade's rolled counts, minus what is
     * already recorded. Example: a roll of 3 resistances and 1 nullification, with 2 resistances
     * on record, grants 1 of each. Exact-stat presets and one other preset get none.
     */
    private void grantScenarioDefenses() {
        boolean exactStats = NpcIncarnationData.CustomPreset.byId(this.customPresetId)
                .map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false);
        if (exactStats) return;
        if ("kyrgios".equals(this.customPresetId)) return;
        // The counts are rolled again on every call, including every load. Only the shortfall
        // against the record is granted, and this method never removes a record entry.
        int resistanceCount = NpcIncarnationData.randomResistanceCount(this.scenarioGrade);
        int nullificationCount = NpcIncarnationData.randomNullificationCount(this.scenarioGrade);
        if (resistanceCount <= 0 && nullificationCount <= 0) return;

        CompoundTag existing = this.getPersistentData().getCompound(TAG_SCENARIO_DEFENSES);
        int existingResistances = 0;
        int existingNullifications = 0;
        for (String key : existing.getAllKeys()) {
            String value = existing.getString(key);
            if ("nullification".equalsIgnoreCase(value)) {
                existingNullifications++;
            } else if ("resistance".equalsIgnoreCase(value)) {
                existingResistances++;
            }
        }

        grantRandomDefensiveSkills(Math.max(0, resistanceCount - existingResistances), false, existing);
        grantRandomDefensiveSkills(Math.max(0, nullificationCount - existingNullifications), true, existing);
        this.getPersistentData().put(TAG_SCENARIO_DEFENSES, existing);
    }

    /**
     * Draws up to count distinct ids that are not yet recorded. Each draw uses up one of count
     * even if the grant fails, and failed ids are not recorded. Stops early when the pool runs
     * out.
     */
    private void grantRandomDefensiveSkills(int count, boolean nullification, CompoundTag record) {
        if (count <= 0) return;
        List<ResourceLocation> candidates = new ArrayList<>();
        for (ResourceLocation id : defensiveAbilityCandidates(nullification)) {
            if (!record.contains(id.toString())) candidates.add(id);
        }
        for (int i = 0; i < count && !candidates.isEmpty(); i++) {
            ResourceLocation id = candidates.remove(this.getRandom().nextInt(candidates.size()));
            if (grantSkillDirect(id, "Scenario Defense")) {
                record.putString(id.toString(), nullification ? "nullification" : "resistance");
            }
        }
    }

    /**
     * Returns false for a null id, a skill already learned, an id missing from the registry or a
     * storage failure. Otherwise it learns the default instance, with source as the message, and
     * returns true.
     */
    private boolean grantSkillDirect(ResourceLocation id, String source) {
        if (id == null) return false;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(this);
            if (storage.getSkill(id).isPresent()) return false;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) return false;
            try {
                storage.learnSkill(skill.createDefaultInstance(), Component.literal(source));
            } catch (RuntimeException ignored) {
                // A failing learn callback still counts as a granted skill.
            }
            storage.markDirty();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public boolean grantScenarioSkill(ResourceLocation id, String source) {
        // A null or blank source is replaced with a generic label.
        return grantSkillDirect(id, source == null || source.isBlank() ? "Scenario NPC" : source);
    }

    public int bestowedUniqueCount() {
        // Counts every recorded unique, including predetermined preset uniques, not only those
        // from sponsors.
        return this.getPersistentData().getCompound(TAG_BESTOWED_UNIQUES).getAllKeys().size();
    }

    public boolean hasBestowedUnique(ResourceLocation id) {
        return id != null && this.getPersistentData().getCompound(TAG_BESTOWED_UNIQUES).contains(id.toString());
    }

    /**
     * Rejects ids already recorded and ids that grantSkillDirect refuses. The record stores the
     * sponsor's UUID string, or "unknown" when no player is given.
     */
    public boolean grantBestowedUnique(ServerPlayer sponsor, ResourceLocation id) {
        if (id == null || hasBestowedUnique(id)) return false;
        CompoundTag uniques = this.getPersistentData().getCompound(TAG_BESTOWED_UNIQUES);
        boolean learnedOrVirtual = grantSkillDirect(id, "Constellation Bestowal");
        if (!learnedOrVirtual) return false;
        uniques.putString(id.toString(), sponsor == null ? "unknown" : sponsor.getUUID().toString());
        this.getPersistentData().put(TAG_BESTOWED_UNIQUES, uniques);
        return true;
    }

    /**
     * Learns Divine Ki Release if it is missing and makes sure it is toggled on. Because aiStep
     * calls this every 40 ticks, an instance switched off is switched back on.
     */
    private void learnDivineKiIfNeeded() {
        if (!this.divineKi) return;
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(this);
            // The storage is marked dirty only when learnSkill reports a new skill.
            if (skills.learnSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get())) skills.markDirty();
            skills.getSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get()).ifPresent(instance -> {
                if (!instance.isToggled()) {
                    try {
                        instance.onToggleOn(this);
                    } catch (RuntimeException ignored) {
                        // The toggle flag below is still set if the toggle callback fails.
                    }
                    instance.setToggled(true);
                    instance.markDirty();
                }
            });
        } catch (RuntimeException ignored) {
            // Skill storage unavailable; skip.
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Presets with combat flight drop gravity while fighting and rise toward the target.
        NpcIncarnationData.CustomPreset flyPreset = NpcIncarnationData.CustomPreset.byId(this.customPresetId).orElse(null);
        // Flight is checked every tick: gravity comes back as soon as the target is gone or dead.
        // Each tick spent below target height + 1.5 adds 0.08 of upward velocity.
        if (flyPreset != null && flyPreset.combatFlight() && this.getTarget() != null && this.getTarget().isAlive()) {
            this.setNoGravity(true);
            LivingEntity target = this.getTarget();
            if (this.getY() < target.getY() + 1.5D) {
                this.setDeltaMovement(this.getDeltaMovement().add(0.0D, 0.08D, 0.0D));
            }
        } else if (this.isNoGravity()) {
            this.setNoGravity(false);
        }
        // Runs every 20 ticks of the entity's own age.
        if (!this.level().isClientSide() && this.tickCount % 20 == 0) {
            sanitizeMagiculeState(false);
        }
        // Adding the entity id staggers this 40-tick pass across incarnations; with id 7 it runs
        // whenever game time mod 40 equals 33.
        if (!this.level().isClientSide() && Math.floorMod(this.level().getGameTime() + this.getId(), 40L) == 0L) {
            grantClassLoadout();
            learnDivineKiIfNeeded();
            tickPredeterminedSponsorBond();
        }
        // The next tick is set before the action runs, so each action happens at most once per
        // class cooldown.
        if (!this.level().isClientSide() && this.level().getGameTime() >= this.nextClassActionTick) {
            this.nextClassActionTick = this.level().getGameTime() + classCooldown();
            NpcIncarnationManager.performClassAction(this);
        }
    }

    /**
     * Only for one preset inside a scenario: once health falls low, a strong sponsor entity is
     * summoned once and then kept bonded to this incarnation.
     */
    private void tickPredeterminedSponsorBond() {
        if (!"true_hero_berserker".equals(this.customPresetId)) return;
        if (this.scenarioId == null || !(this.level() instanceof ServerLevel serverLevel)) return;
        // With a sponsor on record, the bond is permanent: if the sponsor cannot be found in this
        // level or is dead, the incarnation is killed.
        if (this.linkedSponsorUuid != null) {
            Entity existing = serverLevel.getEntity(this.linkedSponsorUuid);
            if (existing instanceof LivingEntity living && living.isAlive()) {
                keepLinkedSponsorNear(living);
            } else {
                this.kill();
            }
            return;
        }
        // Summons only at or below 5% of max health; at 500 max health that means 25 or less.
        if (this.getHealth() > this.getMaxHealth() * 0.05F) return;

        ConstellationManifestationEntity sponsor = ModEntities.CONSTELLATION_MANIFESTATION.get().create(serverLevel);
        if (sponsor == null) return;
        String sponsorId = "abyssal_black_flame_dragon";
        sponsor.setConstellationId(sponsorId);
        sponsor.moveTo(this.getX() + 2.0D, this.getY(), this.getZ() + 2.0D, this.getYRot(), 0.0F);
        sponsor.setPersistenceRequired();
        sponsor.setCustomName(Component.literal("Abyssal Black Flame Dragon - Linked Sponsor").withStyle(ChatFormatting.DARK_PURPLE));
        sponsor.setCustomNameVisible(true);

        CompoundTag sponsorTag = sponsor.getPersistentData();
        sponsorTag.putBoolean("JeremisNpcIncarnationLinkedSponsor", true);
        sponsorTag.putUUID("JeremisNpcIncarnationLinkedNpc", this.getUUID());
        sponsorTag.putUUID(TAG_SCENARIO_ID, this.scenarioId);
        sponsorTag.putString("JeremisNpcIncarnationSponsor", sponsorId);
        ConstellationDefenseHelper.applyGradeSpiritualDefense(sponsor, NpcConstellation.Grade.NARRATIVE);
        setAttributeOn(sponsor, Attributes.MAX_HEALTH, 4000.0D);
        setAttributeOn(sponsor, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7500.0D);
        setAttributeOn(sponsor, Attributes.ATTACK_DAMAGE, 180.0D);
        setAttributeOn(sponsor, Attributes.ARMOR, 24.0D);
        setAttributeOn(sponsor, Attributes.ARMOR_TOUGHNESS, 12.0D);
        setAttributeOn(sponsor, Attributes.FOLLOW_RANGE, 96.0D);
        sponsor.setHealth(sponsor.getMaxHealth());
        // linkedSponsorUuid is set only when the sponsor was really added, so a failed spawn is
        // retried on the next 40-tick pass.
        if (serverLevel.addFreshEntity(sponsor)) {
            this.linkedSponsorUuid = sponsor.getUUID();
            this.getPersistentData().putUUID("JeremisNpcIncarnationLinkedSponsor", this.linkedSponsorUuid);
            try {
                // Energy is written after the sponsor joins the level; if this fails, the sponsor
                // stays spawned without these values.
                EnergyHelper.setBaseMaxEP(sponsor, 10_000_000.0D);
                EnergyHelper.setMaxMagicule(sponsor, 20_000_000.0D);
                IExistence energy = TensuraStorages.getExistenceFrom(sponsor);
                energy.setEP(10_000_000.0D);
                energy.setMagicule(20_000_000.0D);
                energy.setSpiritualHealth(7500.0D);
                energy.markDirty();
            } catch (RuntimeException ignored) {
            }
            serverLevel.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal(this.incarnationName + " called upon the Abyssal Black Flame Dragon!")
                            .withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /**
     * Distances are compared squared. Beyond 64 blocks the sponsor is teleported 2 blocks off on X
     * and Z. Otherwise a Mob sponsor takes this incarnation's live target, or walks back if it is
     * more than 8 blocks away with no target. A sponsor in another level is left alone.
     */
    private void keepLinkedSponsorNear(LivingEntity sponsor) {
        if (sponsor == null || !sponsor.isAlive()) return;
        if (sponsor.level() != this.level()) return;
        if (sponsor.distanceToSqr(this) > 64.0D * 64.0D) {
            sponsor.teleportTo(this.getX() + 2.0D, this.getY(), this.getZ() + 2.0D);
            return;
        }
        if (sponsor instanceof Mob sponsorMob) {
            LivingEntity target = this.getTarget();
            if (target != null && target.isAlive()) {
                sponsorMob.setTarget(target);
            } else if (sponsor.distanceToSqr(this) > 8.0D * 8.0D) {
                sponsorMob.getNavigation().moveTo(this, 1.15D);
            }
        }
    }

    private static void setAttributeOn(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Ticks between class actions; TANK, for example, acts every 120 ticks, which is six seconds
     * at 20 ticks per second.
     */
    private int classCooldown() {
        return switch (this.classType) {
            case MAGE -> 80;
            case WARRIOR, ASSASSIN, BERSERKER -> 80;
            case ARCHER, SPELLBLADE -> 90;
            case HEALER, SUPPORTER -> 100;
            case TANK -> 120;
            case SUMMONER -> 140;
        };
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Refusing magicule poison and insanity here works with sanitizeMagiculeState and the
        // damage filter in hurt to keep the magicule system from harming incarnations.
        if (isForbiddenTensuraEffect(effect)) return false;
        return super.canBeAffected(effect);
    }

    private static boolean isForbiddenTensuraEffect(MobEffectInstance effect) {
        if (effect == null) return false;
        try {
            // Compares effect holders; any failure to resolve Tensura's references counts as not
            // forbidden.
            return effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))
                    || effect.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean result = super.doHurtTarget(target);
        // The extra effects apply only on the server, and only after the vanilla hit succeeded on
        // a living target.
        if (!this.level().isClientSide() && result && target instanceof LivingEntity living) {
            NpcIncarnationData.CustomPreset preset =
                    NpcIncarnationData.CustomPreset.byId(this.customPresetId).orElse(null);
            // True damage lowers health directly, bypassing armor and the hurt path. If health
            // reaches zero, die is called with a mob-attack source so death handling still runs.
            // Example: 30 true damage on a target with 20 health leaves 0 and kills it.
            if (preset != null && preset.trueDamagePerHit() > 0.0D && living.isAlive()) {
                living.setHealth(Math.max(0.0F, living.getHealth() - (float) preset.trueDamagePerHit()));
                if (living.getHealth() <= 0.0F) {
                    living.die(damageSources().mobAttack(this));
                }
            }
            if (preset != null && preset.appliesMagiculePoison()) {
                // Magicule poison on every hit.
                living.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200, 0));
            }
            // ASSASSIN lands a second hit of 55% of its attack damage, at least 2; with 11.6
            // damage that is 6.38. A BERSERKER at or below 45% of its own max health instead gives
            // the target Weakness for 60 ticks.
            if (classType == NpcIncarnationData.IncarnationClass.ASSASSIN) {
                living.hurt(damageSources().mobAttack(this), (float) Math.max(2.0D, this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.55D));
            } else if (classType == NpcIncarnationData.IncarnationClass.BERSERKER && this.getHealth() <= this.getMaxHealth() * 0.45F) {
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            }
        }
        return result;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage whose id mentions magicule or insanity is rejected. Magicules are re-pinned,
        // health is held at 1 or more, and false reports that the hit was not applied.
        if (isMagiculeSystemDamage(source)) {
            sanitizeMagiculeState(false);
            if (this.getHealth() <= 1.0F) this.setHealth(1.0F);
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        // Retaliation starts only when damage was applied and the causing entity is another living
        // entity this incarnation is allowed to attack.
        if (hurt && source != null && source.getEntity() instanceof LivingEntity attacker && attacker != this && this.canAttack(attacker)) {
            beginRetaliation(attacker);
        }
        return hurt;
    }

    /**
     * Stores the attacker and an expiry in persistent data, so the grudge survives saving. Timed
     * personalities expire after 300, 700 or 1,200 ticks. The others store Long.MAX_VALUE as a
     * never-expires marker, which also avoids overflowing gameTime + duration.
     */
    private void beginRetaliation(LivingEntity attacker) {
        CompoundTag tag = this.getPersistentData();
        tag.putUUID(TAG_RETALIATION_TARGET, attacker.getUUID());
        long duration = switch (this.personality) {
            case COWARD -> 300L;
            case OPPORTUNIST -> 700L;
            case LOYAL_DEFENDER -> 1_200L;
            case BOSS_HUNTER, LAST_HIT_THIEF, BETRAYER, SPONSOR_FANATIC -> Long.MAX_VALUE;
        };
        tag.putLong(TAG_RETALIATION_UNTIL, duration == Long.MAX_VALUE ? Long.MAX_VALUE : this.level().getGameTime() + duration);
        this.setTarget(attacker);
    }

    /**
     * Returns the live retaliation target or null. The record is cleared once it has expired, or
     * when the target is not a living entity found in this level.
     */
    public LivingEntity retaliationTarget(long now) {
        CompoundTag tag = this.getPersistentData();
        if (!tag.hasUUID(TAG_RETALIATION_TARGET)) return null;
        long until = tag.getLong(TAG_RETALIATION_UNTIL);
        if (until != Long.MAX_VALUE && now >= until) {
            clearRetaliation();
            return null;
        }
        if (!(this.level() instanceof ServerLevel level)) return null;
        Entity entity = level.getEntity(tag.getUUID(TAG_RETALIATION_TARGET));
        if (entity instanceof LivingEntity living && living.isAlive()) return living;
        clearRetaliation();
        return null;
    }

    /**
     * Checks only the stored UUID, not the expiry; expired records are cleared only by
     * retaliationTarget.
     */
    public boolean isRetaliatingAgainst(LivingEntity target) {
        return target != null
                && this.getPersistentData().hasUUID(TAG_RETALIATION_TARGET)
                && this.getPersistentData().getUUID(TAG_RETALIATION_TARGET).equals(target.getUUID());
    }

    private void clearRetaliation() {
        this.getPersistentData().remove(TAG_RETALIATION_TARGET);
        this.getPersistentData().remove(TAG_RETALIATION_UNTIL);
    }

    /**
     * Matches by substring on the lower-cased damage message id; a null id counts as no match.
     */
    private static boolean isMagiculeSystemDamage(DamageSource source) {
        if (source == null) return false;
        String id = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        return id.contains("magicule") || id.contains("insanity");
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Kyrgios only ever attacks his recorded student.
        if ("kyrgios".equals(this.customPresetId)) {
            // Without a recorded student UUID, this preset can attack nothing.
            CompoundTag tag = this.getPersistentData();
            return tag.hasUUID("JeremisKyrgiosStudent")
                    && target != null
                    && tag.getUUID("JeremisKyrgiosStudent").equals(target.getUUID())
                    && super.canAttack(target);
        }
        // Every other incarnation must pass both the vanilla check and NpcIncarnationManager's
        // scenario rules.
        return super.canAttack(target) && NpcIncarnationManager.canNpcAttack(this, target);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The profile goes out only on the server and only for the main hand. EP is printed with
        // grouping and no decimals, so 1234567.8 shows as 1,234,568.
        if (!this.level().isClientSide() && hand == InteractionHand.MAIN_HAND) {
            String profile = this.incarnationName
                    + " | Race: " + this.raceName
                    + " | Class: " + this.classType.name().replace('_', ' ')
                    + " | Personality: " + this.personality.name().replace('_', ' ')
                    + " | EP: " + String.format(Locale.ROOT, "%,.0f", this.existencePoints)
                    + " | Sponsor: " + sponsorDisplayName();
            player.sendSystemMessage(Component.literal(profile).withStyle(ChatFormatting.AQUA));
            // Warns when the sponsor id is not one NpcConstellation knows.
            if (!hasImplementedSponsor()) {
                player.sendSystemMessage(Component.literal(sponsorDisplayName()
                        + " has not manifested yet. Killing " + this.incarnationName
                        + " will anger this sponsor.").withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
        return this.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves the raw fields under their own keys, separate from the persistent markers;
        // readAdditionalSaveData restores them and then rebuilds the derived state.
        super.addAdditionalSaveData(tag);
        tag.putString("IncarnationName", this.incarnationName);
        tag.putString("RaceName", this.raceName);
        tag.putString("SponsorId", this.sponsorId);
        tag.putString("SkinName", this.skinName);
        tag.putString("ClassType", this.classType.name());
        tag.putString("Personality", this.personality.name());
        tag.putString("ScenarioScope", this.scope.name());
        tag.putString("ScenarioGrade", this.scenarioGrade.name());
        if (this.scenarioId != null) tag.putUUID("ScenarioId", this.scenarioId);
        tag.putDouble("ExistencePoints", this.existencePoints);
        tag.putDouble("MaxMagicules", this.maxMagicules);
        tag.putBoolean("DivineKi", this.divineKi);
        tag.putString("CustomPresetId", this.customPresetId);
        tag.putDouble("PresetHp", this.presetHp);
        tag.putDouble("PresetShp", this.presetShp);
        if (this.linkedSponsorUuid != null) tag.putUUID("LinkedSponsorUuid", this.linkedSponsorUuid);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Blank name, race and skin fall back to the defaults; sponsorId has no fallback, and an
        // empty one shows as No Sponsor.
        this.incarnationName = tag.getString("IncarnationName");
        if (this.incarnationName.isBlank()) this.incarnationName = "Wandering Incarnation";
        this.raceName = tag.getString("RaceName");
        if (this.raceName.isBlank()) this.raceName = "Human";
        this.sponsorId = tag.getString("SponsorId");
        this.skinName = tag.getString("SkinName");
        if (this.skinName.isBlank()) this.skinName = "Steve";
        this.classType = NpcIncarnationData.IncarnationClass.parse(tag.getString("ClassType"));
        this.personality = NpcIncarnationData.Personality.parse(tag.getString("Personality"));
        // valueOf throws for a missing or unknown name, and that case falls back to REGIONAL.
        try {
            this.scope = NpcIncarnationData.ScenarioScope.valueOf(tag.getString("ScenarioScope"));
        } catch (IllegalArgumentException ignored) {
            this.scope = NpcIncarnationData.ScenarioScope.REGIONAL;
        }
        this.scenarioGrade = NpcIncarnationData.gradeFromString(tag.getString("ScenarioGrade"));
        this.scenarioId = tag.hasUUID("ScenarioId") ? tag.getUUID("ScenarioId") : null;
        this.customPresetId = tag.getString("CustomPresetId");
        boolean exactStats = NpcIncarnationData.CustomPreset.byId(this.customPresetId)
                .map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false);
        // The same floors are applied again on load; a saved 200,000 EP on a non-exact incarnation
        // loads as 1,000,000.
        this.existencePoints = Math.max(exactStats ? 1.0D : 1_000_000.0D, tag.getDouble("ExistencePoints"));
        this.maxMagicules = Math.max(this.existencePoints / 3.0D, tag.getDouble("MaxMagicules"));
        this.divineKi = tag.getBoolean("DivineKi");
        this.presetHp = tag.getDouble("PresetHp");
        this.presetShp = tag.getDouble("PresetShp");
        this.linkedSponsorUuid = tag.hasUUID("LinkedSponsorUuid") ? tag.getUUID("LinkedSponsorUuid") : null;
        // Timers are not saved; they are re-rolled from the current game time, so loaded
        // incarnations do not all act on the same tick.
        this.nextClassActionTick = this.level().getGameTime() + 10L + this.getRandom().nextInt(40);
        this.nextRetargetTick = this.level().getGameTime() + this.getRandom().nextInt(40);
        NpcIncarnationData.CustomPreset preset = NpcIncarnationData.CustomPreset.byId(this.customPresetId).orElse(null);
        // Divine ki is recomputed: exact-stat presets are forced to their fixed value, and others
        // can gain it from the grade rule but never lose a saved flag.
        if (preset != null && preset.authoredExactStats()) {
            this.divineKi = preset == NpcIncarnationData.CustomPreset.SAKAI_FUSHIGURO;
        } else if (NpcIncarnationData.shouldHaveDivineKi(this.scenarioGrade, this.existencePoints)) {
            this.divineKi = true;
        }
        this.entityData.set(DATA_SKIN_NAME, this.skinName);
        this.entityData.set(DATA_RACE_NAME, this.raceName);
        this.entityData.set(DATA_DIVINE_KI, this.divineKi);
        // super.readAdditionalSaveData has already loaded the saved health, and applyRolledStats
        // resets it to max, so it is kept and restored here. Example: saved at 120 of 500, it
        // reloads at 120.
        float savedHealth = this.getHealth();
        applyRolledStats();
        this.setHealth(savedHealth);
        refreshDisplayName();
        writePersistentMarkers();
        // Defenses and loadout run on every load; their persistent records keep them from granting
        // the same skills twice.
        grantScenarioDefenses();
        grantClassLoadout();
        learnDivineKiIfNeeded();
    }

    /**
     * Ties an existing incarnation to a scenario and recomputes its state. A non-preset
     * incarnation may gain EP from a fresh grade roll but never loses any, and divine ki can be
     * gained here but not lost.
     */
    public void bindToScenario(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        if (grade == null || scenarioId == null) return;
        this.scenarioGrade = grade;
        this.scope = scope == null ? NpcIncarnationData.ScenarioScope.REGIONAL : scope;
        this.scenarioId = scenarioId;
        if (this.customPresetId == null || this.customPresetId.isBlank()) {
            this.existencePoints = Math.max(this.existencePoints, NpcIncarnationData.baseEpFor(grade, this.classType, this.getRandom()));
            this.maxMagicules = Math.max(this.maxMagicules, this.existencePoints / 3.0D);
        }
        boolean exactStats = NpcIncarnationData.CustomPreset.byId(this.customPresetId)
                .map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false);
        if (!exactStats) {
            this.divineKi = this.divineKi || NpcIncarnationData.shouldHaveDivineKi(grade, this.existencePoints);
        }
        this.entityData.set(DATA_DIVINE_KI, this.divineKi);
        applyRolledStats();
        refreshDisplayName();
        writePersistentMarkers();
        grantScenarioDefenses();
        grantClassLoadout();
        learnDivineKiIfNeeded();
    }

    public String incarnationName() {
        return this.incarnationName;
    }

    public String raceName() {
        return this.entityData.get(DATA_RACE_NAME);
    }

    public String sponsorId() {
        return this.sponsorId;
    }

    public String skinName() {
        return this.entityData.get(DATA_SKIN_NAME);
    }

    public NpcIncarnationData.IncarnationClass classType() {
        return this.classType;
    }

    public NpcIncarnationData.Personality personality() {
        return this.personality;
    }

    public NpcIncarnationData.ScenarioScope scope() {
        return this.scope;
    }

    public WorldScenarioManager.Grade scenarioGrade() {
        return this.scenarioGrade;
    }

    public Optional<UUID> scenarioId() {
        return Optional.ofNullable(this.scenarioId);
    }

    public double existencePoints() {
        return this.existencePoints;
    }

    public double maxMagicules() {
        return this.maxMagicules;
    }

    public boolean divineKi() {
        // True if the field, the synced flag or the persistent marker is set, so a marker written
        // by other code also counts.
        return this.divineKi || this.entityData.get(DATA_DIVINE_KI) || this.getPersistentData().getBoolean(TAG_DIVINE);
    }

    public String customPresetId() {
        return this.customPresetId == null ? "" : this.customPresetId;
    }

    /**
     * Returns true at most once per window, then re-arms for 36 to 45 ticks later; a call that
     * succeeds at 2000 sets the next ready tick between 2036 and 2045.
     */
    public boolean retargetReady(long now) {
        if (now < this.nextRetargetTick) return false;
        this.nextRetargetTick = now + 36L + this.getRandom().nextInt(10);
        return true;
    }

    public boolean hasImplementedSponsor() {
        // A sponsor counts as implemented when NpcConstellation can find it by id or name.
        return NpcConstellation.byIdOrName(this.sponsorId).isPresent();
    }

    public String sponsorDisplayName() {
        // An id NpcConstellation does not know is title-cased by its underscore segments, and
        // empty segments are skipped. For example, ember_of_night becomes Ember Of Night. Only the
        // first letter of each word changes.
        if ("black_dragon_contractor".equals(this.customPresetId)) return "Abyssal Black Dragon";
        return NpcConstellation.byIdOrName(this.sponsorId)
                .map(NpcConstellation::displayName)
                .orElseGet(() -> {
                    if ("the_shade_of_the_radiant".equals(this.sponsorId)) return "The Shade of the Radiant";
                    if (this.sponsorId == null || this.sponsorId.isBlank()) return "No Sponsor";
                    StringBuilder out = new StringBuilder();
                    for (String part : this.sponsorId.split("_")) {
                        if (part.isBlank()) continue;
                        if (!out.isEmpty()) out.append(' ');
                        out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                    }
                    return out.isEmpty() ? "Unknown Sponsor" : out.toString();
                });
    }

    /**
     * The betrayal target lives in persistent data, so it survives saving; markBetrayalTarget
     * ignores null.
     */
    public Optional<UUID> betrayalTargetId() {
        CompoundTag tag = this.getPersistentData();
        return tag.hasUUID(TAG_BETRAYAL_TARGET) ? Optional.of(tag.getUUID(TAG_BETRAYAL_TARGET)) : Optional.empty();
    }

    public void markBetrayalTarget(UUID targetId) {
        if (targetId != null) this.getPersistentData().putUUID(TAG_BETRAYAL_TARGET, targetId);
    }

    public void clearBetrayalTarget() {
        this.getPersistentData().remove(TAG_BETRAYAL_TARGET);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A living linked sponsor is discarded whenever this incarnation is removed, before the
        // removal itself goes ahead.
        if (!this.level().isClientSide() && this.linkedSponsorUuid != null && this.level() instanceof ServerLevel serverLevel) {
            Entity sponsor = serverLevel.getEntity(this.linkedSponsorUuid);
            if (sponsor != null && sponsor.isAlive()) sponsor.discard();
        }
        super.remove(reason);
    }

    public static boolean isNpcIncarnation(LivingEntity entity) {
        // Also true for any living entity that carries the incarnation marker, not only this
        // class.
        return entity instanceof NpcIncarnationEntity || entity.getPersistentData().getBoolean(TAG_INCARNATION);
    }

    public static Optional<UUID> scenarioIdOf(LivingEntity entity) {
        // Works on any living entity, including linked sponsors, which the bond logic tags with
        // the scenario id.
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TAG_SCENARIO_ID) ? Optional.of(tag.getUUID(TAG_SCENARIO_ID)) : Optional.empty();
    }

    public static boolean hasDivineKiMarker(LivingEntity entity) {
        // && binds tighter than ||, so either an incarnation whose divineKi() is true or any
        // entity carrying the divine marker qualifies.
        return entity instanceof NpcIncarnationEntity npc && npc.divineKi()
                || entity.getPersistentData().getBoolean(TAG_DIVINE);
    }
}
