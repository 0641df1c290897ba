/*
 * Builds and routes the chest-style list menus for scenarios: a sponsor's draft editor for a
 * target player, the saved-template log, a paged item-reward catalog, a player's scenario inbox,
 * single-scenario cards, a planned-scenario catalog and result popups. Every menu is opened
 * through TensuraListMenu.open with rows whose action strings are pipe-separated tokens. Clicks
 * come back through handlePopup and handle, which split those strings and dispatch to draft
 * mutators, other scenario managers or another menu here. A static per-player queue defers opens
 * by two game ticks: queueOpen fills it and tick drains it. Most editor clicks end by re-opening
 * the editor, so it always shows the draft just changed.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.nebula.NebulaScenario;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioCatalog;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioTemplateManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ScenarioTensuraMenus {
    /**
     * Upper bound on item rows per reward-catalog page; the PREVIOUS, NEXT and RETURN rows are
     * added on top of these, so a page can hold up to three more entries.
     */
    private static final int ITEM_CATALOG_PAGE_SIZE = 45;
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private ScenarioTensuraMenus() {}

    /**
     * openAt is an absolute level game time; the opener runs on the first tick call at or after
     * it.
     */
    private record PendingOpen(long openAt, java.util.function.Consumer<ServerPlayer> opener) {}
    /**
     * Per-player FIFO of deferred opens keyed by UUID; tick removes a player's key once the queue
     * drains, and clearRuntimeTracking removes it outright.
     */
    private static final java.util.Map<UUID, java.util.ArrayDeque<PendingOpen>> PENDING_OPENS = new java.util.HashMap<>();

    /**
     * Schedules opener to run two game ticks after now: at game time 1000 the entry gets openAt
     * 1002, so a tick at 1001 skips it and a tick at 1002 runs it. A null player or opener is
     * ignored silently.
     */
    public static void queueOpen(ServerPlayer player, java.util.function.Consumer<ServerPlayer> opener) {
        if (player == null || opener == null) return;
        // The deque is created on first use; later opens for the same player are appended behind
        // earlier ones and run in that order.
        PENDING_OPENS.computeIfAbsent(player.getUUID(), ignored -> new java.util.ArrayDeque<>())
                .addLast(new PendingOpen(player.level().getGameTime() + 2L, opener));
    }

    /**
     * Defers the card of the scenario whose id starts with the given prefix; a null or blank
     * prefix is ignored.
     */
    public static void queueScenarioOpen(ServerPlayer player, String id) {
        if (player == null || id == null || id.isBlank()) return;
        queueOpen(player, current -> {
            // The lookup runs when the opener fires rather than now, so a scenario that was
            // removed, became ambiguous or turned terminal in the two-tick gap is skipped with no
            // message.
            Scenario scenario = find(current, id);
            if (scenario != null && !scenario.terminal()) openScenario(current, scenario);
        });
    }

    /**
     * Defers a cleared/failed popup. The title joins the status and scenario title, e.g. cleared
     * with title "Gold" gives "SCENARIO CLEARED — Gold", while a null or blank title gives just
     * "SCENARIO CLEARED".
     */
    public static void queueResult(ServerPlayer player, boolean cleared, String scenarioTitle, String grade, String requirement, String progress, String reward, String failure) {
        if (player == null) return;
        String title = (cleared ? "SCENARIO CLEARED" : "SCENARIO FAILED")
                + (scenarioTitle == null || scenarioTitle.isBlank() ? "" : " — " + scenarioTitle);
        queueOpen(player, current -> {
            // The Result row is always first; each optional row appears only for a non-null,
            // non-blank string, in the fixed order Grade, Requirement, Progress, Reward, Failure.
            List<TensuraListMenu.Entry> entries = new ArrayList<>();
            entries.add(info("Result", cleared ? "CLEARED" : "FAILED"));
            if (grade != null && !grade.isBlank()) entries.add(info("Grade", grade));
            if (requirement != null && !requirement.isBlank()) entries.add(info("Requirement", requirement));
            if (progress != null && !progress.isBlank()) entries.add(info("Progress", progress));
            if (reward != null && !reward.isBlank()) entries.add(info("Reward", reward));
            if (failure != null && !failure.isBlank()) entries.add(info("Failure", failure));
            // This action starts with "hub|", so a click on it is forwarded to HubMenus by
            // handlePopup.
            entries.add(entry("RETURN", "Back to Scenario Overview.", "hub|scenario_menu"));
            TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP, title, "", "scenario_result", entries);
        });
    }

    /**
     * Meant to be called per player per tick. It runs at most one due opener per call; if several
     * are due, the rest wait for later calls. An opener that throws a RuntimeException is dropped
     * and the queue carries on.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) return;
        var queue = PENDING_OPENS.get(player.getUUID());
        if (queue == null || queue.isEmpty()) return;
        PendingOpen next = queue.peekFirst();
        // Only the head is checked, so a later entry never runs ahead of an earlier one even if
        // its openAt has passed.
        if (next == null || player.level().getGameTime() < next.openAt()) return;
        // Removed before running, so an opener that queues another open appends to this same deque
        // without being run twice.
        queue.removeFirst();
        try {
            next.opener().accept(player);
        } catch (RuntimeException ignored) {
        }
        // Drops the key once drained; if the opener just queued another open, the queue is not
        // empty and stays in the map.
        if (queue.isEmpty()) PENDING_OPENS.remove(player.getUUID());
    }

    /**
     * Drops any menu opens still queued for the player.
     */
    public static void clearRuntimeTracking(UUID playerId) {
        if (playerId != null) PENDING_OPENS.remove(playerId);
    }

    /**
     * Renders the sponsor's draft for target. Each clickable row's action is "<setting>|<target
     * uuid>", which handle parses back to find the online target and apply the change. target must
     * be non-null since its UUID is read at once, and the draft is fetched anew on every call, so
     * it shows the latest state.
     */
    public static void open(ServerPlayer sponsor, ServerPlayer target) {
        ScenarioDrafts.Draft draft = ScenarioDrafts.get(sponsor, target.getUUID());
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Type: " + pretty(draft.type.name()), "Click to cycle scenario type.", "type|" + id));
        entries.add(entry("Objective: " + pretty(draft.objective()), "Click to cycle objective.", "objective|" + id));
        entries.add(entry("Target: " + empty(draft.target), "Click to cycle target.", "target|" + id));
        entries.add(entry("Amount: " + format(ScenarioDrafts.selectedAmount(draft)), "Click to cycle amount.",
                "amount|" + id));
        entries.add(entry("Time: " + formatTicks(ScenarioDrafts.selectedTime(draft)), "Click to cycle time limit.",
                "time|" + id));
        // difficultyIndex indexes straight into Difficulty.values(), so it must stay within the
        // enum's range or this throws.
        entries.add(entry("Difficulty: " + Scenario.Difficulty.values()[draft.difficultyIndex].display(),
                "Click to cycle difficulty.", "difficulty|" + id));
        entries.add(entry("Hidden: " + yesNo(draft.hidden), "Click to toggle hidden scenario.", "hidden|" + id));
        entries.add(entry("Reward: " + pretty(draft.rewardType.name()), "Click to cycle reward type.",
                "reward_type|" + id));
        // For item rewards this row opens the item catalog at page 0 instead of cycling a named
        // target; the detail text and action switch together on the same check.
        entries.add(entry("Reward target: " + empty(draft.rewardTarget),
                draft.rewardType == Scenario.RewardType.ITEM
                        ? "Choose a plain purchasable item from the catalog."
                        : "Click to cycle reward target.",
                draft.rewardType == Scenario.RewardType.ITEM
                        ? "reward_item_catalog|" + id + "|0"
                        : "reward_target|" + id));
        // The container row exists only for item rewards; handle routes its click to
        // ScenarioRewardMenu.
        if (draft.rewardType == Scenario.RewardType.ITEM) {
            entries.add(entry("REWARD CONTAINER",
                    "Select an exact owned/custom stack. It is returned when this selector closes, then escrowed only when you create the scenario.",
                    "reward_container|" + id));
        }
        entries.add(entry("Reward amount: " + format(ScenarioDrafts.selectedRewardAmount(draft)),
                "Click to cycle reward amount.", "reward_amount|" + id));
        // A Scenario is built from the current draft only to describe its funding here; nothing is
        // offered by this call.
        Scenario funding = ScenarioDrafts.build(sponsor, target);
        // Party drafts label the funding as per incarnation, because submit offers one copy of the
        // scenario to each online incarnation.
        entries.add(info(draft.party ? "Reward funding (per Incarnation)" : "Reward funding",
                ScenarioManager.fundingDescription(sponsor, funding)));
        entries.add(entry("Temporary duration: " + pretty(draft.durationType.name()),
                "Click to cycle temporary reward duration.", "duration|" + id));
        entries.add(entry("Collected items: " + pretty(draft.collectionDisposition.name()),
                "Click to cycle item disposition.", "collection|" + id));
        entries.add(entry("Failure penalty: " + pretty(draft.penaltyType.name()),
                "Click to cycle penalty type.", "penalty_type|" + id));
        entries.add(entry("Penalty target: " + empty(draft.penaltyTarget),
                "Click to cycle penalty target.", "penalty_target|" + id));
        entries.add(entry("Penalty amount/ticks: " + format(ScenarioDrafts.selectedPenaltyAmount(draft)),
                "Click to cycle penalty amount.", "penalty_amount|" + id));
        entries.add(entry("Repeatable: " + yesNo(draft.repeatable), "Click to toggle repeatable.",
                "repeatable|" + id));
        entries.add(entry("Stages: " + draft.stages, "Click to cycle stages.", "stages|" + id));
        entries.add(entry("Party scenario: " + yesNo(draft.party), "Click to toggle party scenario.", "party|" + id));
        entries.add(entry("Survive after death: " + yesNo(draft.surviveAfterDeath),
                "When enabled, deaths consume lives instead of instantly failing.", "survive_death|" + id));
        entries.add(entry("Life counter: " + draft.lives, "Exact value can also be typed in the numeric settings above.",
                "lives|" + id));
        entries.add(entry("Locked ability: " + empty(draft.lockedAbility),
                "Prevent this exact ability from activating.", "lock_ability|" + id));
        entries.add(entry("Locked category: " + empty(draft.lockedCategory),
                "Lock Skills, Magic, Battlewill, Resistance or flight.", "lock_category|" + id));
        entries.add(entry("Boundary: " + pretty(draft.boundaryMode.name()),
                "None, hard confinement, or soft pause/debuff.", "boundary_mode|" + id));
        entries.add(entry("Set boundary corner 1", "Uses your current block and dimension.",
                "boundary_first|" + id));
        entries.add(entry("Set boundary corner 2", "Uses your current block; both corners define the quest volume.",
                "boundary_second|" + id));
        entries.add(entry("Boundary mob: " + empty(draft.boundaryMob), "Optional hostile spawned at the boundary for participants.",
                "boundary_mob|" + id));
        entries.add(entry("Boundary mob count: " + draft.boundaryMobCount, "0-16 scenario-bound mobs.",
                "boundary_mob_count|" + id));
        entries.add(entry("QUEST LOG / TEMPLATES",
                "Clone, edit or delete previously saved quest definitions.", "templates|" + id));
        entries.add(entry("SAVE TEMPLATE", "Save an independent clone without issuing it.",
                "template_save|" + id));
        entries.add(entry("CREATE SCENARIO", "Offer this scenario to the target.", "apply|" + id));
        entries.add(entry("CANCEL", "Discard this draft.", "cancel|" + id));
        // Packs the exact numeric values into the menu context as target id, amount, time, reward
        // amount, penalty amount and lives separated by "|". Time is sent in whole seconds with
        // negatives clamped to 0, e.g. 1210 ticks gives 60 since integer division drops the
        // 10-tick remainder.
        String numericContext = "scenario_editor|" + id + "|" + draft.exactAmount + "|"
                + (Math.max(0L, draft.exactTimeTicks / 20L)) + "|" + draft.exactRewardAmount
                + "|" + draft.exactPenaltyAmount + "|" + draft.lives;
        // The menu title names the target by profile name; the context string is the numeric
        // context built above.
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.SCENARIO,
                "Scenario for " + target.getGameProfile().getName(),
                "", numericContext, entries);
    }

    /**
     * Lists the sponsor's saved templates. Each row carries only the first 8 characters of the
     * template UUID, which ScenarioTemplateManager.find resolves when template_view is clicked.
     */
    private static void openTemplates(ServerPlayer sponsor, ServerPlayer target) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        String targetId = target.getUUID().toString();
        for (ScenarioTemplateManager.Template template : ScenarioTemplateManager.all(sponsor)) {
            entries.add(entry(template.name(),
                    "Saved quest definition • " + template.id().toString().substring(0, 8),
                    "template_view|" + targetId + "|" + template.id().toString().substring(0, 8)));
        }
        // template_return simply re-opens the draft editor for the same target.
        entries.add(entry("RETURN", "Back to the current draft.", "template_return|" + targetId));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.SCENARIO,
                "Quest Log", "", entries);
    }

    /**
     * Detail card for one template, offering clone, delete and return; all three actions carry the
     * target id and the 8-character template id.
     */
    private static void openTemplate(ServerPlayer sponsor, ServerPlayer target,
                                     ScenarioTemplateManager.Template template) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        String targetId = target.getUUID().toString();
        String shortId = template.id().toString().substring(0, 8);
        entries.add(info("Template", template.name()));
        entries.add(entry("CLONE INTO EDITOR", "Load an independent copy for this incarnation.",
                "template_load|" + targetId + "|" + shortId));
        entries.add(entry("DELETE TEMPLATE", "Permanently remove this saved definition.",
                "template_delete|" + targetId + "|" + shortId));
        // "templates|" re-lists the Quest Log for the same target.
        entries.add(entry("RETURN", "Back to the Quest Log.", "templates|" + targetId));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.SCENARIO, template.name(), "", entries);
    }

    /**
     * Collects registry items that pass the constellation whitelist, are not air and have a
     * non-empty default stack, sorts them by display name and shows one page. Each row's click
     * selects that item as a single-count reward in the draft.
     */
    private static void openRewardItemCatalog(ServerPlayer sponsor, ServerPlayer target, int requestedPage) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id == null || !com.jz.jeremistensura.config.ConstellationItemWhitelist.isAllowed(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == null || item == Items.AIR || item.getDefaultInstance().isEmpty()) continue;
            ids.add(id);
        }
        // Sorted by display name ignoring case, then by full id string, so items sharing a name
        // keep a fixed order and page contents stay the same between requests.
        ids.sort(java.util.Comparator
                .comparing((ResourceLocation id) -> BuiltInRegistries.ITEM.get(id).getDescription().getString(),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ResourceLocation::toString));

        // Ceiling division with a floor of one page: 100 items give (100 + 44) / 45 = 3 pages, and
        // 0 items still give 1 page with no item rows.
        int pageCount = Math.max(1, (ids.size() + ITEM_CATALOG_PAGE_SIZE - 1) / ITEM_CATALOG_PAGE_SIZE);
        // Clamps the request into range: with 3 pages a request of 7 becomes 2 and a request of -1
        // becomes 0.
        int page = Math.max(0, Math.min(pageCount - 1, requestedPage));
        // Zero-based page 2 of 100 items gives first 90 and last min(100, 135) = 100, so the final
        // page shows 10 rows.
        int first = page * ITEM_CATALOG_PAGE_SIZE;
        int last = Math.min(ids.size(), first + ITEM_CATALOG_PAGE_SIZE);
        String targetId = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int i = first; i < last; i++) {
            ResourceLocation id = ids.get(i);
            Item item = BuiltInRegistries.ITEM.get(id);
            // The item id string is also passed as the fourth Entry argument, the same slot info
            // fills with a fixed item id.
            entries.add(new TensuraListMenu.Entry(item.getDescription().getString(),
                    id + " • Select a plain x1 reward; adjust its count in the editor.",
                    "reward_item_select|" + targetId + "|" + id,
                    id.toString()));
        }
        // The label uses one-based numbering of the page being moved to: on zero-based page 2 of 3
        // it reads "Page 2 of 3".
        if (page > 0) {
            entries.add(entry("PREVIOUS PAGE", "Page " + page + " of " + pageCount,
                    "reward_item_catalog|" + targetId + "|" + (page - 1)));
        }
        if (page + 1 < pageCount) {
            // page + 2 is the one-based number of the next page, e.g. zero-based page 0 shows
            // "Page 2 of 3".
            entries.add(entry("NEXT PAGE", "Page " + (page + 2) + " of " + pageCount,
                    "reward_item_catalog|" + targetId + "|" + (page + 1)));
        }
        // Returning uses template_return, which re-opens the draft editor rather than the template
        // log.
        entries.add(entry("RETURN", "Back to the current scenario draft.", "template_return|" + targetId));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.SCENARIO, "Item Reward Catalog",
                "Page " + (page + 1) + " / " + pageCount + " • whitelist-safe plain items", entries);
    }

    /**
     * Opens the inbox list with no preferred scenario.
     */
    public static int openInbox(ServerPlayer player) {
        return openInbox(player, null);
    }

    /**
     * Returns 1 when a menu opened and 0 when scenarios are disabled. A preferred id prefix that
     * matches exactly one scenario opens its card directly; an unmatched or ambiguous prefix
     * silently falls back to the full list.
     */
    public static int openInbox(ServerPlayer player, String preferredScenarioId) {
        if (!FeatureConfig.scenariosEnabled()) return disabled(player);
        if (preferredScenarioId != null && !preferredScenarioId.isBlank()) {
            Scenario scenario = find(player, preferredScenarioId);
            if (scenario != null) {
                openScenario(player, scenario);
                return 1;
            }
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Terminal scenarios are left out. Hidden ones show a generic title, but their status,
        // difficulty and progress still appear in the detail.
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            if (scenario.terminal()) continue;
            boolean hiddenInventory = scenario.hidden;
            String title = hiddenInventory ? "Hidden Scenario" : title(scenario);
            String detail = pretty(scenario.status.name()) + " | " + scenario.difficulty.display() + " | "
                    + format(scenario.progress) + "/" + format(scenario.amount);
            entries.add(entry(title, detail, "scenario_view|" + scenario.shortId()));
        }
        // The following rows come from the other scenario managers, each added only when that
        // manager reports the player is offered or taking part; their actions are served by the
        // view cases in handle.
        if (NpcSponsorManager.hasScenario(player)) {
            entries.add(entry("NPC Constellation Quest", "Offered or active Sponsor scenario",
                    "npc_scenario_view"));
        }
        if (ProofOfValueManager.isActive(player)) {
            entries.add(entry("Main Scenario #1 — Prove Your Value",
                    "Active personal Main Scenario", "proof_value_view"));
        }
        // getServer is checked first because the world offer check needs the server.
        if (player.getServer() != null && (WorldScenarioManager.isOffering(player.getServer())
                || WorldScenarioManager.isActiveParticipant(player))) {
            entries.add(entry("World Scenario", "Global offer or active World Scenario",
                    "world_scenario_view"));
        }
        if (RegionalScenarioManager.hasNearbyScenario(player)) {
            entries.add(entry("Regional Scenario", "Nearby offer or joined Regional Scenario",
                    "regional_scenario_view"));
        }
        if (GreenZoneScenarioManager.isActiveParticipant(player)) {
            entries.add(entry("Main Scenario #3 — Green Zone", "Active Green Zone participant",
                    "green_zone_view"));
        }
        if (SubwayScenarioManager.isActiveParticipant(player)) {
            entries.add(entry("Main Scenario #4 — Subway", "Active Subway participant",
                    "subway_scenario_view"));
        }
        if (TheatreDungeonManager.isActiveParticipant(player)) {
            entries.add(entry("Hidden Scenario — Theatre Dungeon", "Active dungeon participant",
                    "theatre_scenario_view"));
        }
        if (com.jz.jeremistensura.starstream.BountyScenarioManager.isParticipant(player)) {
            entries.add(entry("Bounty Scenario", "Active Dokkaebi channel bounty",
                    "bounty_scenario_view"));
        }
        NebulaScenario nebula = NebulaScenarioManager.current(player);
        // The Nebula row needs the player listed as a participant and the nebula either recruiting
        // or active.
        if (nebula != null && nebula.participants().contains(player.getUUID())
                && (nebula.state() == NebulaScenario.State.RECRUITING
                || nebula.state() == NebulaScenario.State.ACTIVE)) {
            entries.add(entry("Nebula " + nebula.type().display() + " Scenario",
                    pretty(nebula.state().name()) + " | " + nebula.difficulty().display()
                            + " | " + format(nebula.progress()) + "/" + format(nebula.target()),
                    "nebula_scenario_view"));
        }
        ReturnerData returnerData = ReturnerData.get(player);
        if (returnerData.activeCampaign()) {
            entries.add(entry("Main Scenario — Savior of the Otherworld",
                    returnerData.generalsDefeated() + "/3 Arch Demon generals defeated",
                    "returner_scenario_view"));
        }
        // Checked before the catalog and return rows are added, so the placeholder appears only
        // when no scenario row was added.
        if (entries.isEmpty()) {
            entries.add(entry("No offered or active scenarios", "", "noop"));
        }
        entries.add(entry("Planned Scenario Catalog", "Preview supported Main, Sub and World scenarios.", "catalog"));
        entries.add(entry("RETURN", "Back to Jeremi's Tensura.", "hub|root"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "Scenario Center",
                "Every offered or active scenario affecting you.", "active", entries);
        return 1;
    }

    /**
     * True when any non-terminal scenario of the player is still in OFFERED status; a null player
     * yields false.
     */
    public static boolean hasPendingOffer(ServerPlayer player) {
        if (player == null) return false;
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            if (!scenario.terminal() && scenario.status == Scenario.Status.OFFERED) return true;
        }
        return false;
    }

    /**
     * Opens the first non-terminal OFFERED scenario in the order ScenarioManager.scenarios returns
     * them; returns 1 if one was opened and 0 otherwise or for a null player.
     */
    public static int openPendingOffer(ServerPlayer player) {
        if (player == null) return 0;
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            if (!scenario.terminal() && scenario.status == Scenario.Status.OFFERED) {
                openScenario(player, scenario);
                return 1;
            }
        }
        return 0;
    }

    /**
     * view is an id prefix. No match and an ambiguous match both produce the same red chat message
     * and a result of 0.
     */
    public static int openScenario(ServerPlayer player, String view) {
        Scenario scenario = find(player, view);
        if (scenario == null) {
            player.sendSystemMessage(Component.literal("No scenario matched that ID.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        openScenario(player, scenario);
        return 1;
    }

    /**
     * Card for one scenario. Hidden masking applies only while the scenario is not terminal, so a
     * finished hidden scenario shows its full requirement, reward and failure.
     */
    private static void openScenario(ServerPlayer player, Scenario scenario) {
        boolean hidden = scenario.hidden && !scenario.terminal();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // When both hosting flags are set, Global wins over Dokkaebi.
        entries.add(info("Category", scenario.hostingGlobal ? "Global" : scenario.hostingDokkaebi ? "Dokkaebi" : "Personal"));
        entries.add(info("Grade", scenario.difficulty.display()));
        String title = hidden ? "Hidden Scenario" : title(scenario);
        String requirement = hidden ? "Hidden" : ScenarioManager.objectiveDescription(scenario);
        // Skip the requirement row when it only repeats the card title.
        if (!title.equalsIgnoreCase(requirement)) entries.add(info("Requirement", requirement));
        entries.add(info("Time", formatTicks(scenario.timeLimitTicks)));
        entries.add(info("Reward", hidden ? "Hidden" : ScenarioManager.rewardDescription(scenario)));
        entries.add(info("Failure", hidden ? "Hidden" : ScenarioManager.penaltyDescription(scenario)));
        // Progress is shown even for hidden scenarios.
        entries.add(info("Progress", format(scenario.progress) + " / " + format(scenario.amount)));
        // Offered scenarios get ACCEPT and DECLINE; every other status gets a RETURN to the inbox.
        // The scenario_ actions reach handle through handlePopup.
        if (scenario.status == Scenario.Status.OFFERED) {
            entries.add(entry("ACCEPT", "", "scenario_accept|" + scenario.shortId()));
            entries.add(entry("DECLINE", "", "scenario_decline|" + scenario.shortId()));
        } else entries.add(entry("RETURN", "", "inbox"));
        // The popup context carries the scenario's short id, matching the id used in its ACCEPT
        // and DECLINE actions.
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, title, "",
                "scenario|" + scenario.shortId(), entries);
    }

    /**
     * Lists every catalog preview; returns 0 with a chat message when scenarios are disabled,
     * otherwise 1.
     */
    public static int openCatalog(ServerPlayer player) {
        if (!FeatureConfig.scenariosEnabled()) return disabled(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ScenarioCatalog.Preview preview : ScenarioCatalog.all()) {
            // Completion is tracked only for the Green Zone preview, through a persistent-data
            // flag; every other preview reads "Preview only".
            boolean completed = "main_3_green_zone".equals(preview.id())
                    && player.getPersistentData().getBoolean("JeremisMainScenario3Complete");
            entries.add(entry(preview.title(), preview.category() + " | " + preview.difficulty()
                    + (completed ? " | COMPLETED" : " | Preview only"), "catalog_view|" + preview.id()));
        }
        entries.add(entry("RETURN", "Back to your Scenario Terminal.", "inbox"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "Planned Scenarios", "", entries);
        return 1;
    }

    /**
     * Read-only detail of a catalog preview with a RETURN to the catalog list.
     */
    private static void openCatalogEntry(ServerPlayer player, ScenarioCatalog.Preview preview) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Category", preview.category()));
        entries.add(info("Difficulty", preview.difficulty()));
        entries.add(info("Clear Conditions", preview.clearConditions()));
        entries.add(info("Time Limit", preview.timeLimit()));
        entries.add(info("Reward", preview.reward()));
        entries.add(info("Failure", preview.failure()));
        boolean completed = "main_3_green_zone".equals(preview.id())
                && player.getPersistentData().getBoolean("JeremisMainScenario3Complete");
        // Three preview ids count as functional. The status priority is COMPLETED, then
        // functional, then planned.
        boolean functional = "main_3_green_zone".equals(preview.id())
                || "main_4_struggle_for_flag".equals(preview.id())
                || "sub_elect_representative".equals(preview.id());
        entries.add(info("Status", completed
                ? "COMPLETED"
                : functional ? "Functional scenario" : "Planned preview — not functional"));
        entries.add(entry("RETURN", "Back to the planned scenario catalog.", "catalog"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, preview.title(), "", entries);
    }

    /**
     * Routes popup clicks by prefix: subway_ to SubwayScenarioManager, scenario_ to handle, hub|
     * to HubMenus, then the fixed NPC and world actions and regional actions that carry an id
     * after the bar. For the manager calls, true means the call returned a positive result.
     */
    public static boolean handlePopup(ServerPlayer player, String action) {
        if (action == null || action.isBlank()) return false;
        if (action.startsWith("subway_")) return SubwayScenarioManager.handlePopup(player, action);
        if (action.startsWith("scenario_")) return handle(player, action);
        if (action.startsWith("hub|")) return HubMenus.handlePlayer(player, action);
        return switch (action) {
            case "npc_scenario_accept" -> {
                int result = NpcSponsorManager.acceptScenario(player);
                // A successful NPC accept re-shows the NPC scenario; the decline, world and
                // regional cases instead close the container on success.
                if (result > 0) NpcSponsorManager.viewScenario(player);
                yield result > 0;
            }
            case "npc_scenario_decline" -> {
                int result = NpcSponsorManager.declineScenario(player);
                if (result > 0) player.closeContainer();
                yield result > 0;
            }
            case "world_accept" -> {
                int result = WorldScenarioManager.accept(player);
                if (result > 0) player.closeContainer();
                yield result > 0;
            }
            case "world_decline" -> {
                int result = WorldScenarioManager.decline(player);
                if (result > 0) player.closeContainer();
                yield result > 0;
            }
            default -> {
                // Everything after the prefix is passed as the id, including any further bar
                // characters.
                if (action.startsWith("regional_accept|")) {
                    int result = RegionalScenarioManager.accept(player,
                            action.substring("regional_accept|".length()));
                    if (result > 0) player.closeContainer();
                    yield result > 0;
                }
                if (action.startsWith("regional_decline|")) {
                    int result = RegionalScenarioManager.decline(player,
                            action.substring("regional_decline|".length()));
                    if (result > 0) player.closeContainer();
                    yield result > 0;
                }
                yield false;
            }
        };
    }

    /**
     * Main click dispatcher. The first switch serves actions that need no target. Anything else
     * needs p[1] to be the UUID of an online player the sender sponsors, and then goes through the
     * draft-editing switch.
     */
    public static boolean handle(ServerPlayer sponsor, String action) {
        if (action == null || action.isBlank()) return false;
        if (action.startsWith("hub|")) return HubMenus.handlePlayer(sponsor, action);
        // Limit -1 keeps trailing empty fields, so "catalog_view|" splits into two parts with an
        // empty id instead of one part.
        String[] p = action.split("\\|", -1);
        switch (p[0]) {
            case "inbox" -> { openInbox(sponsor); return true; }
            case "catalog" -> { openCatalog(sponsor); return true; }
            case "catalog_view" -> {
                if (p.length < 2) return false;
                // An unknown catalog id opens nothing but the click still counts as handled.
                ScenarioCatalog.get(p[1]).ifPresent(preview -> openCatalogEntry(sponsor, preview));
                return true;
            }
            case "scenario_view" -> {
                if (p.length < 2) return false;
                return openScenario(sponsor, p[1]) > 0;
            }
            case "scenario_accept" -> {
                if (p.length < 2) return false;
                // The accept and decline results are not checked; the inbox is re-opened either
                // way.
                ScenarioManager.accept(sponsor, p[1]);
                openInbox(sponsor);
                return true;
            }
            case "scenario_decline" -> {
                if (p.length < 2) return false;
                ScenarioManager.decline(sponsor, p[1]);
                openInbox(sponsor);
                return true;
            }
            case "npc_scenario_view" -> { NpcSponsorManager.viewScenario(sponsor); return true; }
            case "proof_value_view" -> { ProofOfValueManager.status(sponsor); return true; }
            case "world_scenario_view" -> { WorldScenarioManager.openScenarioCard(sponsor); return true; }
            case "regional_scenario_view" -> { RegionalScenarioManager.openScenarioCard(sponsor); return true; }
            case "green_zone_view" -> { GreenZoneScenarioManager.status(sponsor); return true; }
            case "subway_scenario_view" -> { SubwayScenarioManager.status(sponsor); return true; }
            case "theatre_scenario_view" -> { TheatreDungeonManager.status(sponsor); return true; }
            case "bounty_scenario_view" -> { com.jz.jeremistensura.starstream.BountyScenarioManager.openScenarioCard(sponsor); return true; }
            case "nebula_scenario_view" -> { NebulaMenus.openScenarioPage(sponsor); return true; }
            case "returner_scenario_view" -> { ReturnerManager.commandStatus(sponsor); return true; }
            // Unmatched actions fall through to the target-based handling below.
            default -> {}
        }
        if (p.length < 2) return false;
        UUID targetId;
        try {
            // A malformed UUID returns false and leaves the current menu open.
            targetId = UUID.fromString(p[1]);
        } catch (Exception ignored) {
            return false;
        }
        if (sponsor.getServer() == null) return false;
        ServerPlayer target = sponsor.getServer().getPlayerList().getPlayer(targetId);
        // An offline target, or one the sender does not sponsor, closes the sender's menu and
        // returns false.
        if (target == null || !RegressorCommand.isSponsorOf(sponsor, target)) {
            sponsor.closeContainer();
            return false;
        }
        // Cycle and toggle cases have no return, so they drop out of the switch and reach the open
        // call at the end, which re-renders the editor. Cases that open another menu or close it
        // return early.
        switch (p[0]) {
            // Every cycle call steps forward by one; no action here steps backward.
            case "type" -> ScenarioDrafts.cycleType(sponsor, target, 1);
            case "objective" -> ScenarioDrafts.cycleObjective(sponsor, target, 1);
            case "target" -> ScenarioDrafts.cycleTarget(sponsor, target, 1);
            case "amount" -> ScenarioDrafts.cycleAmount(sponsor, target, 1);
            case "time" -> ScenarioDrafts.cycleTime(sponsor, target, 1);
            case "difficulty" -> ScenarioDrafts.cycleDifficulty(sponsor, target, 1);
            case "hidden" -> ScenarioDrafts.toggleHidden(sponsor, target);
            case "reward_type" -> ScenarioDrafts.cycleRewardType(sponsor, target, 1);
            case "reward_target" -> ScenarioDrafts.cycleRewardTarget(sponsor, target, 1);
            case "reward_amount" -> ScenarioDrafts.cycleRewardAmount(sponsor, target, 1);
            case "duration" -> ScenarioDrafts.cycleDuration(sponsor, target, 1);
            case "collection" -> ScenarioDrafts.cycleCollectionDisposition(sponsor, target, 1);
            case "penalty_type" -> ScenarioDrafts.cyclePenaltyType(sponsor, target, 1);
            case "penalty_target" -> ScenarioDrafts.cyclePenaltyTarget(sponsor, target, 1);
            case "penalty_amount" -> ScenarioDrafts.cyclePenaltyAmount(sponsor, target, 1);
            case "repeatable" -> ScenarioDrafts.toggleRepeatable(sponsor, target);
            case "stages" -> ScenarioDrafts.cycleStages(sponsor, target, 1);
            case "party" -> ScenarioDrafts.toggleParty(sponsor, target);
            case "survive_death" -> ScenarioDrafts.toggleSurviveAfterDeath(sponsor, target);
            case "lives" -> ScenarioDrafts.cycleLives(sponsor, target, 1);
            case "lock_ability" -> ScenarioDrafts.cycleLockedAbility(sponsor, target, 1);
            case "lock_category" -> ScenarioDrafts.cycleLockedCategory(sponsor, target, 1);
            case "boundary_mode" -> ScenarioDrafts.cycleBoundaryMode(sponsor, target, 1);
            case "boundary_first" -> ScenarioDrafts.captureBoundaryCorner(sponsor, target, false);
            case "boundary_second" -> ScenarioDrafts.captureBoundaryCorner(sponsor, target, true);
            case "boundary_mob" -> ScenarioDrafts.cycleBoundaryMob(sponsor, target, 1);
            case "boundary_mob_count" -> ScenarioDrafts.cycleBoundaryMobCount(sponsor, target, 1);
            // Returns early so the editor is not re-opened over the reward container menu.
            case "reward_container" -> { ScenarioRewardMenu.open(sponsor, target); return true; }
            case "reward_item_catalog" -> {
                // The page defaults to 0 when missing or not numeric; an out-of-range page is
                // clamped by openRewardItemCatalog.
                int requestedPage = 0;
                if (p.length >= 3) {
                    try {
                        requestedPage = Integer.parseInt(p[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                openRewardItemCatalog(sponsor, target, requestedPage);
                return true;
            }
            case "reward_item_select" -> {
                if (p.length < 3) return false;
                ScenarioDrafts.Draft rewardDraft = ScenarioDrafts.get(sponsor, target.getUUID());
                // A selection is refused unless the draft's reward type is still ITEM, e.g. after
                // the type was cycled away while the catalog was open.
                if (rewardDraft.rewardType != Scenario.RewardType.ITEM) return false;
                ResourceLocation id = ResourceLocation.tryParse(p[2]);
                // The id is parsed back from text, so it is checked again against the registry and
                // the whitelist, as the catalog did when listing it.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                        || !com.jz.jeremistensura.config.ConstellationItemWhitelist.isAllowed(id)) return false;
                Item selectedItem = BuiltInRegistries.ITEM.get(id);
                ItemStack selected = selectedItem == null ? ItemStack.EMPTY : selectedItem.getDefaultInstance();
                if (selected.isEmpty() || selectedItem == Items.AIR) return false;
                // Stores a single-count copy; the number given is set separately by the reward
                // amount setting in the editor.
                ScenarioDrafts.setRewardItem(sponsor, target, selected.copyWithCount(1));
                open(sponsor, target);
                return true;
            }
            case "templates" -> { openTemplates(sponsor, target); return true; }
            case "template_return" -> { open(sponsor, target); return true; }
            // No return here, so after the chat message the editor is re-opened by the final open
            // call.
            case "template_save" -> {
                ScenarioTemplateManager.remember(sponsor, ScenarioDrafts.get(sponsor, target.getUUID()));
                sponsor.sendSystemMessage(Component.literal("Quest template saved.")
                        .withStyle(ChatFormatting.AQUA));
            }
            case "template_view" -> {
                if (p.length < 3) return false;
                // An unknown template id opens nothing but still reports the click as handled.
                ScenarioTemplateManager.Template template = ScenarioTemplateManager.find(sponsor, p[2]);
                if (template != null) openTemplate(sponsor, target, template);
                return true;
            }
            case "template_load" -> {
                if (p.length < 3) return false;
                ScenarioTemplateManager.Template template = ScenarioTemplateManager.find(sponsor, p[2]);
                if (template == null) return false;
                ScenarioDrafts.loadTemplate(sponsor, target, template.draft());
                open(sponsor, target);
                return true;
            }
            case "template_delete" -> {
                if (p.length < 3) return false;
                // The delete result is not checked; the Quest Log is re-listed either way.
                ScenarioTemplateManager.delete(sponsor, p[2]);
                openTemplates(sponsor, target);
                return true;
            }
            case "apply" -> {
                // The menu closes after submit whether or not any offer was made.
                submit(sponsor, target);
                sponsor.closeContainer();
                return true;
            }
            // ScenarioDrafts.clear takes only the sponsor, so cancel is not limited to this
            // target's draft.
            case "cancel" -> { ScenarioDrafts.clear(sponsor); sponsor.closeContainer(); return true; }
            default -> { return false; }
        }
        // Reached only by the cycle, toggle and template_save cases.
        open(sponsor, target);
        return true;
    }

    /**
     * Offers the built scenario. A solo draft is offered to the target, and a result above 0 saves
     * it as a template and clears drafts. A party draft goes to every online incarnation below its
     * active limit; drafts are saved and cleared only if at least one offer succeeded.
     */
    private static void submit(ServerPlayer sponsor, ServerPlayer target) {
        ScenarioDrafts.Draft draft = ScenarioDrafts.get(sponsor, target.getUUID());
        // Built for target, but the party loop below sets a fresh incarnation on each member's
        // copy.
        Scenario template = ScenarioDrafts.build(sponsor, target);
        if (!template.party) {
            if (ScenarioManager.offer(sponsor, target, template) > 0) {
                ScenarioTemplateManager.remember(sponsor, draft);
                ScenarioDrafts.clear(sponsor);
            }
            return;
        }
        int offered = 0;
        for (UUID uuid : ConstellationData.incarnations(sponsor)) {
            // getServer is not checked here; handle already confirmed it is non-null before any
            // apply action reaches submit.
            ServerPlayer member = sponsor.getServer().getPlayerList().getPlayer(uuid);
            // Offline incarnations and those at or above their active-scenario limit are skipped
            // without a message.
            if (member == null || ScenarioManager.activeCount(member) >= ScenarioManager.activeLimit(member)) continue;
            // The save/load round trip gives each member a separate Scenario, so setting party and
            // incarnation on one copy does not touch the others or the template.
            Scenario copy = Scenario.load(template.save());
            copy.party = true;
            copy.incarnation = member.getUUID();
            // Only a result of exactly 1 counts as offered here, whereas the solo path treats any
            // positive result as success.
            if (ScenarioManager.offer(sponsor, member, copy) == 1) offered++;
        }
        sponsor.sendSystemMessage(Component.literal("Party scenario issued to " + offered
                + " online incarnation(s).").withStyle(ChatFormatting.GOLD));
        if (offered > 0) {
            ScenarioTemplateManager.remember(sponsor, draft);
            ScenarioDrafts.clear(sponsor);
        }
    }

    /**
     * Clickable row with the default form of Entry.
     */
    private static TensuraListMenu.Entry entry(String title, String detail, String action) {
        return new TensuraListMenu.Entry(title, detail, action);
    }

    /**
     * Display-only row: its action is noop, and it passes a fixed paper item id as the fourth
     * Entry argument.
     */
    private static TensuraListMenu.Entry info(String title, String detail) {
        return new TensuraListMenu.Entry(title, detail, "noop", "minecraft:paper");
    }

    /**
     * Case-insensitive prefix match on the full UUID string of the player's scenarios, e.g. "3F2A"
     * matches an id starting "3f2a". Returns the single match, or null for a null prefix, no match
     * or more than one match.
     */
    private static Scenario find(ServerPlayer player, String prefix) {
        if (prefix == null) return null;
        Scenario found = null;
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            if (!scenario.id.toString().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) continue;
            // An ambiguous prefix matches nothing.
            if (found != null) return null;
            found = scenario;
        }
        return found;
    }

    /**
     * A non-blank custom title wins; otherwise the objective description is used as the title.
     */
    private static String title(Scenario scenario) {
        return scenario.customTitle != null && !scenario.customTitle.isBlank() ? scenario.customTitle
                : ScenarioManager.objectiveDescription(scenario);
    }

    /**
     * Turns an enum-style name into words: "REWARD_TYPE" becomes "Reward Type". An empty segment
     * still adds its separator, so "A__B" becomes "A  B" with two spaces. A null value throws.
     */
    private static String pretty(String value) {
        StringBuilder builder = new StringBuilder();
        for (String part : value.toLowerCase(Locale.ROOT).split("_")) {
            if (!builder.isEmpty()) builder.append(' ');
            if (!part.isEmpty()) builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    private static String format(double value) {
        // Values within 0.001 of a whole number print with no decimals and root-locale grouping,
        // e.g. 1234.0004 gives "1,234"; others keep two decimals, e.g. 2.5 gives "2.50".
        if (Math.abs(value - Math.rint(value)) < 0.001) return String.format(Locale.ROOT, "%,.0f", value);
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    /**
     * Converts ticks at 20 per second. Exact whole minutes print as minutes: 1200 ticks gives
     * "1m", while 1210 gives "60s" because the 10 leftover ticks are dropped and the minute check
     * fails. 0 or negative gives "none", and 30 ticks gives "1s".
     */
    private static String formatTicks(long ticks) {
        if (ticks <= 0L) return "none";
        long seconds = Math.max(0L, ticks / 20L);
        if (seconds >= 60L && seconds % 60L == 0L) return (seconds / 60L) + "m";
        return seconds + "s";
    }

    private static String yesNo(boolean value) { return value ? "Yes" : "No"; }

    /**
     * A null or blank value is shown as "none".
     */
    private static String empty(String value) { return value == null || value.isBlank() ? "none" : value; }

    /**
     * Sends a red chat message and returns 0, the result the public open methods return when they
     * open nothing.
     */
    private static int disabled(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Scenarios are disabled in config/jeremistensura/features.toml.")
                .withStyle(ChatFormatting.RED));
        return 0;
    }
}
