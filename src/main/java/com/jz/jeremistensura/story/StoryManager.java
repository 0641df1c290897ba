/*
 * Runs each player's Story lifecycle on the server. Login, respawn, logout and regression reset
 * per-player state. Periodic reconciliation merges detectable objective progress and repairs
 * titles. Equip, title and awakening requests each start a timed channel that slows the player;
 * tick then finishes the channel or cancels it, and every 20 ticks it dispatches passive progress
 * events. Two static maps keyed by player UUID hold the pending channel and the last applied
 * effect state, and they are emptied whenever a different server instance appears. Persistent NBT
 * flags let the channel's slowness be undone even after those maps are lost.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class StoryManager {
    private StoryManager() {
    }

    /**
     * The static maps outlive a single server instance within the same JVM. When a different
     * server object is first seen, pending channels and applied-generation markers are dropped.
     * Without this, a channel from another world could block new requests, or be judged against
     * that world's game time. A null server never triggers the reset.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) {
            return;
        }

        CHANNELS.clear();
        APPLIED_RELOAD_GENERATIONS.clear();
        activeRuntimeServer = server;
    }


    /**
     * MINOR and MAJOR are the per-grade lists of equipped stories. GIANT is the single equipped
     * giant story, also used for awakenings. TITLE is the displayed title.
     */
    public enum Slot {
        MINOR,
        MAJOR,
        GIANT,
        TITLE
    }

    /**
     * A pending change that finishChannel applies once game time reaches completesAt (in ticks).
     * equip=false means remove. For TITLE, equip=false with a null target clears the displayed
     * title. awakening=true turns a GIANT channel into an awakening instead of an equip.
     */
    private record Channel(Slot slot, ResourceLocation target, boolean equip, long completesAt, boolean awakening) {
    }

    /**
     * At most one pending channel per player, held only in this map. cancelChannel therefore also
     * checks the persistent slowness flag, because that flag can outlive an entry lost here.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Holds the last effect state applied for each player, so tick only clears or reapplies when
     * it changes. The sentinels are Integer.MIN_VALUE+2 for an inactive paid service,
     * Integer.MIN_VALUE when stories are disabled, and -Integer.MAX_VALUE (Integer.MIN_VALUE+1)
     * when story effects are disabled. Any other value is the combined config and reload
     * generation.
     */
    private static final Map<UUID, Integer> APPLIED_RELOAD_GENERATIONS = new HashMap<>();

    /**
     * Set in persistent data while a channel's slowness is active. It survives logout, so
     * clearChannelSlowness can still undo the effect later.
     */
    private static final String PD_CHANNEL_SLOWNESS = "JeremisStoryChannelSlowness";

    /**
     * These keys snapshot any slowness the player already had before a channel, so it can be
     * restored with its remaining time afterwards.
     */
    private static final String PD_PREVIOUS_SLOWNESS_DURATION = "JeremisStoryPreviousSlownessDuration";
    private static final String PD_PREVIOUS_SLOWNESS_AMPLIFIER = "JeremisStoryPreviousSlownessAmplifier";
    private static final String PD_PREVIOUS_SLOWNESS_AMBIENT = "JeremisStoryPreviousSlownessAmbient";
    private static final String PD_PREVIOUS_SLOWNESS_VISIBLE = "JeremisStoryPreviousSlownessVisible";
    private static final String PD_PREVIOUS_SLOWNESS_ICON = "JeremisStoryPreviousSlownessIcon";
    private static final String PD_PREVIOUS_SLOWNESS_START = "JeremisStoryPreviousSlownessStart";

    /**
     * The server instance the two static maps currently belong to.
     */
    private static MinecraftServer activeRuntimeServer;

    /**
     * Drops any channel and its slowness, then clears story effects. It records the gating
     * sentinel, or reapplies effects and records the current generation, so tick does not redo the
     * same work. Reconciliation runs before the collection-skill grant and the giant availability
     * check, because those read completed stories and fragments.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        ensureRuntimeServer(player.getServer());

        CHANNELS.remove(player.getUUID());
        clearChannelSlowness(player);

        StoryEffectManager.clearTransient(player);
        StoryEffectManager.clear(player);

        // Stores the same sentinel tick checks for an inactive service, so tick does not clear
        // effects again on every tick.
        if (!PaidServiceManager.isActive(player)) {
            APPLIED_RELOAD_GENERATIONS.put(
                    player.getUUID(),
                    Integer.MIN_VALUE + 2
            );
            return;
        }

        if (!StoryConfig.storiesEnabled()) {
            APPLIED_RELOAD_GENERATIONS.put(
                    player.getUUID(),
                    Integer.MIN_VALUE
            );
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);
        reconcileTitles(player, data);
        // Fetched again so the writes below start from what reconciliation and its completion
        // handlers saved.
        data = PlayerStoryData.get(player);

        // The collection skill is granted once the player has any completed story, any fragment
        // record, or a formed nemesis story.
        if (!data.completedStories().isEmpty()
                || !data.fragmentRecords().isEmpty()
                || NemesisStoryManager.hasFormedStory(data)) {
            grantCollectionSkill(player);
        }

        if (FeatureConfig.storyEffectsEnabled()) {
            StoryEffectManager.reapply(player);

            // The same formula appears in tick. For example, feature generation 3 and reload
            // generation 2 give 3 + 2*31 = 65, so tick will not reapply effects until either
            // generation changes.
            int generation = FeatureConfig.generation() + (StoryReloadListener.generation() * 31);
            APPLIED_RELOAD_GENERATIONS.put(player.getUUID(), generation);
        } else {
            APPLIED_RELOAD_GENERATIONS.put(
                    player.getUUID(),
                    -Integer.MAX_VALUE
            );
        }

        // The counter is seeded only when absent. An existing baseline is kept, so a reset that
        // happened since it was last written still shows up as an increase in
        // detectCharacterReset.
        if (!data.hasCounter("ResetCounter")) {
            data.setCounter("ResetCounter", TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        }

        // Resets the spiritual-health baseline to the current value. Otherwise the first passive
        // check after login or respawn could report healing that happened in between.
        data.setDoubleCounter(
                "LastSHP",
                Math.max(0.0, TensuraStorages.getExistenceFrom(player).getSpiritualHealth())
        );

        data.save();
        checkGiantAvailability(player);
    }

    /**
     * Public entry, also called every 20 ticks from tick. It returns 0 without touching data when
     * the player has no server, stories are off, or the paid service is inactive.
     */
    public static int reconcileTitles(ServerPlayer player) {
        if (player == null
                || player.getServer() == null
                || !StoryConfig.storiesEnabled()
                || !PaidServiceManager.isActive(player)) {
            return 0;
        }

        return reconcileTitles(player, PlayerStoryData.get(player));
    }

    /**
     * Walks every registered story. A completed story has its title reward re-unlocked, counting
     * each title newly added. An incomplete story merges progress read from the player's current
     * state and is completed when that raises every objective to its amount. A displayed title
     * that is no longer owned or registered is then cleared. Data is saved once, and completion
     * handlers run after that save. The return value counts unlocked titles, cleared titles and
     * completed stories.
     */
    private static int reconcileTitles(ServerPlayer player, PlayerStoryData data) {
        if (player == null || data == null) {
            return 0;
        }

        boolean changed = false;
        int reconciled = 0;

        List<StoryDefinition> completedDuringRepair = new ArrayList<>();

        for (StoryDefinition story : StoryRegistry.all()) {
            if (data.isCompleted(story.id())) {
                if (story.titleReward() != null && data.unlockTitle(story.titleReward())) {
                    changed = true;
                    reconciled++;
                }

                continue;
            }

            boolean progressApplied = false;

            for (StoryObjective objective : story.objectives()) {
                // A negative result means this objective type cannot be read from current state,
                // so its stored progress is left alone.
                int detected = snapshotProgress(player, objective);

                if (detected < 0) {
                    continue;
                }

                int stored = data.objectiveProgress(story.id(), objective.key());
                // The merge never lowers progress and caps it at the objective amount. With amount
                // 100 and stored 40: detected 70 gives 70, detected 150 gives 100, and detected 30
                // gives 40, which is skipped below.
                int merged = Math.min(
                        objective.amount(),
                        Math.max(stored, detected)
                );

                if (merged <= stored) {
                    continue;
                }

                data.setObjectiveProgress(
                        story.id(),
                        objective.key(),
                        merged
                );

                progressApplied = true;
                changed = true;
            }

            // Completion is triggered here only when this pass raised some objective. Stories that
            // were already full are left to whatever path filled them.
            if (!progressApplied || !objectivesComplete(data, story)) {
                continue;
            }

            // The story is queued only when complete reports true. Its rewards are handed out
            // after the save below.
            if (data.complete(story.id(), player.level().getGameTime())) {
                completedDuringRepair.add(story);
                changed = true;
            }
        }

        ResourceLocation displayed = data.displayedTitle();

        // A displayed title is dropped if the player no longer owns it or its definition is gone
        // from the registry.
        if (displayed != null
                && (
                !data.hasTitle(displayed)
                        || StoryTitleRegistry.get(displayed).isEmpty()
        )) {
            data.setDisplayedTitle(null);
            changed = true;
            reconciled++;
        }

        if (changed) {
            data.save();
        }

        // Handlers run after the save, so they start from the repaired data. Each completed story
        // adds one to the count.
        for (StoryDefinition story : completedDuringRepair) {
            onStoryCompleted(player, data, story);
            reconciled++;
        }

        return reconciled;
    }

    /**
     * Returns an absolute progress value for objective types that can be measured directly, or -1
     * for all others. reach_ep takes the largest of four energy readings. Each reading is in its
     * own try block, so a failing getter just contributes nothing.
     */
    private static int snapshotProgress(ServerPlayer player, StoryObjective objective) {
        return switch (objective.type()) {
            case "reach_ep" -> {
                double ep = 0.0;

                try {
                    ep = Math.max(ep, EnergyHelper.getMaxEP(player));
                } catch (RuntimeException ignored) {
                }

                try {
                    ep = Math.max(ep, EnergyHelper.getBaseMaxEP(player));
                } catch (RuntimeException ignored) {
                }

                try {
                    IExistence existence = TensuraStorages.getExistenceFrom(player);
                    ep = Math.max(ep, existence.getEP());
                    ep = Math.max(ep, existence.getGainedEP());
                } catch (RuntimeException ignored) {
                }

                // Floors and clamps to [0, Integer.MAX_VALUE], and NaN or infinite values give 0.
                // For example, 1234.9 EP becomes 1234.
                yield Double.isFinite(ep)
                        ? (int) Math.min(Integer.MAX_VALUE, Math.max(0.0, Math.floor(ep)))
                        : 0;
            }
            case "gain_sponsor_favor", "reach_sponsor_favor" ->
                    NpcSponsorManager.favor(player);
            // complete_scenario is measurable only when its config sets sponsor_only to true. In
            // that case it counts the scenarios completed for the NPC sponsor; otherwise -1 defers
            // to event-driven progress.
            case "complete_scenario" -> objective.config().has("sponsor_only")
                    && objective.config().get("sponsor_only").getAsBoolean()
                    ? NpcSponsorManager.completedScenarios(player)
                    : -1;
            default -> -1;
        };
    }

    /**
     * True when every objective's stored progress has reached its amount. A story with no
     * objectives counts as complete.
     */
    private static boolean objectivesComplete(
            PlayerStoryData data,
            StoryDefinition story
    ) {
        for (StoryObjective objective : story.objectives()) {
            if (data.objectiveProgress(story.id(), objective.key()) < objective.amount()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Cancels the channel and restores any earlier slowness. The generation marker is dropped so
     * the next login or tick re-evaluates effects from scratch. Only transient effects are cleared
     * here.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) {
            return;
        }

        CHANNELS.remove(player.getUUID());
        clearChannelSlowness(player);

        APPLIED_RELOAD_GENERATIONS.remove(player.getUUID());
        StoryEffectManager.clearTransient(player);
    }

    /**
     * A worldline change discards the channel, transient effects, active conflicts and transient
     * story state. It then notifies the nebula system after the data is saved.
     */
    public static void onRegression(ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (player.getServer() != null) {
            ensureRuntimeServer(player.getServer());
        }

        CHANNELS.remove(player.getUUID());
        clearChannelSlowness(player);

        StoryEffectManager.clearTransient(player);
        StoryConflictManager.cancelTransient(player, "worldline changed");

        PlayerStoryData data = PlayerStoryData.get(player);
        data.clearTransientState();
        data.save();

        NebulaManager.onRegression(player);
    }

    /**
     * Hands out a newly completed story's rewards: story fragments, category fragments and the
     * title. It links related giant stories to contributors, saves, reapplies effects, and
     * announces the story. Giant availability is checked only after fragments and contributors are
     * updated, because requirementsMet reads both.
     */
    public static void onStoryCompleted(
            ServerPlayer player,
            PlayerStoryData data,
            StoryDefinition story
    ) {
        int required = story.grade().fragmentRequirement(false);

        data.addStoryFragments(
                story.id(),
                player.getUUID(),
                story.grade(),
                story.categories(),
                required,
                false
        );

        for (var reward : story.fragmentRewards().entrySet()) {
            data.addCategoryFragments(
                    reward.getKey(),
                    reward.getValue()
            );
        }

        if (story.titleReward() != null) {
            data.unlockTitle(story.titleReward());
        }

        // A giant story is related if it requires this story or shares any category with it. The
        // player, and every other player in the same level within 32 blocks (squared distance at
        // most 1024), are recorded as contributors in this player's data.
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            boolean related = giant.requiredStories()
                    .contains(story.id())
                    || !Collections.disjoint(
                    giant.categories(),
                    story.categories()
            );

            if (!related) {
                continue;
            }

            data.addContributor(giant.id(), player.getUUID());

            for (ServerPlayer other : player.serverLevel().players()) {
                if (other != player
                        && other.distanceToSqr(player) <= 32.0 * 32.0) {
                    data.addContributor(giant.id(), other.getUUID());
                }
            }
        }

        // Saved before effects are reapplied and messages sent, so effect computation sees the new
        // fragments and title.
        data.save();
        StoryEffectManager.reapply(player);

        grantCollectionSkill(player);

        title(
                player,
                "STORY ACQUIRED",
                story.name(),
                10,
                70,
                20
        );

        player.playNotifySound(
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS,
                0.9F,
                0.72F
        );

        // Mythical stories are announced in light purple; every other grade is announced in gold.
        player.sendSystemMessage(
                Component.literal(
                        "Your actions have become the Story “"
                                + story.name()
                                + ".”"
                ).withStyle(
                        story.grade() == StoryGrade.MYTHICAL
                                ? ChatFormatting.LIGHT_PURPLE
                                : ChatFormatting.GOLD
                )
        );

        if (StoryConfig.publicStoryAnnouncements()
                && player.getServer() != null) {
            player.getServer().getPlayerList()
                    .broadcastSystemMessage(
                            Component.literal(
                                    "A new Story has begun to tell the tale of "
                                            + player.getGameProfile().getName()
                                            + "."
                            ).withStyle(ChatFormatting.DARK_PURPLE),
                            false
                    );
        }
        checkGiantAvailability(player);

        NebulaManager.onStoryCompleted(player, story);
        NebulaScenarioManager.recordStoryCompletion(player);
    }

    /**
     * Learns the collection skill only if the player lacks it, and marks storage dirty only when
     * learning succeeds. Repeated calls do nothing.
     */
    public static void grantCollectionSkill(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        if (storage.getSkill(ModSkills.STORY_COLLECTION.get()).isPresent()) {
            return;
        }

        if (storage.learnSkill(ModSkills.STORY_COLLECTION.get())) {
            storage.markDirty();
        }
    }

    /**
     * Config base plus one bonus slot at 20 or more completed stories. For example, base 3 with 25
     * completed gives 4.
     */
    public static int minorSlots(PlayerStoryData data) {
        return StoryConfig.minorSlots()
                + (data.completedStories().size() >= 20 ? 1 : 0);
    }

    /**
     * Config base plus one bonus slot at 5 or more awakened giant stories.
     */
    public static int majorSlots(PlayerStoryData data) {
        return StoryConfig.majorSlots()
                + (data.awakenedGiantStories().size() >= 5 ? 1 : 0);
    }

    /**
     * Validates a minor or major equip or unequip request, then starts a channel. Mythical grade
     * maps to MAJOR and every other grade to MINOR. Equipping needs the completed story or at
     * least one of its fragments; unequipping only needs the story to be equipped. Slot capacity
     * is checked here, when the channel starts. The delay is swapChannelSeconds * 20 ticks, so 5
     * seconds gives 100 ticks.
     */
    public static boolean requestStoryEquipment(
            ServerPlayer player,
            ResourceLocation storyId,
            boolean equip
    ) {
        StoryDefinition story = StoryRegistry.get(storyId).orElse(null);

        if (story == null) {
            return fail(
                    player,
                    "That Story no longer has a loaded definition."
            );
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        if (equip
                && !data.isCompleted(storyId)
                && data.fragmentCount(storyId) <= 0) {
            return fail(
                    player,
                    "You do not possess that Story or one of its fragments."
            );
        }

        Slot slot = story.grade() == StoryGrade.MYTHICAL
                ? Slot.MAJOR
                : Slot.MINOR;

        List<ResourceLocation> equipped = slot == Slot.MAJOR
                ? data.equippedMajor()
                : data.equippedMinor();

        if (equip && equipped.contains(storyId)) {
            return fail(
                    player,
                    "That Story is already telling itself."
            );
        }

        if (!equip && !equipped.contains(storyId)) {
            return fail(
                    player,
                    "That Story is not equipped."
            );
        }

        int slots = slot == Slot.MAJOR
                ? majorSlots(data)
                : minorSlots(data);

        if (equip && equipped.size() >= slots) {
            return fail(
                    player,
                    "No "
                            + slot.name().toLowerCase()
                            + " Story slot is available."
            );
        }

        return beginChannel(
                player,
                new Channel(
                        slot,
                        storyId,
                        equip,
                        player.level().getGameTime()
                                + StoryConfig.swapChannelSeconds() * 20L,
                        false
                )
        );
    }

    /**
     * The giant slot holds a single story. giantSlots only works as an on/off switch for
     * equipping, and unequipping is allowed even when it is 0.
     */
    public static boolean requestGiantEquipment(
            ServerPlayer player,
            ResourceLocation storyId,
            boolean equip
    ) {
        if (!FeatureConfig.giantStoriesEnabled()) {
            return fail(
                    player,
                    "Giant Stories are disabled by server config."
            );
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        if (GiantStoryRegistry.get(storyId).isEmpty()
                || !data.isGiantAwakened(storyId)) {
            return fail(
                    player,
                    "That Giant Story has not awakened."
            );
        }

        if (equip && StoryConfig.giantSlots() <= 0) {
            return fail(
                    player,
                    "Giant Story equipment is disabled."
            );
        }

        if (equip && storyId.equals(data.equippedGiant())) {
            return fail(
                    player,
                    "That Giant Story is already equipped."
            );
        }

        if (!equip && !storyId.equals(data.equippedGiant())) {
            return fail(
                    player,
                    "That Giant Story is not equipped."
            );
        }

        return beginChannel(
                player,
                new Channel(
                        Slot.GIANT,
                        storyId,
                        equip,
                        player.level().getGameTime()
                                + StoryConfig.swapChannelSeconds() * 20L,
                        false
                )
        );
    }

    /**
     * A null titleId asks to clear the displayed title. It skips the ownership check and produces
     * a channel with equip=false.
     */
    public static boolean requestTitle(
            ServerPlayer player,
            ResourceLocation titleId
    ) {
        if (!FeatureConfig.storyTitlesEnabled()) {
            return fail(
                    player,
                    "Story titles are disabled by server config."
            );
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        if (titleId != null
                && (
                !data.hasTitle(titleId)
                        || StoryTitleRegistry.get(titleId).isEmpty()
        )) {
            return fail(
                    player,
                    "That title is locked."
            );
        }

        return beginChannel(
                player,
                new Channel(
                        Slot.TITLE,
                        titleId,
                        titleId != null,
                        player.level().getGameTime()
                                + StoryConfig.swapChannelSeconds() * 20L,
                        false
                )
        );
    }

    /**
     * Awakening needs an available, not yet awakened giant story whose requirements and fragment
     * costs are met now. finishAwakening checks all of this again after the fixed 200-tick wait,
     * because fragments can change in the meantime.
     */
    public static boolean requestAwakening(
            ServerPlayer player,
            ResourceLocation storyId
    ) {
        if (!FeatureConfig.giantStoriesEnabled()) {
            return fail(
                    player,
                    "Giant Stories are disabled by server config."
            );
        }

        GiantStoryDefinition giant =
                GiantStoryRegistry.get(storyId).orElse(null);

        PlayerStoryData data = PlayerStoryData.get(player);

        if (giant == null
                || !data.isGiantAvailable(storyId)
                || data.isGiantAwakened(storyId)) {
            return fail(
                    player,
                    "That Giant Story is not available for awakening."
            );
        }

        if (!requirementsMet(player, data, giant, true)) {
            return fail(
                    player,
                    "Giant Story requirements are not met."
            );
        }

        return beginChannel(
                player,
                new Channel(
                        Slot.GIANT,
                        storyId,
                        true,
                        player.level().getGameTime() + 200L,
                        true
                )
        );
    }

    /**
     * Common gate for every request. It checks the player has a server, the paid service is
     * active, canChange passes, and no channel is already running; each failure sends its own
     * message. The channel is registered before the server-wide broadcast. Any existing slowness
     * is snapshotted before the channel's own slowness is applied.
     */
    private static boolean beginChannel(
            ServerPlayer player,
            Channel channel
    ) {
        if (player == null || player.getServer() == null) {
            return false;
        }

        ensureRuntimeServer(player.getServer());

        if (!PaidServiceManager.requireActive(
                player,
                "Stories"
        )) {
            return false;
        }

        if (!canChange(player)) {
            return fail(
                    player,
                    "Stories cannot be changed in your current state."
            );
        }

        if (CHANNELS.containsKey(player.getUUID())) {
            return fail(
                    player,
                    "Another Story is already being narrated."
            );
        }

        CHANNELS.put(player.getUUID(), channel);

        // Awakenings are named from the giant registry. Every other channel uses storyName, which
        // falls back through stories, giants and titles, and names a null title target "Silence".
        String targetName = channel.awakening
                ? GiantStoryRegistry.get(channel.target)
                .map(GiantStoryDefinition::name)
                .orElse("Unknown")
                : storyName(channel.target);

        MinecraftServer server = player.getServer();

        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal(
                            "The Story “"
                                    + targetName
                                    + "” has started its Storytelling around "
                                    + player.getGameProfile().getName()
                                    + "."
                    ).withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
        }

        MobEffectInstance previousSlowness =
                player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);

        rememberPreviousSlowness(
                player,
                previousSlowness
        );

        // The flag is written before the effect is added. clearChannelSlowness acts only when this
        // flag is set.
        player.getPersistentData().putBoolean(
                PD_CHANNEL_SLOWNESS,
                true
        );

        // Lasts until completesAt, at least 1 tick. For example, completesAt = now + 100 gives 100
        // ticks. Amplifier 3 is the level clearChannelSlowness uses to recognise this effect. The
        // effect is not ambient, has no particles, and shows its icon.
        player.addEffect(
                new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN,
                        (int) Math.max(
                                1L,
                                channel.completesAt
                                        - player.level().getGameTime()
                        ),
                        3,
                        false,
                        false,
                        true
                )
        );

        return true;
    }

    /**
     * Per-player server tick. It first applies the gating states and clears effects once on each
     * transition. It reapplies effects when the combined generation changes, then checks for a
     * character reset. Next it cancels, finishes or animates the pending channel. Every 20 ticks
     * it also runs reconciliation, health and special effect ticks, and passive tracking.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        ensureRuntimeServer(player.getServer());

        if (!PaidServiceManager.isActive(player)) {
            if (CHANNELS.containsKey(player.getUUID())) {
                cancelChannel(
                        player,
                        "The Storytelling ended before the Paid Service began."
                );
            }

            // The default of 0 differs from the sentinel, so a player with no marker is cleared
            // once and then left alone.
            if (APPLIED_RELOAD_GENERATIONS.getOrDefault(
                    player.getUUID(),
                    0
            ) != Integer.MIN_VALUE + 2) {
                StoryEffectManager.clear(player);

                APPLIED_RELOAD_GENERATIONS.put(
                        player.getUUID(),
                        Integer.MIN_VALUE + 2
                );
            }

            return;
        }

        if (!StoryConfig.storiesEnabled()) {
            if (CHANNELS.containsKey(player.getUUID())) {
                cancelChannel(
                        player,
                        "The Storytelling ended because Stories were disabled."
                );
            }

            if (APPLIED_RELOAD_GENERATIONS.getOrDefault(
                    player.getUUID(),
                    0
            ) != Integer.MIN_VALUE) {
                StoryEffectManager.clear(player);

                APPLIED_RELOAD_GENERATIONS.put(
                        player.getUUID(),
                        Integer.MIN_VALUE
                );
            }

            return;
        }

        if (!FeatureConfig.storyEffectsEnabled()) {
            if (APPLIED_RELOAD_GENERATIONS.getOrDefault(
                    player.getUUID(),
                    0
            ) != -Integer.MAX_VALUE) {
                StoryEffectManager.clear(player);

                APPLIED_RELOAD_GENERATIONS.put(
                        player.getUUID(),
                        -Integer.MAX_VALUE
                );
            }
        } else {
            int generation = FeatureConfig.generation()
                    + (
                    StoryReloadListener.generation()
                            * 31
            );

            // The default of -1 makes a player with no marker get a clear and reapply on the first
            // tick.
            if (APPLIED_RELOAD_GENERATIONS.getOrDefault(
                    player.getUUID(),
                    -1
            ) != generation) {
                StoryEffectManager.clear(player);
                StoryEffectManager.reapply(player);

                APPLIED_RELOAD_GENERATIONS.put(
                        player.getUUID(),
                        generation
                );
            }
        }

        // detectCharacterReset checks its own 20-tick cadence, so calling it every tick is cheap.
        detectCharacterReset(player);

        Channel channel = CHANNELS.get(player.getUUID());

        // A giant or title channel is cancelled if its feature is switched off while it runs. The
        // local reference is nulled so the block below skips it.
        if (channel != null
                && (
                (
                        channel.slot == Slot.GIANT
                                && !FeatureConfig.giantStoriesEnabled()
                )
                        || (
                        channel.slot == Slot.TITLE
                                && !FeatureConfig.storyTitlesEnabled()
                )
        )) {
            cancelChannel(
                    player,
                    "The Storytelling ended because that Story feature was disabled."
            );

            channel = null;
        }

        // canChange is checked on every tick of the channel, so entering combat, a domain or a
        // scenario interrupts it. Otherwise the channel finishes once game time reaches
        // completesAt. Awakenings emit particles on every fourth tick until then.
        if (channel != null) {
            if (!canChange(player)) {
                cancelChannel(
                        player,
                        "The Storytelling was interrupted."
                );
            } else if (player.level().getGameTime()
                    >= channel.completesAt) {
                finishChannel(player, channel);
            } else if (channel.awakening
                    && player.tickCount % 4 == 0) {
                player.serverLevel().sendParticles(
                        ParticleTypes.ENCHANT,
                        player.getX(),
                        player.getY() + 1.2,
                        player.getZ(),
                        12,
                        0.8,
                        1.1,
                        0.8,
                        0.04
                );
            }
        }

        // Runs once every 20 ticks, which is once a second at the normal tick rate.
        if (player.tickCount % 20 == 0) {
            reconcileTitles(player);
            StoryEffectManager.tickLowHealth(player);
            StoryEffectManager.tickSpecialEffects(player);

            trackPassiveProgress(player);
        }
    }

    /**
     * Records the combat time before cancelling. canChange can then block new channels for 200
     * ticks when in-combat swaps are not allowed. cancelChannel sends nothing if no channel or
     * slowness flag exists.
     */
    public static void onDamaged(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);

        data.setLongCounter(
                "LastCombatTick",
                player.level().getGameTime()
        );
        data.save();

        cancelChannel(
                player,
                "Damage interrupted the Storytelling."
        );
    }

    /**
     * Records combat without interrupting a channel.
     */
    public static void markCombat(ServerPlayer player) {
        if (player == null) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        data.setLongCounter(
                "LastCombatTick",
                player.level().getGameTime()
        );
        data.save();
    }

    /**
     * Death resets to 0 every kill_without_dying objective of each incomplete story. Data is saved
     * only when some progress was actually cleared.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (player == null || !StoryConfig.storiesEnabled()) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);
        boolean changed = false;

        for (StoryDefinition story : StoryRegistry.all()) {
            if (data.isCompleted(story.id())) {
                continue;
            }

            for (StoryObjective objective : story.objectives()) {
                if (!"kill_without_dying".equals(objective.type())) {
                    continue;
                }

                if (data.objectiveProgress(
                        story.id(),
                        objective.key()
                ) > 0) {
                    data.setObjectiveProgress(
                            story.id(),
                            objective.key(),
                            0
                    );
                    changed = true;
                }
            }
        }

        if (changed) {
            data.save();
        }
    }

    /**
     * Story effects always see the survival. An event is dispatched only when the source is
     * another entity not owned by the player. The protecting_ally flag is set when
     * LastProtectedTick is within 200 ticks of now.
     */
    public static void recordFatalSurvival(
            ServerPlayer player,
            Entity source
    ) {
        if (player == null) {
            return;
        }

        StoryEffectManager.onFatalSurvival(player);

        if (source == null || source == player) {
            return;
        }

        if (source instanceof OwnableEntity ownable
                && player.getUUID().equals(ownable.getOwnerUUID())) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        boolean protectedAlly =
                player.level().getGameTime()
                        - data.longCounter("LastProtectedTick")
                        <= 200L;

        StoryEventDispatcher.dispatch(
                StoryEventContext.builder(
                                StoryEventType.FATAL_DAMAGE_SURVIVED,
                                player
                        )
                        .source(source)
                        .flag(
                                "protecting_ally",
                                protectedAlly
                        )
                        .build()
        );
    }

    /**
     * The channel and its slowness are removed first, so every outcome below leaves the player
     * unslowed. Awakenings are handed off to finishAwakening. Other slots are edited, saved, and
     * then effects are reapplied.
     */
    private static void finishChannel(
            ServerPlayer player,
            Channel channel
    ) {
        CHANNELS.remove(player.getUUID());
        clearChannelSlowness(player);

        if (channel.awakening) {
            finishAwakening(player, channel.target);
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        if (channel.slot == Slot.MINOR
                || channel.slot == Slot.MAJOR) {
            List<ResourceLocation> equipped =
                    channel.slot == Slot.MINOR
                            ? data.equippedMinor()
                            : data.equippedMajor();

            // The list is edited and then written back through the setter as an ordered set. A
            // duplicate add therefore collapses into one entry while equip order is kept.
            if (channel.equip) {
                equipped.add(channel.target);
            } else {
                equipped.remove(channel.target);
            }

            if (channel.slot == Slot.MINOR) {
                data.setEquippedMinor(new LinkedHashSet<>(equipped));
            } else {
                data.setEquippedMajor(new LinkedHashSet<>(equipped));
            }
        } else if (channel.slot == Slot.GIANT) {
            data.setEquippedGiant(
                    channel.equip
                            ? channel.target
                            : null
            );
        } else {
            // A title channel with equip=false stores null and clears the displayed title.
            data.setDisplayedTitle(
                    channel.equip
                            ? channel.target
                            : null
            );
            ConstellationData.displayTitle(
                    player,
                    "none"
            );
        }

        data.save();
        StoryEffectManager.reapply(player);

        player.playNotifySound(
                SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS,
                1.0F,
                channel.equip ? 1.1F : 0.75F
        );

        player.sendSystemMessage(
                Component.literal("Storytelling complete.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
        );
    }

    /**
     * Rechecks existence, awakened state and requirements with fragments, because they may have
     * changed during the 200-tick wait. It then consumes each category cost before marking the
     * story awakened and saving.
     */
    private static void finishAwakening(
            ServerPlayer player,
            ResourceLocation storyId
    ) {
        GiantStoryDefinition giant =
                GiantStoryRegistry.get(storyId).orElse(null);

        PlayerStoryData data = PlayerStoryData.get(player);

        if (giant == null
                || data.isGiantAwakened(storyId)
                || !requirementsMet(player, data, giant, true)) {
            fail(
                    player,
                    "The Giant Story could no longer form."
            );
            return;
        }

        for (Map.Entry<StoryCategory, Integer> cost
                : giant.awakeningCost().entrySet()) {
            if (!data.consumeCategoryFragments(
                    cost.getKey(),
                    cost.getValue()
            )) {
                fail(
                        player,
                        "The awakening fragments shifted before formation completed."
                );
                return;
            }
        }

        data.awakenGiant(storyId);
        data.save();

        title(
                player,
                "GIANT STORY AWAKENED",
                giant.name(),
                10,
                100,
                30
        );

        player.serverLevel().sendParticles(
                ParticleTypes.END_ROD,
                player.getX(),
                player.getY() + 1.0,
                player.getZ(),
                120,
                1.5,
                2.0,
                1.5,
                0.08
        );

        player.playNotifySound(
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS,
                1.0F,
                0.7F
        );

        if (StoryConfig.publicGiantAnnouncements()
                && player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal(
                            player.getGameProfile().getName()
                                    + " has awakened the Giant Story “"
                                    + giant.name()
                                    + ".”"
                    ).withStyle(
                            ChatFormatting.LIGHT_PURPLE,
                            ChatFormatting.BOLD
                    ),
                    false
            );
        }
    }

    /**
     * Marks each giant story available once its requirements are met, not counting fragment costs.
     * It notifies the player for each newly available giant and saves once at the end. Giants
     * already available or awakened are skipped.
     */
    public static void checkGiantAvailability(ServerPlayer player) {
        if (!StoryConfig.storiesEnabled()
                || !FeatureConfig.giantStoriesEnabled()) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);
        boolean changed = false;

        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            if (data.isGiantAvailable(giant.id())
                    || data.isGiantAwakened(giant.id())) {
                continue;
            }

            if (!requirementsMet(player, data, giant, false)) {
                continue;
            }

            if (data.makeGiantAvailable(giant.id())) {
                changed = true;

                player.sendSystemMessage(
                        Component.literal(
                                "Giant Story available: "
                                        + giant.name()
                        ).withStyle(ChatFormatting.LIGHT_PURPLE)
                );

                player.playNotifySound(
                        SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS,
                        1.0F,
                        0.65F
                );
            }
        }

        if (changed) {
            data.save();
        }
    }

    /**
     * Runs a normal availability check first. Only the four listed grades, matched
     * case-insensitively, can form a giant story here. For those grades, each available, not yet
     * awakened giant marked for global formation is awakened at once if its full requirements,
     * including fragments, are met. Its costs are consumed and data is saved per giant.
     */
    public static void onGlobalScenarioCompletion(
            ServerPlayer player,
            String grade
    ) {
        if (!FeatureConfig.giantStoriesEnabled()) {
            return;
        }

        checkGiantAvailability(player);

        if (grade == null
                || (
                !grade.equalsIgnoreCase("MYTHICAL")
                        && !grade.equalsIgnoreCase("NARRATIVE")
                        && !grade.equalsIgnoreCase("LEGENDARY")
                        && !grade.equalsIgnoreCase("QUASI_MYTHICAL")
        )) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);

        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            if (!giant.globalScenarioFormation()
                    || data.isGiantAwakened(giant.id())
                    || !data.isGiantAvailable(giant.id())) {
                continue;
            }

            if (requirementsMet(player, data, giant, true)) {
                for (var cost : giant.awakeningCost().entrySet()) {
                    data.consumeCategoryFragments(
                            cost.getKey(),
                            cost.getValue()
                    );
                }

                data.awakenGiant(giant.id());
                data.save();

                title(
                        player,
                        "GLOBAL STORY FORMED",
                        giant.name(),
                        10,
                        100,
                        30
                );

                if (player.getServer() != null) {
                    player.getServer().getPlayerList().broadcastSystemMessage(
                            Component.literal(
                                    "The cleared World Scenario formed the Giant Story “"
                                            + giant.name()
                                            + "” around "
                                            + player.getGameProfile().getName()
                                            + "."
                            ).withStyle(ChatFormatting.LIGHT_PURPLE),
                            false
                    );
                }
            }
        }
    }

    /**
     * Checks requirements in order and returns false at the first one that fails. Every required
     * story must be completed. Each category count is matched against completed stories whose
     * definitions are still loaded. The contributor minimum comes next, then the typed conditions.
     * Fragment costs are checked only when includeFragments is set. For example, a requirement of
     * 3 for one category with only 2 matching completed stories fails.
     */
    public static boolean requirementsMet(
            ServerPlayer player,
            PlayerStoryData data,
            GiantStoryDefinition giant,
            boolean includeFragments
    ) {
        if (!data.completedStories()
                .containsAll(giant.requiredStories())) {
            return false;
        }

        for (var requirement : giant.requiredCategoryCounts()
                .entrySet()) {
            long completed = data.completedStories()
                    .stream()
                    .map(StoryRegistry::get)
                    .flatMap(Optional::stream)
                    .filter(story -> story.categories()
                            .contains(requirement.getKey()))
                    .count();

            if (completed < requirement.getValue()) {
                return false;
            }
        }

        if (data.contributorCount(giant.id())
                < giant.minimumContributors()) {
            return false;
        }

        // reach_ep compares against current max EP. constellation_without_sponsor needs
        // constellation grade at least 1, no NPC sponsor and no permanent sponsor. Any other type
        // reads objective progress stored under the giant's own id and the condition key.
        for (StoryObjective condition : giant.conditions()) {
            if (condition.type().equals("reach_ep")) {
                if (EnergyHelper.getMaxEP(player)
                        < condition.amount()) {
                    return false;
                }
            } else if (condition.type().equals(
                    "possess_acquisition_skill"
            )) {
                if (!hasAcquisitionSkill(player)) {
                    return false;
                }
            } else if (condition.type().equals(
                    "constellation_without_sponsor"
            )) {
                if (RegressorCommand.constellationGrade(
                        player
                ) < 1
                        || NpcSponsorManager.hasSponsor(player)
                        || RegressorCommand
                        .permanentSponsorOf(player)
                        .isPresent()) {
                    return false;
                }
            } else if (data.objectiveProgress(
                    giant.id(),
                    condition.key()
            ) < condition.amount()) {
                return false;
            }
        }

        if (includeFragments) {
            for (var cost : giant.awakeningCost()
                    .entrySet()) {
                if (data.categoryFragments(
                        cost.getKey()
                ) < cost.getValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Awakens a giant directly, skipping requirements, fragment costs and notifications. It
     * returns false without a message if the id is not registered.
     */
    public static boolean adminAwaken(
            ServerPlayer player,
            ResourceLocation giantId
    ) {
        if (!FeatureConfig.giantStoriesEnabled()) {
            return fail(
                    player,
                    "Giant Stories are disabled by server config."
            );
        }

        GiantStoryDefinition giant =
                GiantStoryRegistry.get(giantId)
                        .orElse(null);

        if (giant == null) {
            return false;
        }

        PlayerStoryData data =
                PlayerStoryData.get(player);

        data.makeGiantAvailable(giantId);
        data.awakenGiant(giantId);
        data.save();

        return true;
    }

    /**
     * Acts if either a channel was removed or the persistent slowness flag is set. This also
     * covers slowness left over from a session whose in-memory channel was lost. A null or blank
     * reason cancels silently.
     */
    public static void cancelChannel(
            ServerPlayer player,
            String reason
    ) {
        if (player == null) {
            return;
        }

        if (player.getServer() != null) {
            ensureRuntimeServer(player.getServer());
        }

        boolean removedChannel =
                CHANNELS.remove(player.getUUID()) != null;

        boolean storedChannelSlowness =
                player.getPersistentData()
                        .getBoolean(PD_CHANNEL_SLOWNESS);

        if (!removedChannel && !storedChannelSlowness) {
            return;
        }

        clearChannelSlowness(player);

        if (reason != null && !reason.isBlank()) {
            player.sendSystemMessage(
                    Component.literal(reason)
                            .withStyle(ChatFormatting.RED)
            );
        }
    }

    /**
     * Any old snapshot is cleared first, so stale values can never be restored. Only a slowness
     * with positive duration is stored, together with the current game time, so the time spent
     * channelling can be subtracted later.
     */
    private static void rememberPreviousSlowness(
            ServerPlayer player,
            MobEffectInstance previousSlowness
    ) {
        CompoundTag data = player.getPersistentData();

        clearPreviousSlownessData(data);

        if (previousSlowness == null
                || previousSlowness.getDuration() <= 0) {
            return;
        }

        data.putInt(
                PD_PREVIOUS_SLOWNESS_DURATION,
                previousSlowness.getDuration()
        );

        data.putInt(
                PD_PREVIOUS_SLOWNESS_AMPLIFIER,
                Math.max(
                        0,
                        previousSlowness.getAmplifier()
                )
        );

        data.putBoolean(
                PD_PREVIOUS_SLOWNESS_AMBIENT,
                previousSlowness.isAmbient()
        );

        data.putBoolean(
                PD_PREVIOUS_SLOWNESS_VISIBLE,
                previousSlowness.isVisible()
        );

        data.putBoolean(
                PD_PREVIOUS_SLOWNESS_ICON,
                previousSlowness.showIcon()
        );

        data.putLong(
                PD_PREVIOUS_SLOWNESS_START,
                player.level().getGameTime()
        );
    }

    /**
     * Only runs when the channel flag is set. Slowness at amplifier 3 is treated as the channel's
     * own and removed; any other slowness that replaced it is left in place. The earlier slowness
     * is restored only when none remains, with its remaining time. For example, 300 ticks stored
     * at time 1000 and cleared at 1100 restores 200 ticks. The snapshot is erased in every case.
     */
    private static void clearChannelSlowness(
            ServerPlayer player
    ) {
        if (player == null
                || !player.getPersistentData()
                .getBoolean(PD_CHANNEL_SLOWNESS)) {
            return;
        }

        CompoundTag data =
                player.getPersistentData();

        data.remove(PD_CHANNEL_SLOWNESS);

        MobEffectInstance current =
                player.getEffect(
                        MobEffects.MOVEMENT_SLOWDOWN
                );

        boolean temporaryEffectStillPresent =
                current != null
                        && current.getAmplifier() == 3;

        if (temporaryEffectStillPresent) {
            player.removeEffect(
                    MobEffects.MOVEMENT_SLOWDOWN
            );
        }

        if (current == null
                || temporaryEffectStillPresent) {
            int storedDuration =
                    Math.max(
                            0,
                            data.getInt(
                                    PD_PREVIOUS_SLOWNESS_DURATION
                            )
                    );

            // Clamped at 0, so a start time later than now counts as no time elapsed.
            long elapsed =
                    Math.max(
                            0L,
                            player.level().getGameTime()
                                    - data.getLong(
                                    PD_PREVIOUS_SLOWNESS_START
                            )
                    );

            int remaining =
                    (int) Math.max(
                            0L,
                            Math.min(
                                    Integer.MAX_VALUE,
                                    storedDuration - elapsed
                            )
                    );

            if (remaining > 0) {
                player.addEffect(
                        new MobEffectInstance(
                                MobEffects.MOVEMENT_SLOWDOWN,
                                remaining,
                                Math.max(
                                        0,
                                        data.getInt(
                                                PD_PREVIOUS_SLOWNESS_AMPLIFIER
                                        )
                                ),
                                data.getBoolean(
                                        PD_PREVIOUS_SLOWNESS_AMBIENT
                                ),
                                data.getBoolean(
                                        PD_PREVIOUS_SLOWNESS_VISIBLE
                                ),
                                data.getBoolean(
                                        PD_PREVIOUS_SLOWNESS_ICON
                                )
                        )
                );
            }
        }

        clearPreviousSlownessData(data);
    }

    private static void clearPreviousSlownessData(
            CompoundTag data
    ) {
        data.remove(PD_PREVIOUS_SLOWNESS_DURATION);
        data.remove(PD_PREVIOUS_SLOWNESS_AMPLIFIER);
        data.remove(PD_PREVIOUS_SLOWNESS_AMBIENT);
        data.remove(PD_PREVIOUS_SLOWNESS_VISIBLE);
        data.remove(PD_PREVIOUS_SLOWNESS_ICON);
        data.remove(PD_PREVIOUS_SLOWNESS_START);
    }

    /**
     * The player must be alive and not removed. When in-combat swaps are disallowed, 200 ticks
     * must also have passed since the last combat tick. None of the listed scenario, conflict,
     * domain, stasis, detention or fatal-choice states may be active.
     */
    public static boolean canChange(
            ServerPlayer player
    ) {
        if (player == null
                || !player.isAlive()
                || player.isRemoved()) {
            return false;
        }

        if (!StoryConfig.allowSwapInCombat()) {
            long last =
                    PlayerStoryData.get(player)
                            .longCounter("LastCombatTick");

            if (player.level().getGameTime() - last < 200L) {
                return false;
            }
        }

        return !StoryEffectManager.isInScenario(player)
                && !StoryConflictManager.isActive(player)
                && !DomainManager.hasActiveDomain(player)
                && !DomainManager.isInClash(player)
                && !TemporalStasisManager.isFrozen(player)
                && !DokkaebiIntrinsicSkill.isDetained(player)
                && !RegressorSkill.isAwaitingFatalChoice(player);
    }

    /**
     * Maps scenario grade names to ranks 0 to 10 and max EP to a normal rank 0 to 10. It reports
     * whether the scenario is at least two ranks above the player's normal rank. For example,
     * 300,000 EP gives normal rank 5; grade S (6) fails and HISTORICAL (7) passes. Unknown grades
     * map to -1 and never pass.
     */
    public static boolean isTwoGradesAboveNormal(
            ServerPlayer player,
            String scenarioGrade
    ) {
        if (player == null || scenarioGrade == null) {
            return false;
        }

        int scenario = switch (
                scenarioGrade.toUpperCase(Locale.ROOT)
        ) {
            case "F" -> 0;
            case "E" -> 1;
            case "D" -> 2;
            case "C" -> 3;
            case "B" -> 4;
            case "A" -> 5;
            case "S" -> 6;
            case "HISTORICAL" -> 7;
            case "NARRATIVE",
                 "LEGENDARY" -> 8;
            case "QUASI_MYTHICAL",
                 "QUASI-MYTHICAL" -> 9;
            case "MYTHICAL",
                 "MYTH" -> 10;
            default -> -1;
        };

        double ep = EnergyHelper.getMaxEP(player);

        int normal =
                ep >= 25_000_000.0 ? 10
                        : ep >= 10_000_000.0 ? 9
                        : ep >= 5_000_000.0 ? 8
                        : ep >= 1_000_000.0 ? 7
                        : ep >= 500_000.0 ? 6
                        : ep >= 250_000.0 ? 5
                        : ep >= 100_000.0 ? 4
                        : ep >= 25_000.0 ? 3
                        : ep >= 5_000.0 ? 2
                        : ep >= 1_000.0 ? 1
                        : 0;

        return scenario >= normal + 2;
    }

    /**
     * Matches on substrings of the skill path in any namespace. Skills with a null id are skipped.
     */
    private static boolean hasAcquisitionSkill(ServerPlayer player) {
        for (var instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();

            if (id == null) {
                continue;
            }

            String path = id.getPath().toLowerCase(Locale.ROOT);

            if (path.contains("collector")
                    || path.contains("predator")
                    || path.contains("usurper")
                    || path.contains("glutton")
                    || path.contains("beelzebub")
                    || path.contains("acquisition")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once every 20 ticks. With no stored counter, previous equals current, so nothing is
     * detected. When the counter has risen, the channel is cancelled silently and conflicts are
     * cancelled. Story data is then reset according to the keep-completed and keep-incomplete
     * settings, and effects and nebula state are cleared. The counter is stored and saved on every
     * check.
     */
    private static void detectCharacterReset(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }

        PlayerStoryData data = PlayerStoryData.get(player);
        int current = TensuraStorages.getPlayerDataFrom(player).getResetCounter();
        int previous = data.hasCounter("ResetCounter") ? data.counter("ResetCounter") : current;

        if (current > previous) {
            cancelChannel(player, null);
            StoryConflictManager.cancelTransient(player, "character reset");
            data.resetForCharacterReset(StoryConfig.resetKeepsCompleted(), StoryConfig.resetKeepsIncomplete());
            StoryEffectManager.clear(player);
            NebulaManager.onCharacterReset(player);
        }

        data.setCounter("ResetCounter", current);
        data.save();
    }

    /**
     * Compares current values with the previous second's stored baselines and dispatches story
     * events. EP-gain and healing events need an existing baseline, so the first sample only
     * records one. EP_REACHED and TIME_SURVIVED (value 1.0) fire every call. Baselines are written
     * at the end.
     */
    private static void trackPassiveProgress(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        double currentEp = EnergyHelper.getMaxEP(player);
        double previousEp = data.doubleCounter("LastEP");

        if (data.hasCounter("LastEP") && currentEp > previousEp) {
            double gained = currentEp - previousEp;
            StoryEventDispatcher.dispatch(
                    StoryEventContext.builder(StoryEventType.EP_GAINED, player)
                            .value(gained)
                            .build()
            );
            // The bonus is a multiple of the gain. For example, a 1000 EP gain with bonuses 0.1
            // and 0.05 adds 150 max EP.
            double bonus = gained * (StoryEffectManager.epGainBonus(player) + NebulaManager.epGainBonus(player));

            if (bonus > 0) {
                EnergyHelper.increaseMaxEP(player, bonus);
                // Re-read after the bonus, so the bonus is part of the new baseline and is not
                // reported as a gain next second.
                currentEp = EnergyHelper.getMaxEP(player);
            }
        }

        double currentShp = Math.max(0.0,
                TensuraStorages.getExistenceFrom(player).getSpiritualHealth()
        );
        double previousShp = data.doubleCounter("LastSHP");

        if (data.hasCounter("LastSHP") && currentShp > previousShp) {
            StoryEventDispatcher.dispatch(
                    StoryEventContext.builder(StoryEventType.SHP_HEALED, player)
                            .value(currentShp - previousShp)
                            .build()
            );
        }

        StoryEventDispatcher.dispatch(
                StoryEventContext.builder(StoryEventType.EP_REACHED, player)
                        .value(currentEp)
                        .build()
        );
        StoryEventDispatcher.dispatch(
                StoryEventContext.builder(StoryEventType.TIME_SURVIVED, player)
                        .value(1.0)
                        .build()
        );

        trackSkillsRaceAndAwakening(player, data);

        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        if (data.stringCounter("HasStoryPosition").equals("true")) {
            // Straight-line distance since the last sample. Moves of 0.01 blocks or less and of 64
            // blocks or more are ignored, so jitter and teleports add no distance.
            double distance = Math.sqrt((x - data.doubleCounter("LastX"))
                    * (x - data.doubleCounter("LastX"))
                    + (y - data.doubleCounter("LastY"))
                    * (y - data.doubleCounter("LastY"))
                    + (z - data.doubleCounter("LastZ"))
                    * (z - data.doubleCounter("LastZ")));

            if (distance > 0.01 && distance < 64.0) {
                StoryEventDispatcher.dispatch(
                        StoryEventContext.builder(StoryEventType.DISTANCE_TRAVELED, player)
                                .value(distance)
                                .build()
                );
            }
        }

        // Fetched again because trackSkillsRaceAndAwakening and the dispatched events save their
        // own copies. Writing through the old reference could overwrite what they stored.
        data = PlayerStoryData.get(player);
        data.setDoubleCounter("LastEP", currentEp);
        data.setDoubleCounter("LastSHP", currentShp);
        data.setDoubleCounter("LastX", x);
        data.setDoubleCounter("LastY", y);
        data.setDoubleCounter("LastZ", z);
        data.setStringCounter("HasStoryPosition", "true");
        data.save();
    }

    /**
     * Compares learned and mastered skill ids against semicolon-joined sets stored on the previous
     * run, and fires an event for each newly seen id. On the first run the stored sets are empty,
     * so every current skill fires once. A race change fires only when a previous race was
     * recorded. True Hero and True Demon Lord fire and advance a transcendence stage on a
     * 0-to-true transition.
     */
    private static void trackSkillsRaceAndAwakening(ServerPlayer player, PlayerStoryData previous) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Set<String> currentSkills = new LinkedHashSet<>();
        Set<String> currentMastered = new LinkedHashSet<>();

        for (var instance : storage.getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();

            if (id == null) {
                continue;
            }

            currentSkills.add(id.toString());

            if (instance.isMastered(player)) {
                currentMastered.add(id.toString());
            }
        }

        Set<String> oldSkills = split(previous.stringCounter("KnownSkills"));

        for (String id : currentSkills) {
            if (!oldSkills.contains(id)) {
                ResourceLocation skill = ResourceLocation.tryParse(id);
                StoryEventDispatcher.dispatch(
                        StoryEventContext.builder(StoryEventType.SKILL_OBTAINED, player)
                                .resource(skill)
                                .unique(id)
                                .build()
                );
            }
        }

        Set<String> oldMastered = split(previous.stringCounter("MasteredSkills"));

        for (String id : currentMastered) {
            if (!oldMastered.contains(id)) {
                ResourceLocation skill = ResourceLocation.tryParse(id);
                StoryEventDispatcher.dispatch(
                        StoryEventContext.builder(StoryEventType.SKILL_MASTERED, player)
                                .resource(skill)
                                .unique(id)
                                .build()
                );
            }
        }

        String race = RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRaceId().toString())
                .orElse("");
        String oldRace = previous.stringCounter("LastRace");

        if (!oldRace.isBlank() && !oldRace.equals(race)) {
            StoryEventDispatcher.dispatch(
                    StoryEventContext.builder(StoryEventType.RACE_EVOLVED, player)
                            .resource(ResourceLocation.tryParse(race))
                            .unique(race)
                            .build()
            );
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);

        if (existence.isTrueHero() && previous.counter("WasTrueHero") == 0) {
            StoryEventDispatcher.fire(player, StoryEventType.TRUE_HERO_AWAKENED);
            TranscendenceManager.advanceOneStage(player, "True Hero awakening");
        }

        if (existence.isTrueDemonLord() && previous.counter("WasTrueDemonLord") == 0) {
            StoryEventDispatcher.fire(player, StoryEventType.TRUE_DEMON_LORD_AWAKENED);
            TranscendenceManager.advanceOneStage(player, "True Demon Lord awakening");
        }

        // New values are written to a fresh copy rather than to previous, so this save builds on
        // what the dispatched events saved.
        PlayerStoryData refreshed = PlayerStoryData.get(player);
        refreshed.setStringCounter("KnownSkills", String.join(";", currentSkills));
        refreshed.setStringCounter("MasteredSkills", String.join(";", currentMastered));
        refreshed.setStringCounter("LastRace", race);
        refreshed.setCounter("WasTrueHero", existence.isTrueHero() ? 1 : 0);
        refreshed.setCounter("WasTrueDemonLord", existence.isTrueDemonLord() ? 1 : 0);
        refreshed.save();
    }


    /**
     * Null or blank input gives an empty set, and blank parts are skipped. For example, "a;;b"
     * gives {a, b}.
     */
    private static Set<String> split(String value) {
        Set<String> result = new LinkedHashSet<>();

        if (value == null || value.isBlank()) {
            return result;
        }

        for (String part : value.split(";")) {
            if (!part.isBlank()) {
                result.add(part);
            }
        }

        return result;
    }

    /**
     * Resolves a display name by trying stories, then giant stories, then titles. It falls back to
     * the raw id when none match.
     */
    private static String storyName(ResourceLocation id) {
        if (id == null) {
            return "Silence";
        }

        StoryDefinition story = StoryRegistry.get(id).orElse(null);

        if (story != null) {
            return story.name();
        }

        GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);

        if (giant != null) {
            return giant.name();
        }

        StoryTitleDefinition title = StoryTitleRegistry.get(id).orElse(null);

        return title == null ? id.toString() : title.name();
    }

    /**
     * Sends the message in red and returns false, so request methods can end with return
     * fail(...).
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Timing is sent before the texts. The fade-in, stay and fade-out values are in ticks.
     */
    private static void title(ServerPlayer player, String title, String subtitle, int in, int stay, int out) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle).withStyle(ChatFormatting.LIGHT_PURPLE)));
    }
}
