/*
 * Builds the hub and admin list menus shown through TensuraListMenu and routes the string actions
 * those menus send back. Each entry carries a label, a detail line, a pipe-delimited action such
 * as "hub|sponsor_offer|<id>", and an item icon. handlePlayer and handleAdmin split that action on
 * '|' and switch on the second segment, usually calling a manager and then reopening a menu. A
 * generic browser walks the server's Brigadier command tree and keeps per-player state in
 * COMMAND_GUI between clicks, so later cmd_* actions resolve against the stored command path
 * instead of a path sent by the client. Browsable paths are limited to the jeremistensura root
 * and, in admin mode only, gamerule.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;

/** Structured entry points for the player and administrator menus. */
public final class HubMenus {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private HubMenus() {
    }

    /**
     * Builds the root player hub and returns 1, the usual success count for a command handler.
     * Fixed entries such as Scenarios, Story Archive, Nebula, Domain, message settings and the
     * control browser are always present. The other entries are added only when the player's data,
     * skills, race or permission level allow them.
     */
    public static int openPlayer(ServerPlayer player) {
        // Clears any stored browser state so a stale cmd_* click from an older browser fails its
        // state lookup instead of acting on an old command path.
        COMMAND_GUI.remove(player.getUUID());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        entries.add(entry("Scenarios", "Scenario Overview", "hub|scenario_menu", "minecraft:filled_map"));
        entries.add(entry("Story Archive", "View and manage your Stories.", "hub|stories", "minecraft:enchanted_book"));

        // The bag entry depends on StarStreamManager's access rule. Its detail shows the current
        // coin balance read when the menu is built.
        if (StarStreamManager.canAccessBag(player)) {
            entries.add(entry("Dokkaebi Bag", CoinManager.balance(player) + " Coins available.", "hub|shop", "minecraft:emerald"));
        }
        // Uses the same access test that openSponsorMenu repeats, so the entry and the menu agree
        // on who may enter.
        if (hasSponsorHubAccess(player)) {
            entries.add(entry("Sponsors & Constellations", "Manage Sponsor contracts, offers and Constellation controls.", "hub|sponsor_menu", "minecraft:nether_star"));
        }

        entries.add(entry("Nebula", "Manage your Nebula, members and shared systems.", "hub|nebula", "minecraft:end_crystal"));
        entries.add(entry("Domain", "View Domain progress and active Domain controls.", "hub|domain_menu", "minecraft:echo_shard"));

        // The skill storage is read once here and reused for the Regressor, Returner and blessing
        // checks below.
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.REGRESSOR.get()).isPresent()) {
            entries.add(entry("Regressor", "Open your worldline archive and regression controls.", "hub|regressor", "minecraft:clock"));
        }

        ReturnerData returner = ReturnerData.get(player);
        // The test matches hasReturnerControls: a Returner phase other than NONE or the Returner
        // skill. The hub entry and the browser's "returner" branch therefore appear together.
        if (returner.phase() != ReturnerData.Phase.NONE || skills.getSkill(ModSkills.RETURNER.get()).isPresent()) {
            entries.add(entry("Returner", "View Returner status and Otherworld progression.", "hub|returner", "minecraft:recovery_compass"));
        }
        // Either of the two blessing-related skills is enough to show the blessing entry.
        if (skills.getSkill(ModSkills.DIVINE_BLESSING.get()).isPresent() ||
                skills.getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).isPresent()) {
            entries.add(entry("Blessing Management", "Manage Divine Blessings and protections.", "hub|blessings", "minecraft:glowstone_dust"));
        }

        // A non-null Dokkaebi stage replaces the Cosmic Awakening entries with the Dokkaebi one,
        // so a player sees one group or the other, not both.
        if (DokkaebiRace.currentStage(player) != null) {
            entries.add(entry("Dokkaebi Star Stream", "Manage broadcasts, channel, leaderboard, contracts and scenarios.", "hub|dokkaebi", "minecraft:ender_eye"));
        } else {
            // Awakened players see their grade name and alignment as the detail line; others see a
            // hint. Actions starting with "cosmic|" are passed to CosmicAwakeningMenus by
            // handlePlayer.
            entries.add(entry("Cosmic Awakening", CosmicAwakeningManager.isAwakened(player)
                    ? CosmicAwakeningManager.gradeName(player) + " "
                            + CosmicAwakeningManager.alignment(player).display()
                    : "View Constellation and Demon King evolution conditions.",
                    "cosmic|status", "minecraft:nether_star"));
            // The Star Streams viewer is offered only after awakening and only outside the
            // Dokkaebi branch.
            if (CosmicAwakeningManager.isAwakened(player)) {
                entries.add(entry("Star Streams", "Watch live Dokkaebi channels and use Constellation interventions.",
                        "star|streams", "minecraft:beacon"));
            }
        }
        // Actions starting with "star|" go to StarStreamMenus.handle before any hub parsing takes
        // place.
        if (StarStreamManager.hasPendingInvite(player)) {
            entries.add(entry("Pending Star Stream Invitation",
                    "Review and accept or decline the Dokkaebi's terms.", "star|pending",
                    "minecraft:signed_book"));
        }
        // A non-null channel owner means the player belongs to some Dokkaebi channel, which
        // unlocks the channel view.
        if (StarStreamManager.channelOwner(player) != null) {
            entries.add(entry("My Star Stream Channel",
                    "View membership terms or request a Behind-the-Scenes Contract.", "star|my_channel",
                    "minecraft:writable_book"));
        }
        entries.add(entry("Star Stream Message Settings",
                "Control indirect Constellation, sponsorship and Channel Chat messages.",
                "star|settings", "minecraft:comparator"));

        // The player must meet the character-menu rule and the PLAYER_RACE_ENABLED gamerule must
        // be on; either one failing hides the entry.
        if (PlayerRaceStats.canOpenCharacterMenu(player) && player.level().getGameRules()
                .getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            entries.add(entry("Player Race Character", "Manage Player Race progression and character stats.", "hub|player_race", "minecraft:experience_bottle"));
        }
        // A Dawn authority that has been relinquished hides the entry even while authorisation is
        // still recorded.
        if (DawnOfCreationManager.isAuthorized(player) && !DawnOfCreationManager.isRelinquished(player)) {
            entries.add(entry("Dawn of Creation", "Open world-creation and Dawn authority controls.", "hub|dawn", "minecraft:dragon_egg"));
        }

        entries.add(entry("All Player Controls", "Browse every player-accessible Jeremi's Tensura control.",
                "hub|command_browser", "minecraft:command_block"));
        // Permission level 2 matches the checks in openAdmin and handleAdmin. Those methods
        // re-check it on every admin action, so this test only controls whether the entry is
        // visible.
        if (player.hasPermissions(2)) {
            entries.add(entry("Admin Console", "Open administrator-only server and player controls.", "hub|admin", "minecraft:command_block"));
        }
        // The context "root" is the identifier TensuraListMenu keeps for this screen. The empty
        // string is the subtitle.
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Jeremi's Tensura", "", "root", entries);
        return 1;
    }

    /**
     * Same target as the "scenario" action; both open the scenario inbox.
     */
    private static void openScenarioMenu(ServerPlayer player) {
        ScenarioTensuraMenus.openInbox(player);
    }

    /**
     * Lists the Sponsor contract, or pending offers, plus the constellation console. Without
     * access it falls back to the root hub, so a stale "hub|sponsor_menu" click lands somewhere
     * valid.
     */
    private static void openSponsorMenu(ServerPlayer player) {
        if (!hasSponsorHubAccess(player)) {
            openPlayer(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // With an NPC sponsor the menu shows contract controls. Without one it shows offers
        // instead, so the two branches never mix.
        Optional<NpcConstellation> sponsor = NpcSponsorManager.sponsor(player);
        if (sponsor.isPresent()) {
            // The detail line joins grade, favour out of 1000 and completed scenarios. For
            // example: "<grade> • Favor 350/1000 • 4 scenarios".
            entries.add(entry("NPC Sponsor: " + sponsor.get().displayName(),
                    sponsor.get().grade().display() + " • Favor "
                            + NpcSponsorManager.favor(player) + "/1000 • "
                            + NpcSponsorManager.completedScenarios(player) + " scenarios",
                    "hub|sponsor_status", "minecraft:nether_star"));
            entries.add(entry("Manifestation Status", "", "hub|manifest_status", "minecraft:armor_stand"));
            entries.add(entry("Summon Manifestation", "", "hub|manifest_summon", "minecraft:totem_of_undying"));
            entries.add(entry("Dismiss Manifestation", "", "hub|manifest_dismiss", "minecraft:barrier"));
            // The view entry appears only while the sponsor has a scenario for this player. Accept
            // and decline are reached from that view, not from this menu.
            if (NpcSponsorManager.hasScenario(player)) {
                entries.add(entry("Sponsor Scenario", "", "hub|npc_scenario_view", "minecraft:map"));
            }
            // Each grade token is sent unchanged as the third action segment to
            // NpcSponsorManager.requestScenario. pretty only changes the label, so "historical"
            // becomes "Request Historical Scenario".
            for (String grade : List.of("auto", "historical", "narrative", "mythical")) {
                entries.add(entry("Request " + pretty(grade) + " Scenario", "",
                        "hub|npc_scenario_request|" + grade, "minecraft:filled_map"));
            }
            // Each favour kind becomes "hub|favor|<kind>" and is passed as-is to
            // NpcSponsorManager.requestFavor. The menu reopens afterwards.
            for (String request : List.of("message", "gift", "secondary", "intervention", "stigma")) {
                entries.add(entry("Request " + pretty(request), "",
                        "hub|favor|" + request, "minecraft:amethyst_shard"));
            }
        } else {
            // In the unsponsored branch the menu lists NPC offers and at most one player-side
            // offer.
            List<NpcConstellation> offers = NpcSponsorManager.pendingOffers(player);
            // The placeholder appears only when there are no NPC offers and no pending
            // player-constellation offer.
            if (offers.isEmpty() && !RegressorCommand.hasPendingSponsorOffer(player)) {
                entries.add(entry("No Sponsor offers", "", "hub|sponsor_status", "minecraft:gray_dye"));
            }
            // Offer actions carry offer.id(). openSponsorOffer looks that id up again among the
            // current pending offers.
            for (NpcConstellation offer : offers) {
                entries.add(entry(offer.displayName(), offer.grade().display(),
                        "hub|sponsor_offer|" + offer.id(), "minecraft:nether_star"));
            }
            // The Oldest Dream offer takes precedence. When it is present, a pending
            // player-sponsor offer is not listed alongside it.
            if (RegressorCommand.hasOldestDreamOffer(player)) {
                entries.add(entry("The Oldest Dream", "Hidden Regressor contract",
                        "hub|oldest_dream_offer", "minecraft:clock"));
            } else if (RegressorCommand.hasPendingSponsorOffer(player)) {
                entries.add(entry(RegressorCommand.pendingSponsorOfferName(player),
                        "Pending player-Constellation contract", "hub|player_sponsor_offer",
                        "minecraft:end_crystal"));
            }
        }
        // The console depends only on having incarnations, so it shows in both the sponsored and
        // the unsponsored branch.
        if (hasIncarnationControls(player)) {
            entries.add(entry("Player Constellation Console", RegressorCommand.constellationGradeName(player)
                    + " • " + ConstellationData.incarnations(player).size() + " Incarnation(s)",
                    "hub|constellation", "minecraft:end_crystal"));
        }
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Sponsors & Constellations",
                "", "sponsors", entries);
    }

    /**
     * Resolves the offer by matching the action's id case-insensitively against the player's
     * current pending offers. An expired or unknown id reopens the sponsor menu instead of showing
     * a detail page.
     */
    private static void openSponsorOffer(ServerPlayer player, String raw) {
        NpcConstellation offer = NpcSponsorManager.pendingOffers(player).stream()
                .filter(value -> value.id().equalsIgnoreCase(raw)).findFirst().orElse(null);
        if (offer == null) {
            openSponsorMenu(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // "noop" entries are informational. Splitting "noop" on '|' yields one segment, so
        // handlePlayer returns false for them.
        entries.add(entry("Grade", offer.grade().display(), "noop", "minecraft:nether_star"));
        entries.add(entry("Preferences", String.join(", ", offer.preferences()),
                "noop", "minecraft:book"));
        // Accept and decline use the canonical offer.id() rather than the raw text from the click,
        // so a mixed-case id is normalised here.
        entries.add(entry("Accept permanent contract", "", "hub|sponsor_accept|" + offer.id(), "minecraft:lime_dye"));
        entries.add(entry("Decline this offer", "", "hub|sponsor_decline|" + offer.id(), "minecraft:red_dye"));
        entries.add(entry("Return", "", "hub|sponsor_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, offer.displayName(),
                "", "sponsor_offer", entries);
    }

    /**
     * Requires at least one incarnation; otherwise it drops back to the sponsor menu, which
     * handles the no-access case in turn.
     */
    private static void openConstellationMenu(ServerPlayer player) {
        if (!hasIncarnationControls(player)) {
            openSponsorMenu(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Grade", RegressorCommand.constellationGradeName(player),
                "hub|constellation_status", "minecraft:end_crystal"));
        // Probability and faith are rounded to whole numbers for display only; the stored values
        // are not changed.
        entries.add(entry("Probability", Math.round(ConstellationData.probability(player))
                + " stored", "noop", "minecraft:ender_pearl"));
        entries.add(entry("Faith", Math.round(ConstellationData.faith(player))
                + " accumulated", "noop", "minecraft:amethyst_shard"));
        // The label shows the current toggle state. The "constellation_pvp" action flips it and
        // reopens this menu, so the label updates right away.
        entries.add(entry("Same-Constellation PvP: "
                + (ConstellationRules.sameConstellationPvp(player) ? "ON" : "OFF"),
                "", "hub|constellation_pvp", "minecraft:iron_sword"));
        if (ProjectionManager.isActive(player)) {
            entries.add(entry("Return from Projection", "", "hub|projection_return", "minecraft:ender_eye"));
        }
        if (ObservationManager.isActive(player)) {
            entries.add(entry("Return from Observation", "", "hub|observation_return", "minecraft:spyglass"));
        }
        // Each incarnation is looked up in the online player list. Offline ones get a noop action
        // and show their UUID, because every incarnation action needs an online target.
        for (UUID id : ConstellationData.incarnations(player)) {
            ServerPlayer incarnation = player.getServer().getPlayerList().getPlayer(id);
            entries.add(entry(incarnation == null ? "Offline Incarnation"
                            : incarnation.getGameProfile().getName(),
                    incarnation == null ? id.toString() : "",
                    incarnation == null ? "noop" : "hub|incarnation|" + id,
                    "minecraft:player_head"));
        }
        entries.add(entry("Return", "", "hub|sponsor_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Player Constellation", "",
                "constellation", entries);
    }

    /**
     * Every action carries the target's UUID. handlePlayer resolves that UUID again and re-checks
     * isSponsorOf on each click, so no state is kept between these screens.
     */
    private static void openIncarnationMenu(ServerPlayer sponsor, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Create Quest", "", "hub|incarnation_quest|" + id, "minecraft:writable_book"));
        entries.add(entry("Mark as Chosen", "", "hub|incarnation_chosen|" + id, "minecraft:nether_star"));
        entries.add(entry("Project", "", "hub|incarnation_project|" + id, "minecraft:ender_eye"));
        entries.add(entry("Manifest", "", "hub|incarnation_manifest|" + id, "minecraft:armor_stand"));
        entries.add(entry("Observe", "", "hub|incarnation_observe|" + id, "minecraft:spyglass"));
        entries.add(entry("End Contract", "", "hub|incarnation_end|" + id, "minecraft:barrier"));
        entries.add(entry("Return", "", "hub|constellation", "minecraft:arrow"));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.HUB, target.getGameProfile().getName(),
                "", "incarnation", entries);
    }

    /**
     * Two-step confirmation. Only "incarnation_end_confirm" ends the contract; "Keep Contract"
     * returns to the incarnation menu.
     */
    private static void confirmContractEnd(ServerPlayer sponsor, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = List.of(
                entry("CONFIRM CONTRACT END",
                        "Revokes the permanent contract and every ability recorded as bestowed through it.",
                        "hub|incarnation_end_confirm|" + id, "minecraft:redstone_block"),
                entry("Keep Contract", "", "hub|incarnation|" + id, "minecraft:lime_dye"));
        TensuraListMenu.open(sponsor, TensuraListMenu.Kind.HUB, "End Contract?", "",
                "contract_end", entries);
    }

    /**
     * The cursed-energy enum name is prettified for display, for example "SOME_TYPE" becomes "Some
     * Type". Both the first and the second entry trigger the same status action.
     */
    private static void openDomainMenu(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                entry("Cursed Energy", pretty(DomainManager.cursedEnergyType(player).name()),
                        "hub|domain_status", "minecraft:echo_shard"),
                entry("Domain Progress", "", "hub|domain_status", "minecraft:enchanted_book"),
                entry("Dismiss Active Domain", "", "hub|domain_dismiss", "minecraft:barrier"),
                entry("Return", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Domain Control", "",
                "domain", entries);
    }

    /**
     * Reached through the "dokkaebi_scenarios" action; the hub's Dokkaebi entry goes to
     * StarStreamMenus instead. A player with no Dokkaebi stage is sent to the root hub.
     */
    private static void openDokkaebiMenu(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null) {
            openPlayer(player);
            return;
        }
        // The maximum scenario grade limits which difficulties can be hosted in the loop below.
        int maximum = DokkaebiRace.maximumScenarioGrade(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Stage", pretty(stage.name()), "noop", "minecraft:ender_eye"));
        entries.add(entry("Hosted Scenarios", DokkaebiRace.hostedScenarios(player)
                + " completed • " + DokkaebiRace.failedHostedScenarios(player) + " failed",
                "noop", "minecraft:book"));
        // A difficulty is listed when its level is at most the maximum. With a maximum of 2,
        // difficulties whose level is 0, 1 or 2 appear and higher ones are skipped.
        for (Scenario.Difficulty difficulty : Scenario.Difficulty.values()) {
            if (difficulty.level <= maximum) {
                // The lower-case enum name is the grade token that "dokkaebi_start" passes to
                // HostingConfig.startDokkaebiScenario.
                String grade = difficulty.name().toLowerCase(Locale.ROOT);
                entries.add(entry("Host " + difficulty.display(), "",
                        "hub|dokkaebi_start|" + grade, "minecraft:filled_map"));
            }
        }
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Dokkaebi Channel", "",
                "dokkaebi", entries);
    }

    /**
     * Returns 0 after a red message when the player lacks permission level 2, and 1 after the
     * console opens. Browser state is cleared first, just as in openPlayer.
     */
    public static int openAdmin(ServerPlayer player) {
        COMMAND_GUI.remove(player.getUUID());
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("The administrator console requires permission level 2.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Player Administration", "", "admin|players", "minecraft:player_head"));
        entries.add(entry("Scenario Control", "", "admin|scenarios", "minecraft:trial_key"));
        entries.add(entry("Incarnation Spawner", "", "admin|incarnations", "minecraft:armor_stand"));
        // The label reflects whether the paid service is active. The action starts the service
        // either way.
        entries.add(entry(PaidServiceManager.isActive(player)
                ? "Paid Service: ACTIVE" : "Start Paid Service", "",
                "admin|paid_service", "minecraft:beacon"));
        entries.add(entry("Reload Server Configs", "", "admin|reload", "minecraft:comparator"));
        entries.add(entry("All Server Controls", "", "admin|command_browser", "minecraft:command_block"));
        entries.add(entry("Jeremi Gamerules", "", "admin|gamerules", "minecraft:repeater"));
        entries.add(entry("Return to Player Hub", "", "admin|player_hub", "minecraft:compass"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Jeremi's Tensura — Admin", "", "root", entries);
        return 1;
    }

    /**
     * The global grade tokens are sent in lower case to WorldScenarioManager.start and shown in
     * upper case. For example "historical" is labelled "Start Global: HISTORICAL".
     */
    private static void openScenarioAdmin(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Start Theatre Dungeon", "", "admin|theatre_self", "minecraft:music_disc_11"));
        entries.add(entry("Start Main Scenario #3 — Green Zone", "", "admin|green_zone", "minecraft:lime_concrete"));
        entries.add(entry("Start Kyrgios Energy Training", "", "admin|kyrgios_self", "minecraft:lightning_rod"));
        entries.add(entry("World Boss Spawn Area", "", "admin|world_boss_area", "minecraft:lodestone"));
        for (String grade : List.of("f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical")) {
            entries.add(entry("Start Global: " + grade.toUpperCase(Locale.ROOT), "",
                    "admin|global|" + grade, "minecraft:filled_map"));
        }
        entries.add(entry("Return", "", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Scenario Control", "", "scenarios", entries);
    }

    /**
     * Lists every online player, the admin included, with an action that carries the player's
     * UUID. Players who leave before the click resolve to null in target, and the action then
     * returns false.
     */
    private static void openPlayers(ServerPlayer admin) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ServerPlayer player : admin.getServer().getPlayerList().getPlayers()) {
            entries.add(entry(player.getGameProfile().getName(), "UUID " + player.getUUID(),
                    "admin|player|" + player.getUUID(), "minecraft:player_head"));
        }
        entries.add(entry("Return", "", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(admin, TensuraListMenu.Kind.ADMIN_HUB, "Online Players", "", "players", entries);
    }

    /**
     * Each action targets the chosen player by UUID. After acting, handleAdmin reopens this menu
     * for the same target.
     */
    private static void openPlayerActions(ServerPlayer admin, ServerPlayer target) {
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Start Theatre Dungeon", "", "admin|target_theatre|" + id, "minecraft:music_disc_11"));
        entries.add(entry("Start Kyrgios Energy Training", "", "admin|target_kyrgios|" + id, "minecraft:lightning_rod"));
        entries.add(entry("Force Oldest Dream Offer", "", "admin|target_regressor|" + id, "minecraft:clock"));
        entries.add(entry("Force Satella Offer", "", "admin|target_satella|" + id, "minecraft:ender_eye"));
        entries.add(entry("Recheck Domain Unlocks", "", "admin|target_domain|" + id, "minecraft:echo_shard"));
        entries.add(entry("Return", "", "admin|players", "minecraft:arrow"));
        TensuraListMenu.open(admin, TensuraListMenu.Kind.ADMIN_HUB, "Admin: " + target.getGameProfile().getName(),
                "", "player", entries);
    }

    /**
     * One spawn entry per custom preset id. handleAdmin checks the id again with CustomPreset.byId
     * before spawning.
     */
    private static void openIncarnations(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String preset : NpcIncarnationData.CustomPreset.ids()) {
            entries.add(entry(pretty(preset), "", "admin|spawn|" + preset, "minecraft:armor_stand"));
        }
        entries.add(entry("Return", "", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Incarnation Spawner", "", "incarnations", entries);
    }

    /**
     * Public, so it can be opened from outside the hub. It has no Return entry, because nothing
     * here links into it.
     */
    public static void openOceanBurden(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                entry("Remove Subordinates", "", "hub|ocean_burden_remove", "minecraft:lead"),
                entry("View Subordinates", "", "hub|ocean_burden_view", "minecraft:heart_of_the_sea"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Ocean's Burden", "", "ocean_burden", entries);
    }

    /**
     * The empty check runs before the Return entry is added, so the placeholder appears only when
     * no subordinate links exist.
     */
    private static void openOceanBurdenView(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (AbyssalAuthorityManager.SubordinateEntry subordinate
                : AbyssalAuthorityManager.subordinates(player)) {
            entries.add(entry(subordinate.name(), subordinate.id().toString(), "noop",
                    "minecraft:heart_of_the_sea"));
        }
        if (entries.isEmpty()) {
            entries.add(entry("No Subordinates", "No active Ocean's Burden links.", "noop", "minecraft:gray_dye"));
        }
        entries.add(entry("Return", "", "hub|ocean_burden", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "View Subordinates",
                "Every current soul connection.", "ocean_burden_view", entries);
    }

    /**
     * Each removal action carries the subordinate's UUID. After removing it, the handler reopens
     * this list so the removed link disappears.
     */
    private static void openOceanBurdenRemove(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (AbyssalAuthorityManager.SubordinateEntry subordinate
                : AbyssalAuthorityManager.subordinates(player)) {
            entries.add(entry("Remove " + subordinate.name(), "",
                    "hub|ocean_burden_remove_one|" + subordinate.id(), "minecraft:barrier"));
        }
        if (entries.isEmpty()) {
            entries.add(entry("No Subordinates", "", "noop", "minecraft:gray_dye"));
        }
        entries.add(entry("Return", "", "hub|ocean_burden", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Remove Subordinates",
                "Choose a connection to sever.", "ocean_burden_remove", entries);
    }

    // ---------------------------------------------------------------------
    // Generic Brigadier command browser.
    // ---------------------------------------------------------------------

    private static final Map<UUID, CommandGuiState> COMMAND_GUI = new ConcurrentHashMap<>();

    /**
     * Drops a player's browser state. A null id is skipped because ConcurrentHashMap does not
     * accept null keys.
     */
    public static void clearRuntimeTracking(UUID playerId) {
        if (playerId != null) COMMAND_GUI.remove(playerId);
    }

    /**
     * Browser state for one player. partial is the command path shown, without a slash, and
     * backPartial is the branch that Back opens. argumentName is non-blank only while an argument
     * page is open, and the cmd_* helpers rely on that to tell the two page types apart.
     * suggestionPaths holds full command strings indexed by cmd_suggestion actions.
     */
    private record CommandGuiState(boolean adminMode, String partial, String backPartial,
                                   String argumentName, List<String> suggestionPaths) {
    }

    /**
     * Shows one node of the command tree. The path must pass the console filter, parse completely
     * and end on a node the player may use; any failure sends the player back to the admin console
     * or the player hub. On success it stores state, then lists a run entry, the visible children
     * and Back or Return.
     */
    private static void openCommandBrowser(ServerPlayer player, String partial,
                                           boolean adminMode, String backPartial) {
        if (!commandPathAllowed(player, partial, adminMode)) {
            player.sendSystemMessage(Component.literal("That command branch is not available from this console.")
                    .withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player);
            else openPlayer(player);
            return;
        }

        // The source stack carries the player's own permission level, so canUse and later
        // execution use the player's rights.
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parsed = dispatcher.parse(partial, source);
        // Unread input after parsing means the path no longer matches the live tree, for example
        // after the command tree has changed.
        if (parsed.getReader().canRead()) {
            player.sendSystemMessage(Component.literal("The selected command path is no longer valid: " + partial)
                    .withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player);
            else openPlayer(player);
            return;
        }

        // parsedNode returns the root for an empty parse, and canUse then decides whether this
        // branch is usable.
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parsed);
        if (node == null || !node.canUse(source)) {
            player.sendSystemMessage(Component.literal("You do not have permission to use that action.")
                    .withStyle(ChatFormatting.RED));
            if (adminMode) openAdmin(player);
            else openPlayer(player);
            return;
        }

        // State is stored before the entries are built, so clicks on this screen resolve against
        // this partial. The argument name and suggestions are reset, which returns the state to
        // branch mode.
        COMMAND_GUI.put(player.getUUID(), new CommandGuiState(adminMode, partial,
                backPartial == null ? "" : backPartial, "", List.of()));
        String prefix = adminMode ? "admin|" : "hub|";
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        // A node with a command is executable as it stands. Children may still extend it, so both
        // the run entry and the child entries can appear.
        if (node.getCommand() != null) {
            entries.add(entry("Run This Action",
                    "Execute the selected action with your normal permissions. Nothing here grants extra command privileges.",
                    prefix + "cmd_run", "minecraft:lime_concrete"));
        }

        List<CommandNode<CommandSourceStack>> children = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            // In player mode, children that would lead into admin, debug or a gated feature branch
            // are hidden. Admin mode lists every child the source may use.
            if (!adminMode && !playerCommandChildVisible(player, partial, child.getName())) continue;
            children.add(child);
        }
        // Literals are sorted before arguments, then by name ignoring case. For example "Status",
        // "add" and <target> become add, Status, <target>.
        children.sort(Comparator
                .comparingInt((CommandNode<CommandSourceStack> childNode) -> childNode instanceof LiteralCommandNode ? 0 : 1)
                .thenComparing(CommandNode::getName, String.CASE_INSENSITIVE_ORDER));

        for (CommandNode<CommandSourceStack> child : children) {
            if (child instanceof LiteralCommandNode) {
                entries.add(entry(prettyCommandPart(child.getName()), "Open this action branch.",
                        prefix + "cmd_literal|" + child.getName(), commandIcon(child.getName())));
            } else if (child instanceof ArgumentCommandNode<?, ?> rawArgument) {
                // The child comes from a dispatcher typed on CommandSourceStack, which the
                // unchecked cast restores.
                @SuppressWarnings("unchecked")
                ArgumentCommandNode<CommandSourceStack, ?> argument =
                        (ArgumentCommandNode<CommandSourceStack, ?>) rawArgument;
                // Suggestions are computed while the menu is built, only to show their count. The
                // values themselves are gathered again when the argument page opens.
                List<String> suggestions = commandSuggestions(player, partial, argument);
                String detail = "Choose " + argument.getName()
                        + " (" + argumentType(argument) + ")";
                if (!suggestions.isEmpty()) {
                    detail += " • " + suggestions.size() + " suggestion"
                            + (suggestions.size() == 1 ? "" : "s");
                }
                entries.add(entry("Set <" + argument.getName() + ">", detail,
                        prefix + "cmd_arg|" + argument.getName(), "minecraft:writable_book"));
            }
        }

        // The placeholder appears when the node is not executable and no child is visible or
        // usable.
        if (entries.isEmpty()) {
            entries.add(entry("No available actions",
                    "This branch has no executable children for your permission level.", "noop", "minecraft:barrier"));
        }

        // A non-blank back path gives Back. Otherwise admin gamerule pages return to the gamerule
        // list, other admin pages to the admin root, and player pages to the hub root.
        if (backPartial != null && !backPartial.isBlank()) {
            entries.add(entry("Back", "Return to the previous command branch.", prefix + "cmd_back", "minecraft:arrow"));
        } else {
            String returnAction = adminMode
                    ? partial.startsWith("gamerule") ? "admin|gamerules" : "admin|root"
                    : "hub|root";
            entries.add(entry("Return", adminMode && partial.startsWith("gamerule")
                    ? "Back to Jeremi Gamerules." : (adminMode ? "" : "Back to the player hub."),
                    returnAction,
                    "minecraft:arrow"));
        }

        // The context records the mode, "A" or "P". submitCommandArgument checks the matching
        // "command_arg|" context instead.
        String context = "command_browser|" + (adminMode ? "A" : "P");
        TensuraListMenu.open(player, adminMode ? TensuraListMenu.Kind.ADMIN_HUB : TensuraListMenu.Kind.HUB,
                adminMode ? "Server Control Browser" : "Player Control Browser",
                prettyCommandPath(partial) + " • live command-tree coverage", context, entries);
    }

    /**
     * Shows Brigadier's live suggestions for one argument of the current node. Unlike the branch
     * browser, it returns silently on any failure and leaves the current menu open. It stores the
     * suggestion list so that index i in a "cmd_suggestion|i" action selects stored path i.
     */
    private static void openCommandArgument(ServerPlayer player, String partial,
                                            String argumentName, boolean adminMode,
                                            String browserBack) {
        if (!commandPathAllowed(player, partial, adminMode)) return;
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parsed = dispatcher.parse(partial, source);
        if (parsed.getReader().canRead()) return;
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parsed);
        if (node == null) return;
        ArgumentCommandNode<CommandSourceStack, ?> argument = findArgument(node, source, argumentName);
        if (argument == null) return;

        // The stored list is a copy of these full paths, limited to 80 by commandSuggestionPaths,
        // which is the same limit the loop below uses.
        List<String> suggestionPaths = commandSuggestionPaths(player, partial, argument);
        COMMAND_GUI.put(player.getUUID(), new CommandGuiState(adminMode, partial,
                browserBack == null ? "" : browserBack, argumentName, List.copyOf(suggestionPaths)));
        String prefix = adminMode ? "admin|" : "hub|";
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < suggestionPaths.size() && i < 80; i++) {
            String suggestionPath = suggestionPaths.get(i);
            // Shows only what the suggestion adds after the partial. For example "jeremistensura
            // nick" with the path "jeremistensura nick Steve" shows "Steve", and a blank remainder
            // falls back to the whole path.
            String shown = suggestionPath.substring(Math.min(suggestionPath.length(), partial.length())).trim();
            if (shown.isBlank()) shown = suggestionPath;
            entries.add(entry(shown, "Use this server-provided autocomplete value.",
                    prefix + "cmd_suggestion|" + i, "minecraft:paper"));
        }
        if (entries.isEmpty()) {
            entries.add(entry("No autocomplete values", "Type a value in the field above; the server validates it before continuing.", "noop", "minecraft:gray_dye"));
        }
        // Back opens the same branch through commandArgumentBack, keeping its back path.
        entries.add(entry("Back", "Return without setting this argument.", prefix + "cmd_arg_back", "minecraft:arrow"));

        // The argument name is added to the context, and submitCommandArgument requires the
        // "command_arg|" prefix before it reads typed text.
        String context = "command_arg|" + (adminMode ? "A" : "P") + "|" + argumentName;
        TensuraListMenu.open(player, adminMode ? TensuraListMenu.Kind.ADMIN_HUB : TensuraListMenu.Kind.HUB,
                "Set <" + argumentName + ">", "Type a value or select one of Brigadier's live suggestions.",
                context, entries);
    }

    /**
     * Accepts text typed on an argument page. The open menu must be an argument page of the
     * matching kind, the stored state must be in argument mode, admin mode must still hold level
     * 2, and the stored path must pass the filter and parse again. A value is accepted only when
     * the extended path parses completely and ends on this argument.
     */
    public static void submitCommandArgument(ServerPlayer player, String rawValue) {
        if (!(player.containerMenu instanceof TensuraListMenu menu) || !menu.context().startsWith("command_arg|")) return;
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.argumentName().isBlank()) return;
        if (state.adminMode()
                && (!player.hasPermissions(2) || menu.kind() != TensuraListMenu.Kind.ADMIN_HUB)) return;
        if (!state.adminMode() && menu.kind() != TensuraListMenu.Kind.HUB) return;
        if (!commandPathAllowed(player, state.partial(), state.adminMode())) return;

        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parsed = dispatcher.parse(state.partial(), source);
        if (parsed.getReader().canRead()) return;
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parsed);
        if (node == null) return;
        ArgumentCommandNode<CommandSourceStack, ?> argument = findArgument(node, source, state.argumentName());
        if (argument == null) return;

        // Surrounding whitespace is trimmed. An empty or null value reopens the page with a
        // prompt.
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.isEmpty()) {
            player.sendSystemMessage(Component.literal("Enter a value for <" + state.argumentName() + ">.")
                    .withStyle(ChatFormatting.RED));
            openCommandArgument(player, state.partial(), state.argumentName(),
                    state.adminMode(), state.backPartial());
            return;
        }

        // The value is formatted for its argument type and appended to the stored partial, then
        // parsed again.
        String next = state.partial() + " " + formatCommandArgument(argument, value);
        ParseResults<CommandSourceStack> nextParse = dispatcher.parse(next, source);
        CommandNode<CommandSourceStack> last = parsedNode(dispatcher.getRoot(), nextParse);
        // The last node must be exactly this argument and all input must be read. A SINGLE_WORD
        // value with a space, for instance, leaves a second word that is either unread or matched
        // into another node, so it is rejected.
        if (!nextParse.getReader().canRead() && last == argument) {
            // The accepted path becomes the new branch, and the path before the value becomes its
            // Back target.
            openCommandBrowser(player, next, state.adminMode(), state.partial());
            return;
        }
        player.sendSystemMessage(Component.literal("That value is not valid for <"
                + state.argumentName() + ">.").withStyle(ChatFormatting.RED));
        openCommandArgument(player, state.partial(), state.argumentName(),
                state.adminMode(), state.backPartial());
    }

    /**
     * Finds a usable argument child by exact, case-sensitive name. Returns null when the name is
     * unknown, names a literal, or is not usable with this source.
     */
    private static ArgumentCommandNode<CommandSourceStack, ?> findArgument(
            CommandNode<CommandSourceStack> node, CommandSourceStack source, String argumentName) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<?, ?> rawArg
                    && child.canUse(source) && child.getName().equals(argumentName)) {
                @SuppressWarnings("unchecked")
                ArgumentCommandNode<CommandSourceStack, ?> arg =
                        (ArgumentCommandNode<CommandSourceStack, ?>) rawArg;
                return arg;
            }
        }
        return null;
    }

    /**
     * Moves the browser one literal deeper. The clicked name is accepted only if it is a real,
     * usable literal child of the stored path's node, so the new path is built from stored state
     * plus one checked token. Returns false when the state is missing, is in another mode, or is
     * on an argument page.
     */
    private static boolean commandLiteral(ServerPlayer player, String literal, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().length() > 0) return false;
        // A name with a space would add several tokens to the stored path. Blank names and names
        // containing pipes are refused as well.
        if (literal == null || literal.isBlank() || literal.indexOf(' ') >= 0 || literal.indexOf('|') >= 0) return false;
        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parsed = dispatcher.parse(state.partial(), source);
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parsed);
        if (node == null) return false;
        CommandNode<CommandSourceStack> child = node.getChild(literal);
        if (!(child instanceof LiteralCommandNode) || !child.canUse(source)) return false;
        // openCommandBrowser validates the extended path again, and the current path becomes its
        // Back target.
        openCommandBrowser(player, state.partial() + " " + literal, adminMode, state.partial());
        return true;
    }

    /**
     * The name is not checked here. openCommandArgument resolves it and does nothing if no usable
     * argument child has that name.
     */
    private static boolean commandArgument(ServerPlayer player, String argumentName, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().length() > 0) return false;
        openCommandArgument(player, state.partial(), argumentName, adminMode, state.backPartial());
        return true;
    }

    /**
     * The index is checked against the stored list, and the full path is taken from server-side
     * state, not from the action text.
     */
    private static boolean commandSuggestion(ServerPlayer player, int index, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().isBlank()) return false;
        if (index < 0 || index >= state.suggestionPaths().size()) return false;
        openCommandBrowser(player, state.suggestionPaths().get(index), adminMode, state.partial());
        return true;
    }

    /**
     * Opens the stored back path and works out its own parent by parsing. For example
     * "jeremistensura x y" with back "jeremistensura x" opens that branch, whose Back then points
     * to "jeremistensura".
     */
    private static boolean commandBack(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.backPartial().isBlank()) return false;
        openCommandBrowser(player, state.backPartial(), adminMode,
                commandParent(player, state.backPartial()));
        return true;
    }

    /**
     * Leaves the argument page for the branch it came from, keeping that branch's back path.
     */
    private static boolean commandArgumentBack(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || state.argumentName().isBlank()) return false;
        openCommandBrowser(player, state.partial(), adminMode, state.backPartial());
        return true;
    }

    /**
     * Runs the stored path when the state is in branch mode, the path is allowed, admin mode still
     * has level 2, and the parse ends fully on an executable, usable node. The command runs with
     * the player's own source.
     */
    private static void runCommandFromBrowser(ServerPlayer player, boolean adminMode) {
        CommandGuiState state = COMMAND_GUI.get(player.getUUID());
        if (state == null || state.adminMode() != adminMode || !state.argumentName().isBlank()) return;
        String partial = state.partial();
        if (!commandPathAllowed(player, partial, adminMode)) return;
        if (adminMode && !player.hasPermissions(2)) return;

        CommandSourceStack source = player.createCommandSourceStack();
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parsed = dispatcher.parse(partial, source);
        CommandNode<CommandSourceStack> node = parsedNode(dispatcher.getRoot(), parsed);
        if (parsed.getReader().canRead() || node == null || node.getCommand() == null || !node.canUse(source)) {
            player.sendSystemMessage(Component.literal("That action is incomplete or unavailable.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // If the command opened a different menu, that menu stays open. Otherwise the same branch
        // is reopened so the browser does not vanish after a run.
        AbstractContainerMenu oldMenu = player.containerMenu;
        player.getServer().getCommands().performPrefixedCommand(source, partial);
        if (player.containerMenu == oldMenu) {
            openCommandBrowser(player, partial, adminMode, state.backPartial());
        }
    }

    /**
     * Returns the last node the parse matched, or the root when nothing matched, for example for
     * an empty string.
     */
    private static CommandNode<CommandSourceStack> parsedNode(CommandNode<CommandSourceStack> root,
                                                             ParseResults<CommandSourceStack> parsed) {
        List<ParsedCommandNode<CommandSourceStack>> nodes = parsed.getContext().getNodes();
        return nodes.isEmpty() ? root : nodes.get(nodes.size() - 1).getNode();
    }

    /**
     * Turns full suggestion paths into the values they add after the partial and drops blank
     * remainders. It is used only to count suggestions in the branch menu.
     */
    private static List<String> commandSuggestions(ServerPlayer player, String partial,
                                                   ArgumentCommandNode<CommandSourceStack, ?> argument) {
        List<String> out = new ArrayList<>();
        for (String path : commandSuggestionPaths(player, partial, argument)) {
            String value = path.substring(Math.min(path.length(), partial.length())).trim();
            if (!value.isBlank()) out.add(value);
        }
        return out;
    }

    /**
     * The trailing space asks Brigadier for completions of the next token. Each suggestion is
     * applied to that input and parsed again, and it is kept only when the result ends exactly on
     * this argument node. This drops sibling literals and other arguments. The list stops at 80
     * entries.
     */
    private static List<String> commandSuggestionPaths(ServerPlayer player, String partial,
                                                       ArgumentCommandNode<CommandSourceStack, ?> argument) {
        List<String> out = new ArrayList<>();
        try {
            CommandSourceStack source = player.createCommandSourceStack();
            CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
            String input = partial + " ";
            // join waits for the completion future, so suggestion providers run inside this call.
            Suggestions suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(input, source)).join();
            for (Suggestion suggestion : suggestions.getList()) {
                String applied = suggestion.apply(input).trim();
                ParseResults<CommandSourceStack> candidate = dispatcher.parse(applied, source);
                if (!candidate.getReader().canRead() && parsedNode(dispatcher.getRoot(), candidate) == argument) {
                    out.add(applied);
                    if (out.size() >= 80) break;
                }
            }
        } catch (RuntimeException ignored) {
            // A failing suggestion provider leaves only the values gathered so far.
        }
        return out;
    }

    /**
     * Adapts typed text to the argument's type. SINGLE_WORD passes through unchanged,
     * GREEDY_PHRASE and non-string types have line breaks turned into spaces, and QUOTABLE_PHRASE
     * is wrapped in quotes.
     */
    private static String formatCommandArgument(ArgumentCommandNode<CommandSourceStack, ?> argument,
                                                String value) {
        if (argument.getType() instanceof StringArgumentType stringType) {
            return switch (stringType.getType()) {
                case SINGLE_WORD -> value;
                case GREEDY_PHRASE -> value.replace('\n', ' ').replace('\r', ' ');
                case QUOTABLE_PHRASE -> quoteCommandString(value);
            };
        }
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example a\b"c becomes "a\\b\"c".
     */
    private static String quoteCommandString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Builds a readable type name from the argument type's class. "EntityArgument" gives "Entity",
     * but "IntegerArgumentType" does not end in "Argument" and stays as it is. An anonymous class
     * has an empty simple name and gives "value".
     */
    private static String argumentType(ArgumentCommandNode<CommandSourceStack, ?> argument) {
        String simple = argument.getType().getClass().getSimpleName();
        if (simple.endsWith("Argument")) {
            simple = simple.substring(0, simple.length() - "Argument".length());
        }
        return simple.isBlank() ? "value" : prettyCommandPart(simple);
    }

    /**
     * Accepts "jeremistensura" or paths starting with "jeremistensura " in both modes. "gamerule"
     * paths are accepted only in admin mode with level 2. The trailing space in the prefix test
     * makes "jeremistensurax" fail.
     */
    private static boolean commandPathAllowed(ServerPlayer player, String partial, boolean adminMode) {
        if (partial == null || partial.isBlank() || player.getServer() == null) return false;
        String clean = partial.trim();
        if (!clean.equals("jeremistensura") && !clean.startsWith("jeremistensura ")) {
            return adminMode && player.hasPermissions(2)
                    && (clean.equals("gamerule") || clean.startsWith("gamerule "));
        }
        // Player mode adds the feature filter. Admin mode needs level 2 for the mod's own paths
        // too.
        if (!adminMode && !playerFeaturePathAllowed(player, clean)) return false;
        return !adminMode || player.hasPermissions(2);
    }

    /**
     * Decides player access from the path's second token, with admin and debug branches refused
     * outright. For example "jeremistensura nick Steve" is allowed only when the constellation
     * grade is above zero. Tokens not named in the switch are allowed, leaving them to the command
     * tree's own requirements.
     */
    private static boolean playerFeaturePathAllowed(ServerPlayer player, String clean) {
        if (clean.equals("jeremistensura")) return true;
        if (clean.equals("jeremistensura admin") || clean.startsWith("jeremistensura admin ")
                || clean.equals("jeremistensura debug") || clean.startsWith("jeremistensura debug ")) {
            return false;
        }

        // Only the second token is checked, except that the sponsor branch also looks at the
        // third.
        String[] parts = clean.split("\\s+");
        if (parts.length < 2) return true;
        return switch (parts[1].toLowerCase(Locale.ROOT)) {
            case "sponsor" -> hasNpcSponsorControls(player, parts);
            case "sponsor-summon" -> RegressorCommand.hasPermanentSponsorRecord(player);
            case "incarnation" -> hasIncarnationControls(player);
            case "nick" -> RegressorCommand.constellationGrade(player) > 0;
            case "regression", "groupregression" ->
                    SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get()).isPresent();
            case "returner" -> hasReturnerControls(player);
            case "reader" -> hasReaderControls(player);
            case "oldest" ->
                    SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent();
            default -> true;
        };
    }

    /**
     * Builds the path that clicking this child would produce and runs the player filter on it. A
     * blank partial is treated as the root, and admin and debug children are hidden at any depth.
     */
    private static boolean playerCommandChildVisible(ServerPlayer player, String partial,
                                                     String childName) {
        if (childName == null || childName.isBlank()) return false;
        if ("admin".equalsIgnoreCase(childName) || "debug".equalsIgnoreCase(childName)) return false;
        String next = ((partial == null || partial.isBlank() ? "jeremistensura" : partial.trim())
                + " " + childName);
        return playerFeaturePathAllowed(player, next.trim());
    }

    /**
     * True for a current NPC sponsor, pending NPC offers, a pending or permanent player-sponsor
     * record, or any incarnation. This test gates both the hub entry and the sponsor menu.
     */
    private static boolean hasSponsorHubAccess(ServerPlayer player) {
        return NpcSponsorManager.hasSponsor(player) || !NpcSponsorManager.pendingOffers(player).isEmpty()
                || RegressorCommand.hasPendingSponsorOffer(player)
                || RegressorCommand.hasPermanentSponsorRecord(player)
                || hasIncarnationControls(player);
    }

    /**
     * The incarnation list's emptiness is the one test for the constellation console and the
     * "incarnation" browser branch.
     */
    private static boolean hasIncarnationControls(ServerPlayer player) {
        return !ConstellationData.incarnations(player).isEmpty();
    }

    /**
     * Same rule as the hub's Returner entry, so the entry and the command branch appear together.
     */
    private static boolean hasReturnerControls(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        return data.phase() != ReturnerData.Phase.NONE
                || SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get()).isPresent();
    }

    /**
     * Either the Reader skill or The Oldest Dream skill unlocks the "reader" branch.
     */
    private static boolean hasReaderControls(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        return skills.getSkill(ModSkills.READER.get()).isPresent() ||
                skills.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent();
    }
    /**
     * Without a sponsor or offers the sponsor branch is hidden. With offers but no sponsor, only
     * the offers, status, view, accept and decline children are allowed, while "jeremistensura
     * sponsor" on its own stays visible. A sponsored player has the whole branch.
     */
    private static boolean hasNpcSponsorControls(ServerPlayer player, String[] pathParts) {
        boolean sponsored = NpcSponsorManager.hasSponsor(player);
        boolean hasOffers = !NpcSponsorManager.pendingOffers(player).isEmpty();
        if (!sponsored && !hasOffers) return false;
        if (!sponsored && pathParts.length >= 3) {
            String child = pathParts[2].toLowerCase(Locale.ROOT);
            return child.equals("offers") || child.equals("status")
                    || child.equals("view") || child.equals("accept") || child.equals("decline");
        }
        return true;
    }

    /**
     * Cuts the last parsed node's text from the path. For "jeremistensura x y" the last node
     * starts at index 17, giving "jeremistensura x" after trimming. A path with one node, or one
     * that throws while parsing, has the parent "".
     */
    private static String commandParent(ServerPlayer player, String partial) {
        if (partial == null || partial.isBlank() || player.getServer() == null) return "";
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
            ParseResults<CommandSourceStack> parsed = dispatcher.parse(partial,
                    player.createCommandSourceStack());
            List<ParsedCommandNode<CommandSourceStack>> nodes = parsed.getContext().getNodes();
            if (nodes.size() <= 1) return "";
            ParsedCommandNode<CommandSourceStack> last = nodes.get(nodes.size() - 1);
            // The start index is clamped into the string so that substring cannot go out of
            // bounds.
            int start = Math.max(0, Math.min(partial.length(), last.getRange().getStart()));
            return partial.substring(0, start).trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Skips the first token, prettifies the rest and joins them with "›". For example
     * "jeremistensura sponsor-summon" gives "Sponsor Summon", and the root alone gives "All
     * Controls".
     */
    private static String prettyCommandPath(String partial) {
        if (partial == null || partial.isBlank()) return "Controls";
        String[] parts = partial.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (!out.isEmpty()) out.append(" › ");
            out.append(prettyCommandPart(parts[i].replace("\\\"", "")));
        }
        return out.isEmpty() ? "All Controls" : out.toString();
    }

    /**
     * Treats '-' like '_', splits on '_' and upper-cases the first letter of each part without
     * lower-casing the rest. So "group_regression" becomes "Group Regression" and
     * "autoPaidService" becomes "AutoPaidService". Input made only of separators returns
     * unchanged.
     */
    private static String prettyCommandPart(String raw) {
        if (raw == null || raw.isBlank()) return "Action";
        String normalized = raw.replace('-', '_');
        StringBuilder out = new StringBuilder();
        for (String part : normalized.split("_")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.isEmpty() ? raw : out.toString();
    }

    /**
     * Checks keywords in order and the first match wins. For example "sponsor-summon" matches
     * "sponsor" and gets the nether star, and anything unmatched gets paper.
     */
    private static String commandIcon(String literal) {
        String key = literal == null ? "" : literal.toLowerCase(Locale.ROOT);
        if (key.contains("scenario")) return "minecraft:filled_map";
        if (key.contains("story")) return "minecraft:enchanted_book";
        if (key.contains("nebula")) return "minecraft:end_crystal";
        if (key.contains("shop")) return "minecraft:emerald";
        if (key.contains("domain") || key.contains("cursed")) return "minecraft:echo_shard";
        if (key.contains("returner") || key.contains("regress")) return "minecraft:recovery_compass";
        if (key.contains("sponsor") || key.contains("constellation")) return "minecraft:nether_star";
        if (key.contains("admin") || key.contains("debug")) return "minecraft:command_block";
        return "minecraft:paper";
    }

    /**
     * Reads the current value of each mod gamerule from the server when the menu opens. Each entry
     * opens the browser at "gamerule <name>" with no back path, so that page's Return leads here
     * again.
     */
    private static void openGameRules(ServerPlayer player) {
        if (!player.hasPermissions(2)) { openAdmin(player); return; }
        GameRules rules = player.getServer().getGameRules();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        entries.add(gameRuleEntry("autoPaidService",
                Boolean.toString(rules.getRule(ModGameRules.AUTO_PAID_SERVICE).get())));
        entries.add(gameRuleEntry("dokkaebiUseCustom",
                Boolean.toString(rules.getRule(ModGameRules.DOKKAEBI_USE_CUSTOM).get())));
        entries.add(gameRuleEntry("playerRaceEnabled",
                Boolean.toString(rules.getRule(ModGameRules.PLAYER_RACE_ENABLED).get())));
        entries.add(gameRuleEntry("awakeningsEnabled",
                Boolean.toString(rules.getRule(ModGameRules.AWAKENINGS_ENABLED).get())));
        entries.add(gameRuleEntry("cosmicAwakeningEpMultiplier",
                Integer.toString(rules.getRule(ModGameRules.COSMIC_AWAKENING_EP_MULTIPLIER).get())));
        entries.add(gameRuleEntry("sponsorItemRequests",
                Boolean.toString(rules.getRule(ModGameRules.SPONSOR_ITEM_REQUESTS).get())));
        entries.add(gameRuleEntry("sponsorUniqueSkillRequests",
                Boolean.toString(rules.getRule(ModGameRules.SPONSOR_UNIQUE_SKILL_REQUESTS).get())));
        entries.add(gameRuleEntry("sponsorUltimateSkillRequests",
                Boolean.toString(rules.getRule(ModGameRules.SPONSOR_ULTIMATE_SKILL_REQUESTS).get())));
        entries.add(gameRuleEntry("permanentUniquePlusCopying",
                Boolean.toString(rules.getRule(ModGameRules.PERMANENT_UNIQUE_PLUS_COPYING).get())));
        entries.add(gameRuleEntry("oneForAllCopyLimit",
                Integer.toString(rules.getRule(ModGameRules.ONE_FOR_ALL_COPY_LIMIT).get())));
        entries.add(gameRuleEntry("scenariosEnabled",
                Boolean.toString(rules.getRule(ModGameRules.SCENARIOS_ENABLED).get())));
        entries.add(gameRuleEntry("worldScenarioDimension",
                Boolean.toString(rules.getRule(ModGameRules.WORLD_SCENARIO_DIMENSION).get())));
        entries.add(gameRuleEntry("regionalScenarioDiscardTicks",
                Integer.toString(rules.getRule(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS).get())));
        entries.add(gameRuleEntry("regionalScenarioRadius",
                Integer.toString(rules.getRule(ModGameRules.REGIONAL_SCENARIO_RADIUS).get())));
        entries.add(gameRuleEntry("HakariSong",
                Boolean.toString(rules.getRule(ModGameRules.HAKARI_SONG).get())));
        entries.add(gameRuleEntry("secretHakari",
                Boolean.toString(rules.getRule(ModGameRules.SECRET_HAKARI).get())));
        entries.add(gameRuleEntry("execution",
                Boolean.toString(rules.getRule(ModGameRules.EXECUTION).get())));
        entries.add(entry("Return", "", "admin|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "Jeremi Gamerules", "",
                "gamerules", entries);
    }

    /**
     * The name goes straight into the gamerule command path. If no rule has that name, the parse
     * in openCommandBrowser fails and the player is sent to the admin console.
     */
    private static TensuraListMenu.Entry gameRuleEntry(String name, String value) {
        return entry(prettyCommandPart(name) + ": " + value, "Open /gamerule " + name + " management.",
                "admin|gamerule_open|" + name, "minecraft:repeater");
    }

    // ---------------------------------------------------------------------
    // Actions and helpers.
    // ---------------------------------------------------------------------

    public static boolean handlePlayer(ServerPlayer player, String action) {
        // Star Stream and Cosmic Awakening actions are routed before the "hub" prefix is checked,
        // so they never reach the switch below.
        if (action != null && action.startsWith("star|")) {
            return StarStreamMenus.handle(player, action);
        }
        if (action != null && action.startsWith("cosmic|")) return CosmicAwakeningMenus.handle(player, action);
        // A limit of -1 keeps trailing empty segments, so "hub|sponsor_offer|" gives three parts
        // with an empty id. A null action gives an empty array and returns false.
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !"hub".equals(p[0])) return false;
        // Every handled case falls through to return true. Cases that find a bad argument, or
        // whose browser helper fails its state check, return false.
        switch (p[1]) {
            case "root" -> openPlayer(player);
            case "command_browser" -> openCommandBrowser(player, "jeremistensura", false, "");
            case "cmd_literal" -> { if (p.length < 3 || !commandLiteral(player, p[2], false)) return false; }
            case "cmd_arg" -> { if (p.length < 3 || !commandArgument(player, p[2], false)) return false; }
            case "cmd_suggestion" -> {
                if (p.length < 3) return false;
                // A non-numeric index is reported as unhandled instead of throwing.
                try { if (!commandSuggestion(player, Integer.parseInt(p[2]), false)) return false; }
                catch (NumberFormatException ignored) { return false; }
            }
            case "cmd_back" -> { if (!commandBack(player, false)) return false; }
            case "cmd_arg_back" -> { if (!commandArgumentBack(player, false)) return false; }
            case "cmd_run" -> runCommandFromBrowser(player, false);
            case "scenario_menu" -> openScenarioMenu(player);
            case "scenario" -> ScenarioTensuraMenus.openInbox(player);
            case "scenario_offer" -> ScenarioTensuraMenus.openPendingOffer(player);
            case "scenario_catalog" -> ScenarioTensuraMenus.openCatalog(player);
            case "world_status" -> WorldScenarioManager.openScenarioCard(player);
            // Accepting or declining the world scenario reopens the scenario inbox, so the player
            // sees the updated state.
            case "world_accept" -> { WorldScenarioManager.accept(player); openScenarioMenu(player); }
            case "world_decline" -> { WorldScenarioManager.decline(player); openScenarioMenu(player); }
            case "regional_status" -> RegionalScenarioManager.openScenarioCard(player);
            case "regional_decline" -> { RegionalScenarioManager.decline(player); openScenarioMenu(player); }
            // From the player hub this only sends a message; starting Kyrgios training is handled
            // by admin actions.
            case "kyrgios" -> player.sendSystemMessage(Component.literal("Kyrgios Energy Training can only be started by an administrator from the Admin Console or admin command.").withStyle(ChatFormatting.RED));
            case "green_zone", "green_zone_status" -> GreenZoneScenarioManager.status(player);
            case "subway_status" -> SubwayScenarioManager.status(player);
            case "stories" -> StoryArchiveMenus.open(player, "overview");
            case "shop" -> ScenarioShop.open(player);
            case "sponsor_menu" -> openSponsorMenu(player);
            case "sponsor_status" -> { NpcSponsorManager.status(player); openSponsorMenu(player); }
            case "sponsor_offer" -> {
                if (p.length < 3) return false;
                openSponsorOffer(player, p[2]);
            }
            case "sponsor_accept" -> {
                if (p.length < 3) return false;
                NpcSponsorManager.acceptOffer(player, p[2]);
                openSponsorMenu(player);
            }
            case "sponsor_decline" -> {
                if (p.length < 3) return false;
                NpcSponsorManager.declineOffer(player, p[2]);
                openSponsorMenu(player);
            }
            // The offer page is built inline, with the same "sponsor_offer" context as NPC offers,
            // and its actions go to RegressorCommand.
            case "oldest_dream_offer" -> {
                List<TensuraListMenu.Entry> entries = List.of(
                        entry("Accept permanent contract", "Receive Regressor from The Oldest Dream.",
                                "hub|oldest_dream_accept", "minecraft:lime_dye"),
                        entry("Decline this offer", "", "hub|oldest_dream_decline", "minecraft:red_dye"),
                        entry("Return", "", "hub|sponsor_menu", "minecraft:arrow"));
                TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "The Oldest Dream",
                        "", "sponsor_offer", entries);
            }
            case "oldest_dream_accept" -> { RegressorCommand.acceptOldestDreamOffer(player); openSponsorMenu(player); }
            case "oldest_dream_decline" -> { RegressorCommand.declineOldestDreamOffer(player); openSponsorMenu(player); }
            // The title comes from RegressorCommand's name for the pending offer, and the details
            // stay hidden until acceptance.
            case "player_sponsor_offer" -> {
                List<TensuraListMenu.Entry> entries = List.of(
                        entry("Accept permanent contract", "The offered ability remains hidden until acceptance.",
                                "hub|player_sponsor_accept", "minecraft:lime_dye"),
                        entry("Decline this offer", "", "hub|player_sponsor_decline", "minecraft:red_dye"),
                        entry("Return", "", "hub|sponsor_menu", "minecraft:arrow"));
                TensuraListMenu.open(player, TensuraListMenu.Kind.HUB,
                        RegressorCommand.pendingSponsorOfferName(player), "", "sponsor_offer", entries);
            }
            case "player_sponsor_accept" -> {
                RegressorCommand.acceptPendingSponsorOffer(player);
                openSponsorMenu(player);
            }
            case "player_sponsor_decline" -> {
                RegressorCommand.declinePendingSponsorOffer(player);
                openSponsorMenu(player);
            }
            case "manifest_status" -> { ManifestationManager.status(player); openSponsorMenu(player); }
            case "manifest_summon" -> { ManifestationManager.summon(player); openSponsorMenu(player); }
            case "manifest_dismiss" -> { ManifestationManager.dismiss(player); openSponsorMenu(player); }
            case "npc_scenario_view" -> NpcSponsorManager.viewScenario(player);
            case "npc_scenario_accept" -> { NpcSponsorManager.acceptScenario(player); openSponsorMenu(player); }
            case "npc_scenario_decline" -> { NpcSponsorManager.declineScenario(player); openSponsorMenu(player); }
            case "npc_scenario_request" -> {
                if (p.length < 3) return false;
                NpcSponsorManager.requestScenario(player, p[2], "");
                openSponsorMenu(player);
            }
            case "favor" -> {
                if (p.length < 3) return false;
                NpcSponsorManager.requestFavor(player, p[2]);
                openSponsorMenu(player);
            }
            case "constellation" -> openConstellationMenu(player);
            case "constellation_status" -> { ConstellationCommand.constellationStatus(player); openConstellationMenu(player); }
            case "constellation_pvp" -> {
                ConstellationRules.setSameConstellationPvp(player,
                        !ConstellationRules.sameConstellationPvp(player));
                openConstellationMenu(player);
            }
            case "projection_return" -> { ProjectionManager.returnSafely(player); openConstellationMenu(player); }
            case "observation_return" -> { ObservationManager.returnNow(player); openConstellationMenu(player); }
            // Every incarnation action resolves its target from the UUID in the action, among
            // online players, and re-checks isSponsorOf. A stale or foreign UUID returns false.
            case "incarnation" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                openIncarnationMenu(player, target);
            }
            case "incarnation_quest" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.openScenarioMenu(player, target);
            }
            case "incarnation_chosen" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.chooseIncarnation(player, target);
                openIncarnationMenu(player, target);
            }
            // Projection and observation do not reopen a menu after starting; quest, chosen and
            // manifest do.
            case "incarnation_project" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ProjectionManager.start(player, target);
            }
            case "incarnation_manifest" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ProjectionManager.manifest(player, target);
                openIncarnationMenu(player, target);
            }
            case "incarnation_observe" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ObservationManager.start(player, target);
            }
            case "incarnation_end" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                confirmContractEnd(player, target);
            }
            case "incarnation_end_confirm" -> {
                ServerPlayer target = target(player, p, 2);
                if (target == null || !RegressorCommand.isSponsorOf(player, target)) return false;
                ConstellationCommand.endContract(player, target);
                openConstellationMenu(player);
            }
            case "nebula" -> NebulaMenus.open(player);
            case "domain_menu" -> openDomainMenu(player);
            case "ocean_burden" -> openOceanBurden(player);
            case "ocean_burden_view" -> openOceanBurdenView(player);
            case "ocean_burden_remove" -> openOceanBurdenRemove(player);
            // A malformed UUID makes UUID.fromString throw IllegalArgumentException, which returns
            // false without reopening the list.
            case "ocean_burden_remove_one" -> {
                if (p.length < 3) return false;
                try {
                    AbyssalAuthorityManager.removeSubordinate(player,
                            UUID.fromString(p[2]));
                } catch (IllegalArgumentException ignored) {
                    return false;
                }
                openOceanBurdenRemove(player);
            }
            case "domain_status" -> { DomainManager.status(player); openDomainMenu(player); }
            case "domain_dismiss" -> { DomainManager.dismiss(player); openDomainMenu(player); }
            case "regressor" -> RegressorSkill.openWorldlineArchive(player);
            case "returner" -> ReturnerManager.commandStatus(player);
            case "blessings" -> DivineBlessingMenus.open(player);
            case "dokkaebi" -> StarStreamMenus.openDokkaebi(player);
            case "dokkaebi_scenarios" -> openDokkaebiMenu(player);
            case "player_race" -> PlayerRaceStats.open(player);
            // Spends a stat named by the action; no menu is reopened here.
            case "player_stat" -> {
                if (p.length < 3) return false;
                PlayerRaceStats.spend(player, p[2]);
            }
            // The grade token comes from openDokkaebiMenu's entries and is passed on with the mode
            // "random", after which the Dokkaebi menu reopens.
            case "dokkaebi_start" -> {
                if (p.length < 3) return false;
                HostingConfig.startDokkaebiScenario(player, p[2], "random");
                openDokkaebiMenu(player);
            }
            case "dawn" -> DawnOfCreationManager.openWorldCreator(player);
            // openAdmin checks permission itself, so players below level 2 get the red message.
            case "admin" -> openAdmin(player);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Permission level 2 is checked before parsing, so every admin action, navigation included,
     * requires it.
     */
    public static boolean handleAdmin(ServerPlayer player, String action) {
        if (!player.hasPermissions(2)) return false;
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !"admin".equals(p[0])) return false;
        switch (p[1]) {
            case "root" -> openAdmin(player);
            case "command_browser" -> openCommandBrowser(player, "jeremistensura", true, "");
            case "gamerules" -> openGameRules(player);
            case "gamerule_open" -> {
                if (p.length < 3) return false;
                // The rule name from the action is appended to "gamerule", and openCommandBrowser
                // validates the resulting path.
                openCommandBrowser(player, "gamerule " + p[2], true, "");
            }
            case "cmd_literal" -> { if (p.length < 3 || !commandLiteral(player, p[2], true)) return false; }
            case "cmd_arg" -> { if (p.length < 3 || !commandArgument(player, p[2], true)) return false; }
            case "cmd_suggestion" -> {
                if (p.length < 3) return false;
                try { if (!commandSuggestion(player, Integer.parseInt(p[2]), true)) return false; }
                catch (NumberFormatException ignored) { return false; }
            }
            case "cmd_back" -> { if (!commandBack(player, true)) return false; }
            case "cmd_arg_back" -> { if (!commandArgumentBack(player, true)) return false; }
            case "cmd_run" -> runCommandFromBrowser(player, true);
            case "player_hub" -> openPlayer(player);
            case "players" -> openPlayers(player);
            case "scenarios" -> openScenarioAdmin(player);
            case "incarnations" -> openIncarnations(player);
            // Starts the paid service on the server and reopens the console, whose label then
            // shows the new state.
            case "paid_service" -> { PaidServiceManager.start(player.getServer(), true, null); openAdmin(player); }
            case "reload" -> {
                reload(player);
                player.sendSystemMessage(Component.literal("Jeremi's Tensura configs reloaded.").withStyle(ChatFormatting.GREEN));
                openAdmin(player);
            }
            case "global" -> {
                if (p.length < 3) return false;
                WorldScenarioManager.start(player.getServer(), p[2], player);
                openScenarioAdmin(player);
            }
            case "kyrgios_self" -> {
                ElectrificationTrainingManager.startAdmin(player.createCommandSourceStack(), player);
                openScenarioAdmin(player);
            }
            case "theatre_self" -> startTheatre(player);
            case "green_zone" -> { GreenZoneScenarioManager.start(player); openScenarioAdmin(player); }
            // Admin mode skips the player feature filter, so this "jeremistensura admin" path is
            // allowed here but not from the player browser.
            case "world_boss_area" -> openCommandBrowser(player, "jeremistensura admin scenario world_boss_area", true, "");
            case "player" -> {
                // target returns null for a missing segment, a malformed UUID or an offline
                // player, and the action then returns false.
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                openPlayerActions(player, target);
            }
            case "target_kyrgios" -> {
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                ElectrificationTrainingManager.startAdmin(player.createCommandSourceStack(), target);
                openPlayerActions(player, target);
            }
            case "target_theatre" -> {
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                startTheatre(target);
                openPlayerActions(player, target);
            }
            case "target_regressor" -> {
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                RegressorCommand.forceNpcRegressorOffer(target);
                openPlayerActions(player, target);
            }
            case "target_satella" -> {
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                NpcSponsorManager.forceWitchOffer(target);
                openPlayerActions(player, target);
            }
            case "target_domain" -> {
                ServerPlayer target = target(player, p, 2); if (target == null) return false;
                DomainManager.adminRecheck(target);
                openPlayerActions(player, target);
            }
            case "spawn" -> {
                if (p.length < 3) return false;
                Optional<NpcIncarnationData.CustomPreset> preset = NpcIncarnationData.CustomPreset.byId(p[2]);
                if (preset.isEmpty()) return false;
                // Spawns the preset at the admin's block position with a fixed Grade B and
                // REGIONAL scope, then reopens the spawner list.
                NpcIncarnationManager.spawnPreset(player.serverLevel(), player.blockPosition(), preset.get(),
                        WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null);
                openIncarnations(player);
            }
            default -> { return false; }
        }
        return true;
    }

    private static void startTheatre(ServerPlayer target) {
        TheatreDungeonManager.start(target);
    }

    /**
     * Resolves parts[index] as a UUID among online players. A missing segment, malformed text or
     * offline player gives null.
     */
    private static ServerPlayer target(ServerPlayer admin, String[] parts, int index) {
        if (parts.length <= index) return null;
        try { return admin.getServer().getPlayerList().getPlayer(UUID.fromString(parts[index])); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Reloads each config class in this fixed order, then reinjects the reincarnation pool
     * according to the player-race gamerule.
     */
    private static void reload(ServerPlayer player) {
        FeatureConfig.reload();
        HostingConfig.reload();
        DomainConfig.reload();
        StoryConfig.reload();
        ReturnerConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        OneForAllConfig.reload();
        NebulaConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        // With no player or server to read the gamerule from, the pool is injected as if player
        // races were enabled.
        boolean enabled = player == null || player.getServer() == null || player.getServer().getGameRules()
                .getBoolean(ModGameRules.PLAYER_RACE_ENABLED);
        ReincarnationPoolInjector.inject(enabled);
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }

    /**
     * Lower-cases the text, splits it on underscores and capitalises each part. For example
     * "HISTORICAL" becomes "Historical" and "SOME_TYPE" becomes "Some Type".
     */
    private static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
