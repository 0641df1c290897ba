/*
 * Registers the /jeremistensura command tree and runs the player-Constellation contract system
 * behind it: sponsors offer abilities or Regressor, incarnations accept or decline timed offers,
 * and accepted contracts are enforced on every player tick. Offers, sponsor summons and
 * group-regression invites live in static UUID-keyed maps that hold only while one server instance
 * runs, and are swept once per overworld tick. Lasting state is kept in a "PlayerPersisted"
 * compound inside each player's persistent data, plus an alias text file under config. EP or
 * Probability is taken before a grant or summon and given back when the step fails or expires.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class RegressorCommand {
    /**
     * Lifetime in milliseconds (60 seconds) of every contract offer, summon request and group
     * invite; it is compared with System.currentTimeMillis, so it runs on wall-clock time, not
     * game ticks.
     */
    private static final long REQUEST_MS = 60000L;
    /**
     * EP levels attached to each grade; HISTORICAL_EP_REQUIREMENT also gates the single-player
     * Oldest Dream offer and the progress line in obtainRegressor.
     */
    private static final double HISTORICAL_EP_REQUIREMENT = 5_000_000.0D;
    private static final double NARRATIVE_EP_REQUIREMENT = 10_000_000.0D;
    private static final double MYTHICAL_EP_REQUIREMENT = 25_000_000.0D;
    /**
     * Flat costs for resistance and nullification grants, returned by sponsorshipCost in place of
     * the magicule-based formula used for other categories.
     */
    private static final double RESISTANCE_SPONSOR_COST = 500_000.0D;
    private static final double NULLIFICATION_SPONSOR_COST = 1_200_000.0D;
    /**
     * Both Regressor thresholds are 20,000,000 EP; callers pick the SELF value when sponsor and
     * receiver share a UUID, so the two cases can be tuned apart.
     */
    private static final double REGRESSOR_EP_REQUIREMENT = 20_000_000.0D;
    private static final double REGRESSOR_SELF_EP_REQUIREMENT = 20_000_000.0D;
    /**
     * Multipliers on a skill's acquisition magicule cost: a skill costing 10,000 to acquire costs
     * 50,000 EP as a first contract offer and 100,000 EP as an additional bestowal.
     */
    private static final double INITIAL_COST_MULTIPLIER = 5.0D;
    private static final double FOLLOWUP_COST_MULTIPLIER = 10.0D;
    /**
     * Name-based UUID built from a fixed string, so it is the same on every start; it stands in as
     * the sponsor of sponsorless Regressor offers and is refused as a summon target.
     */
    private static final UUID UNSEEN_OLDEST_DREAM_UUID =
            UUID.nameUUIDFromBytes("jeremis_tensura:unseen_oldest_dream".getBytes(StandardCharsets.UTF_8));
    /**
     * Relative path, resolved against the server's working directory when read or written.
     */
    private static final Path ALIAS_REGISTRY_PATH =
            Path.of("config", "jeremis_tensura-constellation-aliases.txt");
    /**
     * Players type IDs in the public namespace while the skill registry uses the internal one;
     * parsePublicContractId and toPublicContractId translate between them.
     */
    private static final String PUBLIC_CONTRACT_NAMESPACE = "jeremistensura";
    private static final String INTERNAL_MOD_NAMESPACE = "jeremis_tensura";
    private static final String PUBLIC_REGRESSOR_CONTRACT_ID = PUBLIC_CONTRACT_NAMESPACE + ":regressor";

    /**
     * Stores the game time of the last single-player offer roll directly in the root persistent
     * data, not in the PlayerPersisted compound.
     */
    private static final String PD_SINGLEPLAYER_LAST_ROLL = "JeremisRegressorSingleplayerLastContractRoll";
    /**
     * Name of the nested compound read by getPersistedData and written by savePersistedData; all
     * PD_ keys below except the last-roll key live inside it.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Contract record on the incarnation: sponsor UUID, the first ability as a string, and a
     * ';'-joined list of every recorded sponsored ability.
     */
    private static final String PD_CONTRACT_SPONSOR = "JeremisConstellationSponsor";
    private static final String PD_CONTRACT_INITIAL_ABILITY = "JeremisConstellationInitialAbility";
    private static final String PD_SPONSORED_ABILITIES = "JeremisConstellationSponsoredAbilities";
    /**
     * Alias keys; NICK_RANK stores the ordinal of the grade at which the alias was last set, which
     * chooseNickname uses to allow one change per new grade.
     */
    private static final String PD_CONSTELLATION_NICK = "JeremisConstellationNickname";
    private static final String PD_CONSTELLATION_UNLOCKED_RANK = "JeremisConstellationUnlockedRank";
    private static final String PD_CONSTELLATION_DISPLAY_RANK = "JeremisConstellationDisplayRank";
    private static final String PD_CONSTELLATION_NICK_RANK = "JeremisConstellationNicknameRank";
    private static final String PD_CONSTELLATION_NOTICE_RANK = "JeremisConstellationNoticeRank";
    /**
     * Set on a former incarnation when its contract ends while the sponsor is offline;
     * processPendingContractRemovals clears it once that sponsor ticks again.
     */
    private static final String PD_PENDING_SPONSOR_REMOVAL = "JeremisConstellationPendingSponsorRemoval";
    /**
     * Summon escrow on the incarnation: which sponsor was asked and how much Probability was paid,
     * so reconcileSummonEscrow can refund it after the in-memory request is lost.
     */
    private static final String PD_PENDING_SUMMON_SPONSOR = "JeremisPendingPlayerSponsorSummonSponsor";
    private static final String PD_PENDING_SUMMON_COST = "JeremisPendingPlayerSponsorSummonCost";

    /**
     * Reserved aliases are stored lowercased so chooseNickname can check them case-insensitively
     * against a lowercased request.
     */
    private static final String NICK_MOST_ANCIENT_DREAM = "The Most Ancient Dream";
    private static final String NICK_OLDEST_DREAM = "The Oldest Dream";
    private static final String NICK_SECRETIVE_PLOTTER = "Secretive Plotter";
    private static final Set<String> RESERVED_NICKS = Set.of(
            NICK_MOST_ANCIENT_DREAM.toLowerCase(Locale.ROOT),
            NICK_OLDEST_DREAM.toLowerCase(Locale.ROOT),
            NICK_SECRETIVE_PLOTTER.toLowerCase(Locale.ROOT));

    /**
     * Constellation grades in ascending order; callers compare ordinal values and store them, so
     * the declaration order is part of both permission checks and saved data.
     */
    private enum ConstellationRank {
        NONE(0.0D, "none", ""),
        HISTORICAL(HISTORICAL_EP_REQUIREMENT, "historical-grade", "Historical-grade"),
        NARRATIVE(NARRATIVE_EP_REQUIREMENT, "narrative-grade", "Narrative-grade"),
        MYTHICAL(MYTHICAL_EP_REQUIREMENT, "mythical-grade", "Mythical-grade");

        private final double requiredEp;
        private final String commandName;
        private final String displayName;

        ConstellationRank(double requiredEp, String commandName, String displayName) {
            this.requiredEp = requiredEp;
            this.commandName = commandName;
            this.displayName = displayName;
        }

        /**
         * Thresholds are inclusive and checked from the top: exactly 10,000,000 EP gives
         * NARRATIVE, while 4,999,999 EP gives NONE.
         */
        private static ConstellationRank fromEp(double ep) {
            if (ep >= MYTHICAL_EP_REQUIREMENT) return MYTHICAL;
            if (ep >= NARRATIVE_EP_REQUIREMENT) return NARRATIVE;
            if (ep >= HISTORICAL_EP_REQUIREMENT) return HISTORICAL;
            return NONE;
        }

        /**
         * Trims, lowercases and turns underscores into hyphens, so "Narrative_Grade" matches
         * "narrative-grade"; null, unknown text and "none" all yield NONE, which callers treat as
         * no valid grade.
         */
        private static ConstellationRank fromCommand(String value) {
            if (value == null) return NONE;
            String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (ConstellationRank rank : values()) {
                if (rank.commandName.equals(normalized)) return rank;
            }
            return NONE;
        }

        /**
         * Ordinals outside 0..3, such as from damaged saved data, fall back to NONE instead of
         * throwing.
         */
        private static ConstellationRank fromStoredOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
        }
    }

    /**
     * Sponsorable ability groups; canBestowAbility maps each grade to the groups it may grant, and
     * UNSUPPORTED covers everything that may never be sponsored.
     */
    private enum SponsorAbilityCategory {
        COMMON,
        EXTRA,
        INTRINSIC,
        MAGIC,
        RESISTANCE,
        NULLIFICATION,
        UNSUPPORTED
    }

    /**
     * CONTRACTS is keyed by receiver, so a receiver holds at most one offer and a new offer
     * replaces the old one. Summons are keyed by sponsor, invites by invited player, and
     * ACCEPTED_GROUPS maps a Regressor to its companions. None of these maps is saved; summon
     * payments survive through the escrow keys instead.
     */
    private static final Map<UUID, PendingContract> CONTRACTS = new HashMap<>();
    private static final Map<UUID, PendingSponsorSummon> PENDING_SPONSOR_SUMMONS = new HashMap<>();
    private static final Map<UUID, PendingGroupInvite> GROUP_INVITES = new HashMap<>();
    private static final Map<UUID, Set<UUID>> ACCEPTED_GROUPS = new HashMap<>();
    /**
     * Compared by identity in ensureRuntimeServer; a different server object means all four maps
     * belong to an earlier session and are dropped.
     */
    private static MinecraftServer activeRuntimeServer;
    /**
     * Game tick of the last sweep; Long.MIN_VALUE means no sweep yet, so the first
     * tickTransientRequests call always runs.
     */
    private static long lastRequestSweepTick = Long.MIN_VALUE;

    private RegressorCommand() {
    }

    /**
     * Builds one literal tree with contract, sponsor-summon, nick, incarnation, regression and
     * groupregression branches. Every handler resolves the caller with getPlayerOrException, so
     * non-player sources get a command exception, and each handler returns 1 on success or 0 via
     * fail. The incarnation "check" and "info" literals both run checkIncarnation. Ability,
     * nickname and definition arguments are greedy strings, so they take the rest of the line,
     * spaces included.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("jeremistensura")
                        .then(Commands.literal("contract")
                                .then(Commands.literal("accept").executes(ctx ->
                                        acceptContract(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("decline").executes(ctx ->
                                        declineContract(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("self")
                                        .then(Commands.argument("ability", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) ->
                                                        SharedSuggestionProvider.suggest(
                                                                List.of(
                                                                        PUBLIC_REGRESSOR_CONTRACT_ID),
                                                                builder))
                                                .executes(ctx -> issueSelfContract(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "ability")))))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("ability", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) ->
                                                        suggestOwnedAbilities(ctx.getSource().getPlayerOrException(), builder))
                                                .executes(ctx -> issueContract(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "ability")))))
                        )
                        .then(Commands.literal("sponsor-summon")
                                .then(Commands.literal("accept").executes(ctx ->
                                        acceptPlayerSponsorSummon(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("decline").executes(ctx ->
                                        declinePlayerSponsorSummon(ctx.getSource().getPlayerOrException(), true))))
                        .then(Commands.literal("nick")
                                .then(Commands.literal("rank").then(Commands.argument("rank", StringArgumentType.word())
                                        .suggests((ctx, builder) ->
                                                suggestUnlockedRanks(ctx.getSource().getPlayerOrException(), builder))
                                        .executes(ctx -> chooseDisplayedRank(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "rank")))))
                                .then(Commands.literal("sponsor")
                                        .then(Commands.argument("nickname", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) ->
                                                        suggestNicknames(ctx.getSource().getPlayerOrException(), builder))
                                                .executes(ctx -> chooseNickname(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "nickname")))))
                        )
                        .then(Commands.literal("incarnation")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("check").executes(ctx ->
                                                checkIncarnation(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("info").executes(ctx ->
                                                checkIncarnation(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("health").executes(ctx ->
                                                checkIncarnationHealth(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("location").executes(ctx ->
                                                checkIncarnationLocation(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("sponsor")
                                                .then(Commands.argument("ability", StringArgumentType.greedyString())
                                                        .suggests((ctx, builder) ->
                                                                suggestOwnedAbilities(ctx.getSource().getPlayerOrException(), builder))
                                                        .executes(ctx -> sponsorAdditionalAbility(
                                                                ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getPlayer(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "ability")))))
                                        .then(Commands.literal("scenario")
                                                .then(Commands.literal("start")
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .suggests((ctx, builder) ->
                                                                        SharedSuggestionProvider.suggest(
                                                                                HostingConfig.customScenarioNames(), builder))
                                                                .executes(ctx -> offerCustomScenarioToIncarnation(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "name")))))
                                                .then(Commands.literal("custom")
                                                        .then(Commands.argument("definition", StringArgumentType.greedyString())
                                                                .executes(ctx -> saveCustomScenarioPreset(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayer(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "definition"))))))))
                        .then(Commands.literal("regression")
                                .then(Commands.literal("regress").executes(ctx -> chooseRegression(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("refuse").executes(ctx -> refuseRegression(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("voluntary")
                                        .executes(ctx -> voluntaryRegression(ctx.getSource().getPlayerOrException()))))
                        .then(Commands.literal("groupregression")
                                .then(Commands.literal("accept").executes(ctx -> acceptGroup(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("decline").executes(ctx -> declineGroup(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> inviteGroup(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "player")))))
        );
    }

    /**
     * Lists learned skills the sponsor's current grade may bestow, converted to public IDs, plus
     * the Regressor ID only when canOfferRegressor holds, which includes the EP threshold. Skills
     * with no registry entry are skipped. The list is sorted so suggestions come in a stable
     * alphabetical order.
     */
    private static CompletableFuture<Suggestions> suggestOwnedAbilities(ServerPlayer sponsor, SuggestionsBuilder builder) {
        List<String> ids = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && id != null && canBestowAbility(sponsor, skill, id)) {
                ids.add(toPublicContractId(id));
            }
        }
        if (canOfferRegressor(sponsor)) {
            ids.add(PUBLIC_REGRESSOR_CONTRACT_ID);
        }
        ids.sort(String::compareTo);
        return SharedSuggestionProvider.suggest(ids, builder);
    }

    /**
     * Suggests every real grade whose ordinal is at or below the unlocked one; NONE is never
     * suggested, so an unawakened player gets an empty list.
     */
    private static CompletableFuture<Suggestions> suggestUnlockedRanks(
            ServerPlayer player, SuggestionsBuilder builder) {
        ConstellationRank unlocked = getUnlockedRank(player);
        List<String> ranks = new ArrayList<>();
        for (ConstellationRank rank : ConstellationRank.values()) {
            if (rank != ConstellationRank.NONE && rank.ordinal() <= unlocked.ordinal()) {
                ranks.add(rank.commandName);
            }
        }
        return SharedSuggestionProvider.suggest(ranks, builder);
    }

    /**
     * The Oldest Dream is checked first, so a player holding both skills is offered the two Dream
     * aliases rather than the Regressor alias.
     */
    private static CompletableFuture<Suggestions> suggestNicknames(
            ServerPlayer player, SuggestionsBuilder builder) {
        if (hasSkill(player, ModSkills.THE_OLDEST_DREAM.get())) {
            return SharedSuggestionProvider.suggest(
                    List.of(NICK_MOST_ANCIENT_DREAM, NICK_OLDEST_DREAM), builder);
        }
        if (hasSkill(player, ModSkills.REGRESSOR.get())) {
            return SharedSuggestionProvider.suggest(List.of(NICK_SECRETIVE_PLOTTER), builder);
        }
        return SharedSuggestionProvider.suggest(List.of(), builder);
    }

    /**
     * Self-contracts skip the pending-offer step entirely: after normalizing (trim, quotes
     * stripped, lowercase) only the public Regressor ID is accepted, and it goes straight to
     * grantDirectRegressorContract with the player as both sponsor and receiver.
     */
    private static int issueSelfContract(ServerPlayer player, String abilityText) {
        String normalized = normalizeContractText(abilityText);
        if (!normalized.equalsIgnoreCase(PUBLIC_REGRESSOR_CONTRACT_ID)) {
            return fail(player, "Self-contracts only support the exact Regressor ID: "
                    + PUBLIC_REGRESSOR_CONTRACT_ID + ".");
        }
        return grantDirectRegressorContract(player, player);
    }

    /**
     * Validates and queues a contract offer; nothing is charged here. The public Regressor ID is
     * diverted to the direct grant before any ability lookup. For other IDs the checks run in
     * order (external sponsor, grade, permanent contract, self-sponsorship, incarnation cap,
     * validateOffer, affordability), then the offer goes into CONTRACTS for the receiver to accept
     * within 60 seconds.
     */
    private static int issueContract(ServerPlayer sponsor, ServerPlayer receiver, String abilityText) {
        // Runs before any map is touched so an offer is never written into maps left over from an
        // earlier server instance.
        ensureRuntimeServer(sponsor.getServer());
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(sponsor, "Player Constellations are disabled by server config.");
        }
        if (!StarStreamManager.allowsSponsor(receiver)) {
            return fail(sponsor,
                    "That player's current Streamer Contract does not allow Constellation sponsorship.");
        }

        String normalizedContract = normalizeContractText(abilityText);
        if (normalizedContract.equalsIgnoreCase(PUBLIC_REGRESSOR_CONTRACT_ID)) {
            return grantDirectRegressorContract(sponsor, receiver);
        }

        // resolveOwnedAbility returns null for IDs with no namespace, other Regressor spellings,
        // unknown or unsupported skills, and skills the sponsor does not own; the branches below
        // pick a message for the first two cases and a general one for the rest.
        ResourceLocation abilityId = resolveOwnedAbility(sponsor, abilityText);
        if (abilityId == null) {
            String normalizedInput = normalizeContractText(abilityText);
            if (!normalizedInput.contains(":")) {
                return fail(sponsor, "Contracts now require exact namespaced skill IDs, "
                        + "for example tensura:pride or jeremistensura:reader.");
            }
            if (normalizedInput.endsWith(":regressor")) {
                return fail(sponsor, "Regressor contracts must use the exact ID "
                        + PUBLIC_REGRESSOR_CONTRACT_ID + ", and only the sponsorless holder "
                        + "of The Oldest Dream may bestow it once.");
            }
            return fail(sponsor, "You do not possess an eligible sponsored ability with that exact ID.");
        }
        boolean regressor = abilityId.equals(ModSkills.REGRESSOR.get().getRegistryName());
        boolean selfSponsorship = sponsor.getUUID().equals(receiver.getUUID());
        // hasExternalSponsor ignores a contract whose sponsor is the player themself, so only a
        // sponsor from another player or an NPC blocks sponsoring.
        if (hasExternalSponsor(sponsor)) {
            return fail(sponsor, "You cannot become a Sponsor while you have a Player or NPC Sponsor yourself.");
        }
        // Non-Regressor sponsorship needs a grade from CosmicAwakeningManager; the message shows
        // the Historical EP threshold and the story counters so the player can see what is
        // missing.
        if (!regressor && getUnlockedRank(sponsor) == ConstellationRank.NONE) {
            return fail(sponsor, "You must unlock Historical-grade before you can become a Sponsor. "
                    + "Required EP: " + Math.round(NpcSponsorManager.historicalThreshold(sponsor))
                    + "; Story progress: " + constellationStoryProgress(sponsor) + '.');
        }
        if (regressor) {
            double requirement = selfSponsorship ? REGRESSOR_SELF_EP_REQUIREMENT
                    : REGRESSOR_EP_REQUIREMENT;
            if (!meetsResource(TensuraStorages.getExistenceFrom(sponsor).getEP(), requirement)) {
                return fail(sponsor, (selfSponsorship ? "Regressor self-contract" : "Regressor")
                        + " requires at least " + Math.round(requirement)
                        + " EP. When the contract is accepted, exactly half of your current EP is sacrificed.");
            }
        }
        if (hasPermanentContract(receiver)) {
            return fail(sponsor, "That player already belongs to a permanent constellation contract.");
        }
        if (selfSponsorship && !regressor) {
            return fail(sponsor, "Self-sponsorship is only possible when The Oldest Dream offers Regressor to itself.");
        }
        if (selfSponsorship && !isLegitimateOldestDreamHolder(sponsor)) {
            return fail(sponsor, "Only a holder of The Oldest Dream may create a Regressor self-contract.");
        }
        // Cap by grade is 1, 3 or 7 incarnations (0 for NONE); acceptContract checks it again
        // because the sponsor's incarnation list can change while the offer waits.
        int maximumIncarnations = maximumIncarnations(sponsor);
        if (!regressor && !selfSponsorship && ConstellationData.incarnations(sponsor).size() >= maximumIncarnations) {
            return fail(sponsor, "Your constellation grade permits only " + maximumIncarnations + " incarnation(s).");
        }
        // validateOffer sends its own failure message to the sponsor, so this returns 0 without
        // adding another.
        if (!validateOffer(sponsor, receiver, abilityId, regressor)) return 0;

        // The cost here only tells the sponsor the price and checks affordability; acceptContract
        // computes and charges it again. Example: acquisition cost 100,000 × 5 = 500,000; with 10
        // completed quests 450,000; for a Chosen Incarnation 337,500; with the daily discount
        // 253,125.
        double cost = applyBestowalDiscounts(sponsor, receiver,
                sponsorshipCost(sponsor, abilityId, INITIAL_COST_MULTIPLIER, regressor), regressor, false);
        if (TensuraStorages.getExistenceFrom(sponsor).getEP() < cost) {
            return fail(sponsor, "You need " + Math.round(cost) + " EP to offer that contract.");
        }
        // put replaces any earlier offer to this receiver; the sponsorless flag is false because a
        // real player sponsor is recorded.
        CONTRACTS.put(receiver.getUUID(), new PendingContract(sponsor.getUUID(), abilityId,
                System.currentTimeMillis() + REQUEST_MS, false, selfSponsorship));
        NpcSponsorManager.notifyNewSponsorHand(receiver);
        ManasSkill offered = SkillAPI.getSkillRegistry().get(abilityId);
        sponsor.sendSystemMessage(Component.literal("Contract sent to "
                        + receiver.getGameProfile().getName() + " for "
                        + abilityName(offered, abilityId)
                        + ". Acceptance will cost " + Math.round(cost) + " EP. The request expires in 60 seconds.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Grants Regressor at once, with no pending offer. The sponsor must hold The Oldest Dream
     * skill right now, which is stricter than isLegitimateOldestDreamHolder. Half of the sponsor's
     * current EP is spent before the grant and put back if binding fails. With another receiver
     * the sponsor gains an incarnation and a Chosen; with themself the sponsor gives up The Oldest
     * Dream instead.
     */
    private static int grantDirectRegressorContract(ServerPlayer sponsor, ServerPlayer receiver) {
        ensureRuntimeServer(sponsor.getServer());
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(sponsor, "Player Constellations are disabled by server config.");
        }
        if (!StarStreamManager.allowsSponsor(receiver)) {
            return fail(sponsor,
                    "That player's current Streamer Contract does not allow Constellation sponsorship.");
        }
        boolean self = sponsor.getUUID().equals(receiver.getUUID());
        if (!hasSkill(sponsor, ModSkills.THE_OLDEST_DREAM.get())) {
            return fail(sponsor, "You must currently possess The Oldest Dream to grant Regressor.");
        }
        // The existence object is kept so the same instance can be halved now and restored below
        // if the grant fails.
        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(sponsor);
        double currentEp = existence.getEP();
        if (!meetsResource(currentEp, REGRESSOR_EP_REQUIREMENT)) {
            return fail(sponsor, "Regressor requires at least 20,000,000 EP.");
        }
        if (hasExternalSponsor(sponsor)) {
            return fail(sponsor, "You cannot grant Regressor while you already have another Sponsor.");
        }
        // Both branches reject a receiver who already has a permanent or NPC sponsor; they differ
        // only in the message.
        if (!self && hasPermanentContract(receiver)) {
            return fail(sponsor, "That player already has a Sponsor.");
        }
        if (self && hasPermanentContract(receiver)) {
            return fail(sponsor, "You already have a Sponsor and cannot sponsor yourself again.");
        }
        if (hasSkill(receiver, ModSkills.REGRESSOR.get())) {
            return fail(sponsor, self ? "You already possess Regressor."
                    : "That player already possesses Regressor.");
        }
        // One Regressor per sponsor, for good: the JeremisSponsoredRegressor marker written below
        // is checked in both the root data and PlayerPersisted.
        if (hasSponsoredRegressor(sponsor)) {
            return fail(sponsor, "The Oldest Dream may bestow Regressor onto only one person forever.");
        }

        // EP is halved before the grant so the cost is taken even if later steps run; for example
        // 30,000,000 EP becomes 15,000,000, and a failed grant puts back the 30,000,000 saved in
        // currentEp.
        double remainingEp = currentEp * 0.5D;
        existence.setEP(remainingEp);
        existence.markDirty();
        int granted = grantRegressor(receiver, sponsor.getUUID(), false,
                self ? "You sponsored yourself and obtained Regressor." : "The Oldest Dream granted you Regressor.");
        if (granted == 0) {
            existence.setEP(currentEp);
            existence.markDirty();
            return fail(sponsor, "Regressor failed to bind. Your EP was restored.");
        }
        // Only after a successful bind are the contract, the ability record and the sponsor's
        // one-time marker written; syncSponsorState then copies the marker into PlayerPersisted.
        establishPermanentContract(receiver, sponsor.getUUID(), ModSkills.REGRESSOR.get().getRegistryName());
        StarStreamManager.recordSponsorBreach(receiver);
        recordSponsoredAbility(receiver, ModSkills.REGRESSOR.get().getRegistryName());
        sponsor.getPersistentData().putUUID("JeremisSponsoredRegressor", receiver.getUUID());
        syncSponsorState(sponsor);
        // A different receiver becomes an incarnation and the Chosen; the sponsor's skills are
        // snapshotted before the natural-skill lock flag is set. A self-grant instead gives up The
        // Oldest Dream, releasing it as the message states.
        if (!self) {
            ConstellationData.addIncarnation(sponsor, receiver.getUUID());
            RegressorSkill.snapshotSponsorSkills(sponsor);
            sponsor.getPersistentData().putBoolean("JeremisOldestDreamNaturalSkillLocked", true);
            ConstellationData.choose(sponsor, receiver.getUUID());
            sponsor.sendSystemMessage(Component.literal(receiver.getGameProfile().getName()
                            + " became your Regressor and Chosen Incarnation. Your EP was reduced from "
                            + Math.round(currentEp) + " to " + Math.round(remainingEp) + '.')
                    .withStyle(ChatFormatting.DARK_PURPLE));
        } else {
            TheOldestDreamSkill.relinquish(sponsor,
                    Component.literal("Self-sponsorship contract"));
            sponsor.sendSystemMessage(Component.literal("You are now your own Sponsor. Your EP was reduced from "
                            + Math.round(currentEp) + " to " + Math.round(remainingEp)
                            + ", and The Oldest Dream was released back into the world.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        // The sponsor's UUID serves as both the unique key and the contributor of the
        // CONTRACT_ACCEPTED story event.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, receiver)
                .unique(sponsor.getUUID().toString()).contributor(sponsor.getUUID()).build());
        return 1;
    }

    /**
     * Shared check for offers, acceptance and additional bestowals; on failure it messages the
     * sponsor itself and returns false. The Return By Death ability is refused before anything
     * else, even on the Regressor path.
     */
    private static boolean validateOffer(ServerPlayer sponsor, ServerPlayer receiver,
                                         ResourceLocation abilityId, boolean regressor) {
        if (ReturnByDeathManager.ID.equals(abilityId)) {
            fail(sponsor, "The authority attached to this soul refuses to be separated.");
            return false;
        }
        // Regressor offers are checked against EP, genuine Oldest Dream ownership, the one-time
        // limit and the receiver not already holding Regressor; the category and grade rules below
        // do not apply to them.
        if (regressor) {
            double requirement = sponsor.getUUID().equals(receiver.getUUID())
                    ? REGRESSOR_SELF_EP_REQUIREMENT
                    : REGRESSOR_EP_REQUIREMENT;
            if (!meetsResource(TensuraStorages.getExistenceFrom(sponsor).getEP(), requirement)) {
                fail(sponsor, (sponsor.getUUID().equals(receiver.getUUID())
                        ? "Regressor self-contract"
                        : "Regressor") + " requires at least " + Math.round(requirement)
                        + " EP before the contract can be accepted.");
                return false;
            }
            if (!isLegitimateOldestDreamHolder(sponsor)) {
                fail(sponsor, "Only the legitimate holder of The Oldest Dream may bestow Regressor.");
                return false;
            }
            if (hasSponsoredRegressor(sponsor)) {
                fail(sponsor, "The Oldest Dream may bestow Regressor onto only one person forever.");
                return false;
            }
            if (hasSkill(receiver, ModSkills.REGRESSOR.get())) {
                fail(sponsor, "That player already possesses Regressor.");
                return false;
            }
            return true;
        }
        // Other abilities must fall in a sponsorable category that the sponsor's grade allows, be
        // owned by the sponsor, and be missing from the receiver.
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        if (ability == null || !isPotentialSponsorAbility(ability, abilityId)) {
            fail(sponsor, "That ability category cannot be sponsored by constellations.");
            return false;
        }
        if (!canBestowAbility(sponsor, ability, abilityId)) {
            fail(sponsor, rankRestrictionMessage(getUnlockedRank(sponsor), abilityCategory(ability, abilityId)));
            return false;
        }
        if (SkillAPI.getSkillsFrom(sponsor).getSkill(abilityId).isEmpty()) {
            fail(sponsor, "You may only sponsor abilities you personally possess.");
            return false;
        }
        if (SkillAPI.getSkillsFrom(receiver).getSkill(abilityId).isPresent()) {
            fail(sponsor, "That incarnation already possesses the selected ability.");
            return false;
        }
        return true;
    }

    /**
     * Accepts the pending offer for this receiver. The offer is removed from the map first, so any
     * failure below uses it up and the sponsor must offer again. Sponsor-backed offers are checked
     * again from scratch because the sponsor's EP, grade and contracts can change during the
     * 60-second window. EP is charged before the grant and refunded if the grant fails.
     */
    private static int acceptContract(ServerPlayer receiver) {
        ensureRuntimeServer(receiver.getServer());
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(receiver, "Player Constellations are disabled by server config.");
        }
        PendingContract pending = CONTRACTS.remove(receiver.getUUID());
        // An expired offer has already been removed by the line above, so it cannot come back.
        if (pending == null || pending.expiresAt < System.currentTimeMillis()) {
            return fail(receiver, "No valid sponsorship request remains.");
        }
        // Sponsorless offers come from the unseen Oldest Dream: no sponsor, EP or grade checks,
        // and the contract is recorded only when grantRegressor returns 1, which it also returns
        // when the receiver already holds Regressor.
        if (pending.sponsorless) {
            if (hasPermanentContract(receiver)) return fail(receiver, "You already have a permanent Sponsor.");
            int granted = grantRegressor(receiver, UNSEEN_OLDEST_DREAM_UUID, false,
                    "The unseen Oldest Dream's contract granted Regressor.");
            if (granted == 1) {
                establishPermanentContract(receiver, UNSEEN_OLDEST_DREAM_UUID, pending.abilityId);
                recordSponsoredAbility(receiver, pending.abilityId);
                StarStreamManager.recordSponsorBreach(receiver);
            }
            return granted;
        }

        // The sponsor must be online at accept time; an offline sponsor's offer is lost because it
        // was already removed.
        ServerPlayer sponsor = receiver.getServer().getPlayerList().getPlayer(pending.sponsor);
        if (sponsor == null) return fail(receiver, "The Sponsor is no longer present.");
        if (!StarStreamManager.allowsSponsor(receiver)) {
            return fail(receiver,
                    "Your current Streamer Contract does not allow Constellation sponsorship.");
        }
        boolean pendingRegressor = pending.abilityId.equals(ModSkills.REGRESSOR.get().getRegistryName());
        if (hasPermanentContract(receiver)) {
            return fail(receiver, "You already entered another permanent contract.");
        }
        if (hasExternalSponsor(sponsor)) {
            return fail(receiver, "The Sponsor has a Player or NPC Sponsor themselves and cannot create contracts.");
        }
        if (!pendingRegressor && getUnlockedRank(sponsor) == ConstellationRank.NONE) {
            return fail(receiver, "The Sponsor has not unlocked a constellation grade.");
        }
        int maximumIncarnations = maximumIncarnations(sponsor);
        if (!pendingRegressor && !pending.selfSponsorship
                && ConstellationData.incarnations(sponsor).size() >= maximumIncarnations) {
            return fail(receiver, "The Sponsor has already reached the " + maximumIncarnations
                    + "-incarnation limit for their constellation grade.");
        }
        boolean regressor = pendingRegressor;
        if (!validateOffer(sponsor, receiver, pending.abilityId, regressor)) {
            return fail(receiver, "The hidden offer is no longer valid.");
        }
        // Decided before charging but used up only after a successful grant, so a failed bind
        // keeps the daily discount for later.
        boolean useDailyDiscount = !regressor
                && getUnlockedRank(sponsor).ordinal() >= ConstellationRank.NARRATIVE.ordinal()
                && ConstellationData.hasDailyBestowalDiscount(sponsor);
        // Same formula as at offer time, computed again on the sponsor's current state;
        // applyBestowalDiscounts includes the daily discount under the same grade-and-availability
        // condition as useDailyDiscount.
        double cost = applyBestowalDiscounts(sponsor, receiver,
                sponsorshipCost(sponsor, pending.abilityId, INITIAL_COST_MULTIPLIER, regressor),
                regressor, false);
        var sponsorExistence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(sponsor);
        double previousEp = sponsorExistence.getEP();
        if (previousEp < cost) {
            return fail(receiver, "The Sponsor can no longer afford the contract.");
        }
        // EP is taken first and previousEp is restored if grantSponsoredAbility returns 0, so the
        // sponsor never keeps paying for a grant that failed.
        sponsorExistence.setEP(previousEp - cost);
        sponsorExistence.markDirty();
        int result = grantSponsoredAbility(receiver, sponsor, pending.abilityId, regressor, false);
        if (result == 0) {
            sponsorExistence.setEP(previousEp);
            sponsorExistence.markDirty();
            return fail(receiver, "The contract failed to bind and the Sponsor's EP was refunded.");
        }
        if (useDailyDiscount) {
            ConstellationData.consumeDailyBestowalDiscount(sponsor);
        }
        establishPermanentContract(receiver, sponsor.getUUID(), pending.abilityId);
        StarStreamManager.recordSponsorBreach(receiver);
        // A self-sponsorship records the contract but does not count the player as their own
        // incarnation.
        if (!pending.selfSponsorship) {
            ConstellationData.addIncarnation(sponsor, receiver.getUUID());
        }
        recordSponsoredAbility(receiver, pending.abilityId);
        if (regressor) {
            finishRegressorSponsorship(sponsor, receiver, pending.selfSponsorship);
        }
        receiver.sendSystemMessage(Component.literal("The permanent contract was accepted. "
                        + displaySponsor(sponsor, true) + " bestowed "
                        + abilityName(SkillAPI.getSkillRegistry().get(pending.abilityId), pending.abilityId)
                        + " upon you at no cost.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        sponsor.sendSystemMessage(Component.literal(receiver.getGameProfile().getName()
                        + " accepted your permanent contract. You spent "
                        + Math.round(cost) + " EP.").withStyle(ChatFormatting.DARK_PURPLE));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.CONTRACT_ACCEPTED, receiver).unique(sponsor.getUUID().toString())
                .contributor(sponsor.getUUID()).build());
        return 1;
    }

    /**
     * True only for a live, sponsorless Regressor offer; expired entries stay in the map until
     * pruned but report false here.
     */
    public static boolean hasOldestDreamOffer(ServerPlayer player) {
        if (player == null) return false;
        PendingContract pending = CONTRACTS.get(player.getUUID());
        return pending != null && pending.sponsorless
                && pending.expiresAt >= System.currentTimeMillis()
                && pending.abilityId.equals(ModSkills.REGRESSOR.get().getRegistryName());
    }

    public static boolean hasPendingSponsorOffer(ServerPlayer player) {
        if (player == null) return false;
        PendingContract pending = CONTRACTS.get(player.getUUID());
        return pending != null && pending.expiresAt >= System.currentTimeMillis();
    }

    /**
     * The label falls back to "Unknown Sponsor" with no live offer and "Offline Player
     * Constellation" when the offering player is not online.
     */
    public static String pendingSponsorOfferName(ServerPlayer player) {
        if (!hasPendingSponsorOffer(player)) return "Unknown Sponsor";
        PendingContract pending = CONTRACTS.get(player.getUUID());
        if (pending.sponsorless) return "The Oldest Dream";
        ServerPlayer sponsor = player.getServer() == null ? null
                : player.getServer().getPlayerList().getPlayer(pending.sponsor);
        return sponsor == null ? "Offline Player Constellation" : displaySponsor(sponsor, true);
    }

    /**
     * The wrappers check first so an expired or missing offer gets its own message; the Oldest
     * Dream pair also refuses to act on an offer from a player sponsor.
     */
    public static int acceptPendingSponsorOffer(ServerPlayer player) {
        return hasPendingSponsorOffer(player)
                ? acceptContract(player)
                : fail(player, "That Sponsor offer is no longer available.");
    }

    public static int declinePendingSponsorOffer(ServerPlayer player) {
        return hasPendingSponsorOffer(player)
                ? declineContract(player)
                : fail(player, "That Sponsor offer is no longer available.");
    }

    public static int acceptOldestDreamOffer(ServerPlayer player) {
        return hasOldestDreamOffer(player)
                ? acceptContract(player)
                : fail(player, "The Oldest Dream offer is no longer available.");
    }

    public static int declineOldestDreamOffer(ServerPlayer player) {
        return hasOldestDreamOffer(player)
                ? declineContract(player)
                : fail(player, "The Oldest Dream offer is no longer available.");
    }

    /**
     * Completes a Regressor contract after the grant. The self branch needs both the flag and
     * matching UUIDs; it writes the one-time marker and gives up The Oldest Dream. Otherwise the
     * sponsor's skills are snapshotted, the natural-skill lock and marker are set, and the
     * receiver becomes the Chosen Incarnation.
     */
    private static void finishRegressorSponsorship(ServerPlayer sponsor, ServerPlayer receiver,
                                                   boolean selfSponsorship) {
        if (selfSponsorship && sponsor.getUUID().equals(receiver.getUUID())) {
            sponsor.getPersistentData().putUUID("JeremisSponsoredRegressor", receiver.getUUID());
            syncSponsorState(sponsor);
            TheOldestDreamSkill.relinquish(receiver,
                    Component.literal("Self-sponsorship contract"));
            receiver.sendSystemMessage(Component.literal(
                            "The Oldest Dream was surrendered to create your own Regression contract.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        RegressorSkill.snapshotSponsorSkills(sponsor);
        sponsor.getPersistentData().putBoolean("JeremisOldestDreamNaturalSkillLocked", true);
        sponsor.getPersistentData().putUUID("JeremisSponsoredRegressor", receiver.getUUID());
        syncSponsorState(sponsor);
        ConstellationData.choose(sponsor, receiver.getUUID());
        sponsor.sendSystemMessage(Component.literal(
                        "Your Regressor is automatically marked as your Chosen Incarnation.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Removes the offer whether or not it has expired; the sponsor is told only for a player offer
     * that did not come from the receiver themself.
     */
    private static int declineContract(ServerPlayer receiver) {
        ensureRuntimeServer(receiver.getServer());
        PendingContract pending = CONTRACTS.remove(receiver.getUUID());
        if (pending == null) return fail(receiver, "No sponsorship request was pending.");
        receiver.sendSystemMessage(Component.literal("The sponsorship request was declined.")
                .withStyle(ChatFormatting.GRAY));
        if (!pending.sponsorless && !pending.sponsor.equals(receiver.getUUID())) {
            ServerPlayer sponsor = receiver.getServer().getPlayerList().getPlayer(pending.sponsor);
            if (sponsor != null) {
                sponsor.sendSystemMessage(Component.literal("The prospective incarnation declined the contract.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        return 1;
    }

    /**
     * Three routes: creative players get Regressor at once, recorded under their existing sponsor
     * or themselves; Oldest Dream holders go through issueContract with the public ID, which
     * reaches the direct self-grant; everyone else in true single player sees progress toward the
     * random offer. Returns 1 once the EP threshold is met even though no skill is granted then.
     */
    public static int obtainRegressor(ServerPlayer player) {
        if (player.isCreative()) {
            UUID sponsorId = getPermanentSponsor(player).orElse(player.getUUID());
            int result = grantRegressor(player, sponsorId, true,
                    "Creative acquisition granted Regressor immediately.");
            if (result == 1) {
                if (getPermanentSponsor(player).isEmpty()) {
                    establishPermanentContract(player, sponsorId, ModSkills.REGRESSOR.get().getRegistryName());
                }
                recordSponsoredAbility(player, ModSkills.REGRESSOR.get().getRegistryName());
            }
            return result;
        }
        // The progress line uses maximum EP, while the Oldest Dream branch below checks current
        // EP.
        double ep = EnergyHelper.getMaxEP(player);
        if (isLegitimateOldestDreamHolder(player)) {
            double currentEp = TensuraStorages.getExistenceFrom(player).getEP();
            if (!meetsResource(currentEp, REGRESSOR_SELF_EP_REQUIREMENT)) {
                return fail(player, "The Oldest Dream self-contract requires at least "
                        + Math.round(REGRESSOR_SELF_EP_REQUIREMENT) + " EP.");
            }
            return issueContract(player, player, PUBLIC_REGRESSOR_CONTRACT_ID);
        }
        if (!isTrueSinglePlayerWorld(player)) {
            return fail(player, "Survival acquisition without The Oldest Dream or a player Sponsor is only available in true single player.");
        }
        player.sendSystemMessage(Component.literal("Regressor acquisition progress:")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(progressLine("Reach 5,000,000 EP", ep, HISTORICAL_EP_REQUIREMENT));
        player.sendSystemMessage(Component.literal("After reaching the requirement, The Oldest Dream has a 1% chance each minute to offer a contract in true single player only.")
                .withStyle(ep >= HISTORICAL_EP_REQUIREMENT ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        return ep >= HISTORICAL_EP_REQUIREMENT ? 1 : 0;
    }

    /**
     * Per-player tick. Escrow reconciliation runs before the config check so interrupted summons
     * are refunded even while Constellations are disabled. The rest then syncs sponsor markers,
     * re-applies the contract owner, restores sponsored abilities, re-indexes incarnations, rolls
     * single-player offers, ticks cosmic status and clears pending removals for this player as a
     * sponsor.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        ensureRuntimeServer(player.getServer());
        tickTransientRequests(player.getServer());
        reconcileSummonEscrow(player);
        if (!FeatureConfig.playerConstellationsEnabled()) return;
        syncSponsorState(player);
        enforcePermanentContractOwner(player);
        enforceSponsoredAbilities(player);
        indexExistingPermanentContract(player);
        tickSingleplayerContractOffer(player);
        tickConstellationStatus(player);
        processPendingContractRemovals(player);
    }
    /**
     * A null server is ignored; a new server instance clears all transient maps and resets the
     * sweep tick, so nothing from an earlier session carries over.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) return;
        CONTRACTS.clear();
        PENDING_SPONSOR_SUMMONS.clear();
        GROUP_INVITES.clear();
        ACCEPTED_GROUPS.clear();
        lastRequestSweepTick = Long.MIN_VALUE;
        activeRuntimeServer = server;
    }
    /**
     * Called from every player's tick, but the tick guard lets expired entries be pruned and
     * summons processed only once per overworld game tick.
     */
    private static void tickTransientRequests(MinecraftServer server) {
        if (server == null) return;
        long nowTick = server.overworld().getGameTime();
        if (lastRequestSweepTick == nowTick) return;
        lastRequestSweepTick = nowTick;
        pruneExpiredRequests();
        tickPendingSponsorSummons(server);
    }

    /**
     * Expiry is strict: an entry whose expiresAt equals now survives this sweep. Summons are not
     * pruned here because they need refunds, handled in tickPendingSponsorSummons.
     */
    private static void pruneExpiredRequests() {
        long now = System.currentTimeMillis();
        CONTRACTS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        GROUP_INVITES.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
    }
    /**
     * Mirrors the live summon into the incarnation's saved data; if the in-memory map is lost
     * (restart or server change) the escrow no longer matches anything and reconcileSummonEscrow
     * refunds it.
     */
    private static void storeSummonEscrow(ServerPlayer incarnation, PendingSponsorSummon pending) {
        if (incarnation == null || pending == null) return;
        CompoundTag data = getPersistedData(incarnation);
        data.putUUID(PD_PENDING_SUMMON_SPONSOR, pending.sponsor());
        data.putDouble(PD_PENDING_SUMMON_COST, pending.probabilityCost());
        savePersistedData(incarnation, data);
    }

    /**
     * Returns early when neither key exists, so a player without escrow does not have their data
     * rewritten.
     */
    private static void clearSummonEscrow(ServerPlayer incarnation) {
        if (incarnation == null) return;
        CompoundTag data = getPersistedData(incarnation);
        if (!data.contains(PD_PENDING_SUMMON_COST)
                && !data.hasUUID(PD_PENDING_SUMMON_SPONSOR)) return;
        data.remove(PD_PENDING_SUMMON_SPONSOR);
        data.remove(PD_PENDING_SUMMON_COST);
        savePersistedData(incarnation, data);
    }

    /**
     * An escrow with a matching live request (same incarnation, cost within 0.01) is left alone.
     * Anything else counts as interrupted: a live entry for this incarnation is dropped, the
     * escrow is cleared first so a refund cannot repeat, and a finite cost in (0, 1e12] is
     * refunded. Example: after a restart the map is empty, so a 200,000 escrow is refunded on the
     * next tick.
     */
    private static void reconcileSummonEscrow(ServerPlayer incarnation) {
        CompoundTag data = getPersistedData(incarnation);
        if (!data.hasUUID(PD_PENDING_SUMMON_SPONSOR)
                || !data.contains(PD_PENDING_SUMMON_COST, Tag.TAG_DOUBLE)) return;
        UUID sponsorId = data.getUUID(PD_PENDING_SUMMON_SPONSOR);
        double cost = data.getDouble(PD_PENDING_SUMMON_COST);
        PendingSponsorSummon live = PENDING_SPONSOR_SUMMONS.get(sponsorId);
        if (live != null
                && live.incarnation().equals(incarnation.getUUID())
                && Double.isFinite(cost)
                && Math.abs(live.probabilityCost() - cost) <= 0.01D) {
            return;
        }
        if (live != null && live.incarnation().equals(incarnation.getUUID())) {
            PENDING_SPONSOR_SUMMONS.remove(sponsorId);
        }
        clearSummonEscrow(incarnation);
        if (Double.isFinite(cost) && cost > 0.0D && cost <= 1.0E12D) {
            ConstellationData.addProbabilityRaw(incarnation, cost);
            incarnation.sendSystemMessage(Component.literal(
                            "An interrupted player-Sponsor summon request was recovered. Your prepaid Probability was refunded.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Re-adds the incarnation to its online sponsor's list on every tick, so sponsor-side data
     * follows the incarnation's own record; a self-sponsored contract is skipped.
     */
    private static void indexExistingPermanentContract(ServerPlayer incarnation) {
        Optional<UUID> sponsorId = getPermanentSponsor(incarnation);
        if (sponsorId.isEmpty() || incarnation.getServer() == null) return;
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId.get());
        if (sponsor != null && !sponsor.getUUID().equals(incarnation.getUUID())) {
            ConstellationData.addIncarnation(sponsor, incarnation.getUUID());
        }
    }

    /**
     * Runs with the ticking player as the possible sponsor and scans every online player for a
     * removal marker naming it, removing that incarnation and the marker.
     */
    private static void processPendingContractRemovals(ServerPlayer sponsor) {
        if (sponsor.getServer() == null) return;
        for (ServerPlayer formerIncarnation : sponsor.getServer().getPlayerList().getPlayers()) {
            CompoundTag data = getPersistedData(formerIncarnation);
            if (!data.hasUUID(PD_PENDING_SPONSOR_REMOVAL)
                    || !sponsor.getUUID().equals(data.getUUID(PD_PENDING_SPONSOR_REMOVAL))) {
                continue;
            }
            ConstellationData.removeIncarnation(sponsor, formerIncarnation.getUUID());
            data.remove(PD_PENDING_SPONSOR_REMOVAL);
            savePersistedData(formerIncarnation, data);
        }
    }

    /**
     * Creates a sponsorless Regressor offer for the player after the paid-service check; the
     * sponsor field is filled with the player's own UUID, but acceptContract does not read it for
     * sponsorless offers.
     */
    public static int forceNpcRegressorOffer(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        ensureRuntimeServer(player.getServer());
        if (!PaidServiceManager.requireActive(
                player, "The Oldest Dream Regressor offer")) {
            return 0;
        }
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(player, "Player Constellations are disabled by server config.");
        }
        if (hasSkill(player, ModSkills.REGRESSOR.get())) {
            return fail(player, "That player already possesses Regressor.");
        }
        if (hasPermanentContract(player)) {
            return fail(player, "That player already has a permanent Sponsor.");
        }
        CONTRACTS.put(player.getUUID(), new PendingContract(player.getUUID(),
                ModSkills.REGRESSOR.get().getRegistryName(),
                System.currentTimeMillis() + REQUEST_MS, true, false));
        NpcSponsorManager.notifyNewSponsorHand(player);
        return 1;
    }

    /**
     * Once per minute of game time (1200 ticks at 20 per second) an eligible single-player gets a
     * 1-in-100 roll for a sponsorless Regressor offer. The first eligible tick only records a
     * starting time, since getLong gives 0 for a missing key. Dropping below the EP threshold
     * deletes the timestamp, so the wait starts over.
     */
    public static void tickSingleplayerContractOffer(ServerPlayer player) {
        if (!isTrueSinglePlayerWorld(player) || player.isCreative()) return;
        if (hasSkill(player, ModSkills.REGRESSOR.get()) || hasPermanentContract(player)) return;
        if (hasSkill(player, ModSkills.THE_OLDEST_DREAM.get())) return;
        if (EnergyHelper.getMaxEP(player) < HISTORICAL_EP_REQUIREMENT) {
            player.getPersistentData().remove(PD_SINGLEPLAYER_LAST_ROLL);
            return;
        }
        long now = player.level().getGameTime();
        long last = player.getPersistentData().getLong(PD_SINGLEPLAYER_LAST_ROLL);
        if (last == 0L) {
            player.getPersistentData().putLong(PD_SINGLEPLAYER_LAST_ROLL, now);
            return;
        }
        if (now - last < 1200L) return;
        // The timestamp is updated before the live-offer check, so a minute spent while an offer
        // is pending still counts as a used roll.
        player.getPersistentData().putLong(PD_SINGLEPLAYER_LAST_ROLL, now);
        PendingContract existing = CONTRACTS.get(player.getUUID());
        if (existing != null && existing.expiresAt >= System.currentTimeMillis()) return;
        if (existing != null) CONTRACTS.remove(player.getUUID());
        if (player.getRandom().nextInt(100) != 0) return;
        CONTRACTS.put(player.getUUID(), new PendingContract(player.getUUID(),
                ModSkills.REGRESSOR.get().getRegistryName(),
                System.currentTimeMillis() + REQUEST_MS, true, false));
        NpcSponsorManager.notifyNewSponsorHand(player);
    }

    private static void tickConstellationStatus(ServerPlayer player) {
        CosmicAwakeningManager.tick(player);
    }

    /**
     * The display button runs its command at once (RUN_COMMAND), while the alias button only fills
     * the chat box (SUGGEST_COMMAND) so the player can type the alias. Historical gets a
     * first-alias prompt; higher grades are told one change is allowed.
     */
    private static void sendRankAscensionMessage(ServerPlayer player,
                                                 ConstellationRank rank) {
        Component displayRank = Component.literal(" [DISPLAY THIS RANK]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND,
                                "/jeremistensura nick rank " + rank.commandName)));
        Component choose = Component.literal(" [CHOOSE ALIAS]")
                .withStyle(style -> style.withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND,
                                "/jeremistensura nick sponsor ")));
        String text = rank == ConstellationRank.HISTORICAL
                ? "You have ascended to the status of a Historical-grade Constellation. "
                + "Please choose your alias."
                : "You have ascended to the status of a " + rank.displayName
                + " Constellation. You may change your alias once for this new grade.";
        player.sendSystemMessage(Component.literal(text)
                .withStyle(rank == ConstellationRank.MYTHICAL
                        ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE)
                .append(choose)
                .append(displayRank));
    }

    private static boolean meetsConstellationStoryRequirement(ServerPlayer player) {
        return CosmicAwakeningManager.isAwakened(player);
    }

    /**
     * The counts come from CosmicAwakeningManager; the denominators 10, 1, 5 and 10 are fixed text
     * in this message only.
     */
    private static String constellationStoryProgress(ServerPlayer player) {
        CosmicAwakeningManager.Requirements requirement =
                CosmicAwakeningManager.requirements(player);
        return requirement.completedStories()
                + "/10 Stories, " + requirement.mythicalStories()
                + "/1 Mythical or " + requirement.legendaryStories()
                + "/5 Legendary, and " + requirement.foreignFragments()
                + "/10 foreign fragments";
    }

    /**
     * Grades other than HISTORICAL, NARRATIVE and MYTHICAL map to NONE.
     */
    private static ConstellationRank reachedRank(ServerPlayer player) {
        return switch (CosmicAwakeningManager.grade(player)) {
            case HISTORICAL -> ConstellationRank.HISTORICAL;
            case NARRATIVE -> ConstellationRank.NARRATIVE;
            case MYTHICAL -> ConstellationRank.MYTHICAL;
            default -> ConstellationRank.NONE;
        };
    }

    /**
     * Unlocked and displayed grade both come from reachedRank; the stored display-rank key is not
     * read back, so the shown grade always equals the current grade.
     */
    private static ConstellationRank getUnlockedRank(ServerPlayer player) {
        return reachedRank(player);
    }

    private static ConstellationRank getDisplayedRank(ServerPlayer player) {
        return getUnlockedRank(player);
    }
    /**
     * Accepts only the grade the player currently holds; any other valid grade is refused with the
     * current grade named, and NONE or unknown text is refused first.
     */
    private static int chooseDisplayedRank(ServerPlayer player, String requested) {
        ConstellationRank selected = ConstellationRank.fromCommand(requested);
        if (selected == ConstellationRank.NONE) {
            return fail(player, "Choose historical-grade, narrative-grade, or mythical-grade.");
        }
        ConstellationRank unlocked = getUnlockedRank(player);
        if (selected != unlocked) {
            double required = selected == ConstellationRank.HISTORICAL
                    ? NpcSponsorManager.historicalThreshold(player)
                    : selected.requiredEp;
            return fail(player, "The displayed cosmic grade always follows your current highest "
                    + "grade (" + (unlocked == ConstellationRank.NONE
                    ? "unawakened" : unlocked.displayName) + ").");
        }
        CompoundTag data = getPersistedData(player);
        data.putString(PD_CONSTELLATION_DISPLAY_RANK, selected.commandName);
        savePersistedData(player, data);
        player.sendSystemMessage(Component.literal("Your displayed constellation rank is now "
                        + selected.displayName + ". Your actual sponsorship permissions are unchanged.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }
    /**
     * Sets the one permanent alias per grade. Awakened players are handed to
     * CosmicAwakeningManager.chooseMythicalModifier and none of the checks below run. Otherwise it
     * checks the grade gate, the per-grade change limit, text format, skill-holder rules and
     * uniqueness, then saves to the player's data and to the alias file.
     */
    private static int chooseNickname(ServerPlayer player, String requested) {
        if (CosmicAwakeningManager.isAwakened(player)) {
            return CosmicAwakeningManager.chooseMythicalModifier(player, requested);
        }
        ConstellationRank unlocked = getUnlockedRank(player);
        if (unlocked == ConstellationRank.NONE) {
            return fail(player, "A constellation alias requires Historical-grade. Required EP: " + Math.round(NpcSponsorManager.historicalThreshold(player)) + ".");
        }
        CompoundTag data = getPersistedData(player);
        // A missing rank key reads as 0. An existing alias set at grade ordinal 1 (Historical) can
        // be changed once the player unlocks ordinal 2 (Narrative), but not again until ordinal 3.
        int chosenAtRank = data.contains(PD_CONSTELLATION_NICK_RANK, Tag.TAG_INT)
                ? data.getInt(PD_CONSTELLATION_NICK_RANK) : 0;
        if (data.contains(PD_CONSTELLATION_NICK) && chosenAtRank >= unlocked.ordinal()) {
            return fail(player, "Your constellation alias is already "
                    + data.getString(PD_CONSTELLATION_NICK)
                    + ". You may change it again after reaching a higher constellation grade.");
        }
        // Removes one leading and one trailing double quote, then rejects blank input and the
        // literal placeholder word.
        String nickname = requested == null ? "" : requested.trim().replaceAll("^\"|\"$", "");
        if (nickname.isBlank()) {
            return fail(player, "Use /jeremistensura nick sponsor <alias>. "
                    + "Example: /jeremistensura nick sponsor Abyssal Witness");
        }
        if (nickname.equalsIgnoreCase("Sponsornickname")) {
            return fail(player, "Replace Sponsornickname with the permanent alias you actually want to use.");
        }
        // Example: "Abyssal Witness" (15 characters, letters and a space) passes; "Ab" is too
        // short and "Star*Eater" fails the character class.
        if (nickname.length() < 3 || nickname.length() > 40
                || !nickname.matches("[A-Za-z0-9 _'\\-]+")) {
            return fail(player, "Aliases must be 3-40 characters and may contain letters, numbers, spaces, apostrophes, underscores, and hyphens.");
        }
        // Oldest Dream holders may pick only the two Dream aliases, stored in their canonical
        // case; a Regressor may type either plotter name but always gets NICK_SECRETIVE_PLOTTER;
        // everyone else is barred from the reserved names.
        if (hasSkill(player, ModSkills.THE_OLDEST_DREAM.get())) {
            nickname = canonicalChoice(nickname, NICK_MOST_ANCIENT_DREAM, NICK_OLDEST_DREAM);
            if (nickname == null) {
                return fail(player,
                        "The Oldest Dream may only choose 'The Most Ancient Dream' or 'The Oldest Dream'.");
            }
        } else if (hasSkill(player, ModSkills.REGRESSOR.get())) {
            if (!nickname.equalsIgnoreCase("The Great Plotter")
                    && !nickname.equalsIgnoreCase(NICK_SECRETIVE_PLOTTER)) {
                return fail(player, "A Regressor may only choose '"
                        + NICK_SECRETIVE_PLOTTER + "'.");
            }
            nickname = NICK_SECRETIVE_PLOTTER;
        } else if (RESERVED_NICKS.contains(nickname.toLowerCase(Locale.ROOT))) {
            return fail(player, "That alias is reserved for the matching singular skill holder.");
        }
        // Checked after holder rules, so even a reserved alias is refused if another player
        // already owns it.
        if (isNicknameTaken(player, nickname)) {
            return fail(player, "Another Constellation already uses the alias '"
                    + nickname + "'. Choose a unique alias.");
        }
        // Recorded before writing so the message can tell a first alias from a change.
        boolean changed = data.contains(PD_CONSTELLATION_NICK);
        data.putString(PD_CONSTELLATION_NICK, nickname);
        data.putInt(PD_CONSTELLATION_NICK_RANK, unlocked.ordinal());
        savePersistedData(player, data);
        registerNickname(player, nickname);
        player.sendSystemMessage(Component.literal(
                        (changed ? "Your constellation alias changed to: "
                                : "Your permanent constellation alias is now: ") + nickname)
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Case-insensitive and trimmed, ignoring the player's own entry: the alias file is checked
     * first, then the saved alias of every online player, so offline players are covered only
     * through the file.
     */
    private static boolean isNicknameTaken(ServerPlayer player, String nickname) {
        if (player.getServer() == null || nickname == null) return false;
        String normalized = nickname.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<UUID, String> entry : loadAliasRegistry().entrySet()) {
            if (!entry.getKey().equals(player.getUUID())
                    && entry.getValue().trim().toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
            if (other.getUUID().equals(player.getUUID())) continue;
            CompoundTag otherData = getPersistedData(other);
            if (otherData.contains(PD_CONSTELLATION_NICK)
                    && otherData.getString(PD_CONSTELLATION_NICK).trim()
                    .toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads lines of the form UUID=alias, skipping blanks, '#' comments and lines without a key
     * before '='. The whole loop is inside one try, so a malformed UUID stops reading and the
     * aliases parsed so far are returned. A later line for the same UUID overwrites an earlier
     * one.
     */
    private static Map<UUID, String> loadAliasRegistry() {
        Map<UUID, String> aliases = new LinkedHashMap<>();
        try {
            if (!Files.isRegularFile(ALIAS_REGISTRY_PATH)) return aliases;
            for (String raw : Files.readAllLines(ALIAS_REGISTRY_PATH, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isBlank() || line.startsWith("#")) continue;
                int equals = line.indexOf('=');
                if (equals <= 0) continue;
                UUID id = UUID.fromString(line.substring(0, equals).trim());
                String alias = line.substring(equals + 1).trim();
                if (!alias.isBlank()) aliases.put(id, alias);
            }
        } catch (Exception ignored) {
        }
        return aliases;
    }

    /**
     * Rewrites the whole file with a header line, dropping blank aliases; any I/O error is
     * swallowed, so a failed write leaves the player's stored alias but not a file entry.
     */
    private static void saveAliasRegistry(Map<UUID, String> aliases) {
        try {
            Files.createDirectories(ALIAS_REGISTRY_PATH.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Jeremi's Tensura player Constellation aliases. Do not duplicate aliases.");
            for (Map.Entry<UUID, String> entry : aliases.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isBlank()) {
                    lines.add(entry.getKey() + "=" + entry.getValue().trim());
                }
            }
            Files.write(ALIAS_REGISTRY_PATH, lines, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /**
     * Read-modify-write of the whole file, replacing any earlier alias for this player.
     */
    private static void registerNickname(ServerPlayer player, String nickname) {
        Map<UUID, String> aliases = loadAliasRegistry();
        aliases.put(player.getUUID(), nickname.trim());
        saveAliasRegistry(aliases);
    }

    /**
     * Returns the constant's own spelling, so "the oldest dream" is stored as "The Oldest Dream";
     * null means neither choice matched.
     */
    private static String canonicalChoice(String requested, String first, String second) {
        if (requested.equalsIgnoreCase(first)) return first;
        if (requested.equalsIgnoreCase(second)) return second;
        return null;
    }
    /**
     * Requires a grade and a verified incarnation before handing the named scenario to
     * HostingConfig, which produces the result.
     */
    private static int offerCustomScenarioToIncarnation(ServerPlayer sponsor,
                                                         ServerPlayer target, String name) {
        if (getUnlockedRank(sponsor) == ConstellationRank.NONE) {
            return fail(sponsor, "You must unlock Historical-grade before offering Sponsor scenarios.");
        }
        if (!isIncarnationOf(sponsor, target)) {
            return fail(sponsor, "That player is not your permanent incarnation.");
        }
        return HostingConfig.offerCustomScenario(sponsor, target, name);
    }

    /**
     * The target is used only for the incarnation check; the definition is parsed by HostingConfig
     * under the sponsor's command source.
     */
    private static int saveCustomScenarioPreset(ServerPlayer sponsor,
                                                ServerPlayer target, String definition) {
        if (getUnlockedRank(sponsor) == ConstellationRank.NONE) {
            return fail(sponsor,
                    "You must unlock Historical-grade before saving Sponsor scenario presets.");
        }
        if (!isIncarnationOf(sponsor, target)) {
            return fail(sponsor, "That player is not your permanent incarnation.");
        }
        return HostingConfig.createPlayerCustomScenarioFromCommand(
                sponsor.createCommandSourceStack(), definition);
    }

    /**
     * Expired summons are always removed from the map. An online incarnation is refunded now; an
     * offline one keeps its escrow, which reconcileSummonEscrow refunds on their next tick because
     * the live entry is gone.
     */
    private static void tickPendingSponsorSummons(MinecraftServer server) {
        if (PENDING_SPONSOR_SUMMONS.isEmpty() || server == null) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, PendingSponsorSummon>> iterator =
                PENDING_SPONSOR_SUMMONS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingSponsorSummon pending = iterator.next().getValue();
            if (pending.expiresAt() >= now) continue;
            ServerPlayer incarnation = server.getPlayerList().getPlayer(pending.incarnation());
            iterator.remove();
            ServerPlayer sponsor = server.getPlayerList().getPlayer(pending.sponsor());
            if (incarnation != null) {
                refundSummonRequest(incarnation, pending,
                        "Your player-Sponsor summon request expired. The Probability cost was refunded.");
            }
            if (sponsor != null) sponsor.sendSystemMessage(Component.literal("An incarnation summon request expired and was refunded.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Charges Probability up front and sends the sponsor clickable accept and decline buttons. The
     * unseen Oldest Dream, offline sponsors and unverified contracts are refused first. Cost is
     * max(25,000, 100,000 × max(1, grade ordinal)): 100,000 for NONE or Historical, 200,000 for
     * Narrative, 300,000 for Mythical.
     */
    public static int requestPlayerSponsorSummon(ServerPlayer incarnation) {
        ensureRuntimeServer(incarnation.getServer());
        Optional<UUID> sponsorId = getPermanentSponsor(incarnation);
        if (sponsorId.isEmpty()) return fail(incarnation, "You do not have a player Constellation Sponsor to summon.");
        if (sponsorId.get().equals(UNSEEN_OLDEST_DREAM_UUID)) return fail(incarnation, "The unseen Oldest Dream cannot be physically summoned.");
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId.get());
        if (sponsor == null) return fail(incarnation, "Your player Sponsor is not online.");
        if (!isIncarnationOf(sponsor, incarnation)) return fail(incarnation, "Your Sponsor contract could not be verified.");
        double cost = Math.max(25_000.0D, 100_000.0D * Math.max(1, getUnlockedRank(sponsor).ordinal()));
        if (ConstellationData.probability(incarnation) < cost) return fail(incarnation, "Summoning your player Sponsor requires " + Math.round(cost) + " Probability. You have " + Math.round(ConstellationData.probability(incarnation)) + '.');
        // One request per sponsor: an older one from an online incarnation is replaced and
        // refunded, but if that incarnation is offline the new request is refused so the old
        // refund is not lost.
        PendingSponsorSummon existing = PENDING_SPONSOR_SUMMONS.get(sponsor.getUUID());
        if (existing != null) {
            ServerPlayer previousIncarnation = incarnation.getServer().getPlayerList().getPlayer(existing.incarnation());
            if (previousIncarnation == null) {
                return fail(incarnation, "Your Sponsor has an older summon request waiting for its incarnation to return so the cost can be refunded.");
            }
            PENDING_SPONSOR_SUMMONS.remove(sponsor.getUUID());
            refundSummonRequest(previousIncarnation, existing, "Your previous summon request was replaced and refunded.");
        }
        // The amount paid is measured as before minus after, so the escrow holds what was actually
        // removed; a non-finite or higher result rolls Probability back to its earlier value and
        // aborts.
        double probabilityBefore = ConstellationData.probability(incarnation);
        ConstellationData.addProbability(incarnation, -cost);
        double probabilityAfter = ConstellationData.probability(incarnation);
        if (!Double.isFinite(probabilityAfter) || probabilityAfter > probabilityBefore) {
            ConstellationData.setProbability(incarnation, probabilityBefore);
            return fail(incarnation, "The summon Probability payment could not be verified.");
        }
        double probabilityPaid = probabilityBefore - probabilityAfter;
        PendingSponsorSummon pending = new PendingSponsorSummon(
                incarnation.getUUID(), sponsor.getUUID(), probabilityPaid,
                System.currentTimeMillis() + REQUEST_MS);
        PENDING_SPONSOR_SUMMONS.put(sponsor.getUUID(), pending);
        // Escrow is written only after the map entry exists, so reconcileSummonEscrow finds a
        // matching live request and keeps it.
        storeSummonEscrow(incarnation, pending);
        Component accept = Component.literal("[ACCEPT]")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/jeremistensura sponsor-summon accept")));
        Component decline = Component.literal(" [DECLINE]")
                .withStyle(style -> style.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/jeremistensura sponsor-summon decline")));
        sponsor.sendSystemMessage(Component.literal(incarnation.getGameProfile().getName()
                        + " is trying to summon you to their location. ")
                .withStyle(ChatFormatting.LIGHT_PURPLE).append(accept).append(decline));
        incarnation.sendSystemMessage(Component.literal("Summon request sent to "
                        + sponsor.getGameProfile().getName() + ". If declined, your Probability is refunded.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * With the incarnation offline the request stays pending so a later expiry can refund them.
     * Expired or no-longer-bound requests are refunded and refused. On success the escrow is
     * cleared without refund, keeping the payment, and the sponsor is moved to the incarnation's
     * level, position and facing.
     */
    private static int acceptPlayerSponsorSummon(ServerPlayer sponsor) {
        ensureRuntimeServer(sponsor.getServer());
        if (!FeatureConfig.playerConstellationsEnabled()) return fail(sponsor, "Player Constellations are disabled by server config.");
        PendingSponsorSummon pending = PENDING_SPONSOR_SUMMONS.get(sponsor.getUUID());
        if (pending == null) return fail(sponsor, "No incarnation summon request is pending.");
        ServerPlayer incarnation = sponsor.getServer().getPlayerList().getPlayer(pending.incarnation());
        if (incarnation == null) {
            return fail(sponsor,
                    "The incarnation who summoned you is no longer online. The request will stay pending until they return so the cost can be refunded.");
        }
        if (pending.expiresAt() < System.currentTimeMillis()) {
            PENDING_SPONSOR_SUMMONS.remove(sponsor.getUUID());
            refundSummonRequest(incarnation, pending,
                    "Your summon request expired and its Probability cost was refunded.");
            return fail(sponsor, "That summon request expired.");
        }
        if (!isIncarnationOf(sponsor, incarnation)) {
            PENDING_SPONSOR_SUMMONS.remove(sponsor.getUUID());
            refundSummonRequest(incarnation, pending,
                    "Your summon request failed because the Sponsor contract could not be verified. Cost refunded.");
            return fail(sponsor, "The incarnation is no longer bound to you.");
        }
        PENDING_SPONSOR_SUMMONS.remove(sponsor.getUUID());
        clearSummonEscrow(incarnation);
        sponsor.teleportTo(incarnation.serverLevel(), incarnation.getX(), incarnation.getY(), incarnation.getZ(), incarnation.getYRot(), incarnation.getXRot());
        sponsor.sendSystemMessage(Component.literal("You accepted the summon and descended beside your incarnation.").withStyle(ChatFormatting.GOLD));
        incarnation.sendSystemMessage(Component.literal(sponsorDisplay(sponsor) + " accepted your summon.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Refunds only when the incarnation is online; otherwise the request is left for the expiry
     * sweep. The command passes true, so the sponsor always gets a confirmation.
     */
    private static int declinePlayerSponsorSummon(ServerPlayer sponsor, boolean notifySponsor) {
        ensureRuntimeServer(sponsor.getServer());
        PendingSponsorSummon pending = PENDING_SPONSOR_SUMMONS.get(sponsor.getUUID());
        if (pending == null) return fail(sponsor, "No incarnation summon request is pending.");
        ServerPlayer incarnation = sponsor.getServer().getPlayerList().getPlayer(pending.incarnation());
        if (incarnation == null) {
            return fail(sponsor,
                    "The incarnation is offline, so the summon cost cannot be refunded yet. The request will expire and refund when they return.");
        }
        PENDING_SPONSOR_SUMMONS.remove(sponsor.getUUID());
        refundSummonRequest(incarnation, pending,
                "Your Sponsor declined the summon. The Probability cost was refunded.");
        if (notifySponsor) {
            sponsor.sendSystemMessage(Component.literal("You declined the summon request. The incarnation was refunded.")
                    .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Clears the escrow before refunding so reconcileSummonEscrow cannot pay the same request
     * twice; non-finite or non-positive costs clear the escrow without refunding.
     */
    private static void refundSummonRequest(ServerPlayer incarnation,
                                            PendingSponsorSummon pending,
                                            String message) {
        if (incarnation == null || pending == null) return;
        clearSummonEscrow(incarnation);
        if (Double.isFinite(pending.probabilityCost())
                && pending.probabilityCost() > 0.0D) {
            ConstellationData.addProbabilityRaw(incarnation, pending.probabilityCost());
        }
        incarnation.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Extra bestowal to an existing incarnation at the follow-up multiplier of 10. Unlike a first
     * contract there is no incarnation cap or pending step: EP is charged, the ability granted,
     * and EP refunded if the grant returns 0. Self-targets and sponsors with an external sponsor
     * are refused.
     */
    private static int sponsorAdditionalAbility(ServerPlayer sponsor, ServerPlayer target, String abilityText) {
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(sponsor, "Player Constellations are disabled by server config.");
        }
        if (sponsor.getUUID().equals(target.getUUID())) {
            return fail(sponsor, "The Regressor self-contract does not permit additional self-bestowals.");
        }
        if (hasExternalSponsor(sponsor)) {
            return fail(sponsor, "You cannot act as a Sponsor while you have a Player or NPC Sponsor yourself.");
        }
        ResourceLocation abilityId = resolveOwnedAbility(sponsor, abilityText);
        if (abilityId == null) {
            return fail(sponsor, "You do not possess an eligible sponsored ability with that exact namespaced ID.");
        }
        boolean regressor = abilityId.equals(ModSkills.REGRESSOR.get().getRegistryName());
        if (!regressor && getUnlockedRank(sponsor) == ConstellationRank.NONE) {
            return fail(sponsor, "You must unlock Historical-grade before sponsoring additional abilities.");
        }
        if (!isIncarnationOf(sponsor, target)) return fail(sponsor, "That player is not your permanent incarnation.");
        if (!validateOffer(sponsor, target, abilityId, regressor)) return 0;
        boolean useDailyDiscount = !regressor
                && getUnlockedRank(sponsor).ordinal() >= ConstellationRank.NARRATIVE.ordinal()
                && ConstellationData.hasDailyBestowalDiscount(sponsor);
        double cost = applyBestowalDiscounts(sponsor, target,
                sponsorshipCost(sponsor, abilityId, FOLLOWUP_COST_MULTIPLIER, regressor), regressor, false);
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(sponsor);
        double previousEp = existence.getEP();
        if (previousEp < cost) {
            return fail(sponsor, "You need " + Math.round(cost) + " EP to sponsor that additional ability.");
        }
        existence.setEP(previousEp - cost);
        existence.markDirty();
        int result = grantSponsoredAbility(target, sponsor, abilityId, regressor, true);
        if (result == 0) {
            existence.setEP(previousEp);
            existence.markDirty();
            return fail(sponsor, "The additional sponsorship failed and your EP was refunded.");
        }
        if (useDailyDiscount) ConstellationData.consumeDailyBestowalDiscount(sponsor);
        recordSponsoredAbility(target, abilityId);

        if (regressor) {
            finishRegressorSponsorship(sponsor, target, false);
        }
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);

        sponsor.sendSystemMessage(Component.literal("You spent " + Math.round(cost) + " EP to bestow " + abilityName(ability, abilityId) + " upon " + target.getGameProfile().getName() + '.').withStyle(ChatFormatting.DARK_PURPLE));
        target.sendSystemMessage(Component.literal(displaySponsor(sponsor, true) + " bestowed the permanent ability " + abilityName(ability, abilityId) + " upon you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Checks again that the grade permits the ability and the receiver lacks it before the
     * permanent grant, so a stale offer cannot grant something no longer allowed; returns 1 on a
     * learned grant, else 0.
     */
    private static int grantSponsoredAbility(ServerPlayer receiver, ServerPlayer sponsor,
                                             ResourceLocation abilityId, boolean regressor, boolean followup) {
        if (regressor) {
            return grantRegressor(receiver, sponsor.getUUID(), false,
                    followup ? "Your Sponsor expanded your story with Regressor." : "The contract granted Regressor.");
        }
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        if (ability == null || !canBestowAbility(sponsor, ability, abilityId)) return 0;
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = SkillAPI.getSkillsFrom(receiver);
        if (storage.getSkill(abilityId).isPresent()) return 0;
        boolean learned = SponsorAbilityGrantHelper.grantPermanent(receiver, abilityId);
        return learned ? 1 : 0;
    }

    /**
     * Writes the authorization flag and sponsor UUID before granting and removes both if the grant
     * fails, so they stay only when Regressor was actually bound. A receiver who already has
     * Regressor gets 1 without any flag change.
     */
    private static int grantRegressor(ServerPlayer receiver, UUID sponsorId, boolean creativeGrant, String successMessage) {
        if (hasSkill(receiver, ModSkills.REGRESSOR.get())) {
            receiver.sendSystemMessage(Component.literal("You already possess Regressor.").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        receiver.getPersistentData().putBoolean("JeremisRegressorContractAuthorized", true);
        receiver.getPersistentData().putUUID("JeremisRegressorSponsor", sponsorId);
        boolean learned = SponsorAbilityGrantHelper.grantPermanent(receiver,
                ModSkills.REGRESSOR.get().getRegistryName());
        if (!learned) {
            receiver.getPersistentData().remove("JeremisRegressorContractAuthorized");
            receiver.getPersistentData().remove("JeremisRegressorSponsor");
            return fail(receiver, "The contract failed to bind Regressor.");
        }
        receiver.sendSystemMessage(Component.literal(successMessage)
                .withStyle(creativeGrant ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        return 1;
    }
    /**
     * Internal-namespace "stigma_" skills are always UNSUPPORTED. Magic is tested before Skill.
     * Resistance skills split by ResistSkill type, or by "nullification" in the path when the
     * skill is not a ResistSkill. Null abilities and every other skill type, Unique and Ultimate
     * included, fall through to UNSUPPORTED.
     */
    private static SponsorAbilityCategory abilityCategory(ManasSkill ability, ResourceLocation abilityId) {
        if (abilityId != null
                && INTERNAL_MOD_NAMESPACE.equals(abilityId.getNamespace())
                && abilityId.getPath().startsWith("stigma_")) {
            return SponsorAbilityCategory.UNSUPPORTED;
        }
        if (ability instanceof Magic) return SponsorAbilityCategory.MAGIC;
        if (ability instanceof Skill skill) {
            Skill.SkillType type = skill.getType();
            if (type == Skill.SkillType.COMMON) return SponsorAbilityCategory.COMMON;
            if (type == Skill.SkillType.EXTRA) return SponsorAbilityCategory.EXTRA;
            if (type == Skill.SkillType.INTRINSIC) return SponsorAbilityCategory.INTRINSIC;
            if (type == Skill.SkillType.RESISTANCE) {
                if (ability instanceof ResistSkill resistSkill) {
                    return resistSkill.getResistType() == ResistSkill.ResistType.NULLIFICATION
                            ? SponsorAbilityCategory.NULLIFICATION
                            : SponsorAbilityCategory.RESISTANCE;
                }
                String path = abilityId == null ? "" : abilityId.getPath().toLowerCase(Locale.ROOT);
                return path.contains("nullification")
                        ? SponsorAbilityCategory.NULLIFICATION : SponsorAbilityCategory.RESISTANCE;
            }
        }
        return SponsorAbilityCategory.UNSUPPORTED;
    }

    private static boolean isPotentialSponsorAbility(ManasSkill ability,
                                                     ResourceLocation abilityId) {
        return abilityCategory(ability, abilityId) != SponsorAbilityCategory.UNSUPPORTED;
    }

    /**
     * Permissions widen with grade: Historical gives Common and Magic, Narrative adds Extra and
     * Resistance, Mythical adds Intrinsic and Nullification; NONE allows nothing.
     */
    private static boolean canBestowAbility(ServerPlayer sponsor, ManasSkill ability,
                                            ResourceLocation abilityId) {
        ConstellationRank rank = getUnlockedRank(sponsor);
        SponsorAbilityCategory category = abilityCategory(ability, abilityId);
        return switch (rank) {
            case HISTORICAL -> category == SponsorAbilityCategory.COMMON
                    || category == SponsorAbilityCategory.MAGIC;
            case NARRATIVE -> category == SponsorAbilityCategory.COMMON
                    || category == SponsorAbilityCategory.EXTRA
                    || category == SponsorAbilityCategory.MAGIC
                    || category == SponsorAbilityCategory.RESISTANCE;
            case MYTHICAL -> category == SponsorAbilityCategory.COMMON
                    || category == SponsorAbilityCategory.EXTRA
                    || category == SponsorAbilityCategory.INTRINSIC
                    || category == SponsorAbilityCategory.MAGIC
                    || category == SponsorAbilityCategory.RESISTANCE
                    || category == SponsorAbilityCategory.NULLIFICATION;
            default -> false;
        };
    }

    /**
     * The required-grade table matches canBestowAbility, so the message names the lowest grade
     * that would allow the category.
     */
    private static String rankRestrictionMessage(ConstellationRank rank,
                                                 SponsorAbilityCategory category) {
        String categoryName = switch (category) {
            case COMMON -> "Common Skills";
            case EXTRA -> "Extra Skills";
            case INTRINSIC -> "Intrinsic Skills";
            case MAGIC -> "Magic";
            case RESISTANCE -> "Resistances";
            case NULLIFICATION -> "Nullifications";
            default -> "that ability category";
        };
        ConstellationRank required = switch (category) {
            case COMMON, MAGIC -> ConstellationRank.HISTORICAL;
            case EXTRA, RESISTANCE -> ConstellationRank.NARRATIVE;
            case INTRINSIC, NULLIFICATION -> ConstellationRank.MYTHICAL;
            default -> ConstellationRank.NONE;
        };
        if (required == ConstellationRank.NONE) return "That ability category cannot be sponsored.";
        return categoryName + " require " + required.displayName
                + " sponsorship authority. Your highest unlocked rank is "
                + (rank == ConstellationRank.NONE ? "none" : rank.displayName) + '.';
    }

    /**
     * Restoration is wider than bestowal: Battlewill abilities may be regranted by
     * enforceSponsoredAbilities even though they cannot be sponsored.
     */
    private static boolean isRestorableSponsoredAbility(ManasSkill ability,
                                                        ResourceLocation abilityId) {
        return isPotentialSponsorAbility(ability, abilityId) || ability instanceof Battlewill;
    }

    /**
     * The ID must contain a colon. The exact public Regressor ID resolves only for a sponsor who
     * can ever offer it, and every other ":regressor" spelling is refused. Other IDs are mapped
     * from the public namespace and must be registered, sponsorable and owned by the sponsor.
     */
    private static ResourceLocation resolveOwnedAbility(ServerPlayer sponsor, String text) {
        String normalized = normalizeContractText(text);
        if (normalized.isBlank() || !normalized.contains(":")) {
            return null;
        }

        boolean publicRegressorId = normalized.equalsIgnoreCase(PUBLIC_REGRESSOR_CONTRACT_ID);
        if (publicRegressorId) {
            return canEverOfferRegressor(sponsor) ? ModSkills.REGRESSOR.get().getRegistryName() : null;
        }
        if (normalized.toLowerCase(Locale.ROOT).endsWith(":regressor")) {
            return null;
        }

        ResourceLocation parsed = parsePublicContractId(normalized);
        if (parsed == null) return null;
        ManasSkill direct = SkillAPI.getSkillRegistry().get(parsed);
        if (direct != null
                && isPotentialSponsorAbility(direct, parsed)
                && !SkillAPI.getSkillsFrom(sponsor).getSkill(parsed).isEmpty()) {
            return parsed;
        }
        return null;
    }

    /**
     * Removes every double quote, not only enclosing ones, and lowercases so ID matching is
     * case-insensitive; null becomes an empty string.
     */
    private static String normalizeContractText(String text) {
        return text == null ? "" : text.trim().replace("\"", "").toLowerCase(Locale.ROOT);
    }

    /**
     * "jeremistensura:reader" becomes "jeremis_tensura:reader"; other namespaces are returned
     * unchanged, and text that is not a valid resource location gives null.
     */
    private static ResourceLocation parsePublicContractId(String normalized) {
        ResourceLocation parsed = ResourceLocation.tryParse(normalized);
        if (parsed == null) return null;
        if (PUBLIC_CONTRACT_NAMESPACE.equals(parsed.getNamespace())) {
            return ResourceLocation.tryParse(INTERNAL_MOD_NAMESPACE + ":" + parsed.getPath());
        }
        return parsed;
    }

    /**
     * Inverse of parsePublicContractId for suggestions; a null ID gives an empty string.
     */
    private static String toPublicContractId(ResourceLocation id) {
        if (id == null) return "";
        if (INTERNAL_MOD_NAMESPACE.equals(id.getNamespace())) {
            return PUBLIC_CONTRACT_NAMESPACE + ":" + id.getPath();
        }
        return id.toString();
    }

    /**
     * Ownership, no external sponsor and no earlier Regressor grant; canOfferRegressor adds the
     * current EP threshold on top of this.
     */
    private static boolean canEverOfferRegressor(ServerPlayer sponsor) {
        return isLegitimateOldestDreamHolder(sponsor)
                && !hasExternalSponsor(sponsor)
                && !hasSponsoredRegressor(sponsor);
    }

    private static boolean canOfferRegressor(ServerPlayer sponsor) {
        return canEverOfferRegressor(sponsor)
                && meetsResource(TensuraStorages.getExistenceFrom(sponsor).getEP(),
                        REGRESSOR_EP_REQUIREMENT);
    }

    /**
     * Allows a tolerance of max(1, required × 1e-9): for 20,000,000 that is 1, so 19,999,999.0 EP
     * passes. Non-finite EP always fails and a non-positive requirement always passes.
     */
    private static boolean meetsResource(double available, double required) {
        if (required <= 0.0D) return true;
        double tolerance = Math.max(1.0D, Math.abs(required) * 1.0E-9D);
        return Double.isFinite(available) && available + tolerance >= required;
    }

    /**
     * Counts as genuine when the player has the skill, carries either authorization flag, or is
     * recorded as owner in the unique-skill storage; a null storage or owner gives false.
     */
    private static boolean isLegitimateOldestDreamHolder(ServerPlayer player) {
        if (hasSkill(player, ModSkills.THE_OLDEST_DREAM.get())) return true;
        if (player.getPersistentData().getBoolean("JeremisOldestDreamAuthorized")
                || player.getPersistentData().getBoolean(
                "JeremisOldestDreamLegitimateHolder")) return true;
        ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
        UUID owner = unique == null ? null : unique.getOwner(TheOldestDreamSkill.ID);
        return player.getUUID().equals(owner);
    }

    /**
     * Checks the root data first, then the PlayerPersisted copy kept by syncSponsorState.
     */
    private static boolean hasSponsoredRegressor(ServerPlayer sponsor) {
        if (sponsor.getPersistentData().hasUUID("JeremisSponsoredRegressor")) return true;
        return getPersistedData(sponsor).hasUUID("JeremisSponsoredRegressor");
    }

    /**
     * Regressor costs half the sponsor's current EP; resistance and nullification use flat costs.
     * Other owned Tensura skills cost acquisition magicule cost × multiplier, and Magic with no
     * acquisition cost uses getMagiculeCost instead. Negative values clamp to 0, and unowned or
     * non-Tensura abilities cost 0.
     */
    private static double sponsorshipCost(ServerPlayer sponsor, ResourceLocation abilityId,
                                          double multiplier, boolean regressor) {
        if (regressor) {
            return Math.max(0.0D,
                    TensuraStorages.getExistenceFrom(sponsor).getEP() * 0.5D);
        }
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        SponsorAbilityCategory category = abilityCategory(ability, abilityId);
        if (category == SponsorAbilityCategory.RESISTANCE) return RESISTANCE_SPONSOR_COST;
        if (category == SponsorAbilityCategory.NULLIFICATION) return NULLIFICATION_SPONSOR_COST;
        Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(sponsor).getSkill(abilityId);
        if (ability instanceof TensuraSkill tensuraSkill && !owned.isEmpty()) {
            ManasSkillInstance instance = owned.get();
            double mpCost = Math.max(0.0D, tensuraSkill.getAcquiringMagiculeCost(instance));
            if (mpCost <= 0.0D && ability instanceof Magic) {
                mpCost = Math.max(0.0D, tensuraSkill.getMagiculeCost(sponsor, instance, 0));
            }
            return mpCost * multiplier;
        }
        return 0.0D;
    }

    /**
     * Discounts multiply: 10% off after 10 completed quests, 25% off for the Chosen Incarnation,
     * and 25% off while a Narrative-or-higher sponsor has the daily discount available. Regressor
     * costs are never discounted.
     */
    private static double applyBestowalDiscounts(ServerPlayer sponsor, ServerPlayer target,
                                                 double cost, boolean regressor, boolean consumeDaily) {
        if (regressor) return cost;
        double discounted = cost;
        if (ConstellationData.completedQuests(sponsor) >= 10) discounted *= 0.90D;
        if (target != null && ConstellationData.isChosen(sponsor, target.getUUID())) discounted *= 0.75D;
        if (getUnlockedRank(sponsor).ordinal() >= ConstellationRank.NARRATIVE.ordinal()
                && ConstellationData.hasDailyBestowalDiscount(sponsor)) {
            discounted *= 0.75D;
        }
        return Math.max(0.0D, discounted);
    }

    /**
     * Writes the contract into PlayerPersisted and sets the sponsor as permanent owner of the
     * receiver's existence; enforcePermanentContractOwner later keeps the two matching.
     */
    private static void establishPermanentContract(ServerPlayer receiver, UUID sponsorId, ResourceLocation initialAbility) {
        CompoundTag data = getPersistedData(receiver);
        data.putUUID(PD_CONTRACT_SPONSOR, sponsorId);
        data.putString(PD_CONTRACT_INITIAL_ABILITY, initialAbility.toString());
        savePersistedData(receiver, data);
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(receiver);
        existence.setPermanentOwner(sponsorId);
        existence.markDirty();
    }

    /**
     * The saved contract wins: if the existence owner differs it is overwritten with the recorded
     * sponsor on every tick.
     */
    private static void enforcePermanentContractOwner(ServerPlayer player) {
        CompoundTag data = getPersistedData(player);
        if (!data.hasUUID(PD_CONTRACT_SPONSOR)) return;
        UUID sponsorId = data.getUUID(PD_CONTRACT_SPONSOR);
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
        if (!sponsorId.equals(existence.getPermanentOwner())) {
            existence.setPermanentOwner(sponsorId);
            existence.markDirty();
        }
    }

    /**
     * Stored as one ';'-joined string in insertion order; the set drops duplicates, and data is
     * written back only when the ID is new.
     */
    private static void recordSponsoredAbility(ServerPlayer player, ResourceLocation abilityId) {
        CompoundTag data = getPersistedData(player);
        Set<String> ids = readSponsoredAbilities(data);
        if (ids.add(abilityId.toString())) {
            data.putString(PD_SPONSORED_ABILITIES, String.join(";", ids));
            savePersistedData(player, data);
        }
    }

    /**
     * The initial ability comes first, then the recorded list, with duplicates dropped; strings
     * that do not parse as resource locations are skipped.
     */
    private static List<ResourceLocation> sponsoredAbilities(ServerPlayer player) {
        List<ResourceLocation> result = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        CompoundTag data = getPersistedData(player);
        String initial = data.getString(PD_CONTRACT_INITIAL_ABILITY);
        if (!initial.isBlank()) ids.add(initial);
        ids.addAll(readSponsoredAbilities(data));
        for (String idText : ids) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id != null) result.add(id);
        }
        return result;
    }

    /**
     * Blank segments, such as from a trailing ';', are ignored.
     */
    private static Set<String> readSponsoredAbilities(CompoundTag data) {
        Set<String> ids = new LinkedHashSet<>();
        String stored = data.getString(PD_SPONSORED_ABILITIES);
        if (!stored.isBlank()) {
            for (String value : stored.split(";")) {
                if (!value.isBlank()) ids.add(value);
            }
        }
        return ids;
    }

    /**
     * Runs every tick from the recorded list only, not the initial-ability key. Internal "stigma_"
     * entries are forgotten and dropped from the record. Any other recorded ability the player
     * lacks is granted again: Regressor under the recorded sponsor, or the player when none is
     * saved, and other abilities when they are restorable. Data is rewritten only when stigma
     * entries were removed.
     */
    private static void enforceSponsoredAbilities(ServerPlayer player) {
        CompoundTag data = getPersistedData(player);
        Set<String> ids = readSponsoredAbilities(data);
        if (ids.isEmpty()) return;
        UUID sponsorId = data.hasUUID(PD_CONTRACT_SPONSOR) ? data.getUUID(PD_CONTRACT_SPONSOR)
                : player.getUUID();
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean recordsChanged = false;
        for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
            String idText = iterator.next();
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) continue;
            if (INTERNAL_MOD_NAMESPACE.equals(id.getNamespace()) && id.getPath().startsWith("stigma_")) {
                if (storage.getSkill(id).isPresent()) {
                    storage.forgetSkill(id);
                }
                iterator.remove();
                recordsChanged = true;
                continue;
            }
            if (storage.getSkill(id).isPresent()) continue;
            if (id.equals(ModSkills.REGRESSOR.get().getRegistryName())) {
                grantRegressor(player, sponsorId, false,
                        "Your permanent constellation contract restored Regressor.");
            } else {
                ManasSkill ability = SkillAPI.getSkillRegistry().get(id);
                if (ability != null && isRestorableSponsoredAbility(ability, id)
                        && SponsorAbilityGrantHelper.grantPermanent(player, id)) {
                    player.sendSystemMessage(Component.literal("Your permanent contract restored "
                                    + abilityName(ability, id) + " without an acquisition cost.")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        if (recordsChanged) data.putString(PD_SPONSORED_ABILITIES, String.join(";", ids));
        if (recordsChanged) {
            savePersistedData(player, data);
            storage.markDirty();
        }
    }

    /**
     * Looks in order at the saved contract, the existence's permanent owner, an NPC sponsor (which
     * yields empty), and a sponsor stored on an older Regressor skill instance. That last case
     * writes a full contract record, so this lookup can change saved data.
     */
    private static Optional<UUID> getPermanentSponsor(ServerPlayer player) {
        CompoundTag data = getPersistedData(player);
        if (data.hasUUID(PD_CONTRACT_SPONSOR)) return Optional.of(data.getUUID(PD_CONTRACT_SPONSOR));
        UUID owner = TensuraStorages.getExistenceFrom(player).getPermanentOwner();
        if (owner != null) return Optional.of(owner);
        if (NpcSponsorManager.hasSponsor(player)) return Optional.empty();
        Optional<ManasSkillInstance> regressor = RegressorSkill.getRegressor(player);
        if (regressor.isPresent()) {
            UUID legacySponsor = RegressorSkill.getSponsor(regressor.get());
            if (legacySponsor != null) {
                establishPermanentContract(player, legacySponsor, ModSkills.REGRESSOR.get().getRegistryName());
                return Optional.of(legacySponsor);
            }
        }
        return Optional.empty();
    }

    /**
     * Also counts an NPC sponsor, which getPermanentSponsor alone reports as empty.
     */
    private static boolean hasPermanentContract(ServerPlayer player) {
        return getPermanentSponsor(player).isPresent() || NpcSponsorManager.hasSponsor(player);
    }

    /**
     * A contract whose sponsor is the player themself does not count as external.
     */
    private static boolean hasExternalSponsor(ServerPlayer player) {
        if (NpcSponsorManager.hasSponsor(player)) return true;
        Optional<UUID> sponsor = getPermanentSponsor(player);
        return sponsor.isPresent() && !sponsor.get().equals(player.getUUID());
    }

    /**
     * Requires the integrated single-player server and at most one online player, so a world
     * opened to LAN with guests no longer qualifies.
     */
    private static boolean isTrueSinglePlayerWorld(ServerPlayer player) {
        return player.getServer().isSingleplayer()
                && player.getServer().getPlayerList().getPlayers().size() <= 1;
    }

    /**
     * With any permanent sponsor on record the answer is a straight UUID comparison; only without
     * one is the older Regressor-instance sponsor checked, and a match is migrated into a full
     * contract record.
     */
    private static boolean isIncarnationOf(ServerPlayer sponsor, ServerPlayer target) {
        Optional<UUID> permanent = getPermanentSponsor(target);
        if (permanent.isPresent()) {
            return permanent.get().equals(sponsor.getUUID());
        }
        Optional<ManasSkillInstance> regressor = RegressorSkill.getRegressor(target);
        if (regressor.isPresent() && sponsor.getUUID().equals(RegressorSkill.getSponsor(regressor.get()))) {
            establishPermanentContract(target, sponsor.getUUID(), ModSkills.REGRESSOR.get().getRegistryName());
            return true;
        }
        return false;
    }

    /**
     * For each listed key a root value wins and is copied into PlayerPersisted, otherwise a saved
     * value is restored into the root. Tags are copied so the two compounds never share an
     * instance. Any root value present counts as a change, so PlayerPersisted is rewritten on
     * those calls.
     */
    private static void syncSponsorState(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = getPersistedData(player);
        String[] keys = {
                "JeremisOldestDreamNaturalSkillLocked",
                "JeremisSponsoredRegressor",
                "JeremisSponsorBaselineSkills",
                "JeremisSponsorBookmarkAllowed"
        };
        boolean changed = false;
        for (String key : keys) {
            Tag live = root.get(key);
            Tag saved = persisted.get(key);
            if (live != null) {
                persisted.put(key, live.copy());
                changed = true;
            } else if (saved != null) {
                root.put(key, saved.copy());
            }
        }
        if (changed) savePersistedData(player, persisted);
    }

    /**
     * Returns the stored compound, or a new empty tag that is attached to the player only when
     * savePersistedData runs; callers that write must save afterwards.
     */
    private static CompoundTag getPersistedData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
    }

    private static void savePersistedData(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    private static String getNickname(ServerPlayer sponsor) {
        CompoundTag data = getPersistedData(sponsor);
        return data.contains(PD_CONSTELLATION_NICK) ? data.getString(PD_CONSTELLATION_NICK) : "";
    }

    /**
     * Example: a Narrative-grade sponsor with alias "Abyssal Witness" reads "The Narrative-grade
     * Constellation 'Abyssal Witness'", with the alias passed through
     * ConstellationData.decorateAlias. Without an alias and with no grade it reads "A
     * Constellation"; "Demon King" replaces "Constellation" when CosmicAwakeningManager reports
     * it.
     */
    private static String displaySponsor(ServerPlayer sponsor, boolean sentenceCase) {
        ConstellationRank rank = getDisplayedRank(sponsor);
        String grade = rank == ConstellationRank.NONE ? "" : rank.displayName + ' ';
        String nickname = ConstellationData.decorateAlias(
                sponsor, getNickname(sponsor));
        String alignment = CosmicAwakeningManager.isDemonKing(sponsor)
                ? "Demon King" : "Constellation";
        if (!nickname.isBlank()) {
            return (sentenceCase ? "The " : "the ") + grade + alignment + " '" + nickname + "'";
        }
        return (sentenceCase ? "A " : "a ") + grade + alignment;
    }

    /**
     * Falls back to "A constellation" for a null UUID, no server, or an offline sponsor.
     */
    public static String displaySponsorFor(ServerPlayer incarnation, UUID sponsorId) {
        if (sponsorId != null && incarnation.getServer() != null) {
            ServerPlayer sponsor = incarnation.getServer()
                    .getPlayerList().getPlayer(sponsorId);
            if (sponsor != null) return displaySponsor(sponsor, true);
        }
        return "A constellation";
    }

    /**
     * Gives "Name [namespace:path]", or just the ID when the skill is not registered.
     */
    private static String abilityName(ManasSkill ability, ResourceLocation id) {
        return ability == null ? id.toString() : ability.getName().getString() + " [" + id + ']';
    }

    private static boolean hasSkill(ServerPlayer player, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent();
    }

    /**
     * Returns the grade ordinal 0 to 3, or 0 whenever Constellations are disabled by config.
     */
    public static int constellationGrade(ServerPlayer player) {
        return FeatureConfig.playerConstellationsEnabled()
                ? getUnlockedRank(player).ordinal() : 0;
    }

    public static String constellationGradeName(ServerPlayer player) {
        ConstellationRank rank = getDisplayedRank(player);
        return rank == ConstellationRank.NONE ? "Unranked" : rank.displayName;
    }

    public static String unlockedConstellationGradeName(ServerPlayer player) {
        ConstellationRank rank = getUnlockedRank(player);
        return rank == ConstellationRank.NONE ? "Unranked" : rank.displayName;
    }

    public static int maximumIncarnations(ServerPlayer sponsor) {
        return switch (getUnlockedRank(sponsor)) {
            case HISTORICAL -> 1;
            case NARRATIVE -> 3;
            case MYTHICAL -> 7;
            default -> 0;
        };
    }

    /**
     * Shows the sponsor by display name when online, as a raw UUID when offline, or with a fixed
     * label for the unseen Oldest Dream, followed by every recorded sponsored ability.
     */
    public static int playerSponsorStatus(ServerPlayer incarnation) {
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(incarnation, "Player Constellations are disabled by server config.");
        }
        Optional<UUID> sponsorId = getPermanentSponsor(incarnation);
        if (sponsorId.isEmpty()) return fail(incarnation, "You do not have a player Constellation Sponsor.");
        String sponsorName = sponsorId.get().equals(UNSEEN_OLDEST_DREAM_UUID)
                ? "The unseen Oldest Dream" : sponsorId.get().toString();
        if (incarnation.getServer() != null) {
            ServerPlayer online = incarnation.getServer().getPlayerList().getPlayer(sponsorId.get());
            if (online != null) sponsorName = sponsorDisplay(online);
        }
        List<String> abilityNames = new ArrayList<>();
        for (ResourceLocation id : sponsoredAbilities(incarnation)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            abilityNames.add(abilityName(skill, id));
        }
        incarnation.sendSystemMessage(Component.literal("[Player Constellation Sponsor]").withStyle(ChatFormatting.GOLD));
        incarnation.sendSystemMessage(Component.literal("Sponsor: " + sponsorName).withStyle(ChatFormatting.LIGHT_PURPLE));
        incarnation.sendSystemMessage(Component.literal("Granted abilities: " + (abilityNames.isEmpty() ? "none" : String.join(", ", abilityNames))).withStyle(ChatFormatting.AQUA));
        incarnation.sendSystemMessage(Component.literal("Use /jeremistensura sponsor summon to request your player Sponsor to descend.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Also false while ReturnerManager suspends sponsor benefits for the target or the feature is
     * disabled.
     */
    public static boolean isSponsorOf(ServerPlayer sponsor, ServerPlayer target) {
        return FeatureConfig.playerConstellationsEnabled()
                && !ReturnerManager.sponsorBenefitsSuspended(target)
                && isIncarnationOf(sponsor, target);
    }

    /**
     * Ignores config and suspension, unlike permanentSponsorOf, so it reports whether any contract
     * record exists at all.
     */
    public static boolean hasPermanentSponsorRecord(ServerPlayer target) {
        return target != null && getPermanentSponsor(target).isPresent();
    }

    public static Optional<UUID> permanentSponsorOf(ServerPlayer target) {
        return FeatureConfig.playerConstellationsEnabled()
                && !ReturnerManager.sponsorBenefitsSuspended(target)
                ? getPermanentSponsor(target) : Optional.empty();
    }

    public static String sponsorDisplay(ServerPlayer sponsor) {
        return displaySponsor(sponsor, true);
    }

    /**
     * Rank-permitted abilities plus, on request, Unique or Ultimate skills that bestowal would
     * never allow; internal "stigma_" skills are excluded and the result is sorted by the ID
     * string.
     */
    public static List<ResourceLocation> ownedSponsorAbilities(ServerPlayer sponsor, boolean includeUnique, boolean includeUltimate) {
        if (!FeatureConfig.playerConstellationsEnabled()) return List.of();
        List<ResourceLocation> result = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            ManasSkill ability = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (id == null
                    || ability == null
                    || (INTERNAL_MOD_NAMESPACE.equals(id.getNamespace())
                    && id.getPath().startsWith("stigma_"))) {
                continue;
            }
            if (canBestowAbility(sponsor, ability, id)) {
                result.add(id);
            } else if (ability instanceof Skill skill && (
                    (includeUnique && skill.getType() == Skill.SkillType.UNIQUE)
                            || (includeUltimate && skill.getType() == Skill.SkillType.ULTIMATE))) {
                result.add(id);
            }
        }
        result.sort(Comparator.comparing(ResourceLocation::toString));
        return result;
    }

    public static boolean canBestowPermanentReward(ServerPlayer sponsor, ResourceLocation abilityId) {
        if (!FeatureConfig.playerConstellationsEnabled()) return false;
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        return ability != null
                && canBestowAbility(sponsor, ability, abilityId)
                && !SkillAPI.getSkillsFrom(sponsor).getSkill(abilityId).isEmpty();
    }

    /**
     * Uses the initial-contract formula without applyBestowalDiscounts.
     */
    public static double permanentRewardCost(ServerPlayer sponsor, ResourceLocation abilityId) {
        return sponsorshipCost(sponsor, abilityId, INITIAL_COST_MULTIPLIER, false);
    }

    /**
     * Resistance and nullification have flat temporary costs; other skill types pay a share of the
     * permanent cost with floors for Unique and Ultimate. Example: permanent 500,000 gives 125,000
     * for Common, 150,000 for Extra, 200,000 for Intrinsic, 250,000 for Unique; anything else pays
     * 25% with a floor of 1.
     */
    public static double temporaryRewardCost(ServerPlayer sponsor, ResourceLocation abilityId) {
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        SponsorAbilityCategory category = abilityCategory(ability, abilityId);
        if (category == SponsorAbilityCategory.RESISTANCE) {
            return 200_000.0D;
        }
        if (category == SponsorAbilityCategory.NULLIFICATION) {
            return 500_000.0D;
        }
        double permanent = sponsorshipCost(sponsor, abilityId, INITIAL_COST_MULTIPLIER, false);
        if (ability instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.COMMON) return permanent * 0.25D;
            if (skill.getType() == Skill.SkillType.EXTRA) return permanent * 0.30D;
            if (skill.getType() == Skill.SkillType.INTRINSIC) return permanent * 0.40D;
            if (skill.getType() == Skill.SkillType.UNIQUE) return Math.max(250_000.0D, permanent * 0.50D);
            if (skill.getType() == Skill.SkillType.ULTIMATE) return Math.max(1_000_000.0D, permanent * 0.75D);
        }
        return Math.max(1.0D, permanent * 0.25D);
    }

    /**
     * Temporary grants go further than permanent ones: Unique skills need Narrative or higher and
     * Ultimate skills need Mythical, beyond whatever canBestowAbility allows. The sponsor must own
     * the ability and internal "stigma_" skills are refused.
     */
    public static boolean canGrantTemporary(ServerPlayer sponsor, ResourceLocation abilityId) {
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        if (ability == null || SkillAPI.getSkillsFrom(sponsor).getSkill(abilityId).isEmpty()) return false;
        if (INTERNAL_MOD_NAMESPACE.equals(abilityId.getNamespace())
                && abilityId.getPath().startsWith("stigma_")) {
            return false;
        }
        if (canBestowAbility(sponsor, ability, abilityId)) return true;
        if (ability instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                return getUnlockedRank(sponsor).ordinal() >= ConstellationRank.NARRATIVE.ordinal();
            }
            return skill.getType() == Skill.SkillType.ULTIMATE
                    && getUnlockedRank(sponsor) == ConstellationRank.MYTHICAL;
        }
        return false;
    }

    public static boolean isResistanceAbility(ResourceLocation abilityId) {
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        return abilityCategory(ability, abilityId) == SponsorAbilityCategory.RESISTANCE;
    }

    public static boolean isNullificationAbility(ResourceLocation abilityId) {
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        return abilityCategory(ability, abilityId) == SponsorAbilityCategory.NULLIFICATION;
    }

    public static boolean isUltimateAbility(ResourceLocation abilityId) {
        ManasSkill ability = abilityId == null ? null : SkillAPI.getSkillRegistry().get(abilityId);
        return ability instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    /**
     * Does not touch EP; on success the ability is recorded, so enforceSponsoredAbilities will
     * restore it and endPermanentContract will revoke it.
     */
    public static boolean grantPermanentReward(ServerPlayer sponsor, ServerPlayer target, ResourceLocation abilityId) {
        if (!isIncarnationOf(sponsor, target) || !canBestowPermanentReward(sponsor, abilityId)) return false;
        if (!SkillAPI.getSkillsFrom(target).getSkill(abilityId).isEmpty()) return false;
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        boolean learned = ability != null && SponsorAbilityGrantHelper.grantPermanent(target, abilityId);
        if (learned) {
            recordSponsoredAbility(target, abilityId);
        }
        return learned;
    }

    /**
     * Temporary grants are not recorded as sponsored, so they are neither restored each tick nor
     * revoked when the contract ends.
     */
    public static boolean grantTemporaryReward(ServerPlayer sponsor, ServerPlayer target, ResourceLocation abilityId, int ticks) {
        if (!isIncarnationOf(sponsor, target) || !canGrantTemporary(sponsor, abilityId)) return false;
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = SkillAPI.getSkillsFrom(target);
        if (!storage.getSkill(abilityId).isEmpty()) return false;
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        if (ability == null) return false;
        return SponsorAbilityGrantHelper.grantTemporary(target, abilityId, ticks);
    }

    /**
     * Makes no sponsor or incarnation checks; only internal "stigma_" IDs, abilities the target
     * already has, and unregistered IDs are refused, and only permanent grants are recorded.
     */
    public static boolean grantEscrowedAbility(ServerPlayer target, ResourceLocation abilityId, int ticks, boolean permanent) {
        if (abilityId == null) return false;
        if (INTERNAL_MOD_NAMESPACE.equals(abilityId.getNamespace())
                && abilityId.getPath().startsWith("stigma_")) {
            return false;
        }
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = SkillAPI.getSkillsFrom(target);
        if (!storage.getSkill(abilityId).isEmpty()) return false;
        ManasSkill ability = SkillAPI.getSkillRegistry().get(abilityId);
        if (ability == null) return false;
        boolean learned = permanent
                ? SponsorAbilityGrantHelper.grantPermanent(target, abilityId)
                : SponsorAbilityGrantHelper.grantTemporary(target, abilityId, ticks);
        if (learned && permanent) {
            recordSponsoredAbility(target, abilityId);
        }
        return learned;
    }

    /**
     * Refuses negative amounts and any shortfall, with no tolerance unlike meetsResource, and
     * leaves EP unchanged when refusing.
     */
    public static boolean deductSponsorEp(ServerPlayer sponsor, double amount) {
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(sponsor);
        if (amount < 0.0D || existence.getEP() < amount) return false;
        existence.setEP(existence.getEP() - amount);
        existence.markDirty();
        return true;
    }

    public static void addSponsorEp(ServerPlayer sponsor, double amount) {
        if (amount <= 0.0D) return;
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(sponsor);
        existence.setEP(existence.getEP() + amount);
        existence.markDirty();
    }

    public static boolean isMythical(ServerPlayer sponsor) {
        return getUnlockedRank(sponsor) == ConstellationRank.MYTHICAL;
    }

    public static boolean isNarrativeOrHigher(ServerPlayer sponsor) {
        return getUnlockedRank(sponsor).ordinal() >= ConstellationRank.NARRATIVE.ordinal();
    }

    /**
     * The sponsor may be null here; endPermanentContract still proceeds when any contract data is
     * stored.
     */
    public static boolean removePermanentContractAdmin(ServerPlayer target) {
        return endPermanentContract(target,
                getPermanentSponsor(target).orElse(null), true);
    }

    /**
     * Only the recorded sponsor may end the contract; both sides are told only after
     * endPermanentContract succeeds.
     */
    public static boolean endPermanentContractAsSponsor(ServerPlayer sponsor, ServerPlayer target) {
        if (sponsor == null || target == null) return false;
        Optional<UUID> sponsorId = getPermanentSponsor(target);
        if (sponsorId.isEmpty() || !sponsor.getUUID().equals(sponsorId.get())) return false;
        if (!endPermanentContract(target, sponsorId.get(), true)) return false;
        sponsor.sendSystemMessage(Component.literal("You ended your permanent contract with "
                        + target.getGameProfile().getName()
                        + ". All abilities bestowed through that contract were revoked.")
                .withStyle(ChatFormatting.YELLOW));
        target.sendSystemMessage(Component.literal(sponsorDisplay(sponsor)
                        + " ended your permanent contract. All abilities bestowed through it were revoked.")
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /**
     * Severs the contract from the incarnation's side for 5% of current EP: 2,000,000 EP costs
     * 100,000 and leaves 1,900,000. Magicule is set to zero before and after ending the contract,
     * three effects are removed, and a 20-tick MAGICULE_REGENERATION at amplifier 255 is applied
     * with ambient and visible set false.
     */
    public static boolean severPlayerConstellationContract(ServerPlayer target) {
        if (target == null) return false;
        Optional<UUID> sponsorId = getPermanentSponsor(target);
        if (sponsorId.isEmpty()) return false;

        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(target);
        double epBefore = Math.max(0.0D, existence.getEP());
        double epCost = epBefore * 0.05D;
        existence.setMagicule(0.0D);
        existence.markDirty();

        if (!endPermanentContract(target, sponsorId.get(), true)) return false;

        existence.setEP(Math.max(0.0D, epBefore - epCost));
        existence.markDirty();
        target.removeEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MAGICULE_POISON));
        target.removeEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.INSANITY));
        target.removeEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MAGICULE_REGENERATION));
        target.addEffect(new MobEffectInstance(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                        io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MAGICULE_REGENERATION),
                20, 255, false, false, true));
        existence.setMagicule(0.0D);
        existence.markDirty();

        String sponsorName = sponsorId.get().equals(UNSEEN_OLDEST_DREAM_UUID)
                ? "the unseen Oldest Dream" : "your player Constellation Sponsor";
        if (target.getServer() != null) {
            ServerPlayer sponsor = target.getServer().getPlayerList().getPlayer(sponsorId.get());
            if (sponsor != null) {
                sponsorName = sponsorDisplay(sponsor);
                sponsor.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                                + " used a Sponsor Severance Seal to end your permanent contract. "
                                + "All abilities you bestowed through it were revoked.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        target.sendSystemMessage(Component.literal(
                        "The Sponsor Severance Seal ended your permanent contract with "
                                + sponsorName + " at a cost of " + Math.round(epCost)
                                + " EP. All abilities bestowed through that contract were revoked.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Abilities to revoke are gathered before the records are cleared, since sponsoredAbilities
     * reads those records. A pending summon from this incarnation to the sponsor is refunded. An
     * online sponsor drops the incarnation now; an offline one gets a removal marker on the
     * incarnation. Then the records, the existence owner and a CONTRACT_BROKEN story event follow.
     */
    private static boolean endPermanentContract(
            ServerPlayer target, UUID sponsorId, boolean revokeAbilities) {
        CompoundTag data = getPersistedData(target);
        // Any trace of a contract, or a known sponsor, is enough to proceed; with none of them
        // nothing changes and false is returned.
        boolean hasStoredContract = data.hasUUID(PD_CONTRACT_SPONSOR)
                || data.contains(PD_CONTRACT_INITIAL_ABILITY)
                || !readSponsoredAbilities(data).isEmpty()
                || sponsorId != null;
        if (!hasStoredContract) return false;

        List<ResourceLocation> grantedAbilities = revokeAbilities
                ? sponsoredAbilities(target) : List.of();
        if (sponsorId != null) {
            PendingSponsorSummon pendingSummon = PENDING_SPONSOR_SUMMONS.get(sponsorId);
            if (pendingSummon != null && target.getUUID().equals(pendingSummon.incarnation())) {
                PENDING_SPONSOR_SUMMONS.remove(sponsorId);
                refundSummonRequest(target, pendingSummon,
                        "Your pending player-Sponsor summon was cancelled because the contract ended. "
                                + "Its Probability cost was refunded.");
            }
        }

        // An older removal marker is cleared first, so at most one marker (for this sponsor) is
        // left afterwards.
        data.remove(PD_PENDING_SPONSOR_REMOVAL);
        if (sponsorId != null && target.getServer() != null) {
            ServerPlayer sponsor = target.getServer().getPlayerList().getPlayer(sponsorId);
            if (sponsor != null) {
                ConstellationData.removeIncarnation(sponsor, target.getUUID());
            } else {
                data.putUUID(PD_PENDING_SPONSOR_REMOVAL, sponsorId);
            }
        }

        if (revokeAbilities && !grantedAbilities.isEmpty()) {
            io.github.manasmods.manascore.skill.impl.SkillStorage storage =
                    SkillAPI.getSkillsFrom(target);
            boolean changed = false;
            for (ResourceLocation id : grantedAbilities) {
                if (storage.getSkill(id).isPresent()) {
                    storage.forgetSkill(id, Component.literal("Sponsor contract ended"));
                    changed = true;
                }
            }
            if (changed) storage.markDirty();
        }

        data.remove(PD_CONTRACT_SPONSOR);
        data.remove(PD_CONTRACT_INITIAL_ABILITY);
        data.remove(PD_SPONSORED_ABILITIES);
        savePersistedData(target, data);
        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(target);
        existence.setPermanentOwner(null);
        existence.markDirty();
        StoryEventContext.Builder broken = StoryEventContext.builder(StoryEventType.CONTRACT_BROKEN, target);
        if (sponsorId != null) broken.unique(sponsorId.toString()).contributor(sponsorId);
        StoryEventDispatcher.dispatch(broken.build());
        return true;
    }

    /**
     * Shows green "[Complete]" once current reaches required, with both values rounded, e.g.
     * "Reach 5,000,000 EP: 3200000/5000000".
     */
    private static Component progressLine(String label, double current, double required) {
        boolean complete = current >= required;
        return Component.literal((complete ? "[Complete] " : "[Incomplete] ")
                        + label + ": " + Math.round(current) + '/' + Math.round(required))
                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Sends status only for a verified incarnation and tells the target they are being watched.
     * Near death means health at or below 20% of maximum (4 of 20) or waiting on the fatal choice;
     * regression lines appear only when the target holds Regressor.
     */
    private static int checkIncarnation(ServerPlayer sponsor, ServerPlayer target) {
        if (!isIncarnationOf(sponsor, target)) return fail(sponsor, "That player is not your permanent incarnation.");
        sponsor.sendSystemMessage(Component.literal("Incarnation status: " + target.getGameProfile().getName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        sponsor.sendSystemMessage(Component.literal("HP: " + Math.round(target.getHealth()) + '/' + Math.round(target.getMaxHealth())).withStyle(ChatFormatting.AQUA));
        sponsor.sendSystemMessage(Component.literal("Dimension: " + target.level().dimension().location()).withStyle(ChatFormatting.AQUA));
        sponsor.sendSystemMessage(Component.literal("Coordinates: " + target.blockPosition().toShortString()).withStyle(ChatFormatting.AQUA));
        if (RegressorSkill.getRegressor(target).isPresent()) {
            sponsor.sendSystemMessage(Component.literal("Regression: " + RegressorSkill.getRegressionCount(target)).withStyle(ChatFormatting.AQUA));
            sponsor.sendSystemMessage(Component.literal("Near death: " + (target.getHealth() <= target.getMaxHealth() * 0.20F || RegressorSkill.isAwaitingFatalChoice(target))).withStyle(ChatFormatting.AQUA));
        }
        target.sendSystemMessage(Component.literal(displaySponsor(sponsor, true) + " is observing your current incarnation.").withStyle(ChatFormatting.DARK_PURPLE));
        return 1;
    }

    private static int checkIncarnationHealth(ServerPlayer sponsor, ServerPlayer target) {
        if (!isIncarnationOf(sponsor, target)) return fail(sponsor, "That player is not your permanent incarnation.");
        sponsor.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " HP: " + Math.round(target.getHealth()) + '/' + Math.round(target.getMaxHealth())).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int checkIncarnationLocation(ServerPlayer sponsor, ServerPlayer target) {
        if (!isIncarnationOf(sponsor, target)) return fail(sponsor, "That player is not your permanent incarnation.");
        sponsor.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " is in " + target.level().dimension().location() + " at " + target.blockPosition().toShortString()).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Both choices are valid only while RegressorSkill reports death paused for the fatal choice;
     * voluntaryRegression below skips that check and passes true.
     */
    private static int chooseRegression(ServerPlayer player) {
        if (RegressorSkill.getRegressor(player).isEmpty()) return fail(player, "You do not possess Regressor.");
        if (!RegressorSkill.isAwaitingFatalChoice(player)) return fail(player, "Death is not currently paused.");
        RegressorSkill.requestRegression(player, false);
        return 1;
    }

    private static int refuseRegression(ServerPlayer player) {
        if (RegressorSkill.getRegressor(player).isEmpty()) return fail(player, "You do not possess Regressor.");
        if (!RegressorSkill.isAwaitingFatalChoice(player)) return fail(player, "Death is not currently paused.");
        RegressorSkill.refuseRegression(player);
        return 1;
    }

    private static int voluntaryRegression(ServerPlayer player) {
        if (RegressorSkill.getRegressor(player).isEmpty()) return fail(player, "You do not possess Regressor.");
        RegressorSkill.requestRegression(player, true);
        return 1;
    }

    public static void executeChosenRegression(ServerPlayer regressor) {
        RegressorSkill.performRegression(regressor);
        regressor.sendSystemMessage(Component.literal("Regression proceeded by your decision alone.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Invites one companion into the Regressor's one-time group regression. A player may hold only
     * one live invite and belong to only one group. Up to four companions are allowed, counting
     * accepted members plus this owner's unexpired invites: three accepted and one pending refuses
     * a fifth.
     */
    private static int inviteGroup(ServerPlayer regressor, ServerPlayer target) {
        if (regressor == null || target == null || regressor.getServer() == null) return 0;
        ensureRuntimeServer(regressor.getServer());
        pruneExpiredRequests();
        if (RegressorSkill.getRegressor(regressor).isEmpty()) return fail(regressor, "Only a Regressor may invite companions.");
        if (RegressorSkill.hasUsedGroupRegression(regressor)) return fail(regressor, "Group Regression has already been consumed forever.");
        // Reference comparison of the two player objects, meaning the same connected player.
        if (target == regressor) return fail(regressor, "You are already part of your Regression.");
        UUID acceptedOwner = acceptedGroupOwner(target.getUUID());
        if (acceptedOwner != null) {
            return fail(regressor, acceptedOwner.equals(regressor.getUUID())
                    ? "That player already joined your next Group Regression."
                    : "That player already joined another Regressor's next Group Regression.");
        }
        PendingGroupInvite existingInvite = GROUP_INVITES.get(target.getUUID());
        if (existingInvite != null && existingInvite.expiresAt() >= System.currentTimeMillis()) {
            return fail(regressor, existingInvite.owner().equals(regressor.getUUID())
                    ? "That player already has your Group Regression invitation."
                    : "That player already has another active Group Regression invitation.");
        }
        Set<UUID> accepted = ACCEPTED_GROUPS.computeIfAbsent(regressor.getUUID(), key -> new HashSet<>());
        long pendingCount = GROUP_INVITES.values().stream()
                .filter(v -> v.owner().equals(regressor.getUUID())
                        && v.expiresAt() >= System.currentTimeMillis()).count();
        if (accepted.size() + pendingCount >= 4) return fail(regressor, "A maximum of four companions may be invited.");
        GROUP_INVITES.put(target.getUUID(), new PendingGroupInvite(regressor.getUUID(), System.currentTimeMillis() + REQUEST_MS));
        Component accept = Component.literal("[JOIN REGRESSION]")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/jeremistensura groupregression accept")));
        Component decline = Component.literal(" [DECLINE]")
                .withStyle(style -> style.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/jeremistensura groupregression decline")));
        target.sendSystemMessage(Component.literal(regressor.getGameProfile().getName()
                        + " invited you into their one-time Group Regression. ")
                .withStyle(ChatFormatting.LIGHT_PURPLE).append(accept).append(decline));
        return 1;
    }

    /**
     * The invite is removed before validation, so a failed accept uses it up. The owner must still
     * be online, hold Regressor and not have used group regression; a player already in this
     * owner's group is accepted again without counting against the cap.
     */
    private static int acceptGroup(ServerPlayer target) {
        if (target == null || target.getServer() == null) return 0;
        ensureRuntimeServer(target.getServer());
        PendingGroupInvite invite = GROUP_INVITES.remove(target.getUUID());
        if (invite == null || invite.expiresAt() < System.currentTimeMillis()) {
            return fail(target, "No valid Group Regression invitation remains.");
        }
        ServerPlayer owner = target.getServer().getPlayerList().getPlayer(invite.owner());
        if (owner == null || RegressorSkill.getRegressor(owner).isEmpty()
                || RegressorSkill.hasUsedGroupRegression(owner)) {
            return fail(target, "That Regressor is no longer available for Group Regression.");
        }
        UUID acceptedOwner = acceptedGroupOwner(target.getUUID());
        if (acceptedOwner != null && !acceptedOwner.equals(owner.getUUID())) {
            return fail(target, "You already joined another Regressor's next Group Regression.");
        }
        Set<UUID> accepted = ACCEPTED_GROUPS.computeIfAbsent(owner.getUUID(), key -> new HashSet<>());
        if (!accepted.contains(target.getUUID()) && accepted.size() >= 4) {
            return fail(target, "That Group Regression already has four companions.");
        }
        accepted.add(target.getUUID());
        target.sendSystemMessage(Component.literal("You joined the next Group Regression.")
                .withStyle(ChatFormatting.AQUA));
        owner.sendSystemMessage(Component.literal(target.getGameProfile().getName()
                        + " joined the Group Regression.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Linear scan over all groups; returns the first owner whose set holds the player, or null.
     */
    private static UUID acceptedGroupOwner(UUID targetId) {
        if (targetId == null) return null;
        for (Map.Entry<UUID, Set<UUID>> entry : ACCEPTED_GROUPS.entrySet()) {
            if (entry.getValue().contains(targetId)) return entry.getKey();
        }
        return null;
    }

    /**
     * Removes the invite even if expired and does not tell the inviting Regressor.
     */
    private static int declineGroup(ServerPlayer target) {
        ensureRuntimeServer(target.getServer());
        PendingGroupInvite invite = GROUP_INVITES.remove(target.getUUID());
        if (invite == null) return fail(target, "No invitation was pending.");
        target.sendSystemMessage(Component.literal("Group Regression invitation declined.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Group regression is used up only when at least one accepted companion is online; the whole
     * group entry is then removed, so offline companions lose their place and are just counted in
     * a message.
     */
    public static void performAcceptedGroupRegression(ServerPlayer owner) {
        if (owner == null || owner.getServer() == null) return;
        ensureRuntimeServer(owner.getServer());
        Set<UUID> accepted = ACCEPTED_GROUPS.get(owner.getUUID());
        if (accepted == null || accepted.isEmpty()) return;
        List<ServerPlayer> onlineMembers = accepted.stream()
                .map(id -> owner.getServer().getPlayerList().getPlayer(id))
                .filter(Objects::nonNull).toList();
        if (onlineMembers.isEmpty()) {
            owner.sendSystemMessage(Component.literal("Group Regression was not consumed because none of the accepted companions were online.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        ACCEPTED_GROUPS.remove(owner.getUUID());
        RegressorSkill.markGroupRegressionUsed(owner);
        for (ServerPlayer member : onlineMembers) {
            performCompanionReset(member);
        }
        int skipped = accepted.size() - onlineMembers.size();
        if (skipped > 0) {
            owner.sendSystemMessage(Component.literal(skipped
                            + " accepted companion(s) were offline and could not cross this worldline.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * IDs are collected before forgetting so the storage is not changed while being iterated, and
     * mastered skills are copied first so they can be learned again after the wipe. EP is then
     * reset to 1000 with gained EP, magicule and aura zeroed, and story and scenario tracking
     * restart.
     */
    private static void performCompanionReset(ServerPlayer member) {
        RegressorSkill.clearTransientWorldlineState(member);
        // Only mastered skills carry over into the new worldline.
        List<ManasSkillInstance> mastered = new ArrayList<>();
        io.github.manasmods.manascore.skill.impl.SkillStorage storage = SkillAPI.getSkillsFrom(member);
        for (ManasSkillInstance skill : storage.getLearnedSkills()) {
            if (skill.isMastered(member)) mastered.add(skill.copy());
        }
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance skill : storage.getLearnedSkills()) {
            if (skill.getSkillId() != null) remove.add(skill.getSkillId());
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Group Regression"));
        }
        for (ManasSkillInstance copy : mastered) {
            storage.learnSkill(copy, Component.literal("Group Regression Transmission"));
        }
        storage.markDirty();

        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(member);
        existence.setEP(1000.0D);
        existence.setGainedEP(0.0D);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.markDirty();
        RegressorSkill.moveToSafeRegressionSpawn(member);
        RegressorSkill.applyRegressionEnergySafety(member);
        member.setHealth(member.getMaxHealth());
        StoryManager.onRegression(member);
        ScenarioManager.resetRuntimeTracking(member);
        member.sendSystemMessage(Component.literal("You crossed into the Regressor's new worldline.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Sends the message in red and returns 0, so handlers can write "return fail(...)" as their
     * command result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * probabilityCost is the amount actually taken at request time, and it is what every refund
     * path pays back.
     */
    private record PendingSponsorSummon(UUID incarnation, UUID sponsor,
                                        double probabilityCost, long expiresAt) {
    }

    /**
     * sponsorless marks an unseen Oldest Dream offer, whose sponsor field acceptContract does not
     * read; selfSponsorship marks a sponsor offering to themself.
     */
    private record PendingContract(UUID sponsor, ResourceLocation abilityId, long expiresAt,
                                   boolean sponsorless, boolean selfSponsorship) {
    }

    /**
     * Invite from the Regressor named by owner, keyed in GROUP_INVITES by the invited player.
     */
    private record PendingGroupInvite(UUID owner, long expiresAt) {
    }
}
