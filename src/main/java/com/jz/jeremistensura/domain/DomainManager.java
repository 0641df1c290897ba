/*
 * Runs domain expansions for server players. It keeps each player's domain progress in persistent
 * NBT, and it keeps the live state in static maps keyed by player UUID: pending startup channels,
 * two-player clashes and active domains. A press or hold creates a PendingChannel. tickServer,
 * reached through tickPlayer once per game tick, either completes the channel into an ActiveDomain
 * through openDomain or drops it. tryStartClash can instead turn nearby channels, or a channel and
 * an active domain, into a Clash whose winner gets the domain opened for them. The damage, heal,
 * knockback, death and skill-activation hooks read the same maps to apply each domain's rules.
 * endDomain restores the saved blocks and applies Burnout. init must run once to register the
 * skill event listeners.
 */
package com.jz.jeremistensura.domain;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DeadlySentencingSkill;
import com.jz.jeremistensura.skill.DivineLawSkill;
import com.jz.jeremistensura.skill.HadalLordOfTheAbyssSkill;
import com.jz.jeremistensura.skill.JackpotFeverLordOfFortuneSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.ShrineOfTheFallenSkill;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public final class DomainManager {
    /**
     * Keys for per-player values. Most are stored in the "PlayerPersisted" subtag returned by
     * durableData. PD_GRAVITY_DELAY_* and PD_MARIANA_CHAT_MUTED are written to the root persistent
     * data through getPersistentData directly.
     */
    private static final String PD_TYPE = "JeremisCursedEnergyType";
    private static final String PD_RESET_COUNTER = "JeremisDomainSeenCharacterResetCounter";
    private static final String PD_PREVIOUS_RESET_TYPE = "JeremisDomainPreviousResetType";
    private static final String PD_TRAINING = "JeremisDomainTraining";
    private static final String PD_SURVIVED_OTHER = "JeremisDomainSurvivedOtherTicks";
    private static final String PD_S_PLUS_SCENARIOS = "JeremisDomainSPlusScenarioCompletions";
    private static final String PD_EMPTY_USES = "JeremisEmptyDomainUses";
    private static final String PD_EMPTY_ACTIVE = "JeremisEmptyDomainActiveTicks";
    private static final String PD_ADVANCED_USES = "JeremisAdvancedDomainUses";
    private static final String PD_CLASH_WINS = "JeremisDomainClashWins";
    private static final String PD_BURNOUT = "JeremisDomainBurnoutUntil";
    private static final String PD_BURNOUT_IMMUNITY = "JeremisDomainBurnoutImmunityUntil";
    private static final String PD_BURNOUT_LAST_MP = "JeremisDomainBurnoutLastMp";
    private static final String PD_LAST_DISMISS = "JeremisDomainLastDismissTick";
    private static final String PD_LAST_X = "JeremisDomainLastX";
    private static final String PD_LAST_Y = "JeremisDomainLastY";
    private static final String PD_LAST_Z = "JeremisDomainLastZ";
    private static final String PD_UMBRAL_DARK_TICKS = "JeremisDomainUmbralDarkTicks";
    private static final String PD_STORM_TRAVEL = "JeremisDomainStormTravel";
    private static final String PD_BLAZING_DAMAGE = "JeremisDomainBlazingDamage";
    private static final String PD_BLAZING_KILLS = "JeremisDomainBlazingKills";
    private static final String PD_UMBRAL_KILLS = "JeremisDomainUmbralKills";
    private static final String PD_STORM_DAMAGE = "JeremisDomainStormDamage";
    private static final String PD_CRIMSON_LOW_HP = "JeremisDomainCrimsonLowHpSurvivals";
    private static final String PD_CRIMSON_HEAL = "JeremisDomainCrimsonDamageHealing";
    private static final String PD_REFLECTED = "JeremisDomainReflectedAttacks";
    private static final String PD_REFLECT_KILLS = "JeremisDomainReflectKills";
    private static final String PD_GRAVITY_DAMAGE = "JeremisDomainGravityDamage";
    private static final String PD_GRAVITY_KILLS = "JeremisDomainGravityKills";
    private static final String PD_SPIRITUAL_DAMAGE = "JeremisDomainSpiritualDamage";
    private static final String PD_SPIRITUAL_KILLS = "JeremisDomainSpiritualKills";
    private static final String PD_TECHNIQUE_CD = "JeremisDomainTechniqueCooldownUntil";
    private static final String PD_GRAVITY_DELAY_ID = "JeremisDomainGravityDelaySkill";
    private static final String PD_GRAVITY_DELAY_READY = "JeremisDomainGravityDelayReady";
    private static final String PD_GRAVITY_REVERSE_UNTIL = "JeremisDomainGravityReverseUntil";
    private static final String PD_GRAVITY_PREVIOUS_NO_GRAVITY = "JeremisDomainGravityPreviousNoGravity";
    private static final String PD_MARIANA_CHAT_MUTED = "JeremisMarianaChatMuted";

    /**
     * Each constant carries a display name and an advanced flag. The seven advanced types are the
     * ones advancedType maps a Cursed Energy type to, and all of them open through the single
     * Advanced Domain skill.
     */
    public enum DomainType {
        EMPTY("Empty Domain", false),
        CINDER_CATHEDRAL("Cinder Cathedral", true),
        COURT_OF_ENDLESS_SHADOWS("Court of Endless Shadows", true),
        THRONE_OF_THE_TEMPEST("Throne of the Tempest", true),
        BLOOD_MOON_CRUCIBLE("Blood Moon Crucible", true),
        PALACE_OF_BROKEN_MIRRORS("Palace of Broken Mirrors", true),
        GRAVE_OF_FALLING_STARS("Grave of Falling Stars", true),
        MAUSOLEUM_OF_SILENT_SOULS("Mausoleum of Silent Souls", true),
        RESTLESS_GAMBLER("Idle Death Gamble", false),
        MALEVOLENT_SHRINE("Malevolent Shrine", false),
        MARIANA_DESCENT("Mariana Descent", false),
        DEADLY_SENTENCING("Deadly Sentencing", false),
        DIVINE_LAW("Supreme Deadly Sentencing", false);

        private final String display;
        private final boolean advanced;

        DomainType(String display, boolean advanced) {
            this.display = display;
            this.advanced = advanced;
        }

        public String display() {
            return display;
        }

        public boolean advanced() {
            return advanced;
        }

        /**
         * True for the five types opened by other skills. For these, openDomain and domainRadius
         * fix refinement at 3, domainCost skips the refinement discount, and the
         * prepare/activate/deactivateExternalDomain hooks call into the owning skill. EMPTY and
         * the advanced types return false.
         */
        public boolean external() {
            return this == RESTLESS_GAMBLER || this == MALEVOLENT_SHRINE
                    || this == MARIANA_DESCENT || this == DEADLY_SENTENCING
                    || this == DIVINE_LAW;
        }
    }

    /**
     * At most one pending channel per player. Entries are removed when the channel completes, is
     * interrupted, turns into a clash, or its player is gone from the player list.
     */
    private static final Map<UUID, PendingChannel> CHANNELS = new HashMap<>();
    /**
     * At most one active domain per caster UUID. Removing an entry is the signal that a domain has
     * ended, so endDomain and suspendDomainForClash both bail out if the remove returns null.
     */
    private static final Map<UUID, ActiveDomain> ACTIVE = new HashMap<>();
    /**
     * Every Clash is stored twice, under both participants' UUIDs, so either side can find it.
     * Anything that iterates copies the values into a HashSet first so each clash is handled once.
     */
    private static final Map<UUID, Clash> CLASHES = new HashMap<>();
    /**
     * Holds the UUIDs of targets while internalHurt is damaging them, so handleIncomingDamage
     * returns early and does not apply domain modifiers or scoring to damage this class deals
     * itself.
     */
    private static final Set<UUID> INTERNAL_DAMAGE = new HashSet<>();
    /**
     * Guards init so the skill listeners are registered only once.
     */
    private static boolean initialized;
    /**
     * Game time of the last tickServer run. tickServer is reached from every player's tick, and
     * this stops a second run in the same game tick.
     */
    private static long lastServerTick = Long.MIN_VALUE;
    /**
     * The server the static maps belong to. ensureServer wipes all state when a different server
     * instance shows up.
     */
    private static MinecraftServer activeServer;
    /**
     * A channel needs 60 ticks (3 seconds) to form. The same length is used for the clash lock
     * phase and for the sudden-death extension.
     */
    private static final long DOMAIN_STARTUP_TICKS = 60L;
    /**
     * A manual channel survives up to 30 ticks without a fresh hold call before tickServer
     * interrupts it.
     */
    private static final long CHANNEL_GRACE_TICKS = 30L;
    /**
     * Courtroom footprint of 50 by 50 blocks, or 51 by 51 for Divine Law, and 25 blocks high. The
     * center offsets place the origin so the domain center lands at (25, 3, 25) inside that box.
     */
    private static final int DEADLY_SIZE_XZ = 50;
    private static final int DIVINE_SIZE_XZ = 51;
    private static final int JUDICIAL_SIZE_Y = 25;
    private static final int JUDICIAL_CENTER_X = 25;
    private static final int JUDICIAL_CENTER_Y = 3;
    private static final int JUDICIAL_CENTER_Z = 25;

    private DomainManager() {}

    /**
     * Registers the activation and damage pre-calculation listeners and loads the domain config.
     * Later calls do nothing.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(DomainManager::onSkillActivation);
        SkillEvents.SKILL_DAMAGE_PRE_CALCULATION.register(DomainManager::onSkillDamagePreCalculation);
        DomainConfig.load();
    }

    /**
     * Non-players are always NEUTRAL. For players, a missing or unparseable stored name also falls
     * back to NEUTRAL, through parse returning an empty Optional.
     */
    public static CursedEnergyType cursedEnergyType(LivingEntity entity) {
        if (!(entity instanceof Player)) return CursedEnergyType.NEUTRAL;
        return CursedEnergyType.parse(durableData(entity).getString(PD_TYPE)).orElse(CursedEnergyType.NEUTRAL);
    }

    /**
     * Gives the advanced domain for the entity's Cursed Energy. NEUTRAL and any unlisted type
     * yield EMPTY, and ownsDomainSkill rejects an advanced type that does not match this result.
     */
    public static DomainType advancedType(LivingEntity entity) {
        return switch (cursedEnergyType(entity)) {
            case BLAZING -> DomainType.CINDER_CATHEDRAL;
            case UMBRAL -> DomainType.COURT_OF_ENDLESS_SHADOWS;
            case STORM -> DomainType.THRONE_OF_THE_TEMPEST;
            case CRIMSON -> DomainType.BLOOD_MOON_CRUCIBLE;
            case REFLECTIVE -> DomainType.PALACE_OF_BROKEN_MIRRORS;
            case GRAVITATIONAL -> DomainType.GRAVE_OF_FALLING_STARS;
            case SPIRITUAL -> DomainType.MAUSOLEUM_OF_SILENT_SOULS;
            default -> DomainType.EMPTY;
        };
    }

    /**
     * Hook for when a domain skill is learned. Only server players with a non-null instance and
     * type are handled. The instance gets the same -1 remove time that evaluateUnlocks and
     * adminGrant apply, and advanced skills get the owner's Cursed Energy type stamped into their
     * tag.
     */
    public static void validateLearnedDomain(ManasSkillInstance instance, LivingEntity entity, DomainType type) {
        if (!(entity instanceof ServerPlayer player) || instance == null || type == null) return;
        instance.setRemoveTime(-1);
        if (type.advanced()) instance.getOrCreateTag().putString(PD_TYPE, cursedEnergyType(player).name());
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Syncs Mariana chat state even when domains are disabled, so a muted client is unmuted.
     * Otherwise the steps run in a fixed order: reset detection first, then assignment, so a reset
     * that cleared the type is rerolled straight away.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        ensureServer(player.getServer());
        if (!FeatureConfig.domainsEnabled()) {
            syncMarianaChatState(player, true);
            return;
        }
        // Must run before ensureAssigned. A reset recorded here stores the previous type, and
        // ensureAssigned then excludes it from the new roll.
        detectCharacterReset(player);
        ensureAssigned(player);
        updateSkillTypeTag(player);
        evaluateUnlocks(player);
        syncMarianaChatState(player, true);
    }

    /**
     * Drops any channel and ends any active domain as DISMISSED, which still applies Burnout
     * through endDomain. A running clash is resolved in the other player's favour.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        ensureServer(player.getServer());
        CHANNELS.remove(player.getUUID());
        ActiveDomain domain = ACTIVE.get(player.getUUID());
        if (domain != null) endDomain(player.getServer(), domain, EndReason.DISMISSED);
        restorePersonalGravity(player);
        Clash clash = CLASHES.get(player.getUUID());
        if (clash != null) resolveClashForDisconnect(player.getServer(), clash, player.getUUID());
    }

    /**
     * Used when transient state must go without counting as a loss. It shares the teardown of a
     * disabled config.
     */
    public static void clearTransientState(ServerPlayer player) {
        if (player == null) return;
        ensureServer(player.getServer());
        suspendForConfig(player);
    }

    /**
     * Unlike the disconnect path, a clash is simply dropped: neither side wins and each online
     * side gets its full reservation back. An incumbent from startClashAgainstActive reserved 0,
     * so only the challenger is refunded.
     */
    private static void suspendForConfig(ServerPlayer player) {
        CHANNELS.remove(player.getUUID());
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active != null) endDomain(player.getServer(), active, EndReason.DISMISSED);
        restorePersonalGravity(player);
        Clash clash = CLASHES.get(player.getUUID());
        if (clash == null) return;
        // The clash is unmapped before the refunds, so suspending the other participant later
        // finds no clash and cannot refund twice.
        removeClash(clash);
        MinecraftServer server = player.getServer();
        if (server == null) return;
        ServerPlayer first = server.getPlayerList().getPlayer(clash.first);
        ServerPlayer second = server.getPlayerList().getPlayer(clash.second);
        if (first != null) refundMagicules(first, clash.firstReserved);
        if (second != null) refundMagicules(second, clash.secondReserved);
    }

    /**
     * Sends the disabled notice when there is a player and returns 0 as the command result.
     */
    private static int disabled(ServerPlayer player) {
        if (player != null) action(player, "Domains are disabled by server config.", ChatFormatting.RED);
        return 0;
    }

    /**
     * Reports false while domains are disabled, even if ACTIVE still holds an entry.
     */
    public static boolean hasActiveDomain(ServerPlayer player) {
        if (player == null) return false;
        ensureServer(player.getServer());
        return FeatureConfig.domainsEnabled() && ACTIVE.containsKey(player.getUUID());
    }

    public static boolean isInClash(ServerPlayer player) {
        if (player == null) return false;
        ensureServer(player.getServer());
        return CLASHES.containsKey(player.getUUID());
    }

    /**
     * Per-player entry point each tick. When domains are disabled, it keeps tearing down this
     * player's state and syncing chat instead of running progress.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        ensureServer(player.getServer());
        if (!FeatureConfig.domainsEnabled()) {
            suspendForConfig(player);
            syncMarianaChatState(player, false);
            return;
        }
        // The slower checks run once a second and are spread across players by entity id. For
        // example, id 47 gives floorMod 7, so this player runs them when tickCount % 20 == 7.
        if (player.tickCount % 20 == Math.floorMod(player.getId(), 20)) {
            detectCharacterReset(player);
            ensureAssigned(player);
            evaluateUnlocks(player);
        }
        trackProgress(player);
        tickPersonalGravity(player);
        tickBurnout(player);
        // tickServer skips repeat calls within the same game time, so running it from every
        // player's tick still advances channels, clashes and domains once per tick.
        tickServer(player.getServer());
        syncMarianaChatState(player, false);
    }

    /**
     * Compares Tensura's reset counter with the last value seen. The stored value is refreshed
     * every time, so each increase is handled only once.
     */
    private static void detectCharacterReset(ServerPlayer player) {
        CompoundTag data = durableData(player);
        int current = TensuraStorages.getPlayerDataFrom(player).getResetCounter();
        // First sight of this player only records the baseline. Nothing is reset.
        if (!data.contains(PD_RESET_COUNTER)) {
            data.putInt(PD_RESET_COUNTER, current);
            return;
        }
        int previous = data.getInt(PD_RESET_COUNTER);
        data.putInt(PD_RESET_COUNTER, current);
        // The previous type is read before resetDomainProgressForCharacterReset wipes PD_TYPE. It
        // is written back afterwards because the wipe also removes PD_PREVIOUS_RESET_TYPE.
        if (current > previous && DomainConfig.allowCharacterResetReroll()) {
            CursedEnergyType previousType = CursedEnergyType.parse(data.getString(PD_TYPE)).orElse(null);
            resetDomainProgressForCharacterReset(player);
            if (previousType != null) data.putString(PD_PREVIOUS_RESET_TYPE, previousType.name());
        }
    }

    /**
     * Explicit reset hook. It does the same wipe as detectCharacterReset, then stores the current
     * counter so the once-a-second check does not treat this reset as new. It then rolls the new
     * type right away.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null || player.getServer() == null
                || !FeatureConfig.domainsEnabled()
                || !DomainConfig.allowCharacterResetReroll()) return;
        ensureServer(player.getServer());
        CompoundTag data = durableData(player);
        CursedEnergyType previousType = CursedEnergyType
                .parse(data.getString(PD_TYPE)).orElse(null);
        resetDomainProgressForCharacterReset(player);
        // Stored only after the wipe, because PD_RESET_COUNTER is not in the wipe list but must
        // match the counter that triggered this reset.
        data.putInt(PD_RESET_COUNTER,
                TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        if (previousType != null) {
            data.putString(PD_PREVIOUS_RESET_TYPE, previousType.name());
        }
        ensureAssigned(player);
    }

    /**
     * Clears every domain progress key, ends any channel, domain, gravity change or clash, and
     * forgets both domain skills. Skills tagged JeremisAdminCreated are kept.
     */
    private static void resetDomainProgressForCharacterReset(ServerPlayer player) {
        CompoundTag data = durableData(player);
        // Read before the keys are removed. The notice is sent only when a type was actually
        // cleared.
        boolean hadType = !data.getString(PD_TYPE).isBlank();
        String[] resetKeys = new String[]{
                PD_TYPE, PD_TRAINING, PD_SURVIVED_OTHER,
                PD_S_PLUS_SCENARIOS, PD_EMPTY_USES, PD_EMPTY_ACTIVE,
                PD_ADVANCED_USES, PD_CLASH_WINS, PD_BURNOUT,
                PD_BURNOUT_IMMUNITY, PD_BURNOUT_LAST_MP, PD_LAST_DISMISS,
                PD_LAST_X, PD_LAST_Y, PD_LAST_Z,
                PD_UMBRAL_DARK_TICKS, PD_STORM_TRAVEL,
                PD_BLAZING_DAMAGE, PD_BLAZING_KILLS,
                PD_UMBRAL_KILLS, PD_STORM_DAMAGE,
                PD_CRIMSON_LOW_HP, PD_CRIMSON_HEAL,
                PD_REFLECTED, PD_REFLECT_KILLS,
                PD_GRAVITY_DAMAGE, PD_GRAVITY_KILLS,
                PD_SPIRITUAL_DAMAGE, PD_SPIRITUAL_KILLS,
                PD_TECHNIQUE_CD, PD_GRAVITY_DELAY_ID,
                PD_GRAVITY_DELAY_READY,
                PD_GRAVITY_REVERSE_UNTIL,
                PD_GRAVITY_PREVIOUS_NO_GRAVITY,
                PD_PREVIOUS_RESET_TYPE
        };
        // PD_PREVIOUS_RESET_TYPE is in the list too, so callers that want to exclude the old type
        // must write it again after this loop.
        for (String key : resetKeys) data.remove(key);
        CHANNELS.remove(player.getUUID());
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active != null) endDomain(player.getServer(), active, EndReason.DISMISSED);
        restorePersonalGravity(player);
        Clash clash = CLASHES.get(player.getUUID());
        if (clash != null) resolveClashForDisconnect(player.getServer(), clash, player.getUUID());
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.getSkill(ModSkills.EMPTY_DOMAIN.get()).ifPresent(instance -> {
            // Admin-granted copies survive a reset. Only naturally earned copies are forgotten.
            if (!instance.getOrCreateTag().getBoolean("JeremisAdminCreated")) {
                storage.forgetSkill(ModSkills.EMPTY_DOMAIN.get().getRegistryName(),
                        Component.literal("Character Reset cleared Domain progression"));
            }
        });
        storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).ifPresent(instance -> {
            if (!instance.getOrCreateTag().getBoolean("JeremisAdminCreated")) {
                storage.forgetSkill(ModSkills.ADVANCED_DOMAIN.get().getRegistryName(),
                        Component.literal("Character Reset cleared Domain progression"));
            }
        });
        storage.markDirty();
        if (hadType) {
            player.sendSystemMessage(Component.literal(
                    "Character Reset cleared your Cursed Energy type for a new roll.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Rolls a type only for players with no stored type, when the config allows assignment and
     * once the player has a race. Before that it returns silently and is retried by the
     * once-a-second tick check.
     */
    private static void ensureAssigned(ServerPlayer player) {
        CompoundTag data = durableData(player);
        if (!data.getString(PD_TYPE).isBlank() || !DomainConfig.assignOnFirstReincarnation()) return;
        if (RaceAPI.getRaceFrom(player).getRace().isEmpty()) return;
        CursedEnergyType previous = CursedEnergyType
                .parse(data.getString(PD_PREVIOUS_RESET_TYPE)).orElse(null);
        // The type held before a character reset is excluded, so a reroll always gives a different
        // type. The exclusion key is then deleted so it applies once.
        CursedEnergyType assigned = randomType(player, previous);
        data.putString(PD_TYPE, assigned.name());
        data.remove(PD_PREVIOUS_RESET_TYPE);
        player.sendSystemMessage(Component.literal("Cursed Energy awakened: " + assigned.display()
                + " • Advanced Domain: " + assigned.domainName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Unrestricted roll used by rerollType. It can return the player's current type.
     */
    private static CursedEnergyType randomType(ServerPlayer player) {
        return randomType(player, null);
    }

    /**
     * Weighted pick in declaration order: NEUTRAL weighs DomainConfig.neutralWeight() and every
     * other type weighs 15, with the excluded type skipped. For example, with weights [25, 15, 15]
     * a roll of 30 passes the first type (30 - 25 = 5) and lands on the second, because 5 < 15.
     */
    private static CursedEnergyType randomType(
            ServerPlayer player, CursedEnergyType excluded
    ) {
        int neutral = DomainConfig.neutralWeight();
        int total = 0;
        for (CursedEnergyType type : CursedEnergyType.values()) {
            if (type == excluded) continue;
            total += type == CursedEnergyType.NEUTRAL ? neutral : 15;
        }
        // Math.max(1, total) keeps nextInt from receiving 0 when every weight sums to zero. In
        // that case roll is 0 and the fallback below may be used.
        int roll = player.getRandom().nextInt(Math.max(1, total));
        for (CursedEnergyType type : CursedEnergyType.values()) {
            if (type == excluded) continue;
            int weight = type == CursedEnergyType.NEUTRAL ? neutral : 15;
            if (roll < weight) return type;
            roll -= weight;
        }
        // Reached only if the weighted walk finds nothing. It returns the first non-excluded type.
        for (CursedEnergyType type : CursedEnergyType.values()) {
            if (type != excluded) return type;
        }
        return CursedEnergyType.NEUTRAL;
    }

    /**
     * Command-style dismissal. Returns 0 with a message when no domain is active.
     */
    public static int dismiss(ServerPlayer player) {
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active == null) {
            player.sendSystemMessage(Component.literal("You do not have an active Domain.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        endDomain(player.getServer(), active, EndReason.DISMISSED);
        // Recording the dismiss tick makes beginDomainChannel and openInstantMariana refuse a new
        // opening within the same game tick, so one press cannot both close and reopen.
        durableData(player).putLong(PD_LAST_DISMISS, player.getServer().overworld().getGameTime());
        return 1;
    }

    /**
     * Grade strings are matched case-insensitively after trimming. Unknown grades give 0 points
     * and change nothing, so they never count toward the five high-grade completions that Empty
     * Domain needs.
     */
    public static void recordWorldScenarioCompletion(ServerPlayer player, String grade) {
        if (!FeatureConfig.domainsEnabled() || grade == null) return;
        // S is 15 training, historical 25, narrative 40 and mythical 60.
        int points = switch (grade.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "s" -> 15;
            case "historical" -> 25;
            case "narrative" -> 40;
            case "mythical", "myth" -> 60;
            default -> 0;
        };
        if (points <= 0) return;
        addTraining(player, points);
        CompoundTag data = durableData(player);
        data.putInt(PD_S_PLUS_SCENARIOS,
                Math.min(Integer.MAX_VALUE,
                        data.getInt(PD_S_PLUS_SCENARIOS) + 1));
        evaluateUnlocks(player);
    }

    /**
     * Admin progress grant. It accepts several aliases per counter and rejects negative, NaN or
     * infinite amounts and unknown keys with 0.
     */
    public static int adminAddProgress(
            ServerPlayer target,
            String rawProgress,
            double amount
    ) {
        if (!FeatureConfig.domainsEnabled()) return disabled(target);
        // Time-based counters are entered in seconds and stored in ticks. For example, umbral_dark
        // 30 adds 600 ticks.
        if (target == null || rawProgress == null
                || !Double.isFinite(amount) || amount < 0.0) return 0;
        CompoundTag data = durableData(target);
        String progress = rawProgress.trim().toLowerCase(java.util.Locale.ROOT);
        switch (progress) {
            case "training" -> addIntProgress(data, PD_TRAINING, amount);
            case "s_plus_scenarios", "s_grade_scenarios", "high_grade_scenarios" ->
                    addIntProgress(data, PD_S_PLUS_SCENARIOS, amount);
            case "survived_other_seconds", "survived_other", "other_domain_seconds" ->
                    addIntProgress(data, PD_SURVIVED_OTHER, amount * 20.0);
            case "empty_uses" -> addIntProgress(data, PD_EMPTY_USES, amount);
            case "empty_active_seconds", "empty_active" -> addIntProgress(data, PD_EMPTY_ACTIVE, amount * 20.0);
            case "advanced_uses" -> addIntProgress(data, PD_ADVANCED_USES, amount);
            case "clash_wins" -> addIntProgress(data, PD_CLASH_WINS, amount);
            case "blazing_damage" -> addDoubleProgress(data, PD_BLAZING_DAMAGE, amount);
            case "blazing_kills" -> addIntProgress(data, PD_BLAZING_KILLS, amount);
            case "umbral_dark_seconds", "umbral_dark" -> addIntProgress(data, PD_UMBRAL_DARK_TICKS, amount * 20.0);
            case "umbral_kills" -> addIntProgress(data, PD_UMBRAL_KILLS, amount);
            case "storm_damage" -> addDoubleProgress(data, PD_STORM_DAMAGE, amount);
            case "storm_travel" -> addDoubleProgress(data, PD_STORM_TRAVEL, amount);
            case "crimson_low_hp_survivals", "crimson_low_hp" -> addIntProgress(data, PD_CRIMSON_LOW_HP, amount);
            case "crimson_healing", "crimson_heal" -> addDoubleProgress(data, PD_CRIMSON_HEAL, amount);
            case "reflected_attacks", "reflected" -> addIntProgress(data, PD_REFLECTED, amount);
            case "reflection_kills", "reflect_kills" -> addIntProgress(data, PD_REFLECT_KILLS, amount);
            case "gravity_damage" -> addDoubleProgress(data, PD_GRAVITY_DAMAGE, amount);
            case "gravity_kills" -> addIntProgress(data, PD_GRAVITY_KILLS, amount);
            case "spiritual_damage" -> addDoubleProgress(data, PD_SPIRITUAL_DAMAGE, amount);
            case "spiritual_kills" -> addIntProgress(data, PD_SPIRITUAL_KILLS, amount);
            default -> {
                return 0;
            }
        }
        evaluateUnlocks(target);
        target.sendSystemMessage(Component.literal(
                "Domain progress updated: " + progress + " +" + amount)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Grants Empty or Advanced Domain through the admin path. A type is assigned first, so an
     * advanced grant can be stamped with it. A NEUTRAL player is refused, since their type has no
     * advanced domain.
     */
    public static int adminGrant(ServerPlayer target, String rawDomain) {
        if (!FeatureConfig.domainsEnabled()) return disabled(target);
        if (target == null || rawDomain == null) return 0;
        ensureAssigned(target);
        String value = rawDomain.trim().toLowerCase(java.util.Locale.ROOT);
        boolean advanced = value.equals("advanced") || value.equals("typed") || value.equals("advanced_domain");
        boolean empty = value.equals("empty") || value.equals("empty_domain");
        if (!empty && !advanced) return 0;
        if (advanced && !cursedEnergyType(target).hasAdvancedDomain()) {
            target.sendSystemMessage(Component.literal(
                    "Neutral Cursed Energy has no Advanced Domain. Pick a Cursed Energy type first.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        ResourceLocation id = advanced ? ModSkills.ADVANCED_DOMAIN.get().getRegistryName() : ModSkills.EMPTY_DOMAIN.get().getRegistryName();
        // Grants only when missing, then reads the instance back, because the grant helper's
        // result alone does not guarantee the skill is present.
        if (storage.getSkill(id).isEmpty()) SponsorAbilityGrantHelper.grantPermanent(target, id);
        Optional<ManasSkillInstance> granted = storage.getSkill(id);
        if (granted.isEmpty()) return 0;
        ManasSkillInstance instance = granted.get();
        instance.setRemoveTime(-1);
        // Marks the copy as admin-created, which protects it from character resets and type
        // changes in resetDomainProgressForCharacterReset and removeAdvancedSkill.
        instance.getOrCreateTag().putBoolean("JeremisAdminCreated", true);
        if (advanced) instance.getOrCreateTag().putString(PD_TYPE, cursedEnergyType(target).name());
        instance.markDirty();
        storage.markDirty();
        updateSkillTypeTag(target);
        target.sendSystemMessage(Component.literal(advanced ? "Administrator granted " + cursedEnergyType(target).domainName() + "." : "Administrator granted Empty Domain.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Assigns a type if needed, re-runs the unlock checks, and shows the status lines to the
     * target.
     */
    public static int adminRecheck(ServerPlayer target) {
        if (!FeatureConfig.domainsEnabled()) return disabled(target);
        if (target == null) return 0;
        ensureAssigned(target);
        evaluateUnlocks(target);
        status(target);
        return 1;
    }

    /**
     * Rounds the amount, treats a negative stored value as 0, and adds in long arithmetic so the
     * sum saturates at Integer.MAX_VALUE instead of wrapping.
     */
    private static void addIntProgress(
            CompoundTag data,
            String key,
            double amount
    ) {
        // For example, an amount of 2.6 adds 3, and a stored 2,147,483,000 plus 1,000 is stored as
        // 2,147,483,647.
        long added = Math.round(Math.max(0.0, amount));
        long value = Math.min(Integer.MAX_VALUE,
                Math.max(0L, data.getInt(key)) + added);
        data.putInt(key, (int) value);
    }

    /**
     * The sum is floored at 0. Callers only pass non-negative amounts, so it only grows.
     */
    private static void addDoubleProgress(
            CompoundTag data,
            String key,
            double amount
    ) {
        data.putDouble(
                key,
                Math.max(0.0, data.getDouble(key) + amount)
        );
    }

    /**
     * Prints type, requirements, counters, Burnout and the current phase. EP and the five-scenario
     * count are shown against the Empty Domain thresholds that evaluateUnlocks uses.
     */
    public static int status(ServerPlayer player) {
        CompoundTag data = durableData(player);
        CursedEnergyType type = cursedEnergyType(player);
        player.sendSystemMessage(Component.literal("Domain Progress").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Cursed Energy: " + type.display() + " | Advanced Domain: " + type.domainName()));
        player.sendSystemMessage(Component.literal("Empty Domain requirements: EP " + Math.round(effectiveEp(player)) + "/" + Math.round(DomainConfig.emptyDomainEp())
                + " | Completed S-grade-or-higher scenarios: "
                + Math.min(5, data.getInt(PD_S_PLUS_SCENARIOS)) + "/5"));
        player.sendSystemMessage(Component.literal("Empty uses: " + data.getInt(PD_EMPTY_USES)
                + " | Empty active time: " + data.getInt(PD_EMPTY_ACTIVE) / 20 + "s"));
        player.sendSystemMessage(Component.literal("Advanced uses: " + data.getInt(PD_ADVANCED_USES)
                + " | Clash wins: " + data.getInt(PD_CLASH_WINS)
                + " | Refinement: " + refinement(player)));
        long now = player.getServer().overworld().getGameTime();
        // Remaining ticks are rounded up to whole seconds by adding 19. For example, 21 ticks left
        // gives 40 / 20 = 2s. A Burnout that has passed clamps to 0.
        player.sendSystemMessage(Component.literal("Burnout: " + Math.max(0L, (data.getLong(PD_BURNOUT) - now + 19L) / 20L) + "s"));
        PendingChannel channel = CHANNELS.get(player.getUUID());
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (channel != null) {
            player.sendSystemMessage(Component.literal("Opening: " + channel.type.display()
                    + " (" + Math.min(DOMAIN_STARTUP_TICKS, Math.max(0L, now - channel.started)) + "/60 ticks)")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (active != null) {
            player.sendSystemMessage(Component.literal("Active: " + active.type.display()
                    + " | " + Math.max(0L, (active.endsAt - now + 19L) / 20L) + "s remaining")
                    .withStyle(ChatFormatting.GREEN));
        } else {
            player.sendSystemMessage(Component.literal("Hold the Domain skill for 3 seconds.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Tells the source the target's Cursed Energy type. Always returns 1.
     */
    public static int getType(ServerPlayer source, ServerPlayer target) {
        source.sendSystemMessage(Component.literal(
                target.getGameProfile().getName() + " has "
                        + cursedEnergyType(target).display()
                        + " Cursed Energy.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Overwrites the type directly. Any naturally earned Advanced Domain is forgotten so it must
     * be re-earned for the new type, while an admin-created one is retagged.
     */
    public static int setType(ServerPlayer target, CursedEnergyType type) {
        durableData(target).putString(PD_TYPE, type.name());
        // Runs after the type is written, so the retag of an admin copy uses the new type name.
        removeAdvancedSkill(target);
        updateSkillTypeTag(target);
        evaluateUnlocks(target);
        target.sendSystemMessage(Component.literal("Cursed Energy set to " + type.display() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int rerollType(ServerPlayer target) { return setType(target, randomType(target)); }

    /**
     * Admin copies keep the skill and only get the current type written to their tag. Other copies
     * are forgotten.
     */
    private static void removeAdvancedSkill(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).ifPresent(instance -> {
            if (instance.getOrCreateTag().getBoolean("JeremisAdminCreated")) {
                instance.getOrCreateTag().putString(PD_TYPE, cursedEnergyType(player).name());
                instance.markDirty();
            } else {
                storage.forgetSkill(ModSkills.ADVANCED_DOMAIN.get().getRegistryName(),
                        Component.literal("Cursed Energy type changed"));
                storage.markDirty();
            }
        });
    }

    /**
     * Runs every tick. It accumulates sprint or elytra distance for Storm, and in-darkness ticks
     * for players whose type is UMBRAL.
     */
    private static void trackProgress(ServerPlayer player) {
        CompoundTag data = durableData(player);
        if (!data.contains(PD_LAST_X)) {
            data.putDouble(PD_LAST_X, player.getX());
            data.putDouble(PD_LAST_Y, player.getY());
            data.putDouble(PD_LAST_Z, player.getZ());
        }
        double dx = player.getX() - data.getDouble(PD_LAST_X);
        double dy = player.getY() - data.getDouble(PD_LAST_Y);
        double dz = player.getZ() - data.getDouble(PD_LAST_Z);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Movements of 64 blocks or more in one tick, such as teleports, are left out so they do
        // not inflate Storm travel. The last position is still updated below.
        if (distance < 64.0 && (player.isSprinting() || player.isFallFlying())) {
            data.putDouble(PD_STORM_TRAVEL, data.getDouble(PD_STORM_TRAVEL) + distance);
        }
        data.putDouble(PD_LAST_X, player.getX());
        data.putDouble(PD_LAST_Y, player.getY());
        data.putDouble(PD_LAST_Z, player.getZ());
        // Counts a tick when the player has Darkness, or when the raw local brightness at their
        // block is 7 or lower.
        if (cursedEnergyType(player) == CursedEnergyType.UMBRAL
                && (player.hasEffect(MobEffects.DARKNESS)
                || player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7)) {
            data.putInt(PD_UMBRAL_DARK_TICKS, data.getInt(PD_UMBRAL_DARK_TICKS) + 1);
        }
    }

    /**
     * Applies the sneak-use gravity reversal of Grave of Falling Stars. An absent key reads as 0
     * and exits at once.
     */
    private static void tickPersonalGravity(ServerPlayer player) {
        CompoundTag data = durableData(player);
        long until = data.getLong(PD_GRAVITY_REVERSE_UNTIL);
        if (until <= 0L) return;
        long now = player.getServer().overworld().getGameTime();
        ActiveDomain domain = ACTIVE.get(player.getUUID());
        boolean active = domain != null
                && domain.type == DomainType.GRAVE_OF_FALLING_STARS && now < until;
        if (active) {
            player.setNoGravity(true);
            Vec3 velocity = player.getDeltaMovement();
            // Each tick adds 0.055 upward, capped at 0.42, and fall distance is cleared so the
            // float never causes fall damage.
            player.setDeltaMovement(velocity.x, Math.min(0.42, velocity.y + 0.055), velocity.z);
            player.fallDistance = 0.0F;
            return;
        }
        // Once the window passes or the domain is gone, the no-gravity flag saved at activation is
        // put back and both keys are removed, so this restore runs once.
        player.setNoGravity(data.getBoolean(PD_GRAVITY_PREVIOUS_NO_GRAVITY));
        data.remove(PD_GRAVITY_REVERSE_UNTIL);
        data.remove(PD_GRAVITY_PREVIOUS_NO_GRAVITY);
    }

    /**
     * During Burnout, magicule gains are halved against the previous tick's value. Losses pass
     * through unchanged.
     */
    private static void tickBurnout(ServerPlayer player) {
        CompoundTag data = durableData(player);
        long now = player.getServer().overworld().getGameTime();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double current = existence.getMagicule();
        // Burnout is over, so the baseline is dropped, and the next Burnout starts from a fresh
        // value.
        if (data.getLong(PD_BURNOUT) <= now) {
            data.remove(PD_BURNOUT_LAST_MP);
            return;
        }
        // First Burnout tick without a baseline only records the current magicules. applyBurnout
        // normally writes it already.
        if (!data.contains(PD_BURNOUT_LAST_MP)) {
            data.putDouble(PD_BURNOUT_LAST_MP, current);
            return;
        }
        double previous = data.getDouble(PD_BURNOUT_LAST_MP);
        // For example, previous 1,000 and current 1,200 are set to 1,000 + 200 × 0.5 = 1,100,
        // which then becomes the next tick's baseline.
        if (current > previous) {
            current = previous + (current - previous) * 0.5;
            existence.setMagicule(current);
            existence.markDirty();
        }
        data.putDouble(PD_BURNOUT_LAST_MP, current);
    }

    /**
     * NEUTRAL players need 350 uses or 15 minutes (18,000 ticks) of active Empty Domain time.
     * Other types need 500 uses or 20 minutes (24,000 ticks). Either one is enough.
     */
    private static boolean emptyMasteredByProgress(
            ServerPlayer player, CompoundTag data
    ) {
        int uses = cursedEnergyType(player) == CursedEnergyType.NEUTRAL ? 350 : 500;
        int activeTicks = (cursedEnergyType(player) == CursedEnergyType.NEUTRAL ? 15 : 20) * 60 * 20;
        return data.getInt(PD_EMPTY_USES) >= uses
                || data.getInt(PD_EMPTY_ACTIVE) >= activeTicks;
    }

    /**
     * Grants and masters skills in a fixed order: Empty Domain from EP plus five high-grade
     * scenarios, Empty mastery from usage, Advanced Domain once Empty is mastered by usage and the
     * type's own requirements are met, and Advanced mastery after 25 uses.
     */
    private static void evaluateUnlocks(ServerPlayer player) {
        CompoundTag data = durableData(player);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean emptyRequirements = effectiveEp(player) >= DomainConfig.emptyDomainEp()
                && data.getInt(PD_S_PLUS_SCENARIOS) >= 5;
        // Grants only when the skill is absent. The follow-up checks the storage too, because the
        // helper may report false while the skill still ends up present.
        if (emptyRequirements && storage.getSkill(ModSkills.EMPTY_DOMAIN.get()).isEmpty()) {
            boolean learned = SponsorAbilityGrantHelper.grantPermanent(
                    player, ModSkills.EMPTY_DOMAIN.get().getRegistryName()
            );
            // The learned message is sent only when a copy actually exists.
            if (learned || storage.getSkill(ModSkills.EMPTY_DOMAIN.get()).isPresent()) {
                storage.getSkill(ModSkills.EMPTY_DOMAIN.get()).ifPresent(instance -> {
                    instance.setRemoveTime(-1);
                    instance.markDirty();
                });
                storage.markDirty();
                player.sendSystemMessage(Component.literal("You learned Empty Domain.")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        // Advanced unlock depends on usage counters, not on the skill's mastery value. A skill
        // mastered by other means does not count.
        boolean emptyMastered = emptyMasteredByProgress(player, data);
        storage.getSkill(ModSkills.EMPTY_DOMAIN.get()).ifPresent(instance -> {
            if (emptyMastered && !instance.isMastered(player)) {
                instance.setMastery(instance.getMaxMastery());
                instance.markDirty();
                player.sendSystemMessage(Component.literal("Empty Domain has been mastered.")
                        .withStyle(ChatFormatting.GOLD));
            }
        });
        CursedEnergyType cursed = cursedEnergyType(player);
        // hasAdvancedDomain is false for types without a domain, so NEUTRAL players never reach
        // the advanced grant.
        boolean canLearnAdvanced = cursed.hasAdvancedDomain()
                && emptyMastered
                && meetsAdvancedRequirements(player, cursed);
        if (canLearnAdvanced && storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).isEmpty()) {
            boolean learned = SponsorAbilityGrantHelper.grantPermanent(
                    player, ModSkills.ADVANCED_DOMAIN.get().getRegistryName()
            );
            if (learned || storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).isPresent()) {
                storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).ifPresent(instance -> {
                    instance.setRemoveTime(-1);
                    instance.getOrCreateTag().putString(PD_TYPE, cursed.name());
                    instance.markDirty();
                });
                storage.markDirty();
                updateSkillTypeTag(player);
                player.sendSystemMessage(Component.literal("You learned " + cursed.domainName() + ".")
                        .withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
        // Advanced mastery comes from 25 openings of any advanced domain, counted in
        // PD_ADVANCED_USES.
        storage.getSkill(ModSkills.ADVANCED_DOMAIN.get()).ifPresent(instance -> {
            if (data.getInt(PD_ADVANCED_USES) >= 25 && !instance.isMastered(player)) {
                instance.setMastery(instance.getMaxMastery());
                instance.markDirty();
                player.sendSystemMessage(Component.literal(cursed.domainName() + " has been mastered.")
                        .withStyle(ChatFormatting.GOLD));
            }
        });
        // Re-stamps the current type on the advanced skill even when nothing was granted, so its
        // tag follows type changes.
        updateSkillTypeTag(player);
    }

    /**
     * Per-type thresholds for the Advanced Domain. The Umbral time of 36,000 ticks is 30 minutes
     * in the dark. Types without an advanced domain always fail.
     */
    private static boolean meetsAdvancedRequirements(ServerPlayer player, CursedEnergyType type) {
        CompoundTag data = durableData(player);
        double ep = effectiveEp(player);
        return switch (type) {
            case BLAZING -> ep >= 750_000.0 && data.getDouble(PD_BLAZING_DAMAGE) >= 250_000.0 && data.getInt(PD_BLAZING_KILLS) >= 100;
            case UMBRAL -> ep >= 750_000.0 && data.getInt(PD_UMBRAL_DARK_TICKS) >= 36_000 && data.getInt(PD_UMBRAL_KILLS) >= 100;
            case STORM -> ep >= 750_000.0 && data.getDouble(PD_STORM_DAMAGE) >= 200_000.0 && data.getDouble(PD_STORM_TRAVEL) >= 50_000.0;
            case CRIMSON -> ep >= 750_000.0 && data.getInt(PD_CRIMSON_LOW_HP) >= 50 && data.getDouble(PD_CRIMSON_HEAL) >= 100_000.0;
            case REFLECTIVE -> ep >= 1_000_000.0 && data.getInt(PD_REFLECTED) >= 500 && data.getInt(PD_REFLECT_KILLS) >= 25;
            case GRAVITATIONAL -> ep >= 1_000_000.0 && data.getDouble(PD_GRAVITY_DAMAGE) >= 250_000.0 && data.getInt(PD_GRAVITY_KILLS) >= 50;
            case SPIRITUAL -> ep >= 1_250_000.0 && data.getDouble(PD_SPIRITUAL_DAMAGE) >= 500_000.0 && data.getInt(PD_SPIRITUAL_KILLS) >= 100;
            default -> false;
        };
    }

    /**
     * Writes the current Cursed Energy name into the advanced skill's tag, if the player has that
     * skill.
     */
    private static void updateSkillTypeTag(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ADVANCED_DOMAIN.get()).ifPresent(instance -> {
            instance.getOrCreateTag().putString(PD_TYPE, cursedEnergyType(player).name());
            instance.markDirty();
        });
    }

    /**
     * Key-press entry for domain skills. A press while a domain is active dismisses it and records
     * the dismiss tick. Mariana opens instantly when the caster is not already inside a Mariana.
     * Anything else starts a manual channel.
     */
    public static void onDomainPressed(LivingEntity entity, DomainType type) {
        if (!(entity instanceof ServerPlayer player) || type == null || player.getServer() == null) return;
        if (!FeatureConfig.domainsEnabled()) {
            action(player, "Domains are disabled by server config.",
                    ChatFormatting.RED);
            return;
        }
        long now = player.getServer().overworld().getGameTime();
        ActiveDomain active = ACTIVE.get(player.getUUID());
        // Any active domain is ended, whatever type was pressed, so a second press acts as a
        // toggle.
        if (active != null) {
            endDomain(player.getServer(), active, EndReason.DISMISSED);
            durableData(player).putLong(PD_LAST_DISMISS, now);
            SkillStorage.removeTickingSkill(player);
            return;
        }
        // Inside someone else's Mariana, Mariana goes through the normal channel instead, which
        // lets tryStartClash contest the existing one.
        if (type == DomainType.MARIANA_DESCENT && marianaContaining(player) == null) {
            openInstantMariana(player, now, true);
            return;
        }
        beginDomainChannel(player, type, now, true, false);
    }

    /**
     * Used by other skills to open their domain. Returns true only when a channel is pending or a
     * clash started for the player, and automatic channels complete by themselves in tickServer.
     */
    public static boolean beginExternalDomain(
            LivingEntity entity,
            DomainType type
    ) {
        if (!(entity instanceof ServerPlayer player)
                || type == null
                || !type.external()) return false;
        if (player.getServer() == null) return false;
        if (!FeatureConfig.domainsEnabled()) {
            action(player, "Domains are disabled by server config.",
                    ChatFormatting.RED);
            return false;
        }
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active != null) {
            // Pressing the same external type again closes it. A different active type only blocks
            // the request.
            if (active.type == type) {
                endDomain(player.getServer(), active, EndReason.DISMISSED);
            }
            return false;
        }
        long now = player.getServer().overworld().getGameTime();
        if (type == DomainType.MARIANA_DESCENT
                && marianaContaining(player) == null) {
            return openInstantMariana(player, now, true);
        }
        beginDomainChannel(player, type, now, true, true);
        // A clash removes the channel, so either map showing the player means the request was
        // accepted.
        return CHANNELS.containsKey(player.getUUID())
                || CLASHES.containsKey(player.getUUID());
    }

    /**
     * True only when the entity's own active domain, looked up by UUID, is the given type.
     */
    public static boolean isDomainActive(
            LivingEntity entity,
            DomainType type
    ) {
        if (entity == null || type == null) return false;
        ActiveDomain active = ACTIVE.get(entity.getUUID());
        return active != null && active.type == type;
    }

    public static boolean isInsideMariana(Entity entity) {
        return marianaContaining(entity) != null;
    }

    /**
     * Says whether a skill activation is a domain opening. Empty Domain counts in every mode, and
     * each other skill counts only in the mode that opens its domain. onSkillActivation uses this
     * to exempt domain skills from its restrictions.
     */
    public static boolean isDomainActivation(
            ManasSkillInstance instance,
            int mode
    ) {
        if (instance == null || instance.getSkillId() == null) return false;
        ResourceLocation id = instance.getSkillId();
        if (id.equals(ModSkills.EMPTY_DOMAIN.get().getRegistryName()))
            return true;
        if (id.equals(ModSkills.ADVANCED_DOMAIN.get().getRegistryName()))
            return mode == 0;
        if (id.equals(ModSkills.RESTLESS_GAMBLER.get().getRegistryName()))
            return mode == RestlessGamblerSkill.MODE_IDLE_DEATH_GAMBLE;
        if (id.equals(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get().getRegistryName()))
            return mode == JackpotFeverLordOfFortuneSkill.MODE_IDLE_DEATH_GAMBLE_EX;
        if (id.equals(ModSkills.SHRINE_OF_THE_FALLEN.get().getRegistryName()))
            return mode == ShrineOfTheFallenSkill.MODE_MALEVOLENT_SHRINE;
        if (id.equals(ModSkills.HADAL_LORD_OF_THE_ABYSS.get().getRegistryName()))
            return mode == HadalLordOfTheAbyssSkill.MODE_MARIANA_DESCENT;
        if (id.equals(ModSkills.DEADLY_SENTENCING.get().getRegistryName()))
            return mode == DeadlySentencingSkill.MODE_DEADLY_SENTENCING;
        if (id.equals(ModSkills.DIVINE_LAW.get().getRegistryName()))
            return mode == DivineLawSkill.MODE_SUPREME_DEADLY_SENTENCING;
        return false;
    }

    /**
     * Ends the caster's domain only if it is the given type, so a caller cannot close an unrelated
     * domain.
     */
    public static void endExternalDomain(
            LivingEntity entity,
            DomainType type
    ) {
        if (!(entity instanceof ServerPlayer player)
                || player.getServer() == null
                || type == null) return;
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active != null && active.type == type) {
            endDomain(player.getServer(), active, EndReason.DISMISSED);
        }
    }

    /**
     * Returns an immutable snapshot of the living entities in the caster's judicial domain. The
     * caster is included, because openDomain always adds the caster to trapped.
     */
    public static List<LivingEntity> judicialParticipants(
            ServerPlayer caster
    ) {
        if (caster == null || caster.getServer() == null) return List.of();
        ActiveDomain domain = ACTIVE.get(caster.getUUID());
        if (domain == null || !isJudicial(domain.type)) return List.of();
        ServerLevel level = caster.getServer().getLevel(domain.dimension);
        if (level == null) return List.of();
        ArrayList<LivingEntity> participants = new ArrayList<>();
        for (UUID id : domain.trapped) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                participants.add(living);
            }
        }
        return List.copyOf(participants);
    }

    /**
     * The caster's courtroom seat. Outside a judicial domain, or once the origin is cleared, the
     * caster's position is returned, and Vec3.ZERO for a null caster.
     */
    public static Vec3 judicialCasterSeat(
            ServerPlayer caster
    ) {
        ActiveDomain domain = caster == null ? null
                : ACTIVE.get(caster.getUUID());
        if (domain == null || !isJudicial(domain.type)
                || domain.judicialOrigin == null) {
            return caster == null ? Vec3.ZERO : caster.position();
        }
        BlockPos origin = domain.judicialOrigin;
        // The origin is the center block minus (25, 3, 25), so this point is the center block plus
        // (0, 1, -10). The defendant seat below is center plus (0, 0, +10), 20 blocks across the
        // room.
        return new Vec3(origin.getX() + 25.0, origin.getY() + 4.0,
                        origin.getZ() + 15.0);
    }

    public static Vec3 judicialDefendantSeat(
            ServerPlayer caster
    ) {
        ActiveDomain domain = caster == null ? null
                : ACTIVE.get(caster.getUUID());
        if (domain == null || !isJudicial(domain.type)
                || domain.judicialOrigin == null) {
            return caster == null ? Vec3.ZERO : caster.position();
        }
        BlockPos origin = domain.judicialOrigin;
        return new Vec3(origin.getX() + 25.0, origin.getY() + 3.0,
                        origin.getZ() + 35.0);
    }

    /**
     * Places another courtroom template stage. The request is clamped to 0–3 for Deadly Sentencing
     * and 0–5 for Divine Law. Returns false when the template is missing or placement fails.
     */
    public static boolean setJudicialStructureStage(
            ServerPlayer caster, int requestedStage
    ) {
        if (caster == null || caster.getServer() == null) return false;
        ActiveDomain domain = ACTIVE.get(caster.getUUID());
        if (domain == null || !isJudicial(domain.type)) return false;
        ServerLevel level = caster.getServer().getLevel(domain.dimension);
        if (level == null) return false;
        // For example, a requested stage of 7 in Deadly Sentencing becomes 3, and -2 becomes 0.
        int maximum = domain.type == DomainType.DIVINE_LAW ? 5 : 3;
        return placeJudicialStructure(
                level, domain, Math.max(0, Math.min(maximum, requestedStage))
        );
    }

    /**
     * True when the position lies in any judicial courtroom box of the same dimension, with lower
     * bounds inclusive and upper bounds exclusive.
     */
    public static boolean protectsJudicialBlock(
            ServerLevel level, BlockPos pos
    ) {
        if (level == null || pos == null) return false;
        for (ActiveDomain domain : ACTIVE.values()) {
            if (!isJudicial(domain.type)
                    || !domain.dimension.equals(level.dimension())
                    || domain.judicialOrigin == null) continue;
            BlockPos origin = domain.judicialOrigin;
            int sizeXZ = judicialSizeXZ(domain.type);
            // For Deadly Sentencing with origin x = 100, x values 100 through 149 are protected,
            // and 150 is not.
            if (pos.getX() >= origin.getX()
                    && pos.getX() < origin.getX() + sizeXZ
                    && pos.getY() >= origin.getY()
                    && pos.getY() < origin.getY() + JUDICIAL_SIZE_Y
                    && pos.getZ() >= origin.getZ()
                    && pos.getZ() < origin.getZ() + sizeXZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any active judicial domain's cylinder contains the entity, regardless of who cast
     * it.
     */
    public static boolean isInsideJudicialDomain(LivingEntity entity) {
        if (entity == null) return false;
        for (ActiveDomain domain : ACTIVE.values()) {
            if (isJudicial(domain.type) && domain.contains(entity)) {
                return true;
            }
        }
        return false;
    }

    private static PendingChannel beginDomainChannel(ServerPlayer player, DomainType type, long now, boolean feedback) {
        return beginDomainChannel(player, type, now, feedback, false);
    }

    /**
     * Starts or reuses a channel after the gates below. Magicules are only checked here; they are
     * charged when the channel completes or a clash reserves them. Returns null when refused or
     * when a clash took over.
     */
    private static PendingChannel beginDomainChannel(
            ServerPlayer player, DomainType type, long now,
            boolean feedback, boolean automatic
    ) {
        if (player == null || type == null || player.getServer() == null) return null;
        CompoundTag data = durableData(player);
        // Blocks reopening in the same tick as a dismissal, and blocks a second domain while one
        // is active.
        if (data.getLong(PD_LAST_DISMISS) == now || ACTIVE.containsKey(player.getUUID())) return null;
        PendingChannel existing = CHANNELS.get(player.getUUID());
        if (existing != null) {
            // Holding the same domain returns the running channel, which keeps holdDomain's
            // progress. A different type replaces it without a cooldown.
            if (existing.type == type) return existing;
            interruptChannel(player, false, null);
        }
        if (CLASHES.containsKey(player.getUUID())) return null;
        // A third party near a sealed clash gets a 15-second cooldown, so they cannot keep
        // retrying.
        if (isThirdPartyNearClash(player)) {
            setDomainCooldown(player, type, 15);
            if (feedback) action(player, "A two-person Domain Clash is already sealed here.", ChatFormatting.RED);
            return null;
        }
        DomainSkillRef skillRef = domainSkillRef(player, type);
        // The cooldown check runs before the ownership check, so a player lacking the skill has a
        // null ref and falls through to the not-learned message.
        if (skillRef != null && skillRef.instance.onCoolDown(skillRef.mode)) {
            if (feedback) action(player, type.display() + " is still on skill cooldown.", ChatFormatting.RED);
            return null;
        }
        if (!ownsDomainSkill(player, type)) {
            if (feedback) action(player, "You have not learned " + type.display() + ".", ChatFormatting.RED);
            return null;
        }
        // A shortfall of up to 0.001 is tolerated, matching consumeMagicules, so rounding in the
        // stored value does not block an exact-cost opening.
        if (TensuraStorages.getExistenceFrom(player).getMagicule() + 0.001 < domainCost(player, type)) {
            if (feedback) action(player, "You do not have enough Magicules to open this Domain.", ChatFormatting.RED);
            return null;
        }
        PendingChannel channel = new PendingChannel(player.getUUID(), type, player.level().dimension(), now, player.getHealth(), TensuraStorages.getExistenceFrom(player).getSpiritualHealth(), automatic);
        CHANNELS.put(player.getUUID(), channel);
        title(player, "DOMAIN EXPANSION", type.display(), 5, 24, 5);
        // May remove this channel and create a clash, which the return value below reflects.
        tryStartClash(player, channel);
        return CLASHES.containsKey(player.getUUID()) ? null : CHANNELS.get(player.getUUID());
    }

    /**
     * Opens Mariana at once with no startup channel and charges the cost immediately. It uses the
     * same gates as beginDomainChannel, except it refuses when a clash already exists instead of
     * trying to start one.
     */
    private static boolean openInstantMariana(
            ServerPlayer player, long now, boolean feedback
    ) {
        DomainType type = DomainType.MARIANA_DESCENT;
        if (player == null || player.getServer() == null) return false;
        if (ACTIVE.containsKey(player.getUUID())
                || CLASHES.containsKey(player.getUUID())
                || durableData(player).getLong(PD_LAST_DISMISS) == now) return false;
        if (isThirdPartyNearClash(player)) {
            setDomainCooldown(player, type, 15);
            if (feedback) action(player, "A two-person Domain Clash is already sealed here.", ChatFormatting.RED);
            return false;
        }
        DomainSkillRef skillRef = domainSkillRef(player, type);
        if (skillRef != null && skillRef.instance.onCoolDown(skillRef.mode)) {
            if (feedback) action(player, type.display() + " is still on skill cooldown.", ChatFormatting.RED);
            return false;
        }
        if (!ownsDomainSkill(player, type)) {
            if (feedback) action(player, "You have not learned " + type.display() + ".", ChatFormatting.RED);
            return false;
        }
        // Charged before openDomain. If payment fails, nothing is opened and no cooldown is set.
        if (!consumeMagicules(player, domainCost(player, type))) {
            if (feedback) action(player, "You do not have enough Magicules to open this Domain.", ChatFormatting.RED);
            return false;
        }
        openDomain(player, type, false);
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * Called every tick the skill is held. Returns true while the player should keep holding.
     * Returns false once the domain forms, when the channel cannot start, or when a clash or
     * domain already exists.
     */
    public static boolean holdDomain(ManasSkillInstance instance, LivingEntity entity, DomainType type, int heldTicks) {
        if (!(entity instanceof ServerPlayer player) || type == null) return false;
        if (!FeatureConfig.domainsEnabled()) return false;
        MinecraftServer server = player.getServer();
        if (server == null) return false;
        long now = server.overworld().getGameTime();
        if (CLASHES.containsKey(player.getUUID()) || ACTIVE.containsKey(player.getUUID())) return false;
        PendingChannel channel = CHANNELS.get(player.getUUID());
        // Feedback messages are shown only on the first held tick, so a refused channel does not
        // spam every tick.
        if (channel == null || channel.type != type) channel = beginDomainChannel(player, type, now, heldTicks <= 1);
        if (channel == null) return false;
        // Sprinting is cancelled on each held tick. lastHeldTick is what the 30-tick grace check
        // in tickServer reads.
        player.setSprinting(false);
        channel.lastHeldTick = now;
        long elapsed = Math.max(0L, now - channel.started);
        // Progress shows every 10 ticks. For example, 30 elapsed ticks shows 1.5/3.0s, and the
        // shown value caps at 3.0.
        if (elapsed % 10L == 0L) action(player, "Opening " + type.display() + ": " + String.format(Locale.ROOT, "%.1f", Math.min(3.0, elapsed / 20.0)) + "/3.0s", ChatFormatting.LIGHT_PURPLE);
        // Completes on the tick that elapsed reaches 60, so an uninterrupted hold opens the domain
        // after exactly three seconds.
        if (elapsed < DOMAIN_STARTUP_TICKS) return true;
        completeDomainChannel(player, channel);
        return false;
    }

    /**
     * On release, a channel at 58 ticks or more still completes, which gives a two-tick margin.
     * Earlier releases interrupt it with a 30-second cooldown.
     */
    public static void releaseDomain(LivingEntity entity, DomainType type, int heldTicks) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        PendingChannel channel = CHANNELS.get(player.getUUID());
        if (channel == null) return;
        long now = player.getServer().overworld().getGameTime();
        // Uses the raw difference without clamping. A channel started this tick gives 0 and is
        // interrupted.
        if (now - channel.started >= 58L) completeDomainChannel(player, channel);
        else interruptChannel(player, true, "Domain activation interrupted.");
    }

    /**
     * Turns a channel into an open domain after charging its cost. The identity check ignores a
     * channel that has been replaced.
     */
    private static boolean completeDomainChannel(ServerPlayer player, PendingChannel channel) {
        // Removed before the other checks, so a refused completion never leaves a stale channel
        // behind.
        if (player == null || channel == null || CHANNELS.get(player.getUUID()) != channel) return false;
        CHANNELS.remove(player.getUUID());
        if (CLASHES.containsKey(player.getUUID()) || ACTIVE.containsKey(player.getUUID())) return false;
        // Insufficient magicules at completion cost a 30-second cooldown, even though the start
        // check passed.
        if (!consumeMagicules(player, domainCost(player, channel.type))) {
            setDomainCooldown(player, channel.type, 30);
            action(player, "You do not have enough Magicules to complete the Domain.", ChatFormatting.RED);
            return false;
        }
        openDomain(player, channel.type, false);
        return true;
    }

    /**
     * Advanced types must also match the player's Cursed Energy domain, so one Advanced Domain
     * skill cannot open another type's domain.
     */
    private static boolean ownsDomainSkill(ServerPlayer player, DomainType type) {
        if (type.advanced() && advancedType(player) != type) return false;
        return domainSkillRef(player, type) != null;
    }

    /**
     * Finds the skill instance and the mode whose cooldown governs each domain type. Returns null
     * for a type with no matching skill, which both ownership checks and cooldown setting rely on.
     */
    private static DomainSkillRef domainSkillRef(ServerPlayer player, DomainType type) {
        if (player == null || type == null) return null;
        Optional<ManasSkillInstance> found;
        int mode;
        if (type == DomainType.EMPTY) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.EMPTY_DOMAIN.get());
            mode = 0;
        } else if (type.advanced()) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ADVANCED_DOMAIN.get());
            mode = 0;
        } else if (type == DomainType.RESTLESS_GAMBLER) {
            // The upgraded fortune skill takes priority, with mode 1. The base gambler skill, with
            // mode 3, is used only when the upgrade is absent.
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get());
            mode = 1;
            if (found.isEmpty()) {
                found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get());
                mode = 3;
            }
        } else if (type == DomainType.MALEVOLENT_SHRINE) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get());
            mode = 3;
        } else if (type == DomainType.MARIANA_DESCENT) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get());
            mode = 2;
        } else if (type == DomainType.DEADLY_SENTENCING) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DEADLY_SENTENCING.get());
            mode = 1;
        } else if (type == DomainType.DIVINE_LAW) {
            found = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DIVINE_LAW.get());
            mode = 1;
        } else {
            return null;
        }
        return found.isEmpty() ? null : new DomainSkillRef(found.get(), mode);
    }

    /**
     * True for players outside the clash who stand in the same dimension within 48 blocks
     * horizontally of its midpoint.
     */
    private static boolean isThirdPartyNearClash(ServerPlayer player) {
        for (Clash clash : new HashSet<>(CLASHES.values())) {
            if (player.getUUID().equals(clash.first) || player.getUUID().equals(clash.second)) continue;
            if (player.level().dimension().equals(clash.dimension)
                    && player.position().subtract(clash.midpoint()).horizontalDistanceSqr() <= 48.0 * 48.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs the new channel with the first eligible rival. It checks other pending channels first,
     * then completed domains, and stops after one clash.
     */
    private static void tryStartClash(ServerPlayer player, PendingChannel current) {
        // The config window is in seconds. Two channels can clash only if they started at most
        // this many ticks apart.
        long window = DomainConfig.clashWindowSeconds() * 20L;
        for (PendingChannel other : new ArrayList<>(CHANNELS.values())) {
            if (other.player.equals(player.getUUID())) continue;
            if (!other.dimension.equals(current.dimension) || Math.abs(current.started - other.started) > window) continue;
            ServerPlayer opponent = player.getServer().getPlayerList().getPlayer(other.player);
            if (opponent == null) continue;
            // Reach is the two radii plus 2, with at least 48 blocks. For example, radii 30 and 25
            // give 57 blocks, while two radius-20 domains still use 48.
            double clashReach = Math.max(48.0,
                    domainRadius(player, current.type)
                            + domainRadius(opponent, other.type) + 2.0);
            if (opponent.distanceToSqr(player) > clashReach * clashReach) continue;
            startClash(player, current, opponent, other);
            return;
        }
        // Completed domains are contested only by a player whose barrier would touch them. An
        // incumbent already in a clash is skipped.
        for (ActiveDomain active : new ArrayList<>(ACTIVE.values())) {
            if (active.caster.equals(player.getUUID())
                    || !active.dimension.equals(current.dimension)) continue;
            ServerPlayer opponent = player.getServer().getPlayerList()
                    .getPlayer(active.caster);
            if (opponent == null || CLASHES.containsKey(opponent.getUUID())) {
                continue;
            }
            // An active Mariana can be contested only from inside it. A challenger channelling
            // Mariana cannot contest any other active domain.
            if (active.type == DomainType.MARIANA_DESCENT) {
                if (!active.contains(player)) continue;
            } else {
                // The vertical limit is at least 20 blocks, or radius + 8 for larger domains.
                if (current.type == DomainType.MARIANA_DESCENT) continue;
                Vec3 offset = player.position().subtract(active.center);
                double reach = active.radius
                        + domainRadius(player, current.type) + 2.0;
                if (offset.horizontalDistanceSqr() > reach * reach
                        || Math.abs(offset.y) > Math.max(20.0, active.radius + 8.0)) {
                    continue;
                }
            }
            startClashAgainstActive(player, current, opponent, active);
            return;
        }
    }

    /**
     * Challenger against a completed domain. The challenger pays in full up front, while the
     * incumbent already paid when opening and reserves 0.
     */
    private static void startClashAgainstActive(
            ServerPlayer challenger,
            PendingChannel challengerChannel,
            ServerPlayer incumbent,
            ActiveDomain incumbentDomain
    ) {
        // Paying fails with a 15-second cooldown, and the channel is dropped.
        double challengerReserved = domainCost(challenger, challengerChannel.type);
        if (!consumeMagicules(challenger, challengerReserved)) {
            CHANNELS.remove(challenger.getUUID());
            setDomainCooldown(challenger, challengerChannel.type, 15);
            action(challenger, "The clash failed because your barrier could not reserve its Magicules.",
                    ChatFormatting.RED);
            return;
        }
        // The incumbent's domain may have ended during the payment path, so the challenger is
        // refunded and no clash starts.
        if (ACTIVE.get(incumbent.getUUID()) != incumbentDomain) {
            refundMagicules(challenger, challengerReserved);
            return;
        }
        CHANNELS.remove(challenger.getUUID());
        // The incumbent's domain is lifted without Burnout. It returns only through openDomain if
        // the incumbent wins.
        suspendDomainForClash(challenger.getServer(), incumbentDomain, incumbent);
        long now = challenger.getServer().overworld().getGameTime();
        // Both players are placed 4 blocks from their midpoint along the horizontal line between
        // them. For example, challenger (0, 64, 0) and incumbent (10, 64, 0) give midpoint (5, 64,
        // 0) and positions (1, 64, 0) and (9, 64, 0). Coincident players use the +X axis.
        Vec3 midpoint = challenger.position().add(incumbent.position()).scale(0.5);
        Vec3 direction = incumbent.position().subtract(challenger.position());
        if (direction.horizontalDistanceSqr() < 0.01) direction = new Vec3(1.0, 0.0, 0.0);
        direction = new Vec3(direction.x, 0.0, direction.z).normalize();
        Vec3 challengerPos = midpoint.subtract(direction.scale(4.0));
        Vec3 incumbentPos = midpoint.add(direction.scale(4.0));
        Clash clash = new Clash(challenger.getUUID(), challengerChannel.type,
                incumbent.getUUID(), incumbentDomain.type,
                challenger.level().dimension(), now, challengerPos, incumbentPos,
                challenger.getHealth(), incumbent.getHealth(),
                TensuraStorages.getExistenceFrom(challenger).getSpiritualHealth(),
                TensuraStorages.getExistenceFrom(incumbent).getSpiritualHealth(),
                challengerReserved, 0.0);
        CLASHES.put(challenger.getUUID(), clash);
        CLASHES.put(incumbent.getUUID(), clash);
        challenger.teleportTo(challengerPos.x, challengerPos.y, challengerPos.z);
        incumbent.teleportTo(incumbentPos.x, incumbentPos.y, incumbentPos.z);
        title(challenger, "DOMAIN CLASH",
                "Your barrier challenges the completed Domain.", 5, 50, 5);
        title(incumbent, "DOMAIN CLASH",
                "An opposing barrier is invading your Domain.", 5, 50, 5);
    }

    private static void suspendDomainForClash(
            MinecraftServer server,
            ActiveDomain domain,
            ServerPlayer caster
    ) {
        // A Domain active before the clash does not win automatically.
        // Freeze it for the contest without Burnout and relaunch it through
        // openDomain only after that player wins.
        if (domain == null || ACTIVE.remove(domain.caster) == null) return;
        // ACTIVE.remove has already happened, so this sync sees occupants as outside any Mariana
        // and unmutes their chat.
        syncMarianaOccupants(server, domain);
        // The defendant is read before the judicial domain is deactivated, so the court can be
        // queued to resume after the clash.
        UUID judicialDefendant = caster != null && isJudicial(domain.type)
                ? DeadlySentencingManager.activeDefendant(caster) : null;
        ServerLevel level = server == null ? null
                : server.getLevel(domain.dimension);
        if (level != null) restoreDomainBarrier(level, domain);
        if (caster != null) {
            deactivateExternalDomain(caster, domain);
            if (judicialDefendant != null) {
                DeadlySentencingManager.queueCourtAfterClash(
                        caster, judicialDefendant,
                        domain.type == DomainType.DIVINE_LAW
                );
            }
            restorePersonalGravity(caster);
        }
    }

    /**
     * Clash between two pending channels. Both players pay their full cost as a reservation. A tie
     * later refunds half, and the winner's reservation pays for the domain that openDomain
     * creates.
     */
    private static void startClash(ServerPlayer first, PendingChannel firstChannel, ServerPlayer second, PendingChannel secondChannel) {
        double firstReserved = domainCost(first, firstChannel.type);
        double secondReserved = domainCost(second, secondChannel.type);
        boolean paidFirst = consumeMagicules(first, firstReserved);
        boolean paidSecond = consumeMagicules(second, secondReserved);
        // If either payment fails, whoever paid is refunded, and both channels end with 15-second
        // cooldowns.
        if (!paidFirst || !paidSecond) {
            if (paidFirst) refundMagicules(first, firstReserved);
            if (paidSecond) refundMagicules(second, secondReserved);
            CHANNELS.remove(first.getUUID());
            CHANNELS.remove(second.getUUID());
            setDomainCooldown(first, firstChannel.type, 15);
            setDomainCooldown(second, secondChannel.type, 15);
            action(first, "The clash failed because one barrier could not reserve its Magicules.", ChatFormatting.RED);
            action(second, "The clash failed because one barrier could not reserve its Magicules.", ChatFormatting.RED);
            return;
        }
        CHANNELS.remove(first.getUUID());
        CHANNELS.remove(second.getUUID());
        long now = first.getServer().overworld().getGameTime();
        Vec3 midpoint = first.position().add(second.position()).scale(0.5);
        Vec3 direction = second.position().subtract(first.position());
        if (direction.horizontalDistanceSqr() < 0.01) direction = new Vec3(1.0, 0.0, 0.0);
        direction = new Vec3(direction.x, 0.0, direction.z).normalize();
        Vec3 firstPos = midpoint.subtract(direction.scale(4.0));
        Vec3 secondPos = midpoint.add(direction.scale(4.0));
        Clash clash = new Clash(first.getUUID(), firstChannel.type, second.getUUID(), secondChannel.type,
                first.level().dimension(), now, firstPos, secondPos,
                first.getHealth(), second.getHealth(),
                TensuraStorages.getExistenceFrom(first).getSpiritualHealth(),
                TensuraStorages.getExistenceFrom(second).getSpiritualHealth(),
                firstReserved, secondReserved);
        CLASHES.put(first.getUUID(), clash);
        CLASHES.put(second.getUUID(), clash);
        first.teleportTo(firstPos.x, firstPos.y, firstPos.z);
        second.teleportTo(secondPos.x, secondPos.y, secondPos.z);
        title(first, "DOMAIN CLASH", "Prove whose barrier is stronger.", 5, 50, 5);
        title(second, "DOMAIN CLASH", "Prove whose barrier is stronger.", 5, 50, 5);
    }

    /**
     * Builds and registers an active domain. Magicules are never charged here; callers have
     * already paid or reserved them.
     */
    private static void openDomain(ServerPlayer caster, DomainType type, boolean clashWinner) {
        long now = caster.getServer().overworld().getGameTime();
        // External types always use refinement 3. Others use the clash-win and usage tiers from
        // refinement().
        int refinement = type.external() ? 3 : refinement(caster);
        boolean mastered = isMastered(caster, type);
        double radius = domainRadius(caster, type);
        int duration = typeDurationSeconds(type);
        // Refinement 1 overrides the duration to 20 seconds, and refinement 4 adds 5. For example,
        // a config base of 30 becomes 20 at refinement 1 and 35 at refinement 4. A mastered Empty
        // Domain then lasts at least 35.
        if (!type.external() && refinement == 1) duration = 20;
        if (!type.external() && refinement == 4) duration += 5;
        if (type == DomainType.EMPTY && mastered) duration = Math.max(duration, 35);
        double maxShp = caster.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Barrier HP is five times max health plus max spiritual health. For example, 20 health
        // and 100 SHP give 200.
        double barrier = caster.getMaxHealth() * 5.0 + maxShp;
        ActiveDomain active = new ActiveDomain(caster.getUUID(), caster.level().dimension(), type,
                caster.position(), radius, now + duration * 20L, barrier, refinement, mastered, clashWinner);
        // Everyone alive inside the cylinder at opening is trapped. The caster is added
        // explicitly, so caster effects apply even outside the cylinder's vertical limit.
        List<LivingEntity> initial = caster.serverLevel()
                .getEntitiesOfClass(LivingEntity.class, new AABB(active.center, active.center).inflate(radius), LivingEntity::isAlive);
        for (LivingEntity living : initial) if (active.contains(living)) active.trapped.add(living.getUUID());
        // The caster's own UUID is always in trapped, which judicialParticipants depends on.
        active.trapped.add(caster.getUUID());
        if (type == DomainType.COURT_OF_ENDLESS_SHADOWS) active.shadowCharges = mastered ? 4 : 2;
        if (type == DomainType.PALACE_OF_BROKEN_MIRRORS) active.mirrorCharges = mastered ? 3 : 0;
        // Preparation runs before registration, and activation runs after the barrier is built, so
        // external skills see the domain in ACTIVE and the blocks in place.
        prepareExternalDomain(caster, active);
        ACTIVE.put(caster.getUUID(), active);
        syncMarianaOccupants(caster.getServer(), active);
        buildDomainBarrier(caster.serverLevel(), active);
        activateExternalDomain(caster, active);
        // The full cooldown starts when the domain opens. setDomainCooldown never shortens a
        // longer one.
        setDomainCooldown(caster, type, domainCooldownSeconds(caster, type));
        CompoundTag data = durableData(caster);
        if (type == DomainType.EMPTY) data.putInt(PD_EMPTY_USES, data.getInt(PD_EMPTY_USES) + 1);
        else if (type.advanced()) data.putInt(PD_ADVANCED_USES, data.getInt(PD_ADVANCED_USES) + 1);
        addTraining(caster, 5);
        title(caster, type.display().toUpperCase(Locale.ROOT), "The barrier is complete.", 5, 35, 8);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.4F, type == DomainType.EMPTY ? 1.5F : 0.7F);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_OPENED, caster).text("domain", type.name()).flag("clash_winner", clashWinner).build());
    }

    /**
     * A different server instance, such as a newly loaded world, invalidates every static entry,
     * so all maps and the tick marker are reset.
     */
    private static void ensureServer(MinecraftServer server) {
        if (server == null || activeServer == server) return;
        CHANNELS.clear();
        ACTIVE.clear();
        CLASHES.clear();
        INTERNAL_DAMAGE.clear();
        lastServerTick = Long.MIN_VALUE;
        activeServer = server;
    }

    /**
     * Advances all domain state once per game time. Channels go first, then each clash once, then
     * active domains. Copies are iterated because each step can remove entries.
     */
    private static void tickServer(MinecraftServer server) {
        if (server == null || server.overworld() == null) return;
        long now = server.overworld().getGameTime();
        // Later calls in the same tick return here. This is what lets every player's tick call in
        // without multiplying effects.
        if (lastServerTick == now) return;
        lastServerTick = now;
        for (PendingChannel channel : new ArrayList<>(CHANNELS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(channel.player);
            if (player == null) {
                CHANNELS.remove(channel.player);
                continue;
            }
            if (!player.level().dimension().equals(channel.dimension)) {
                interruptChannel(player, true, "Domain activation failed after changing dimensions.");
                SkillStorage.removeTickingSkill(player);
                continue;
            }
            // Automatic channels from beginExternalDomain ignore holding and complete after 60
            // ticks.
            if (channel.automatic) {
                if (now - channel.started >= DOMAIN_STARTUP_TICKS) {
                    completeDomainChannel(player, channel);
                }
                continue;
            }
            // Manual channels fail if no hold refreshed them for more than 30 ticks.
            if (now - channel.lastHeldTick > CHANNEL_GRACE_TICKS) {
                interruptChannel(player, true,
                        "Domain activation was released before the barrier formed.");
                SkillStorage.removeTickingSkill(player);
            }
        }
        // Deduplicates the two map entries of each clash, so each is ticked once.
        Set<Clash> uniqueClashes = new HashSet<>(CLASHES.values());
        for (Clash clash : uniqueClashes) tickClash(server, clash, now);
        for (ActiveDomain domain : new ArrayList<>(ACTIVE.values())) tickDomain(server, domain, now);
    }

    /**
     * A clash runs a lock phase for 60 ticks, then a contest for the configured seconds, then a
     * tie break or resolution. A missing participant loses at once.
     */
    private static void tickClash(MinecraftServer server, Clash clash, long now) {
        ServerPlayer first = server.getPlayerList().getPlayer(clash.first);
        ServerPlayer second = server.getPlayerList().getPlayer(clash.second);
        if (first == null || second == null) {
            resolveClashForDisconnect(server, clash, first == null ? clash.first : clash.second);
            return;
        }
        long lockEnd = clash.started + DOMAIN_STARTUP_TICKS;
        long contestEnd = lockEnd + DomainConfig.clashContestSeconds() * 20L;
        // During lock, both players are pinned to their spots and their health and SHP are reset
        // to the start values every tick.
        if (now < lockEnd) {
            lockClashPlayer(first, clash.firstPos, clash.firstHp, clash.firstShp);
            lockClashPlayer(second, clash.secondPos, clash.secondHp, clash.secondShp);
            if (now % 10L == 0L) {
                first.displayClientMessage(Component.literal("Domain Clash: LOCK").withStyle(ChatFormatting.LIGHT_PURPLE), true);
                second.displayClientMessage(Component.literal("Domain Clash: LOCK").withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        // During the contest both are kept within 9 blocks of the midpoint. Scores rise in
        // handleIncomingDamage.
        if (now < contestEnd) {
            clampToClash(first, clash.midpoint(), 9.0);
            clampToClash(second, clash.midpoint(), 9.0);
            String score = "Domain Clash: " + clash.firstScore + " — " + clash.secondScore;
            first.displayClientMessage(Component.literal(score).withStyle(ChatFormatting.GOLD), true);
            second.displayClientMessage(Component.literal(score).withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // A tie gets one sudden-death round when the config enables it or ties do not collapse. A
        // second tie falls through to resolveClash, which collapses both barriers.
        if (clash.firstScore == clash.secondScore && (DomainConfig.suddenDeath() || !DomainConfig.tieCausesCollapse()) && !clash.suddenDeath) {
            clash.suddenDeath = true;
            // Moving the start by 60 ticks pushes contestEnd 60 ticks later. For example, start
            // 1,000 with a 30-second contest ends at 1,660; after the shift it ends at 1,720, and
            // since the new lock end of 1,120 has passed, the contest simply resumes.
            clash.started += DOMAIN_STARTUP_TICKS;
            first.sendSystemMessage(Component.literal("Domain Clash sudden death: first hit wins.").withStyle(ChatFormatting.RED));
            second.sendSystemMessage(Component.literal("Domain Clash sudden death: first hit wins.").withStyle(ChatFormatting.RED));
            return;
        }
        resolveClash(server, clash);
    }

    /**
     * Pins the player and restores the health and SHP taken when the clash started, capped at
     * current max health, so damage in the lock phase has no effect.
     */
    private static void lockClashPlayer(ServerPlayer player, Vec3 position, float hp, double shp) {
        player.teleportTo(position.x, position.y, position.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.setHealth(Math.min(player.getMaxHealth(), hp));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setSpiritualHealth(shp);
        existence.markDirty();
    }

    /**
     * Players more than 9 blocks out horizontally are pulled back to 8.5 blocks along the same
     * direction, keeping their height.
     */
    private static void clampToClash(ServerPlayer player, Vec3 center, double radius) {
        Vec3 offset = player.position().subtract(center);
        if (offset.horizontalDistanceSqr() <= radius * radius) return;
        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z).normalize().scale(radius - 0.5);
        player.teleportTo(center.x + horizontal.x, player.getY(), center.z + horizontal.z);
    }

    /**
     * Ends a clash and applies the outcome. The clash is unmapped first, so any re-entry finds
     * nothing.
     */
    private static void resolveClash(MinecraftServer server, Clash clash) {
        ServerPlayer first = server.getPlayerList().getPlayer(clash.first);
        ServerPlayer second = server.getPlayerList().getPlayer(clash.second);
        removeClash(clash);
        if (first == null || second == null) return;
        // A tie returns half of each reservation and applies 20 seconds of Burnout and a 90-second
        // cooldown to both. Any pending courts are cancelled.
        if (clash.firstScore == clash.secondScore) {
            DeadlySentencingManager.cancelPendingCourt(clash.first);
            DeadlySentencingManager.cancelPendingCourt(clash.second);
            refundMagicules(first, clash.firstReserved * 0.5);
            refundMagicules(second, clash.secondReserved * 0.5);
            applyBurnout(first, 20);
            applyBurnout(second, 20);
            setDomainCooldown(first, clash.firstType, 90);
            setDomainCooldown(second, clash.secondType, 90);
            title(first, "CLASH COLLAPSED", "Both barriers broke.", 5, 30, 5);
            title(second, "CLASH COLLAPSED", "Both barriers broke.", 5, 30, 5);
            return;
        }
        boolean firstWon = clash.firstScore > clash.secondScore;
        ServerPlayer winner = firstWon ? first : second;
        ServerPlayer loser = firstWon ? second : first;
        DomainType winnerType = firstWon ? clash.firstType : clash.secondType;
        DomainType loserType = firstWon ? clash.secondType : clash.firstType;
        DeadlySentencingManager.cancelPendingCourt(loser.getUUID());
        IExistence existence = TensuraStorages.getExistenceFrom(winner);
        // The winner regains 10% of max magicules, capped at max. Their reservation is not
        // returned, because it pays for the domain opened below.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(winner), existence.getMagicule() + EnergyHelper.getMaxMagicule(winner) * 0.10));
        existence.markDirty();
        CompoundTag winnerData = durableData(winner);
        winnerData.putInt(PD_CLASH_WINS, winnerData.getInt(PD_CLASH_WINS) + 1);
        // Five seconds of Burnout immunity, so ending the won domain very quickly costs no
        // Burnout.
        winnerData.putLong(PD_BURNOUT_IMMUNITY, server.overworld().getGameTime() + 100L);
        addTraining(winner, 25);
        DeadlySentencingManager.recordDomainClashWin(winner, winnerType);
        applyBurnout(loser, 30);
        setDomainCooldown(loser, loserType, 180);
        // The winner's domain opens with clashWinner set, which cuts its later Burnout to 10
        // seconds.
        openDomain(winner, winnerType, true);
        // The loser is moved 24 blocks from the winner along the line between them, outside most
        // clash radii.
        Vec3 edge = winner.position().add(loser.position().subtract(winner.position()).normalize().scale(24.0));
        loser.teleportTo(edge.x, edge.y, edge.z);
        title(winner, "DOMAIN CLASH WON", winnerType.display(), 5, 35, 5);
        title(loser, "DOMAIN BURNOUT", "Your barrier was overwhelmed.", 5, 35, 5);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_CLASH_WON, winner).contributor(loser.getUUID()).build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.DOMAIN_CLASH_LOST, loser).contributor(winner.getUUID()).build());
        double storyRestore = StoryEffectManager.bonus(winner, "domain_clash_mp_restore");
        if (storyRestore > 0.0) {
            IExistence winnerExistence = TensuraStorages.getExistenceFrom(winner);
            winnerExistence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(winner),
                    winnerExistence.getMagicule() + EnergyHelper.getMaxMagicule(winner) * storyRestore));
            winnerExistence.markDirty();
        }
    }

    /**
     * The remaining player wins outright. They get their domain but no MP bonus, clash win or
     * training. The disconnected player gets no refund or Burnout.
     */
    private static void resolveClashForDisconnect(MinecraftServer server, Clash clash, UUID disconnected) {
        if (server == null || clash == null) return;
        UUID winnerId = disconnected.equals(clash.first) ? clash.second : clash.first;
        DomainType winnerType = disconnected.equals(clash.first) ? clash.secondType : clash.firstType;
        removeClash(clash);
        DeadlySentencingManager.cancelPendingCourt(disconnected);
        ServerPlayer winner = server.getPlayerList().getPlayer(winnerId);
        if (winner != null) openDomain(winner, winnerType, true);
    }

    private static void removeClash(Clash clash) {
        CLASHES.remove(clash.first);
        CLASHES.remove(clash.second);
    }

    /**
     * One tick of an active domain. It ends the domain if the caster is missing, dead or in
     * another dimension, or if time ran out, and otherwise applies boundary and effects to each
     * trapped entity.
     */
    private static void tickDomain(MinecraftServer server, ActiveDomain domain, long now) {
        ServerPlayer caster = server.getPlayerList().getPlayer(domain.caster);
        ServerLevel level = server.getLevel(domain.dimension);
        // A missing level also ends the domain. Blocks are restored only when the level is
        // available.
        if (caster == null || level == null || !caster.isAlive() || !caster.level().dimension().equals(domain.dimension)) {
            endDomain(server, domain, EndReason.CASTER_LOST);
            return;
        }
        if (now >= domain.endsAt) {
            endDomain(server, domain, EndReason.EXPIRED);
            return;
        }
        // Empty Domain active time is counted per tick toward mastery.
        if (domain.type == DomainType.EMPTY) {
            CompoundTag data = durableData(caster);
            data.putInt(PD_EMPTY_ACTIVE, data.getInt(PD_EMPTY_ACTIVE) + 1);
        }
        // New entrants are collected every 5 ticks, offset by the caster UUID's hash so different
        // domains scan on different ticks.
        if (Math.floorMod(now + domain.caster.hashCode(), 5L) == 0L) {
            AABB area = new AABB(domain.center, domain.center).inflate(domain.radius + 2.0, Math.max(16.0, domain.radius), domain.radius + 2.0);
            List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive);
            for (LivingEntity living : nearby) if (domain.contains(living)) domain.trapped.add(living.getUUID());
        }
        // Dead or unloaded entities leave trapped. Others are pulled back inside, so once trapped
        // they cannot walk out.
        for (UUID id : new ArrayList<>(domain.trapped)) {
            Entity found = level.getEntity(id);
            if (!(found instanceof LivingEntity living) || !living.isAlive()) {
                domain.trapped.remove(id);
                continue;
            }
            // Effects require contains, which also checks height. An entity above the cylinder is
            // kept in horizontally but gets no effects.
            enforceBoundary(domain, living);
            if (domain.contains(living)) applyDomainTick(domain, caster, living, now);
        }
    }

    /**
     * Horizontal boundary only. Anyone past radius - 0.35 is moved back to radius - 0.75, and the
     * 0.4 block gap stops repeated teleports. For example, radius 30 at distance 29.8 moves to
     * 29.25.
     */
    private static void enforceBoundary(ActiveDomain domain, LivingEntity living) {
        Vec3 offset = living.position().subtract(domain.center);
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        // Height is left unchanged here. Vertical containment is only part of contains.
        if (horizontal <= domain.radius - 0.35) return;
        Vec3 direction = horizontal < 0.001 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(offset.x / horizontal, 0.0, offset.z / horizontal);
        living.teleportTo(domain.center.x + direction.x * (domain.radius - 0.75), living.getY(), domain.center.z + direction.z * (domain.radius - 0.75));
        living.setDeltaMovement(living.getDeltaMovement().scale(0.2));
    }

    /**
     * Per-tick effect of the domain on one trapped entity. The caster is the only non-enemy, so
     * allies of the caster are also treated as enemies.
     */
    private static void applyDomainTick(ActiveDomain domain, ServerPlayer caster, LivingEntity living, long now) {
        boolean enemy = living != caster;
        switch (domain.type) {
            case EMPTY -> {
                // Caster regenerates 0.5% (0.75% mastered) of max health and max SHP every second.
                // Health gains at least 0.1.
                if (!enemy && now % 20L == 0L) {
                    double rate = domain.mastered ? 0.0075 : 0.005;
                    caster.heal((float) Math.max(0.1, caster.getMaxHealth() * rate));
                    IExistence existence = TensuraStorages.getExistenceFrom(caster);
                    double max = caster.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                    existence.setSpiritualHealth(Math.min(max, existence.getSpiritualHealth() + max * rate));
                    existence.markDirty();
                }
            }
            case CINDER_CATHEDRAL -> {
                if (!enemy) {
                    caster.clearFire();
                    caster.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 30, 0, false, false, true));
                } else if (now % 20L == 0L) {
                    // 2.5% (3% mastered) of max health per second. For example, 40 max health
                    // gives 1.0 damage.
                    float damage = living.getMaxHealth() * (domain.mastered ? 0.03F : 0.025F);
                    // Players are never brought below 1 health by this tick. For example, at 1.5
                    // health the damage becomes 0.5, and at 1.0 it becomes 0 and is skipped.
                    if (living instanceof Player) damage = Math.min(damage, Math.max(0.0F, living.getHealth() - 1.0F));
                    if (living instanceof ServerPlayer storyTarget) {
                        damage *= (float) StoryEffectManager.domainBarrierDamageMultiplier(storyTarget);
                    }
                    if (damage > 0.0F) living.hurt(living.damageSources().onFire(), damage);
                    living.setRemainingFireTicks(Math.max(living.getRemainingFireTicks(), 60));
                }
            }
            case COURT_OF_ENDLESS_SHADOWS -> {
                if (!enemy) {
                    caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 25, 0, false, false, false));
                } else {
                    living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, true));
                    // Invisible enemies are made to glow, so hiding does not work against the
                    // caster.
                    if (living.isInvisible() || living.hasEffect(MobEffects.INVISIBILITY)) living.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false));
                }
            }
            case THRONE_OF_THE_TEMPEST -> {
                if (!enemy) {
                    caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, domain.mastered ? 3 : 2, false, false, true));
                    caster.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 30, 1, false, false, true));
                } else {
                    // An entity counts as still when it moved less than 0.05 blocks (0.0025
                    // squared) since its last tick.
                    Vec3 previous = domain.lastPositions.put(living.getUUID(), living.position());
                    if (previous != null && previous.distanceToSqr(living.position()) < 0.0025) {
                        int still = domain.stationary.merge(living.getUUID(), 1, Integer::sum);
                        // After 20 still ticks the enemy is marked and takes 5% of max health (at
                        // least 2) every second.
                        if (still >= 20) {
                            domain.marked.add(living.getUUID());
                            if (now % 20L == 0L) internalHurt(caster, living, Math.max(2.0F, living.getMaxHealth() * 0.05F));
                        }
                    } else {
                        // Moving resets the stillness count. A marked enemy that moves takes a
                        // Tempest strike.
                        domain.stationary.put(living.getUUID(), 0);
                        if (domain.marked.remove(living.getUUID())) strikeTempest(domain, caster, living, now);
                    }
                    // Sprinting or gliding enemies lose max(50, 1% of max magicules) every second,
                    // never below 0.
                    if (now % 20L == 0L && (living.isSprinting() || living.isFallFlying())) {
                        IExistence existence = TensuraStorages.getExistenceFrom(living);
                        existence.setMagicule(Math.max(0.0, existence.getMagicule() - Math.max(50.0, EnergyHelper.getMaxMagicule(living) * 0.01)));
                        existence.markDirty();
                    }
                }
            }
            case BLOOD_MOON_CRUCIBLE -> {
                // Bleeding is set by every third hit in handleIncomingDamage and lasts 200 ticks.
                // It deals 2.5% max health per second, with the same 1-health floor for players.
                if (enemy && domain.bleedingUntil.getOrDefault(living.getUUID(), 0L) > now && now % 20L == 0L) {
                    float damage = living.getMaxHealth() * 0.025F;
                    if (living instanceof Player) damage = Math.min(damage, Math.max(0.0F, living.getHealth() - 1.0F));
                    if (living instanceof ServerPlayer storyTarget) {
                        damage *= (float) StoryEffectManager.domainBarrierDamageMultiplier(storyTarget);
                    }
                    if (damage > 0.0F) living.hurt(living.damageSources().magic(), damage);
                    // When mastered, bleeding also deals spiritual damage equal to the health
                    // damage, at least 1.
                    if (domain.mastered) damageSpiritual(caster, living, Math.max(1.0, damage));
                }
            }
            case PALACE_OF_BROKEN_MIRRORS -> {
                if (!enemy && now % 10L == 0L) caster.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, false, false, false));
            }
            case GRAVE_OF_FALLING_STARS -> {
                if (!enemy) {
                    caster.setDeltaMovement(caster.getDeltaMovement().x, caster.getDeltaMovement().y, caster.getDeltaMovement().z);
                } else {
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1, false, false, true));
                    Vec3 pull = domain.center.subtract(living.position());
                    // Enemies more than one block from the center are pulled toward it by 0.035
                    // (0.055 mastered) per tick, plus 0.035 downward.
                    if (pull.lengthSqr() > 1.0) living.setDeltaMovement(living.getDeltaMovement().add(pull.normalize().scale(domain.mastered ? 0.055 : 0.035)).add(0.0, -0.035, 0.0));
                    // Players whose base max EP is no higher than the caster's lose flight every
                    // tick.
                    if (living instanceof ServerPlayer player && EnergyHelper.getBaseMaxEP(player) <= EnergyHelper.getBaseMaxEP(caster)) {
                        player.getAbilities().flying = false;
                        player.onUpdateAbilities();
                    }
                }
            }
            case MAUSOLEUM_OF_SILENT_SOULS -> {
                if (enemy) {
                    IExistence existence = TensuraStorages.getExistenceFrom(living);
                    // The first values seen are kept as ceilings. Magicules and aura can then only
                    // fall while inside, so regeneration is cancelled.
                    domain.lastMp.putIfAbsent(living.getUUID(), existence.getMagicule());
                    domain.lastAura.putIfAbsent(living.getUUID(), existence.getAura());
                    existence.setMagicule(Math.min(existence.getMagicule(), domain.lastMp.get(living.getUUID())));
                    existence.setAura(Math.min(existence.getAura(), domain.lastAura.get(living.getUUID())));
                    existence.markDirty();
                    // Resurrection is blocked for 40 ticks, refreshed each tick, so the block
                    // lasts until shortly after leaving.
                    if (living instanceof ServerPlayer player) ReturnByDeathManager.blockResurrection(player, 40);
                }
            }
            case MARIANA_DESCENT -> {
                if (enemy && !AbyssalAuthorityManager.isFriendly(caster, living)) {
                    AbyssalAuthorityManager.applyMarianaDescentTick(
                            caster, living, domain.mastered, now
                    );
                }
            }
            default -> {}
        }
        // Each tick an enemy player spends inside grants 1 training and 1 tick toward
        // PD_SURVIVED_OTHER.
        if (enemy && living instanceof ServerPlayer player) {
            addTraining(player, 1);
            CompoundTag data = durableData(player);
            data.putInt(PD_SURVIVED_OTHER, data.getInt(PD_SURVIVED_OTHER) + 1);
        }
    }

    /**
     * Visual lightning plus internal damage of 6% max health (at least 4), with a per-target
     * cooldown. Mastered domains add spiritual damage and also shorten one caster skill cooldown.
     */
    private static void strikeTempest(ActiveDomain domain, ServerPlayer caster, LivingEntity target, long now) {
        long last = domain.lightningCooldown.getOrDefault(target.getUUID(), 0L);
        if (last > now) return;
        // The next strike on the same target is allowed 40 ticks later (60 unmastered). Marks,
        // hits and techniques all share this cooldown.
        domain.lightningCooldown.put(target.getUUID(), now + (domain.mastered ? 40L : 60L));
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(caster.serverLevel());
        if (bolt != null) {
            bolt.moveTo(target.position());
            bolt.setVisualOnly(true);
            caster.serverLevel().addFreshEntity(bolt);
        }
        internalHurt(caster, target, Math.max(4.0F, target.getMaxHealth() * 0.06F));
        if (domain.mastered) damageSpiritual(caster, target, Math.max(4.0, target.getMaxHealth() * 0.04));
        reduceOneCooldown(caster);
    }

    /**
     * Shortens by one unit the first positive cooldown found, walking learned skills and their
     * modes in order, then stops.
     */
    private static void reduceOneCooldown(ServerPlayer caster) {
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(caster).getLearnedSkills()) {
            // Skills reporting zero modes are still checked at mode 0.
            for (int mode = 0; mode < Math.max(1, skill.getModes()); mode++) {
                if (skill.getCoolDown(mode) > 0) {
                    skill.decreaseCoolDown(mode, 1);
                    skill.markDirty();
                    return;
                }
            }
        }
    }

    /**
     * Places the domain's blocks, saving each replaced block first. Judicial types use a fixed
     * courtroom template and everything else uses a sphere.
     */
    private static void buildDomainBarrier(ServerLevel level, ActiveDomain domain) {
        if (level == null || domain == null) return;
        // Restores any earlier record first, so a second build never saves the domain's own blocks
        // as the originals.
        restoreDomainBarrier(level, domain);
        if (isJudicial(domain.type)) {
            domain.judicialOrigin = BlockPos.containing(domain.center)
                    .offset(-JUDICIAL_CENTER_X, -JUDICIAL_CENTER_Y, -JUDICIAL_CENTER_Z);
            // Record every block inside the fixed courtroom before the
            // structure is placed, so it can be restored afterwards.
            snapshotJudicialVolume(level, domain);
            placeJudicialStructure(level, domain, 0);
            return;
        }
        BlockPos origin = BlockPos.containing(domain.center);
        // The barrier radius is the domain radius rounded, with at least 8.
        int radius = Math.max(8, (int) Math.round(domain.radius));
        int radiusSq = radius * radius;
        int outerInner = Math.max(0, radius - 1);
        int outerInnerSq = outerInner * outerInner;
        int visibleInner = Math.max(0, radius - 3);
        int visibleInnerSq = visibleInner * visibleInner;
        BlockState outer = ModBlocks.DOMAIN_BARRIER_OUTER.get().defaultBlockState();
        BlockState inner = innerBarrierBlock(domain.type).defaultBlockState();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int flat = x * x + z * z;
                // Floor disk one block below the center, in the type's inner block.
                if (flat <= radiusSq) {
                    saveAndSetDomainBlock(level, origin.offset(x, -1, z), inner,
                            domain.barrierBlocks, domain.caster);
                }
            }
        }
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int flat = x * x + z * z;
                if (flat > radiusSq) continue;
                for (int y = 0; y <= radius; y++) {
                    int distanceSq = flat + y * y;
                    if (distanceSq > radiusSq) continue;
                    // Outer shell, then the visible inner layer; the rest of
                    // the dome is cleared to air.
                    BlockState state = distanceSq >= outerInnerSq
                            ? outer
                            : distanceSq >= visibleInnerSq
                            ? inner
                            : Blocks.AIR.defaultBlockState();
                    saveAndSetDomainBlock(level, origin.offset(x, y, z), state,
                            domain.barrierBlocks, domain.caster);
                }
            }
        }
    }

    /**
     * Saves the current block, and its block entity data, into the domain's list before replacing
     * it. Unloaded or protected positions and the theatre dimension are skipped entirely, so they
     * are neither changed nor restored.
     */
    private static void saveAndSetDomainBlock(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            ListTag saved,
            UUID caster
    ) {
        // Theatre dimensions never receive barrier blocks.
        if (TheatreDungeonManager.isTheatreDimension(level)) return;
        if (!level.isLoaded(pos)
                || !NebulaProtectionManager.canAbilityModify(level, pos, caster)
        ) {
            return;
        }
        BlockState old = level.getBlockState(pos);
        CompoundTag entry = new CompoundTag();
        entry.putLong("pos", pos.asLong());
        entry.put("state", NbtUtils.writeBlockState(old));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            entry.put("blockEntity",
                    blockEntity.saveWithFullMetadata(level.registryAccess()));
            // Container contents are already saved, so clearing them keeps the replacement from
            // spilling a second copy of the items.
            Clearable.tryClear(blockEntity);
        }
        saved.add(entry);
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Puts back every block saved for this domain and then forgets the record, so calling it twice
     * is harmless.
     */
    private static void restoreDomainBarrier(
            ServerLevel level,
            ActiveDomain domain
    ) {
        if (level == null || domain == null) return;
        // Judicial domains use the full courtroom snapshot instead of the per-block list.
        if (!domain.judicialOriginalBlocks.isEmpty()) {
            restoreJudicialVolume(level, domain);
            return;
        }
        if (domain.barrierBlocks.isEmpty()) return;
        // Restoring from the last saved entry to the first means that if a position was saved
        // twice, its earliest original state is applied last.
        for (int i = domain.barrierBlocks.size() - 1; i >= 0; i--) {
            CompoundTag entry = domain.barrierBlocks.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            // Unloaded positions are skipped, and the list is cleared below, so those blocks keep
            // the barrier state.
            if (!level.isLoaded(pos)) continue;
            BlockState restored = Blocks.AIR.defaultBlockState();
            try {
                restored = NbtUtils.readBlockState(
                        BuiltInRegistries.BLOCK.asLookup(),
                        entry.getCompound("state"));
            } catch (Exception ignored) {}
            level.setBlock(pos, restored, Block.UPDATE_ALL);
            if (entry.contains("blockEntity")) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(
                            entry.getCompound("blockEntity"),
                            level.registryAccess());
                    blockEntity.setChanged();
                }
            }
        }
        domain.barrierBlocks.clear();
    }

    /**
     * True for the two courtroom domains, which skip the sphere and use the fixed-volume snapshot.
     */
    private static boolean isJudicial(DomainType type) {
        return type == DomainType.DEADLY_SENTENCING
                || type == DomainType.DIVINE_LAW;
    }

    /**
     * Divine Law uses the 51-block footprint and Deadly Sentencing the 50-block one.
     */
    private static int judicialSizeXZ(DomainType type) {
        return type == DomainType.DIVINE_LAW
                ? DIVINE_SIZE_XZ : DEADLY_SIZE_XZ;
    }

    /**
     * Records the state and block entity data of every position in the courtroom box: 50 × 25 × 50
     * = 62,500 for Deadly Sentencing, or 51 × 25 × 51 = 65,025 for Divine Law.
     */
    private static void snapshotJudicialVolume(
            ServerLevel level, ActiveDomain domain
    ) {
        // Runs once per domain. Stage changes later replace blocks without a new snapshot, so the
        // restore always returns the world from before the first placement.
        if (domain.judicialOrigin == null
                || !domain.judicialOriginalBlocks.isEmpty()) return;
        BlockPos origin = domain.judicialOrigin;
        int sizeXZ = judicialSizeXZ(domain.type);
        // Positions are stored immutable and in a LinkedHashMap, so the restore loops revisit them
        // in the same order.
        for (int x = 0; x < sizeXZ; x++) {
            for (int y = 0; y < JUDICIAL_SIZE_Y; y++) {
                for (int z = 0; z < sizeXZ; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    CompoundTag blockEntityData = blockEntity == null
                            ? null
                            : blockEntity.saveWithFullMetadata(
                            level.registryAccess());
                    domain.judicialOriginalBlocks.put(
                            pos.immutable(),
                            new SavedJudicialBlock(
                                    level.getBlockState(pos),
                                    blockEntityData));
                }
            }
        }
    }

    /**
     * Loads the template for the requested stage and places it at the courtroom origin. The stage
     * is recorded only when placement succeeds.
     */
    private static boolean placeJudicialStructure(
            ServerLevel level, ActiveDomain domain, int stage
    ) {
        if (level == null || domain == null
                || domain.judicialOrigin == null
                || !isJudicial(domain.type)) return false;
        String base = domain.type == DomainType.DIVINE_LAW
                ? "domain_divine_law"
                : "domain_deadly_sentencing";
        // Stage 0 uses the suffix "00" and other stages their number. For example, Divine Law
        // stage 3 resolves to jeremis_tensura:domain_divine_law3.
        String suffix = stage == 0 ? "00" : Integer.toString(stage);
        ResourceLocation templateId = ResourceLocation.fromNamespaceAndPath(
                "jeremis_tensura", base + suffix);
        StructureTemplate template = level.getStructureManager()
                .get(templateId)
                .orElse(null);
        // A missing template is reported to the caster. The stage stays unchanged.
        if (template == null) {
            ServerPlayer caster = level.getServer().getPlayerList()
                    .getPlayer(domain.caster);
            if (caster != null) {
                action(caster, "Missing courtroom structure " + templateId
                        + ".", ChatFormatting.RED);
            }
            return false;
        }
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(false);
        // Uses the origin as both position and pivot, with no mirror or rotation, so template
        // coordinates map directly onto the snapshot box.
        boolean placed = template.placeInWorld(
                level, domain.judicialOrigin, domain.judicialOrigin,
                settings, level.getRandom(), Block.UPDATE_CLIENTS);
        if (placed) domain.judicialStage = stage;
        return placed;
    }

    /**
     * Resets the whole courtroom box from the snapshot.
     */
    private static void restoreJudicialVolume(
            ServerLevel level, ActiveDomain domain
    ) {
        // Restore block states first, then block entities.
        for (Map.Entry<BlockPos, SavedJudicialBlock> entry :
                domain.judicialOriginalBlocks.entrySet()) {
            level.setBlock(
                    entry.getKey(),
                    entry.getValue().state(),
                    Block.UPDATE_CLIENTS
            );
        }
        for (Map.Entry<BlockPos, SavedJudicialBlock> entry :
                domain.judicialOriginalBlocks.entrySet()) {
            CompoundTag saved = entry.getValue().blockEntityData();
            if (saved == null) continue;
            BlockEntity blockEntity = level.getBlockEntity(entry.getKey());
            if (blockEntity != null) {
                blockEntity.loadWithComponents(saved, level.registryAccess());
                blockEntity.setChanged();
            }
        }
        // Clearing origin and stage stops protectsJudicialBlock from guarding the box, and makes
        // judicialCasterSeat fall back to the caster's position.
        domain.judicialOriginalBlocks.clear();
        domain.judicialOrigin = null;
        domain.judicialStage = 0;
    }

    /**
     * Picks the inner shell and floor block for a sphere barrier. Every constant is covered, so
     * the switch needs no default.
     */
    private static Block innerBarrierBlock(DomainType type) {
        return switch (type) {
            case EMPTY -> ModBlocks.EMPTY_DOMAIN_INNER.get();
            case CINDER_CATHEDRAL -> ModBlocks.CINDER_CATHEDRAL_INNER.get();
            case COURT_OF_ENDLESS_SHADOWS ->
                    ModBlocks.COURT_ENDLESS_SHADOWS_INNER.get();
            case THRONE_OF_THE_TEMPEST ->
                    ModBlocks.THRONE_TEMPEST_INNER.get();
            case BLOOD_MOON_CRUCIBLE ->
                    ModBlocks.BLOOD_MOON_CRUCIBLE_INNER.get();
            case PALACE_OF_BROKEN_MIRRORS ->
                    ModBlocks.PALACE_BROKEN_MIRRORS_INNER.get();
            case GRAVE_OF_FALLING_STARS ->
                    ModBlocks.GRAVE_FALLING_STARS_INNER.get();
            case MAUSOLEUM_OF_SILENT_SOULS ->
                    ModBlocks.MAUSOLEUM_SILENT_SOULS_INNER.get();
            case RESTLESS_GAMBLER ->
                    ModBlocks.IDLE_DEATH_GAMBLE_INNER.get();
            case MALEVOLENT_SHRINE ->
                    ModBlocks.MALEVOLENT_SHRINE_INNER.get();
            case MARIANA_DESCENT ->
                    ModBlocks.MARIANA_DESCENT_INNER.get();
            // Judicial domains do not use the sphere barrier.
            case DEADLY_SENTENCING, DIVINE_LAW ->
                    ModBlocks.EMPTY_DOMAIN_INNER.get();
        };
    }

    /**
     * True when the caster has the upgraded fortune skill. That changes the gambler domain's
     * radius, cooldown, cost and open call.
     */
    private static boolean restlessIsUltimate(ServerPlayer player) {
        return player != null && SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())
                .isPresent();
    }

    /**
     * Runs before the domain is registered. The gambler skill is readied, and any earlier shrine
     * domain is closed so a new one can open cleanly.
     */
    private static void prepareExternalDomain(
            ServerPlayer caster,
            ActiveDomain domain
    ) {
        if (domain.type == DomainType.RESTLESS_GAMBLER) {
            RestlessGamblerSkill.prepareUnifiedDomain(caster);
        } else if (domain.type == DomainType.MALEVOLENT_SHRINE) {
            ShrineOfTheFallenSkill.closeUnifiedDomain(caster);
        }
    }

    /**
     * Runs after registration and barrier placement. It hands the domain's geometry and end time
     * to the owning skill, or tells the sentencing manager the court has formed.
     */
    private static void activateExternalDomain(
            ServerPlayer caster,
            ActiveDomain domain
    ) {
        if (domain.type == DomainType.RESTLESS_GAMBLER) {
            RestlessGamblerSkill.openUnifiedDomain(
                    caster,
                    domain.radius,
                    domain.endsAt,
                    restlessIsUltimate(caster)
            );
        } else if (domain.type == DomainType.MALEVOLENT_SHRINE) {
            ShrineOfTheFallenSkill.openUnifiedDomain(
                    caster,
                    domain.center,
                    domain.radius,
                    domain.endsAt
            );
        } else if (domain.type == DomainType.DEADLY_SENTENCING
                || domain.type == DomainType.DIVINE_LAW) {
            DeadlySentencingManager.onDomainFormed(
                    caster, domain.type == DomainType.DIVINE_LAW
            );
        }
    }

    /**
     * Counterpart of activateExternalDomain. It is called on normal ends and on clash suspension.
     */
    private static void deactivateExternalDomain(
            ServerPlayer caster,
            ActiveDomain domain
    ) {
        if (caster == null || domain == null) return;
        if (domain.type == DomainType.RESTLESS_GAMBLER) {
            RestlessGamblerSkill.closeUnifiedDomain(caster);
        } else if (domain.type == DomainType.MALEVOLENT_SHRINE) {
            ShrineOfTheFallenSkill.closeUnifiedDomain(caster);
        } else if (domain.type == DomainType.DEADLY_SENTENCING
                || domain.type == DomainType.DIVINE_LAW) {
            DeadlySentencingManager.onDomainEnded(caster);
        }
    }

    /**
     * Applies domain rules to incoming damage. Returns true when the event was cancelled or used
     * up here. Amount changes return false so later handlers still run.
     */
    public static boolean handleIncomingDamage(LivingIncomingDamageEvent event) {
        if (!FeatureConfig.domainsEnabled()) return false;
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return false;
        DamageSource source = event.getSource();
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        // Keep Mariana invulnerability ahead of internal-damage and clash
        // exemptions. No branch below may resume for these defenders.
        if (protectMarianaVictim(event)) return true;
        // Damage from internalHurt skips everything below: progress, channel interruption, clash
        // rules and domain modifiers.
        if (INTERNAL_DAMAGE.contains(victim.getUUID())) return false;
        // Progress is recorded before any cancellation, so damage later cancelled by a barrier or
        // clash still counts.
        recordDamageProgress(victim, attacker, source, event.getAmount());
        PendingChannel channel = CHANNELS.get(victim.getUUID());
        // A single hit of at least 15% of max health breaks a startup channel with a 30-second
        // cooldown. For example, 3 damage at 20 max health breaks it.
        if (channel != null && event.getAmount() >= victim.getMaxHealth() * 0.15F) {
            interruptChannel((ServerPlayer) victim, true, "Domain startup was broken by heavy damage.");
        }
        Clash victimClash = CLASHES.get(victim.getUUID());
        Clash attackerClash = attacker == null ? null : CLASHES.get(attacker.getUUID());
        if (victimClash != null || attackerClash != null) {
            Clash clash = victimClash != null ? victimClash : attackerClash;
            // Only direct hits between the two participants of the same clash get past this test.
            // Projectiles, third parties and hits on outsiders are cancelled below.
            if (victimClash != null && attackerClash == clash && attacker != null && source.getDirectEntity() == attacker) {
                long now = victim.getServer().overworld().getGameTime();
                long contestStart = clash.started + DOMAIN_STARTUP_TICKS;
                long contestEnd = contestStart + DomainConfig.clashContestSeconds() * 20L;
                // Hits during the lock phase or after the contest window are cancelled.
                if (now < contestStart || now >= contestEnd) {
                    event.setCanceled(true);
                    return true;
                }
                // Opponent check on the attacker and victim UUIDs.
                if (!clash.isOpponent(attacker.getUUID(), victim.getUUID())) {
                    event.setCanceled(true);
                    return true;
                }
                // A hit scores only if the configured delay has passed since that attacker's last
                // scoring hit. Non-scoring hits still deal the capped damage below.
                if (now >= clash.lastValidHit.getOrDefault(attacker.getUUID(), 0L) + DomainConfig.clashValidHitDelayTicks()) {
                    clash.lastValidHit.put(attacker.getUUID(), now);
                    if (attacker.getUUID().equals(clash.first)) clash.firstScore++;
                    else clash.secondScore++;
                    // In sudden death the scorer is set one point ahead and the clash resolves at
                    // once.
                    if (clash.suddenDeath) {
                        if (attacker.getUUID().equals(clash.first)) clash.firstScore = clash.secondScore + 1;
                        else clash.secondScore = clash.firstScore + 1;
                        resolveClash(attacker.getServer(), clash);
                    }
                }
                // Clash hits deal at most 4 damage.
                event.setAmount(Math.min(event.getAmount(), 4.0F));
                return false;
            }
            // Any other damage involving a clash participant is cancelled.
            event.setCanceled(true);
            return true;
        }
        // With barrier breaking enabled, damage across a domain edge hits the barrier instead of
        // the target. Only the first such domain found takes it.
        if (DomainConfig.barrierBreaking() && attacker != null) {
            for (ActiveDomain domain : new ArrayList<>(ACTIVE.values())) {
                boolean victimInside = domain.contains(victim);
                boolean attackerInside = domain.contains(attacker);
                if (victimInside == attackerInside) continue;
                // Barrier-bypassing damage counts 1.5×, spiritual or projectile damage 0.5×, and
                // anything else 0.25×, with at least 1 per hit. For example, a 40-damage melee hit
                // removes 10 barrier HP.
                double multiplier = source.is(TensuraTags.DamageTypes.BYPASS_BARRIER) ? 1.5 :
                        (source.is(TensuraTags.DamageTypes.IS_SPIRITUAL) || source.getDirectEntity() instanceof Projectile ? 0.5 : 0.25);
                domain.barrierHp -= Math.max(1.0, event.getAmount() * multiplier);
                event.setCanceled(true);
                ServerPlayer caster = victim.getServer().getPlayerList().getPlayer(domain.caster);
                if (caster != null) caster.displayClientMessage(Component.literal(
                        "Domain Barrier: " + Math.max(0L, Math.round(domain.barrierHp)) + "/" + Math.round(domain.maxBarrierHp)
                ).withStyle(ChatFormatting.LIGHT_PURPLE), true);
                // At zero the domain ends as BARRIER_BROKEN, which gives the caster 30 seconds of
                // Burnout.
                if (domain.barrierHp <= 0.0) {
                    if (attacker instanceof ServerPlayer storyAttacker) {
                        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                StoryEventType.DOMAIN_BARRIER_BROKEN,
                                storyAttacker
                        ).contributor(domain.caster).build());
                    }
                    endDomain(victim.getServer(), domain, EndReason.BARRIER_BROKEN);
                }
                return true;
            }
        }
        // Offensive bonuses apply when the attacker's own domain contains the victim.
        ActiveDomain offensive = attacker == null ? null : ACTIVE.get(attacker.getUUID());
        if (offensive != null && offensive.contains(victim) && victim != attacker) {
            switch (offensive.type) {
                case EMPTY -> event.setAmount(event.getAmount() * (offensive.mastered ? 1.20F : 1.10F));
                case CINDER_CATHEDRAL -> {
                    if (victim.isOnFire()) event.setAmount(event.getAmount() * 1.20F);
                    if (offensive.mastered && (source.is(DamageTypeTags.IS_FIRE) || source.is(TensuraTags.DamageTypes.IS_MAGIC_FIRE))) {
                        attacker.heal(Math.max(0.0F, event.getAmount() * 0.10F));
                    }
                    // Hits per victim are counted. Every 5th (4th mastered) hit sets 100 fire
                    // ticks and deals 5% of max health (at least 3) as internal damage.
                    int count = offensive.hitCounts.merge(victim.getUUID(), 1, Integer::sum);
                    int threshold = offensive.mastered ? 4 : 5;
                    if (count % threshold == 0) {
                        victim.setRemainingFireTicks(Math.max(victim.getRemainingFireTicks(), 100));
                        ((ServerLevel) victim.level()).sendParticles(ParticleTypes.FLAME, victim.getX(), victim.getY(), victim.getZ(), 35, 0.7, 0.2, 0.7, 0.08);
                        internalHurt(attacker, victim, Math.max(3.0F, victim.getMaxHealth() * 0.05F));
                    }
                }
                case COURT_OF_ENDLESS_SHADOWS -> event.setAmount(event.getAmount() * 1.25F);
                case THRONE_OF_THE_TEMPEST -> {
                    // A marked, still enemy that gets hit takes a Tempest strike, subject to the
                    // strike cooldown.
                    if (offensive.marked.remove(victim.getUUID())) strikeTempest(offensive, (ServerPlayer) attacker, victim, attacker.getServer().overworld().getGameTime());
                }
                case BLOOD_MOON_CRUCIBLE -> {
                    // The attacker heals 15% (20% mastered) of the hit, which also counts toward
                    // Crimson healing. Every third hit on the same victim sets 200 ticks of
                    // bleeding.
                    double rate = offensive.mastered ? 0.20 : 0.15;
                    float heal = event.getAmount() * (float) rate;
                    attacker.heal(heal);
                    CompoundTag data = durableData(attacker);
                    data.putDouble(PD_CRIMSON_HEAL, data.getDouble(PD_CRIMSON_HEAL) + heal);
                    int count = offensive.hitCounts.merge(victim.getUUID(), 1, Integer::sum);
                    // Blood Moon hit counts share hitCounts with Cinder, but one domain has only
                    // one type, so they never mix.
                    if (count % 3 == 0) offensive.bleedingUntil.put(victim.getUUID(), attacker.getServer().overworld().getGameTime() + 200L);
                }
                case GRAVE_OF_FALLING_STARS -> {
                    // Airborne victims take 25% more. Gravity damage is recorded after the bonus.
                    if (!victim.onGround()) {
                        event.setAmount(event.getAmount() * 1.25F);
                        CompoundTag data = durableData(attacker);
                        data.putDouble(PD_GRAVITY_DAMAGE, data.getDouble(PD_GRAVITY_DAMAGE) + event.getAmount());
                    }
                }
                // All damage is turned into spiritual damage (×1.25 mastered) and the normal hit
                // is cancelled.
                case MAUSOLEUM_OF_SILENT_SOULS -> {
                    double damage = event.getAmount() * (offensive.mastered ? 1.25 : 1.0);
                    damageSpiritual(attacker, victim, damage);
                    event.setCanceled(true);
                    return true;
                }
                default -> {}
            }
        }
        // Defensive effects apply when the victim's own domain contains them and the attacker is
        // another living entity.
        ActiveDomain defensive = ACTIVE.get(victim.getUUID());
        if (defensive != null && defensive.contains(victim) && attacker != null && attacker != victim) {
            // The Cinder Cathedral caster ignores fire damage from attackers.
            if (defensive.type == DomainType.CINDER_CATHEDRAL && source.is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true);
                return true;
            }
            // Each shadow charge cancels one hit. There are 2 charges, or 4 when mastered, set
            // when the domain opens.
            if (defensive.type == DomainType.COURT_OF_ENDLESS_SHADOWS && defensive.shadowCharges > 0) {
                defensive.shadowCharges--;
                ((ServerLevel) victim.level()).sendParticles(ParticleTypes.SMOKE, victim.getX(), victim.getY() + 1.0, victim.getZ(), 30, 0.5, 0.8, 0.5, 0.05);
                event.setCanceled(true);
                return true;
            }
            // Projectile hits from each attacker are counted. Every 5th (3rd mastered) is turned
            // back at its shooter with the victim as owner, and counts as a reflected attack.
            if (defensive.type == DomainType.PALACE_OF_BROKEN_MIRRORS) {
                if (source.getDirectEntity() instanceof Projectile projectile) {
                    int projectiles = defensive.projectileCounts.merge(attacker.getUUID(), 1, Integer::sum);
                    int every = defensive.mastered ? 3 : 5;
                    // For example, unmastered, an attacker's projectiles 5, 10, 15 and so on are
                    // reflected, and the rest continue to the checks below.
                    if (projectiles % every == 0) {
                        projectile.setOwner(victim);
                        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-1.0));
                        durableData(victim).putInt(PD_REFLECTED, durableData(victim).getInt(PD_REFLECTED) + 1);
                        event.setCanceled(true);
                        return true;
                    }
                }
                // Mirror charges, from mastery or the technique, each cancel one hit outright.
                if (defensive.mirrorCharges > 0) {
                    defensive.mirrorCharges--;
                    event.setCanceled(true);
                    return true;
                }
                // Each attacker takes 40% (60% mastered) of their first hit back once per domain.
                // The hit itself still lands.
                if (defensive.mirroredAttackers.add(attacker.getUUID())) {
                    internalHurt(victim, attacker, event.getAmount() * (defensive.mastered ? 0.60F : 0.40F));
                }
            }
        }
        return false;
    }

    /**
     * Cancels the damage when blocksMarianaDamage says the victim is shielded by a Mariana.
     */
    public static boolean protectMarianaVictim(
            LivingIncomingDamageEvent event
    ) {
        if (!FeatureConfig.domainsEnabled()
                || event == null || event.getEntity() == null) return false;
        if (!blocksMarianaDamage(
                event.getEntity(), event.getSource().getEntity()
        )) return false;
        event.setCanceled(true);
        return true;
    }

    /**
     * True when the victim is inside a Mariana and the attacker is not the caster of any Mariana
     * containing them. Damage with no attacker entity is blocked too.
     */
    public static boolean blocksMarianaDamage(
            LivingEntity victim, Entity attacker
    ) {
        if (!FeatureConfig.domainsEnabled() || victim == null) return false;
        boolean inside = false;
        for (ActiveDomain domain : ACTIVE.values()) {
            if (domain.type != DomainType.MARIANA_DESCENT
                    || !domain.contains(victim)) continue;
            inside = true;
            // The caster of any Mariana that contains the victim can always hurt them.
            if (attacker != null
                    && attacker.getUUID().equals(domain.caster)) return false;
        }
        return inside;
    }

    /**
     * Only the entity's own domain matters. Grave of Falling Stars cancels knockback, and Empty
     * Domain cuts its strength by 25%.
     */
    public static boolean handleKnockback(LivingKnockBackEvent event) {
        if (!FeatureConfig.domainsEnabled()
                || event == null || event.getEntity() == null) return false;
        LivingEntity entity = event.getEntity();
        ActiveDomain own = ACTIVE.get(entity.getUUID());
        if (own == null || !own.contains(entity)) return false;
        if (own.type == DomainType.GRAVE_OF_FALLING_STARS) {
            event.setCanceled(true);
            return true;
        }
        if (own.type == DomainType.EMPTY) {
            event.setStrength(event.getStrength() * 0.75F);
        }
        return false;
    }

    /**
     * Healing multipliers from every domain containing the entity stack, and each domain spares
     * its own caster. For example, inside unmastered Cinder and Blood Moon together, 10 healing
     * becomes 10 × 0.5 × 0.7 = 3.5.
     */
    public static void modifyHealing(LivingHealEvent event) {
        if (!FeatureConfig.domainsEnabled()) return;
        LivingEntity entity = event.getEntity();
        for (ActiveDomain domain : ACTIVE.values()) {
            if (!domain.contains(entity) || entity.getUUID().equals(domain.caster)) continue;
            if (domain.type == DomainType.CINDER_CATHEDRAL) event.setAmount(event.getAmount() * (domain.mastered ? 0.30F : 0.50F));
            else if (domain.type == DomainType.BLOOD_MOON_CRUCIBLE) event.setAmount(event.getAmount() * 0.70F);
        }
    }

    /**
     * Adds the pre-modification damage amount to attacker progress counters, plus training and
     * low-health counts for victims.
     */
    private static void recordDamageProgress(LivingEntity victim, LivingEntity attacker, DamageSource source, float amount) {
        if (attacker instanceof ServerPlayer player) {
            CompoundTag data = durableData(player);
            if (source.is(DamageTypeTags.IS_FIRE) || source.is(TensuraTags.DamageTypes.IS_MAGIC_FIRE)) data.putDouble(PD_BLAZING_DAMAGE, data.getDouble(PD_BLAZING_DAMAGE) + amount);
            if (source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)) {
                data.putDouble(PD_SPIRITUAL_DAMAGE, data.getDouble(PD_SPIRITUAL_DAMAGE) + amount);
                addTraining(player, Math.max(1, Math.round(amount / 20.0F)));
            }
            String msg = source.type().msgId().toLowerCase(Locale.ROOT);
            // Storm damage is matched by substrings of the damage type's message id.
            if (msg.contains("lightning") || msg.contains("thunder")) data.putDouble(PD_STORM_DAMAGE, data.getDouble(PD_STORM_DAMAGE) + amount);
            // Gravity damage counts when the type id mentions gravity, or when an airborne victim
            // is hit by an attacker who has fallen more than 2 blocks.
            if (msg.contains("gravity") || (!victim.onGround() && player.fallDistance > 2.0F)) data.putDouble(PD_GRAVITY_DAMAGE, data.getDouble(PD_GRAVITY_DAMAGE) + amount);
        }
        if (victim instanceof ServerPlayer player) {
            if (source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)) addTraining(player, Math.max(1, Math.round(amount / 20.0F)));
            // Checked before this damage lands, so it counts hits taken while already at or below
            // 20% health.
            if (player.getHealth() <= player.getMaxHealth() * 0.20F) {
                CompoundTag data = durableData(player);
                data.putInt(PD_CRIMSON_LOW_HP, data.getInt(PD_CRIMSON_LOW_HP) + 1);
            }
        }
    }

    /**
     * Credits kill progress. One kill can raise several counters. Player victims always clear
     * their domain state, even with domains disabled.
     */
    public static void onDeath(LivingEntity victim, DamageSource source) {
        if (!FeatureConfig.domainsEnabled()) {
            if (victim instanceof ServerPlayer player) {
                onPlayerDeath(player);
            }
            return;
        }
        // Falls back to kill credit when the source has no living entity, so indirect kills still
        // count.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : victim.getKillCredit();
        if (attacker instanceof ServerPlayer player) {
            CompoundTag data = durableData(player);
            if (victim.isOnFire()) data.putInt(PD_BLAZING_KILLS, data.getInt(PD_BLAZING_KILLS) + 1);
            if (player.hasEffect(MobEffects.INVISIBILITY) || player.hasEffect(MobEffects.DARKNESS) || player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7) {
                data.putInt(PD_UMBRAL_KILLS, data.getInt(PD_UMBRAL_KILLS) + 1);
            }
            // Airborne victims count toward gravity kills, and victims with any max spiritual
            // health count toward spiritual kills.
            if (!victim.onGround()) data.putInt(PD_GRAVITY_KILLS, data.getInt(PD_GRAVITY_KILLS) + 1);
            if (victim.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) > 0.0) data.putInt(PD_SPIRITUAL_KILLS, data.getInt(PD_SPIRITUAL_KILLS) + 1);
            if (source.getDirectEntity() instanceof Projectile && source.getEntity() == player) data.putInt(PD_REFLECT_KILLS, data.getInt(PD_REFLECT_KILLS) + 1);
            ActiveDomain domain = ACTIVE.get(player.getUUID());
            if (domain != null && domain.contains(victim)) {
                StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                StoryEventType.ENTITY_KILLED_IN_DOMAIN, player)
                        .target(victim)
                        .resource(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()))
                        .build());
            }
        }
        if (victim instanceof ServerPlayer player) onPlayerDeath(player);
    }

    /**
     * Death ends the domain as BARRIER_BROKEN, with 30 seconds of Burnout, and forfeits any clash.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        CHANNELS.remove(player.getUUID());
        ActiveDomain active = ACTIVE.get(player.getUUID());
        if (active != null) endDomain(player.getServer(), active, EndReason.BARRIER_BROKEN);
        restorePersonalGravity(player);
        Clash clash = CLASHES.get(player.getUUID());
        if (clash != null) resolveClashForDisconnect(player.getServer(), clash, player.getUUID());
    }

    /**
     * Scenario completion of S difficulty or above adds training and one high-grade completion,
     * then rechecks unlocks.
     */
    public static void recordScenarioCompletion(ServerPlayer player, Scenario.Difficulty difficulty) {
        if (!FeatureConfig.domainsEnabled()
                || difficulty == null
                || difficulty.level < Scenario.Difficulty.S.level) return;
        int points = switch (difficulty) {
            case S -> 15;
            case HISTORICAL -> 25;
            case NARRATIVE -> 40;
            case MYTHICAL -> 60;
            // Difficulties at or above S but not listed give 10 points.
            default -> 10;
        };
        addTraining(player, points);
        CompoundTag data = durableData(player);
        data.putInt(
                PD_S_PLUS_SCENARIOS,
                Math.min(
                        Integer.MAX_VALUE,
                        data.getInt(PD_S_PLUS_SCENARIOS) + 1
                )
        );
        evaluateUnlocks(player);
    }

    /**
     * Performs the active advanced domain's technique. All types share one cooldown key in ticks,
     * and each case sets its own length.
     */
    public static void useAdvancedTechnique(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!FeatureConfig.domainsEnabled()) {
            action(player, "Domains are disabled by server config.",
                    ChatFormatting.RED);
            return;
        }
        ActiveDomain domain = ACTIVE.get(player.getUUID());
        if (domain == null || !domain.type.advanced()) {
            action(player, "Your advanced Domain must be active.", ChatFormatting.RED);
            return;
        }
        long now = player.getServer().overworld().getGameTime();
        CompoundTag data = durableData(player);
        // The remaining cooldown is shown in whole seconds, rounded up.
        if (data.getLong(PD_TECHNIQUE_CD) > now) {
            action(player, "Domain technique cooldown: " + ((data.getLong(PD_TECHNIQUE_CD) - now + 19L) / 20L) + "s", ChatFormatting.RED);
            return;
        }
        switch (domain.type) {
            // The target must be inside the domain within 24 blocks. It burns for 160 ticks and
            // takes 12% of max health (at least 8). The 100-tick cooldown starts even without a
            // target.
            case CINDER_CATHEDRAL -> {
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 24.0, false);
                if (target != null && domain.contains(target)) {
                    target.setRemainingFireTicks(160);
                    internalHurt(player, target, Math.max(8.0F, target.getMaxHealth() * 0.12F));
                    ((ServerLevel) target.level()).sendParticles(ParticleTypes.FLAME, target.getX(), target.getY(), target.getZ(), 70, 1.2, 0.4, 1.2, 0.10);
                }
                // Five-second cooldown, set whether or not a target was hit.
                data.putLong(PD_TECHNIQUE_CD, now + 100L);
            }
            case COURT_OF_ENDLESS_SHADOWS -> {
                // Blinks 12 blocks along the look direction, only if the destination stays at
                // least one block inside the edge. The cooldown applies even when the blink is
                // refused.
                Vec3 destination = player.position().add(player.getLookAngle().scale(12.0));
                if (destination.subtract(domain.center).horizontalDistance() <= domain.radius - 1.0) player.teleportTo(destination.x, destination.y, destination.z);
                data.putLong(PD_TECHNIQUE_CD, now + (domain.mastered ? 40L : 80L));
            }
            case THRONE_OF_THE_TEMPEST -> {
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 32.0, false);
                if (target != null && domain.contains(target)) strikeTempest(domain, player, target, now);
                data.putLong(PD_TECHNIQUE_CD, now + 60L);
            }
            case BLOOD_MOON_CRUCIBLE -> {
                // The player gives up 10% of current health but never drops below 1, then gains
                // Strength and, if mastered, Speed for 160 ticks.
                float sacrifice = Math.max(0.0F, player.getHealth() * 0.10F);
                player.setHealth(Math.max(1.0F, player.getHealth() - sacrifice));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 160, domain.mastered ? 2 : 1, false, true, true));
                if (domain.mastered) player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 1, false, true, true));
                data.putLong(PD_TECHNIQUE_CD, now + 160L);
            }
            case PALACE_OF_BROKEN_MIRRORS -> {
                domain.mirrorCharges += domain.mastered ? 3 : 1;
                data.putLong(PD_TECHNIQUE_CD, now + 160L);
            }
            case GRAVE_OF_FALLING_STARS -> {
                // Sneak-use saves the current no-gravity flag and reverses gravity for 100 ticks.
                // tickPersonalGravity keeps it up and puts the flag back.
                if (player.isShiftKeyDown()) {
                    data.putBoolean(PD_GRAVITY_PREVIOUS_NO_GRAVITY, player.isNoGravity());
                    data.putLong(PD_GRAVITY_REVERSE_UNTIL, now + 100L);
                    player.setNoGravity(true);
                    player.setDeltaMovement(player.getDeltaMovement().add(0.0, 0.35, 0.0));
                    data.putLong(PD_TECHNIQUE_CD, now + 100L);
                    action(player, "Personal gravity reversed.", ChatFormatting.LIGHT_PURPLE);
                } else if (domain.mastered) {
                    // The mastered collapse hurls each trapped enemy toward the center at 1.25
                    // speed and 0.5 downward, dealing 8% max health (at least 5). The unmastered
                    // non-sneak path only shows a hint and sets no cooldown.
                    for (UUID id : new ArrayList<>(domain.trapped)) {
                        Entity found = player.serverLevel().getEntity(id);
                        if (found instanceof LivingEntity target && target != player && domain.contains(target)) {
                            Vec3 pull = domain.center.subtract(target.position());
                            if (pull.lengthSqr() > 1.0) target.setDeltaMovement(pull.normalize().scale(1.25).add(0.0, -0.50, 0.0));
                            internalHurt(player, target, Math.max(5.0F, target.getMaxHealth() * 0.08F));
                        }
                    }
                    data.putLong(PD_TECHNIQUE_CD, now + 200L);
                } else action(player, "Master Grave of Falling Stars to create a gravity collapse. Sneak-use reverses personal gravity.", ChatFormatting.GRAY);
            }
            case MAUSOLEUM_OF_SILENT_SOULS -> {
                // Every trapped enemy inside loses 10% of max SHP as spiritual damage, at least
                // 25.
                for (UUID id : new ArrayList<>(domain.trapped)) {
                    Entity found = player.serverLevel().getEntity(id);
                    if (found instanceof LivingEntity target && target != player && domain.contains(target)) {
                        damageSpiritual(player, target, Math.max(25.0, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.10));
                    }
                }
                data.putLong(PD_TECHNIQUE_CD, now + 160L);
            }
            default -> {}
        }
    }

    /**
     * Inside the attacker's own Empty Domain, Tensura skill damage has its resistance bypass level
     * raised to at least 1.0. It always passes, so other listeners still run.
     */
    private static EventResult onSkillDamagePreCalculation(
            Skills skills, LivingEntity victim, DamageSource source,
            Changeable<Float> amount
    ) {
        if (!FeatureConfig.domainsEnabled()) return EventResult.pass();
        if (source == null || victim == null || victim.level().isClientSide()) {
            return EventResult.pass();
        }
        LivingEntity attacker = source.getEntity()
                instanceof LivingEntity living ? living : null;
        ActiveDomain domain = attacker == null
                ? null : ACTIVE.get(attacker.getUUID());
        if (domain == null || domain.type != DomainType.EMPTY
                || !domain.contains(victim) || attacker == victim) {
            return EventResult.pass();
        }
        // Only raises the level. Sources already at 1.0 or above keep their value.
        if (source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getResistanceBypassLevel() < 1.0F) {
            tensuraSource.tensura$setResistanceBypassLevel(1.0F);
        }
        return EventResult.pass();
    }

    /**
     * Gates every skill activation. Spatial skills fail inside Mariana, skills may be locked
     * during clashes, non-domain skills are blocked while channelling, and enemy Grave or Tempest
     * domains add delay or cost. Burnout adds a surcharge to barrier skills.
     */
    private static EventResult onSkillActivation(
            Changeable<ManasSkillInstance> changeable, LivingEntity entity,
            int heldTicks, int mode
    ) {
        if (!FeatureConfig.domainsEnabled()) return EventResult.pass();
        if (!(entity instanceof ServerPlayer player) || changeable == null || changeable.isEmpty()) {
            return EventResult.pass();
        }
        ManasSkillInstance instance = (ManasSkillInstance) changeable.get();
        ResourceLocation id = instance.getSkillId();
        boolean domainSkill = isDomainActivation(instance, mode);
        // Applies to domain activations too, when their skill or mode looks spatial.
        if (isInsideMariana(player) && isSpatialSkill(instance, mode)) {
            action(player, "Spatial abilities cannot function inside Mariana.", ChatFormatting.DARK_AQUA);
            return EventResult.interruptFalse();
        }
        if (CLASHES.containsKey(player.getUUID()) && DomainConfig.skillsDisabled()) {
            action(player, "Skills are disabled during the Domain Clash.", ChatFormatting.RED);
            return EventResult.interruptFalse();
        }
        if (CHANNELS.containsKey(player.getUUID()) && !domainSkill) {
            action(player, "You cannot use another Skill while opening a Domain.", ChatFormatting.RED);
            return EventResult.interruptFalse();
        }
        // Inside an enemy Grave of Falling Stars, each new skill and mode pair has its first use
        // swallowed. The same pair then goes through once 5 ticks have passed.
        ActiveDomain gravity = domainContainingEnemy(player, DomainType.GRAVE_OF_FALLING_STARS);
        if (gravity != null && !domainSkill) {
                CompoundTag data = player.getPersistentData();
                String key = id == null ? "unknown:" + mode : id + ":" + mode;
                long now = player.getServer().overworld().getGameTime();
                // For example, a press at tick 100 is blocked and arms ready at 105. A press at
                // 103 is still blocked, and a press at 105 goes through and clears the state.
                if (!key.equals(data.getString(PD_GRAVITY_DELAY_ID))) {
                    data.putString(PD_GRAVITY_DELAY_ID, key);
                    data.putLong(PD_GRAVITY_DELAY_READY, now + 5L);
                    return EventResult.interruptFalse();
                }
                // Pressing a different skill in between re-arms the delay for that skill.
                if (data.getLong(PD_GRAVITY_DELAY_READY) > now) return EventResult.interruptFalse();
                data.remove(PD_GRAVITY_DELAY_ID);
                data.remove(PD_GRAVITY_DELAY_READY);
            }
        // Inside an enemy Tempest, skills with a magicule cost pay an extra 50%. If it cannot be
        // paid, the activation fails.
        ActiveDomain storm = domainContainingEnemy(player, DomainType.THRONE_OF_THE_TEMPEST);
        if (storm != null && instance.getSkill() instanceof Skill skill) {
            double extra = Math.max(0.0, skill.getMagiculeCost(player, instance, mode) * 0.50);
            if (extra > 0.0 && !consumeMagicules(player, extra)) return EventResult.interruptFalse();
        }
        long now = player.getServer().overworld().getGameTime();
        // The first press of a barrier-type skill (heldTicks 0) grants 1 training.
        if (!domainSkill && id != null && isBarrierSkill(id) && heldTicks == 0) addTraining(player, 1);
        // During Burnout, barrier-type skills pay an extra 25% of their cost. If it cannot be
        // paid, the activation fails with a message.
        if (!domainSkill && durableData(player).getLong(PD_BURNOUT) > now && id != null && isBarrierSkill(id) && instance.getSkill() instanceof Skill skill) {
            double surcharge = Math.max(0.0, skill.getMagiculeCost(player, instance, mode) * 0.25);
            if (surcharge > 0.0 && !consumeMagicules(player, surcharge)) {
                action(player, "Domain Burnout disrupted the barrier technique.", ChatFormatting.RED);
                return EventResult.interruptFalse();
            }
        }
        return EventResult.pass();
    }

    /**
     * Barrier skills are recognised by substrings in their id path.
     */
    private static boolean isBarrierSkill(ResourceLocation id) {
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("barrier") || path.contains("distortion_field")
                || path.contains("multidimensional") || path.contains("absolute_defense");
    }

    /**
     * A skill counts as spatial if its path contains or equals one of the listed fragments, or if
     * the active mode's id contains a spatial fragment.
     */
    public static boolean isSpatialSkill(ManasSkillInstance instance, int mode) {
        ResourceLocation id = instance == null ? null
                : instance.getSkillId();
        String path = id == null ? ""
                : id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("spatial") || path.contains("space_transform")
                || path.contains("teleport") || path.contains("warp")
                || path.equals("gate") || path.equals("space")
                || path.equals("shadow_motion")
                || path.equals("traveler")
                || path.equals("sniper")
                || path.equals("suppressor")) return true;
        // Only Tensura Skill instances expose mode ids. Anything else not matched by path returns
        // false.
        if (!(instance.getSkill() instanceof Skill skill)) return false;
        String rawModeId = skill.getModeId(instance, mode);
        String modeId = rawModeId == null ? ""
                : rawModeId.toLowerCase(Locale.ROOT);
        return modeId.contains("spatial") || modeId.contains("teleport")
                || modeId.contains("warp") || modeId.contains("gate")
                || modeId.contains("space");
    }

    /**
     * Returns the first active Mariana containing the entity, or null.
     */
    private static ActiveDomain marianaContaining(Entity entity) {
        if (entity == null) return null;
        for (ActiveDomain domain : ACTIVE.values()) {
            if (domain.type == DomainType.MARIANA_DESCENT
                    && domain.contains(entity)) return domain;
        }
        return null;
    }

    /**
     * Sends the muted state to the client only when it changed from the stored flag, or when
     * forced.
     */
    private static void syncMarianaChatState(
            ServerPlayer player, boolean force
    ) {
        if (player == null) return;
        boolean muted = FeatureConfig.domainsEnabled()
                && isInsideMariana(player);
        CompoundTag data = player.getPersistentData();
        // A missing flag always sends, so the first tick after login reports the state.
        if (!force && data.contains(PD_MARIANA_CHAT_MUTED)
                && data.getBoolean(PD_MARIANA_CHAT_MUTED) == muted) {
            return;
        }
        data.putBoolean(PD_MARIANA_CHAT_MUTED, muted);
        HubNetwork.sendMarianaChatState(player, muted);
    }

    /**
     * Force-syncs chat for every online player inside a Mariana domain. Callers use it both on
     * opening and after removing the domain.
     */
    private static void syncMarianaOccupants(
            MinecraftServer server, ActiveDomain domain
    ) {
        if (server == null || domain == null
                || domain.type != DomainType.MARIANA_DESCENT) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (domain.contains(player)) syncMarianaChatState(player, true);
        }
    }

    /**
     * Finds a domain of the type that contains the entity but was cast by someone else.
     */
    private static ActiveDomain domainContainingEnemy(LivingEntity entity, DomainType type) {
        for (ActiveDomain domain : ACTIVE.values()) {
            if (domain.type == type && !domain.caster.equals(entity.getUUID()) && domain.contains(entity)) return domain;
        }
        return null;
    }

    /**
     * Puts back the no-gravity flag saved by the gravity technique. Does nothing when neither key
     * exists.
     */
    private static void restorePersonalGravity(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = durableData(player);
        // With only PD_GRAVITY_REVERSE_UNTIL present, the saved flag reads false, so gravity is
        // switched back on.
        if (!data.contains(PD_GRAVITY_REVERSE_UNTIL) && !data.contains(PD_GRAVITY_PREVIOUS_NO_GRAVITY)) return;
        player.setNoGravity(data.getBoolean(PD_GRAVITY_PREVIOUS_NO_GRAVITY));
        data.remove(PD_GRAVITY_REVERSE_UNTIL);
        data.remove(PD_GRAVITY_PREVIOUS_NO_GRAVITY);
    }

    /**
     * Ends a domain. It unregisters it, restores blocks, runs external teardown and applies
     * Burnout based on the reason.
     */
    private static void endDomain(MinecraftServer server, ActiveDomain domain, EndReason reason) {
        // Only the call that actually removes the entry continues, so repeated or nested ends are
        // harmless.
        if (domain == null || ACTIVE.remove(domain.caster) == null) return;
        // Runs after removal so occupants are seen as outside and unmuted.
        syncMarianaOccupants(server, domain);
        ServerLevel level = server == null ? null
                : server.getLevel(domain.dimension);
        if (level != null) restoreDomainBarrier(level, domain);
        ServerPlayer caster = server == null ? null : server.getPlayerList().getPlayer(domain.caster);
        if (caster == null) return;
        if (domain.type == DomainType.MARIANA_DESCENT) {
            AbyssalAuthorityManager.collapseMarianaDescent(
                    caster, domain.center, domain.radius, domain.mastered
            );
        }
        deactivateExternalDomain(caster, domain);
        restorePersonalGravity(caster);
        // A broken barrier costs 30 seconds of Burnout, a domain won in a clash 10, and other
        // endings 20.
        int burnout = reason == EndReason.BARRIER_BROKEN ? 30 : (domain.clashWinner ? 10 : 20);
        long now = server.overworld().getGameTime();
        // Immunity from a recent clash win removes Burnout completely.
        if (durableData(caster).getLong(PD_BURNOUT_IMMUNITY) > now) burnout = 0;
        if (burnout > 0) applyBurnout(caster, burnout);
        caster.sendSystemMessage(Component.literal(domain.type.display() + " ended: " + reason.display)
                .withStyle(reason == EndReason.BARRIER_BROKEN ? ChatFormatting.RED : ChatFormatting.GRAY));
    }

    /**
     * Sets Burnout for the given seconds and shows the effect for the same duration.
     */
    private static void applyBurnout(ServerPlayer player, int seconds) {
        long now = player.getServer().overworld().getGameTime();
        CompoundTag data = durableData(player);
        data.putLong(PD_BURNOUT, now + seconds * 20L);
        // Writes the MP baseline now, so tickBurnout starts halving gains from this value.
        data.putDouble(PD_BURNOUT_LAST_MP, TensuraStorages.getExistenceFrom(player).getMagicule());
        player.addEffect(new MobEffectInstance(ModEffects.DOMAIN_BURNOUT, seconds * 20, 0, false, true, true));
    }

    /**
     * Raises the matching skill mode's cooldown to the requested seconds. Types without a skill
     * ref are ignored.
     */
    private static void setDomainCooldown(
            ServerPlayer player,
            DomainType type,
            int seconds
    ) {
        DomainSkillRef ref = domainSkillRef(player, type);
        if (ref == null) return;
        int requested = Math.max(0, seconds);
        // Never shortens a cooldown that is already longer.
        ref.instance.setCoolDown(
                Math.max(
                        ref.instance.getCoolDown(ref.mode),
                        requested
                ),
                ref.mode
        );
        ref.instance.markDirty();
    }

    /**
     * Radius by refinement is 20, 25, 30 or 35 blocks for tiers 1–4. Most external types and a
     * mastered Empty Domain override it as below.
     */
    private static double domainRadius(
            ServerPlayer caster,
            DomainType type
    ) {
        int refinement = type.external() ? 3 : refinement(caster);
        boolean mastered = isMastered(caster, type);
        // External types fixed at refinement 3 would get 30 here, but every external type returns
        // its own value below.
        double radius = refinement == 1 ? 20.0 :
                refinement == 2 ? 25.0 : refinement == 3 ? 30.0 : 35.0;
        if (type == DomainType.EMPTY && mastered) radius = Math.max(radius, 30.0);
        // The gambler domain is 35 blocks with the upgraded skill and 25 without it.
        if (type == DomainType.RESTLESS_GAMBLER) {
            return restlessIsUltimate(caster) ? 35.0 : 25.0;
        }
        if (type == DomainType.MALEVOLENT_SHRINE) return 35.0;
        if (type == DomainType.MARIANA_DESCENT) return 25.0;
        if (type == DomainType.DEADLY_SENTENCING
                || type == DomainType.DIVINE_LAW) return 30.0;
        return radius;
    }

    /**
     * External types and Empty Domain have fixed cooldowns. All advanced types use the configured
     * base.
     */
    private static int domainCooldownSeconds(
            ServerPlayer player,
            DomainType type
    ) {
        return switch (type) {
            case EMPTY -> 240;
            case RESTLESS_GAMBLER -> restlessIsUltimate(player) ? 150 : 180;
            case MALEVOLENT_SHRINE -> 300;
            case MARIANA_DESCENT -> 180;
            case DEADLY_SENTENCING, DIVINE_LAW -> 120;
            default -> DomainConfig.baseCooldownSeconds();
        };
    }

    /**
     * Drops a pending channel and optionally sets a 30-second cooldown and shows a message. Does
     * nothing without a channel.
     */
    private static void interruptChannel(ServerPlayer player, boolean cooldown, String message) {
        PendingChannel removed = CHANNELS.remove(player.getUUID());
        if (removed == null) return;
        if (cooldown) setDomainCooldown(player, removed.type, 30);
        if (message != null && !message.isBlank()) action(player, message, ChatFormatting.RED);
    }

    /**
     * Zero or negative costs always succeed without touching storage.
     */
    private static boolean consumeMagicules(LivingEntity entity, double amount) {
        if (amount <= 0.0) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Up to 0.001 short still counts as enough, matching the tolerance in beginDomainChannel.
        if (existence.getMagicule() + 0.001 < amount) return false;
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    /**
     * Adds magicules back, capped at max, and ignores null or non-positive amounts.
     */
    private static void refundMagicules(LivingEntity entity, double amount) {
        if (entity == null || amount <= 0.0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + amount));
        existence.markDirty();
    }

    /**
     * Full magicule price of a domain. Empty Domain gets cheaper when mastered, and internal types
     * are discounted 10% from refinement 3.
     */
    private static double domainCost(
            ServerPlayer player,
            DomainType type
    ) {
        boolean mastered = isMastered(player, type);
        double base = switch (type) {
            case EMPTY -> mastered ? 80_000.0 : 100_000.0;
            case CINDER_CATHEDRAL, COURT_OF_ENDLESS_SHADOWS ->
                    200_000.0;
            case THRONE_OF_THE_TEMPEST -> 225_000.0;
            case BLOOD_MOON_CRUCIBLE -> 175_000.0;
            case PALACE_OF_BROKEN_MIRRORS, GRAVE_OF_FALLING_STARS ->
                    250_000.0;
            case MAUSOLEUM_OF_SILENT_SOULS -> 300_000.0;
            case RESTLESS_GAMBLER ->
                    restlessIsUltimate(player) ? 300_000.0 : 150_000.0;
            case MALEVOLENT_SHRINE -> 250_000.0;
            case MARIANA_DESCENT -> 100_000.0;
            case DEADLY_SENTENCING -> 100_000.0;
            case DIVINE_LAW -> 150_000.0;
        };
        // For example, Throne of the Tempest at refinement 3 costs 225,000 × 0.9 = 202,500, and a
        // mastered Empty Domain costs 72,000.
        if (!type.external() && refinement(player) >= 3) base *= 0.90;
        return base;
    }

    /**
     * Empty and Mausoleum last 25 seconds, Court and Blood Moon 35, the courts 90, and the
     * remaining advanced types the configured base.
     */
    private static int typeDurationSeconds(DomainType type) {
        return switch (type) {
            case EMPTY, MAUSOLEUM_OF_SILENT_SOULS -> 25;
            case COURT_OF_ENDLESS_SHADOWS, BLOOD_MOON_CRUCIBLE -> 35;
            case RESTLESS_GAMBLER -> 60;
            case MALEVOLENT_SHRINE -> 20;
            case DEADLY_SENTENCING, DIVINE_LAW -> 90;
            default -> DomainConfig.baseDurationSeconds();
        };
    }

    /**
     * Mastery of the skill instance that opens this domain type. False when the player lacks it.
     */
    private static boolean isMastered(ServerPlayer player, DomainType type) {
        DomainSkillRef ref = domainSkillRef(player, type);
        return ref != null && ref.instance.isMastered(player);
    }

    /**
     * Refinement is 4 from 25 clash wins, 3 from 10 wins, 2 from 5 combined Empty and Advanced
     * uses, and 1 otherwise. For example, 12 wins gives 3, and 3 wins with 7 uses gives 2.
     */
    private static int refinement(ServerPlayer player) {
        CompoundTag data = durableData(player);
        int wins = data.getInt(PD_CLASH_WINS);
        // Negative stored counts are treated as 0, and the sum is in long arithmetic.
        long uses = Math.max(0, data.getInt(PD_EMPTY_USES)) + Math.max(0, data.getInt(PD_ADVANCED_USES));
        if (wins >= 25) return 4;
        if (wins >= 10) return 3;
        if (uses >= 5) return 2;
        return 1;
    }

    /**
     * Adds training, saturating at Integer.MAX_VALUE. Non-positive amounts and null players are
     * ignored.
     */
    private static void addTraining(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) return;
        CompoundTag data = durableData(player);
        long current = Math.max(0L, data.getInt(PD_TRAINING));
        data.putInt(PD_TRAINING, (int) Math.min(Integer.MAX_VALUE, current + amount));
    }

    /**
     * Removes spiritual health directly, floored at 0, after the story multiplier for player
     * targets. A player source gains spiritual progress and training.
     */
    private static void damageSpiritual(LivingEntity source, LivingEntity target, double amount) {
        if (target == null || amount <= 0.0) return;
        if (target instanceof ServerPlayer storyTarget) amount *= StoryEffectManager.domainBarrierDamageMultiplier(storyTarget);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double before = existence.getSpiritualHealth();
        existence.setSpiritualHealth(Math.max(0.0, before - amount));
        existence.markDirty();
        if (source instanceof ServerPlayer player) {
            CompoundTag data = durableData(player);
            // Progress counts only the SHP actually removed, while training uses the full amount.
            // For example, 60 damage against 20 SHP records 20 and gives 3 training.
            data.putDouble(PD_SPIRITUAL_DAMAGE, data.getDouble(PD_SPIRITUAL_DAMAGE) + Math.min(before, amount));
            addTraining(player, Math.max(1, (int) Math.round(amount / 20.0)));
        }
        // Draining SHP from positive to zero sets the silence key for 100 ticks and applies
        // Weakness II for the same time.
        if (before > 0.0 && existence.getSpiritualHealth() <= 0.0) {
            target.getPersistentData().putLong("JeremisRuleSilenceUntil", target.level().getGameTime() + 100L);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true, true));
        }
    }

    /**
     * Deals damage as a mob attack from the source while the target is in INTERNAL_DAMAGE, so
     * domain handling skips it.
     */
    private static void internalHurt(LivingEntity source, LivingEntity target, float amount) {
        if (target == null || amount <= 0.0F) return;
        if (target instanceof ServerPlayer storyTarget) amount *= (float) StoryEffectManager.domainBarrierDamageMultiplier(storyTarget);
        // The finally block removes the flag even if hurt throws, so the target is never left
        // exempt.
        INTERNAL_DAMAGE.add(target.getUUID());
        try {
            target.hurt(target.damageSources().mobAttack(source), amount);
        } finally {
            INTERNAL_DAMAGE.remove(target.getUUID());
        }
    }

    /**
     * Sends timings first, then title and subtitle, so the new animation timings apply to this
     * title.
     */
    private static void title(ServerPlayer player, String title, String subtitle,
                              int fadeIn, int stay, int fadeOut) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)));
    }

    /**
     * Shows the message in the action bar rather than chat.
     */
    private static void action(ServerPlayer player, String message, ChatFormatting color) {
        player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }

    /**
     * Uses the larger of base max EP and current EP, so temporary EP can meet requirements.
     */
    private static double effectiveEp(ServerPlayer player) {
        if (player == null) return 0.0;
        return Math.max(EnergyHelper.getBaseMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP());
    }

    /**
     * For players, returns the "PlayerPersisted" subtag, created on first use. Other entities get
     * the root persistent data.
     */
    private static CompoundTag durableData(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!(entity instanceof Player)) return root;
        // Created on demand, so reads on a fresh player still get a usable tag.
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /**
     * Why a domain ended. It sets the Burnout length in endDomain and the text and colour of the
     * end message.
     */
    private enum EndReason {
        EXPIRED("duration expired"), DISMISSED("dismissed by caster"), BARRIER_BROKEN("barrier destroyed"),
        CASTER_LOST("caster was lost");

        private final String display;

        EndReason(String display) { this.display = display; }
    }

    /**
     * The skill instance and mode that govern a domain type's cooldown and mastery.
     */
    private record DomainSkillRef(ManasSkillInstance instance, int mode) {}

    /**
     * A startup in progress, keyed by player. started and dimension drive the timing and dimension
     * checks in tickServer.
     */
    private static final class PendingChannel {
        private final UUID player;
        private final DomainType type;
        private final ResourceKey<Level> dimension;
        private final long started;
        private final float hp;
        private final double shp;
        private final boolean automatic;
        /**
         * Updated by holdDomain each held tick. It starts at the start tick, so a new channel has
         * the full 30-tick grace.
         */
        private long lastHeldTick;

        private PendingChannel(
                UUID player, DomainType type, ResourceKey<Level> dimension,
                long started, float hp, double shp, boolean automatic
        ) {
            this.player = player;
            this.type = type; this.dimension = dimension;
            this.started = started; this.hp = hp; this.shp = shp;
            this.automatic = automatic;
            this.lastHeldTick = started;
        }
    }

    /**
     * Live state of one open domain. Geometry and timing are fixed at opening, while the
     * per-entity maps hold each type's counters.
     */
    private static final class ActiveDomain {
        private final UUID caster;
        private final ResourceKey<Level> dimension;
        private final DomainType type;
        private final Vec3 center;
        private final double radius;
        private final long endsAt;
        private double barrierHp;
        private final double maxBarrierHp;
        private final int refinement;
        private final boolean mastered;
        private final boolean clashWinner;
        /**
         * Entities held inside. Insertion order is kept, so the tick loop and the techniques visit
         * them consistently.
         */
        private final Set<UUID> trapped = new LinkedHashSet<>();
        /**
         * Hit counts per victim, shared by Cinder's ignition and Blood Moon's bleed rule.
         */
        private final Map<UUID, Integer> hitCounts = new HashMap<>();
        private final Map<UUID, Integer> projectileCounts = new HashMap<>();
        private final Map<UUID, Long> bleedingUntil = new HashMap<>();
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        private final Map<UUID, Integer> stationary = new HashMap<>();
        private final Set<UUID> marked = new HashSet<>();
        private final Map<UUID, Long> lightningCooldown = new HashMap<>();
        private final Set<UUID> mirroredAttackers = new HashSet<>();
        private final Map<UUID, Double> lastMp = new HashMap<>();
        private final Map<UUID, Double> lastAura = new HashMap<>();
        /**
         * Blocks replaced by a sphere barrier, in placement order, consumed in reverse by
         * restoreDomainBarrier.
         */
        private final ListTag barrierBlocks = new ListTag();
        /**
         * Courtroom snapshot. While it is non-empty, restoreDomainBarrier takes the judicial path.
         */
        private final Map<BlockPos, SavedJudicialBlock>
                judicialOriginalBlocks = new LinkedHashMap<>();
        /**
         * Lowest corner of the courtroom box. It is null before placement and after restore, which
         * turns off block protection and the seat positions.
         */
        private BlockPos judicialOrigin;
        private int judicialStage;
        /**
         * Remaining shadow dodges and mirror blocks, used up in handleIncomingDamage. The mirror
         * technique adds to mirrorCharges.
         */
        private int shadowCharges;
        private int mirrorCharges;

        private ActiveDomain(
                UUID caster, ResourceKey<Level> dimension, DomainType type, Vec3 center,
                double radius, long endsAt, double barrierHp, int refinement, boolean mastered,
                boolean clashWinner
        ) {
            this.caster = caster; this.dimension = dimension; this.type = type;
            this.center = center; this.radius = radius; this.endsAt = endsAt;
            this.barrierHp = barrierHp; this.maxBarrierHp = barrierHp;
            this.refinement = refinement; this.mastered = mastered; this.clashWinner = clashWinner;
        }

        /**
         * A vertical cylinder in the domain's dimension, with half-height max(16, radius). For
         * example, radius 20 accepts entities within 20 blocks horizontally and 20 vertically of
         * the center.
         */
        private boolean contains(Entity entity) {
            return entity != null && entity.level().dimension().equals(dimension)
                    && entity.position().subtract(center).horizontalDistanceSqr() <= radius * radius
                    && Math.abs(entity.getY() - center.y) <= Math.max(16.0, radius);
        }
    }

    /**
     * A saved courtroom block. The block entity data is null when the position had none.
     */
    private record SavedJudicialBlock(
            BlockState state,
            CompoundTag blockEntityData
    ) {}

    /**
     * A two-player contest. Start values, positions and reservations are fixed, while scores and
     * the sudden-death flag change as hits land.
     */
    private static final class Clash {
        private final UUID first;
        private final DomainType firstType;
        private final UUID second;
        private final DomainType secondType;
        private final ResourceKey<Level> dimension;
        /**
         * Not final, because sudden death shifts it forward 60 ticks to extend the contest.
         */
        private long started;
        private final Vec3 firstPos;
        private final Vec3 secondPos;
        private final float firstHp;
        private final float secondHp;
        private final double firstShp;
        private final double secondShp;
        private final double firstReserved;
        private final double secondReserved;
        /**
         * Raised by valid hits in handleIncomingDamage, and compared in resolveClash to choose the
         * winner.
         */
        private int firstScore;
        private int secondScore;
        private boolean suddenDeath;
        /**
         * Last scoring tick per attacker, for the valid-hit delay.
         */
        private final Map<UUID, Long> lastValidHit = new HashMap<>();

        private Clash(
                UUID first, DomainType firstType, UUID second, DomainType secondType,
                ResourceKey<Level> dimension, long started, Vec3 firstPos, Vec3 secondPos,
                float firstHp, float secondHp, double firstShp, double secondShp,
                double firstReserved, double secondReserved
        ) {
            this.first = first; this.firstType = firstType;
            this.second = second; this.secondType = secondType;
            this.dimension = dimension; this.started = started;
            this.firstPos = firstPos; this.secondPos = secondPos;
            this.firstHp = firstHp; this.secondHp = secondHp;
            this.firstShp = firstShp; this.secondShp = secondShp;
            this.firstReserved = firstReserved; this.secondReserved = secondReserved;
        }

        /**
         * Midpoint of the locked positions, which is also where both players started and where the
         * contest clamp is centered.
         */
        private Vec3 midpoint() { return firstPos.add(secondPos).scale(0.5); }

        /**
         * True only for the two participants hitting each other, in either direction.
         */
        private boolean isOpponent(UUID attacker, UUID victim) {
            return attacker.equals(first) && victim.equals(second)
                    || attacker.equals(second) && victim.equals(first);
        }
    }
}
