/*
 * Builds the Star Stream screens as server-side list menus and dispatches the clicks made on them.
 * Each screen is a list of entries, and each entry carries a pipe-separated action string such as
 * "star|watch|<uuid>". handle() splits that string, calls StarStreamManager, NpcDokkaebiManager or
 * ChannelScenarioManager, and then reopens a screen so it shows the changed state. The two
 * text-entry screens keep their parameters in the menu's context string, and submitText later
 * reads them back from there. The class holds no state of its own; all channel, contract and
 * watching data is read through the managers each time a screen is built.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.starstream.ChannelScenarioManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Native menu UI for Star Stream streaming, contracts, messaging, observation
 * and Constellation interventions.
 */
public final class StarStreamMenus {
    /**
     * Only static screen builders and handlers live here, so the class is never instantiated.
     */
    private StarStreamMenus() { }

    /**
     * Root screen for Dokkaebi players. Any player whose currentStage is null is sent to the
     * general player hub instead. The streaming button's label, description and icon all come from
     * the current live state, so when the toggle_stream action reopens this screen the button
     * shows the opposite choice.
     */
    public static void openDokkaebi(ServerPlayer player) {
        if (DokkaebiRace.currentStage(player) == null) { HubMenus.openPlayer(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Only eligible streamers get a clickable toggle. Other Dokkaebi see a non-clickable
        // explanation row in its place.
        if (StarStreamManager.isEligibleStreamer(player)) {
            boolean live = StarStreamManager.isStreaming(player);
            entries.add(entry(live ? "Stop Streaming" : "Start Streaming",
                    live ? "End the live broadcast and return every watcher." : "Open this channel to Constellation viewers.",
                    "star|toggle_stream", live ? "minecraft:redstone" : "minecraft:beacon"));
        } else {
            // info rows carry the "noop" action, so clicking them does nothing in handle().
            entries.add(info("Streaming locked", "Low-grade Dokkaebi required; Paid Service must be active."));
        }
        entries.add(entry("Streaming Leaderboard", "Rank live channels by subscribers, then active watchers.", "star|leaderboard", "minecraft:gold_ingot"));
        entries.add(entry("Channel Management", "Sponsored Coins, subscribers and active viewers.", "star|channel", "minecraft:ender_eye"));
        entries.add(entry("Incarnation Management", "Invite nearby Incarnations or prepare a Behind-the-Scenes Contract.", "star|incarnations", "minecraft:player_head"));
        // Actions that start with "hub|" fail the "star" prefix check in handle(), which returns
        // false for them, so they are left to another handler.
        entries.add(entry("Scenario Hosting", "Return to Dokkaebi scenario controls.", "hub|dokkaebi_scenarios", "minecraft:filled_map"));
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        open(player, "Dokkaebi — Star Stream", "star_root", entries);
    }

    /**
     * Lists live channels in the order that leaderboard() returns them. rank is post-incremented
     * inside the label, so three channels are shown as #1, #2 and #3.
     */
    public static void openLeaderboard(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        int rank = 1;
        for (StarStreamManager.ChannelSnapshot channel : StarStreamManager.leaderboard(player.getServer())) {
            entries.add(info("#" + rank++ + " " + channel.owner().getGameProfile().getName(),
                    channel.subscribers() + " subscribers • " + channel.watchers() + " watching • " + channel.sponsoredCoins() + " sponsored Coins"));
        }
        // The empty check runs before the Return row is added, so it is true only when the
        // leaderboard gave no channels.
        if (entries.isEmpty()) entries.add(info("No live channels", "No eligible Dokkaebi is streaming right now."));
        // A non-Dokkaebi can reach this screen from the stream browser, so Return sends them to
        // star|streams; a Dokkaebi goes back to the Dokkaebi root.
        entries.add(entry("Return", "", DokkaebiRace.currentStage(player) == null ? "star|streams" : "star|dokkaebi", "minecraft:arrow"));
        open(player, "Streaming Leaderboard", "star_leaderboard", entries);
    }

    /**
     * Status screen that a channel owner sees for their own channel. It shows broadcast state,
     * watcher capacity, NPC viewers, subscribers, revenue, member counts and recent activity.
     */
    public static void openChannel(ServerPlayer owner) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        int capacity = StarStreamManager.watcherLimit(owner);
        // watcherLimit uses Integer.MAX_VALUE to mean no cap. That value is shown as "infinite"
        // rather than as the raw number.
        String capacityText = capacity == Integer.MAX_VALUE ? "infinite" : Integer.toString(capacity);
        entries.add(info("Broadcast", StarStreamManager.isStreaming(owner) ? "LIVE" : "OFFLINE"));
        entries.add(info("Active Watchers", StarStreamManager.activeWatchers(owner) + " / " + capacityText));
        java.util.List<String> npcViewers = com.jz.jeremistensura.starstream.NpcStarStreamManager.activeViewerNames(owner);
        entries.add(info("NPC Constellation Viewers", npcViewers.isEmpty() ? "None" : String.join(", ", npcViewers)));
        entries.add(info("Subscribers", Integer.toString(StarStreamManager.subscribers(owner).size())));
        entries.add(info("Sponsored Revenue", StarStreamManager.sponsoredCoins(owner) + " Coins received through this channel"));
        entries.add(info("Incarnations", StarStreamManager.incarnations(owner).size() + " players • "
                + StarStreamManager.npcIncarnations(owner).size() + " NPCs"));
        // The activity feed is read from world data on the server. When there is no server the
        // feed rows are left out entirely.
        if (owner.getServer() != null) {
            java.util.List<String> feed = com.jz.jeremistensura.starstream.StarStreamWorldData.get(owner.getServer()).feed(owner.getUUID());
            // Shows only the last three feed entries, oldest first. With five entries i runs from
            // 2 to 4. With two entries Math.max keeps the start at 0 so both are shown, and with
            // none the loop body never runs.
            for (int i = Math.max(0, feed.size() - 3); i < feed.size(); i++) entries.add(info("Channel Activity", feed.get(i)));
        }
        // The scenario flow goes grade screen, then type screen, then the channel_start action.
        entries.add(entry("Host Channel Scenario", "Choose the exact grade and objective; every channel Incarnation is enrolled automatically.", "star|channel_scenarios", "minecraft:filled_map"));
        entries.add(entry("Return", "", "star|dokkaebi", "minecraft:arrow"));
        open(owner, "Channel Management", "star_channel", entries);
    }

    /**
     * Offers only the difficulties whose level is at or below the owner's maximum scenario grade.
     * Each action carries the lowercase enum name, which openChannelScenarioTypes resolves again
     * through HostingConfig.difficulty.
     */
    public static void openChannelScenarioGrades(ServerPlayer owner) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        int max = DokkaebiRace.maximumScenarioGrade(owner);
        for (Scenario.Difficulty difficulty : Scenario.Difficulty.values()) if (difficulty.level <= max) entries.add(
                entry(difficulty.display(), "Choose the exact objective on the next screen.", "star|channel_grade|" + difficulty.name().toLowerCase(java.util.Locale.ROOT), "minecraft:filled_map"));
        entries.add(entry("Return", "", "star|channel", "minecraft:arrow"));
        open(owner, "Channel Scenario — Grade", "star_channel_grade", entries);
    }

    /**
     * The grade comes back inside an action string, so it is checked again here. An unknown name,
     * or a grade above the owner's current maximum, sends the owner back to the grade list instead
     * of showing types.
     */
    public static void openChannelScenarioTypes(ServerPlayer owner, String gradeName) {
        Scenario.Difficulty grade = HostingConfig.difficulty(gradeName).orElse(null);
        if (grade == null || grade.level > DokkaebiRace.maximumScenarioGrade(owner)) { openChannelScenarioGrades(owner); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The base list is copied into a mutable ArrayList so that kill_bosses can be appended
        // below.
        List<String> types = new ArrayList<>(List.of("kill_entities", "kill_monsters", "kill_players", "travel", "survive",
                "gain_ep", "collect_souls", "magic_only", "bounty"));
        // Boss waves are offered only at grade A or higher, compared by level.
        if (grade.level >= Scenario.Difficulty.A.level) types.add("kill_bosses");
        // Each action encodes the lowercase grade and the type, as
        // "star|channel_start|<grade>|<type>". Any type containing "kill" gets a sword icon,
        // "travel" gets a compass, and every other type, such as "magic_only", gets a map.
        for (String type : types) entries.add(entry(pretty(type), channelTypeDescription(type),
                "star|channel_start|" + grade.name().toLowerCase(java.util.Locale.ROOT) + "|" + type,
                type.contains("kill") ? "minecraft:iron_sword" : type.equals("travel") ? "minecraft:compass" : "minecraft:filled_map"));
        entries.add(entry("Return", "", "star|channel_scenarios", "minecraft:arrow"));
        open(owner, grade.display() + " — Exact Type", "star_channel_type", entries);
    }

    /**
     * Maps a type key to its description text. Any key not listed falls through to the generic
     * default.
     */
    private static String channelTypeDescription(String type) {
        return switch (type) {
            case "kill_entities" -> "Eliminate the grade-scaled number of any entities.";
            case "kill_monsters" -> "Eliminate the grade-scaled number of hostile mobs.";
            case "kill_players" -> "Eliminate the grade-scaled number of players.";
            case "kill_bosses" -> "Fight a generated grade-appropriate boss wave.";
            case "travel" -> "Travel the grade-scaled block distance.";
            case "survive" -> "Remain alive for the grade-scaled duration.";
            case "gain_ep" -> "Gain the required EP during the scenario.";
            case "collect_souls" -> "Collect the required number of souls.";
            case "magic_only" -> "Score kills using only Magic.";
            case "bounty" -> "Choose an outside player to survive or be hunted for five minutes.";
            default -> "Exact channel scenario objective.";
        };
    }

    /**
     * Bounty target picker. It lists every online player except the owner and except players whose
     * channel owner is this owner, so members of other channels can still be picked. Names are
     * sorted without regard to case, and each action carries the target's UUID to bounty_start.
     */
    private static void openBountyTargets(ServerPlayer owner) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ServerPlayer candidate : owner.getServer().getPlayerList().getPlayers().stream()
                .filter(target -> target != owner && !owner.getUUID().equals(StarStreamManager.channelOwner(target)))
                .sorted(Comparator.comparing(target -> target.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER)).toList())
            entries.add(entry(candidate.getGameProfile().getName(), "Reward scales with the target's maximum EP.",
                    "star|bounty_start|" + candidate.getUUID(), "minecraft:target"));
        // This message shows whenever the filter leaves nobody, which includes the owner being
        // alone on the server.
        if (entries.isEmpty()) entries.add(info("No eligible targets", "Every online player is already in this channel."));
        entries.add(entry("Return", "", "star|channel_scenarios", "minecraft:arrow"));
        open(owner, "Channel Bounty — Target", "star_bounty_targets", entries);
    }

    /**
     * Member management for a channel owner. Rows come in four groups: player members, nearby
     * players who can be invited, NPC members, and nearby NPCs who can be invited. The contract
     * builder link sits at the top.
     */
    public static void openIncarnations(ServerPlayer owner) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Behind-the-Scenes Contract Builder", "Set revenue, Sponsor, PvP and Dokkaebi Bag terms, then choose an Incarnation.", "star|contract_builder", "minecraft:writable_book"));
        // Keeps the online members already listed so the nearby-player loop below does not list
        // them a second time.
        Set<UUID> shownPlayerIncarnations = new HashSet<>();
        for (UUID memberId : StarStreamManager.incarnations(owner)) {
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(memberId);
            // getPlayer returns null for a member who is offline. Such a member is shown by the
            // first eight characters of the UUID, and the row's action is member_remove, so the
            // owner can still drop them.
            if (member == null) {
                entries.add(entry("Offline member — " + memberId.toString().substring(0, 8),
                        "Forcefully remove this unavailable player from the channel.", "star|member_remove|" + memberId, "minecraft:gray_dye"));
                continue;
            }
            shownPlayerIncarnations.add(memberId);
            StarStreamManager.ContractTerms terms = StarStreamManager.contractTerms(member);
            String request = StarStreamManager.hasContractRequest(member) ? " • CONTRACT REQUEST" : "";
            // The label flags a pending contract request, and the icon changes to a signed book
            // for it. When there are no contract terms the detail is left empty.
            entries.add(entry(member.getGameProfile().getName() + " — channel member" + request,
                    terms == null ? "" : terms.incarnationSharePercent() + "% Incarnation share • Sponsor "
                            + yesNo(terms.mayReceiveSponsor()) + " • Player kills " + yesNo(terms.mayKillPlayers())
                            + " • Bag " + yesNo(terms.mayUseDokkaebiBag()), "star|member|" + memberId,
                    StarStreamManager.hasContractRequest(member) ? "minecraft:signed_book" : "minecraft:lime_dye"));
        }
        // The radius is compared with the squared distance, so no square root is taken. For
        // example, a radius of 16 allows a squared distance of up to 256.
        double radius = StarStreamConfig.invitationRadius();
        // Candidates must be another player, in the same level, inside the invitation radius, and
        // not a Dokkaebi. They are sorted by name without regard to case.
        for (ServerPlayer candidate : owner.getServer().getPlayerList().getPlayers().stream()
                .filter(target -> target != owner && target.level() == owner.level() && owner.distanceToSqr(target) <= radius * radius)
                .filter(target -> DokkaebiRace.currentStage(target) == null)
                .sorted(Comparator.comparing(target -> target.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER)).toList()) {
            // Skips anyone already shown in the member list above.
            if (shownPlayerIncarnations.contains(candidate.getUUID())) continue;
            String id = candidate.getUUID().toString();
            // Only players who belong to no channel get an invite row. Players in someone else's
            // channel are left out without any message.
            if (StarStreamManager.channelOwner(candidate) == null)
                entries.add(entry("Invite " + candidate.getGameProfile().getName(), "Simple 60/40 membership; no Dokkaebi Bag access.", "star|invite|" + id, "minecraft:paper"));
        }
        // Same pattern for NPCs: shown members are recorded so the nearby-NPC loop skips them.
        Set<UUID> shownNpcIncarnations = new HashSet<>();
        for (UUID npcId : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(owner.getServer(), npcId);
            // A member NPC that cannot be found, for example because it is unloaded, is listed by
            // UUID prefix with a forced-removal action.
            if (npc == null) {
                entries.add(entry("Unavailable NPC — " + npcId.toString().substring(0, 8),
                        "Forcefully remove this unloaded or missing NPC from the channel.", "star|npc_remove|" + npcId, "minecraft:gray_dye"));
                continue;
            }
            shownNpcIncarnations.add(npcId);
            StarStreamManager.ContractTerms terms = StarStreamManager.npcContractTerms(npc);
            entries.add(entry(npc.incarnationName() + " — NPC member",
                    terms == null ? "" : terms.incarnationSharePercent() + "% NPC share • Sponsor "
                            + yesNo(terms.mayReceiveSponsor()) + " • Player kills " + yesNo(terms.mayKillPlayers())
                            + " • Bag " + yesNo(terms.mayUseDokkaebiBag()), "star|npc_member|" + npcId, "minecraft:player_head"));
        }
        // Nearby NPCs are offered an invite only when npcChannelOwner is null, meaning they belong
        // to no channel.
        for (NpcIncarnationEntity candidate : StarStreamManager.nearbyNpcIncarnations(owner)) {
            if (shownNpcIncarnations.contains(candidate.getUUID())) continue;
            if (StarStreamManager.npcChannelOwner(candidate) == null) {
                entries.add(entry("Invite NPC — " + candidate.incarnationName(), "Add this NPC with simple 60/40 membership.",
                        "star|npc_invite|" + candidate.getUUID(), "minecraft:paper"));
            }
        }
        entries.add(entry("Return", "", "star|dokkaebi", "minecraft:arrow"));
        open(owner, "Incarnation Management", "star_incarnations", entries);
    }

    /**
     * Contract builder for a channel owner. builder(owner) returns the owner's draft terms, the
     * builder_* actions change those terms, and then this screen reopens to show them. The send
     * targets are listed below the term toggles.
     */
    public static void openBuilder(ServerPlayer owner) {
        StarStreamManager.ContractTerms terms = StarStreamManager.builder(owner);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The split is cycled server-side by cycleBuilderShare. This label only shows the two
        // percentages as they stand.
        entries.add(entry("Revenue Split", terms.dokkaebiSharePercent() + "% Dokkaebi / " + terms.incarnationSharePercent()
                + "% Incarnation — click to cycle", "star|builder_share", "minecraft:gold_nugget"));
        entries.add(entry("May receive a Sponsor: " + yesNo(terms.mayReceiveSponsor()),
                "Controls whether this contract permits a separate Constellation sponsorship.", "star|builder_sponsor", "minecraft:nether_star"));
        entries.add(entry("May kill players: " + yesNo(terms.mayKillPlayers()),
                "When disabled, an actual player kill breaches the contract and removes the Incarnation.", "star|builder_kill", "minecraft:iron_sword"));
        entries.add(entry("Dokkaebi Bag access: " + yesNo(terms.mayUseDokkaebiBag()),
                "Non-cosmic Incarnations with access pay 3x the normal Bag price.", "star|builder_bag", "minecraft:ender_chest"));
        double radius = StarStreamConfig.invitationRadius();
        // Like the invite filter, but players already in this owner's channel are kept too, so a
        // current member can be sent formal terms. Players in another Dokkaebi's channel are
        // excluded.
        for (ServerPlayer candidate : owner.getServer().getPlayerList().getPlayers().stream()
                .filter(target -> target != owner && target.level() == owner.level() && owner.distanceToSqr(target) <= radius * radius)
                .filter(target -> DokkaebiRace.currentStage(target) == null)
                .filter(target -> StarStreamManager.channelOwner(target) == null || owner.getUUID().equals(StarStreamManager.channelOwner(target)))
                .sorted(Comparator.comparing(target -> target.getGameProfile().getName(), String.CASE_INSENSITIVE_ORDER)).toList()) {
            entries.add(entry("Send Contract — " + candidate.getGameProfile().getName(), "The player must accept these exact Behind-the-Scenes terms.",
                    "star|contract_send|" + candidate.getUUID(), "minecraft:signed_book"));
        }
        // NPCs with no channel, or already in this owner's channel, can be offered the drafted
        // contract.
        for (NpcIncarnationEntity candidate : StarStreamManager.nearbyNpcIncarnations(owner)) {
            UUID existingOwner = StarStreamManager.npcChannelOwner(candidate);
            if (existingOwner == null || owner.getUUID().equals(existingOwner)) {
                entries.add(entry("Offer NPC Contract — " + candidate.incarnationName(),
                        "NPC Incarnations accept the selected terms immediately.",
                        "star|npc_contract|" + candidate.getUUID(), "minecraft:signed_book"));
            }
        }
        entries.add(entry("Return", "", "star|incarnations", "minecraft:arrow"));
        open(owner, "Behind-the-Scenes Contract", "star_builder", entries);
    }

    /**
     * Invitation screen that the invited player sees. With no pending inviter they go to the
     * player hub. terms.formal() tells a Behind-the-Scenes contract apart from a simple
     * invitation, and both kinds show the same term rows.
     */
    public static void openPending(ServerPlayer target) {
        ServerPlayer owner = StarStreamManager.pendingOwner(target);
        if (owner == null) { HubMenus.openPlayer(target); return; }
        StarStreamManager.ContractTerms terms = StarStreamManager.pendingTerms(target);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Dokkaebi", owner.getGameProfile().getName()));
        entries.add(info("Type", terms.formal() ? "Behind-the-Scenes Contract" : "Simple channel invitation"));
        entries.add(info("Sponsorship division", terms.dokkaebiSharePercent() + "% Dokkaebi / "
                + terms.incarnationSharePercent() + "% Incarnation"));
        entries.add(info("May receive Sponsor", yesNo(terms.mayReceiveSponsor())));
        entries.add(info("May kill players", yesNo(terms.mayKillPlayers())));
        entries.add(info("Dokkaebi Bag access", yesNo(terms.mayUseDokkaebiBag())));
        // Shows at most five frequent Constellation names so the invitee can judge the channel
        // before accepting.
        java.util.List<String> frequentUsers = com.jz.jeremistensura.starstream.NpcStarStreamManager.frequentViewerNames(owner, 5);
        entries.add(info("Frequent Constellations", frequentUsers.isEmpty() ? "No established viewers yet." : String.join(", ", frequentUsers)));
        // The accept and decline actions carry no ids. The pending invite is looked up from the
        // clicking player.
        entries.add(entry("Accept", "Join this channel with the shown terms.", "star|invite_accept", "minecraft:lime_dye"));
        entries.add(entry("Decline", "Reject this invitation.", "star|invite_decline", "minecraft:red_dye"));
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        open(target, "Star Stream Invitation", "star_pending", entries);
    }

    /**
     * Detail screen for one player member. The member is resolved from a UUID in the action
     * string, so the guard checks that the member really belongs to this owner's channel. If not,
     * the owner goes back to member management; if owner is null, nothing opens.
     */
    public static void openMember(ServerPlayer owner, ServerPlayer member) {
        if (owner == null || member == null || !owner.getUUID().equals(StarStreamManager.channelOwner(member))) { if (owner != null) openIncarnations(owner); return; }
        StarStreamManager.ContractTerms terms = StarStreamManager.contractTerms(member);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Missing terms are shown as "Simple membership", and the term rows below are skipped.
        entries.add(info("Contract", terms != null && terms.formal() ? "Behind the Scenes" : "Simple membership"));
        if (terms != null) {
            entries.add(info("Sponsorship division", terms.dokkaebiSharePercent() + "% Dokkaebi / "
                    + terms.incarnationSharePercent() + "% Incarnation"));
            entries.add(info("May receive Sponsor", yesNo(terms.mayReceiveSponsor())));
            entries.add(info("May kill players", yesNo(terms.mayKillPlayers())));
            entries.add(info("Dokkaebi Bag access", yesNo(terms.mayUseDokkaebiBag())));
        }
        // The accept and decline rows appear only while a request is pending. Each carries the
        // member's UUID so handle() can pass it to the manager.
        if (StarStreamManager.hasContractRequest(member)) {
            StarStreamManager.ContractTerms requested = StarStreamManager.requestedTerms(member);
            entries.add(info("Requested Contract", requested.dokkaebiSharePercent() + "% Dokkaebi / "
                    + requested.incarnationSharePercent() + "% Incarnation • Sponsor "
                    + yesNo(requested.mayReceiveSponsor()) + " • Kills " + yesNo(requested.mayKillPlayers())
                    + " • Bag " + yesNo(requested.mayUseDokkaebiBag())));
            entries.add(entry("Accept Requested Contract", "Replace the current membership terms.",
                    "star|request_accept|" + member.getUUID(), "minecraft:lime_dye"));
            entries.add(entry("Decline Requested Contract", "Keep the current membership terms.",
                    "star|request_reject|" + member.getUUID(), "minecraft:red_dye"));
        }
        // Removal uses the same member_remove action as the offline-member rows, keyed by UUID.
        entries.add(entry("Remove from Channel", "End this streaming affiliation.", "star|member_remove|" + member.getUUID(), "minecraft:barrier"));
        entries.add(entry("Return", "", "star|incarnations", "minecraft:arrow"));
        open(owner, member.getGameProfile().getName(), "star_member", entries);
    }

    /**
     * Detail screen for one NPC member. An NPC that is missing or belongs to another owner sends
     * the owner back to member management.
     */
    public static void openNpcMember(ServerPlayer owner, NpcIncarnationEntity npc) {
        if (npc == null || !owner.getUUID().equals(StarStreamManager.npcChannelOwner(npc))) {
            openIncarnations(owner); return;
        }
        StarStreamManager.ContractTerms terms = StarStreamManager.npcContractTerms(npc);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // EP is rounded to the nearest whole number for display.
        entries.add(info("NPC Incarnation", npc.incarnationName() + " • " + Math.round(npc.existencePoints())
                + " EP • " + StarStreamManager.npcSponsoredCoins(npc) + " sponsored Coins"));
        entries.add(info("Contract", terms != null && terms.formal() ? "Behind the Scenes" : "Simple membership"));
        if (terms != null) {
            entries.add(info("Terms", terms.dokkaebiSharePercent() + "% Dokkaebi / "
                    + terms.incarnationSharePercent() + "% NPC • Sponsor "
                    + yesNo(terms.mayReceiveSponsor()) + " • Kills " + yesNo(terms.mayKillPlayers())
                    + " • Bag " + yesNo(terms.mayUseDokkaebiBag())));
        }
        entries.add(entry("Remove NPC from Channel", "Forcefully end this NPC's channel affiliation.",
                "star|npc_remove|" + npc.getUUID(), "minecraft:barrier"));
        entries.add(entry("Return", "", "star|incarnations", "minecraft:arrow"));
        open(owner, npc.incarnationName(), "star_npc_member", entries);
    }

    /**
     * A member's view of their own channel. The owner UUID may belong to an online player, an NPC
     * Dokkaebi, or neither. The Dokkaebi name falls back in that order: the player's name, then
     * the NPC's name, then the raw UUID.
     */
    public static void openMyChannel(ServerPlayer member) {
        UUID ownerId = StarStreamManager.channelOwner(member);
        ServerPlayer owner = ownerId != null && member.getServer() != null
                ? member.getServer().getPlayerList().getPlayer(ownerId) : null;
        NpcDokkaebiEntity npcOwner = ownerId != null && member.getServer() != null
                ? NpcDokkaebiManager.find(member.getServer(), ownerId) : null;
        // A player with no channel goes to the player hub.
        if (ownerId == null) { HubMenus.openPlayer(member); return; }
        StarStreamManager.ContractTerms terms = StarStreamManager.contractTerms(member);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Dokkaebi", owner != null ? owner.getGameProfile().getName()
                : npcOwner != null ? npcOwner.dokkaebiName() : ownerId.toString()));
        // Frequent Constellations are looked up only when the owner is an online player.
        if (owner != null) {
            java.util.List<String> frequentUsers = com.jz.jeremistensura.starstream.NpcStarStreamManager.frequentViewerNames(owner, 5);
            entries.add(info("Frequent Constellations", frequentUsers.isEmpty() ? "No established viewers yet." : String.join(", ", frequentUsers)));
        }
        entries.add(info("Membership", terms != null && terms.formal() ? "Behind-the-Scenes Contract"
                : "Simple 60/40 membership"));
        if (terms != null) {
            entries.add(info("Coin division", terms.dokkaebiSharePercent() + "% Dokkaebi / "
                    + terms.incarnationSharePercent() + "% Incarnation"));
            entries.add(info("Sponsor / PvP / Bag", yesNo(terms.mayReceiveSponsor()) + " / "
                    + yesNo(terms.mayKillPlayers()) + " / " + yesNo(terms.mayUseDokkaebiBag())));
        }
        // While a request is waiting, a status row replaces the request builder link.
        if (StarStreamManager.hasContractRequest(member)) {
            entries.add(info("Contract request", "Waiting for the Dokkaebi's decision."));
        } else {
            entries.add(entry("Request Behind-the-Scenes Contract", "Choose proposed terms for the Dokkaebi to accept or decline.",
                    "star|request_builder", "minecraft:writable_book"));
        }
        // Offers the 50,000-Coin unlock only when canAccessBag is false. Otherwise it just
        // confirms that access exists.
        if (!StarStreamManager.canAccessBag(member)) {
            entries.add(entry("Unlock Dokkaebi Bag — 50,000 Coins", "Permanently unlock the Bag even without a Bag clause in your contract.",
                    "star|bag_buy", "minecraft:ender_chest"));
        } else {
            entries.add(info("Dokkaebi Bag", "Permanent access unlocked."));
        }
        entries.add(entry("Call my Dokkaebi", "Ask your channel's Dokkaebi to come to you.", "star|call_dokkaebi", "minecraft:goat_horn"));
        // request_scenario is the one action here that does not reopen a screen in handle().
        entries.add(entry("Request Random Scenario", "Starts one channel-wide scenario • 5 minute cooldown.", "star|request_scenario", "minecraft:filled_map"));
        entries.add(entry("Message Settings", "Indirect messages, sponsorship notices and Channel Chat.", "star|settings", "minecraft:comparator"));
        entries.add(entry("Leave Channel", "End this channel affiliation.", "star|leave_channel", "minecraft:barrier"));
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        open(member, "My Star Stream Channel", "star_my_channel", entries);
    }

    /**
     * A member's counter-proposal builder. It uses the same builder() draft and the same cycle and
     * toggle methods as the owner's builder, reached through the request_* actions, which then
     * reopen this screen. Players with no channel go to the hub.
     */
    public static void openRequestBuilder(ServerPlayer member) {
        if (StarStreamManager.channelOwner(member) == null) { HubMenus.openPlayer(member); return; }
        StarStreamManager.ContractTerms terms = StarStreamManager.builder(member);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Revenue Split", terms.dokkaebiSharePercent() + "% Dokkaebi / "
                + terms.incarnationSharePercent() + "% Incarnation — click to cycle", "star|request_share", "minecraft:gold_nugget"));
        entries.add(entry("May receive Sponsor: " + yesNo(terms.mayReceiveSponsor()),
                "A forbidden acceptance ends the contract.", "star|request_sponsor", "minecraft:nether_star"));
        entries.add(entry("May kill players: " + yesNo(terms.mayKillPlayers()),
                "A forbidden player kill ends the contract.", "star|request_kill", "minecraft:iron_sword"));
        entries.add(entry("Dokkaebi Bag access: " + yesNo(terms.mayUseDokkaebiBag()),
                "Contracted non-cosmic users pay 3x prices.", "star|request_bag", "minecraft:ender_chest"));
        // request_send submits the draft through requestBehindScenesContract and then returns to
        // the member's channel screen.
        entries.add(entry("Send Request", "Submit these exact terms to the channel's Dokkaebi.", "star|request_send", "minecraft:signed_book"));
        entries.add(entry("Return", "", "star|my_channel", "minecraft:arrow"));
        open(member, "Request Behind-the-Scenes Contract", "star_request_builder", entries);
    }

    /**
     * Stream browser for cosmic-awakened players; anyone else goes to the hub. The channel being
     * watched now is listed first.
     */
    public static void openStreams(ServerPlayer constellation) {
        if (!CosmicAwakeningManager.isAwakened(constellation)) { HubMenus.openPlayer(constellation); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        ServerPlayer current = StarStreamManager.watchedStreamer(constellation);
        if (current != null) entries.add(entry("Current Channel — " + current.getGameProfile().getName(),
                StarStreamManager.isDescended(constellation) ? "Currently descended" : "Open viewer controls", "star|watching", "minecraft:ender_eye"));
        for (StarStreamManager.ChannelSnapshot channel : StarStreamManager.leaderboard(constellation.getServer())) {
            // Compares by reference with the watched streamer so the current channel is not listed
            // twice.
            if (channel.owner() == current) continue;
            entries.add(entry(channel.owner().getGameProfile().getName(), channel.subscribers() + " subscribers • "
                    + channel.watchers() + " watching • Frequent: " + viewerPreview(channel.owner()),
                    "star|watch|" + channel.owner().getUUID(), "minecraft:beacon"));
        }
        // The empty check runs before the leaderboard and Return rows are added. It is true only
        // when there is no current channel and no other live channel.
        if (entries.isEmpty()) entries.add(info("No live channels", "No Dokkaebi is streaming right now."));
        entries.add(entry("Streaming Leaderboard", "", "star|leaderboard", "minecraft:gold_ingot"));
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        open(constellation, "Star Streams", "star_streams", entries);
    }

    /**
     * Viewer controls for the channel being watched. If the player is not watching anything, the
     * stream list opens instead.
     */
    public static void openWatching(ServerPlayer constellation) {
        ServerPlayer streamer = StarStreamManager.watchedStreamer(constellation);
        if (streamer == null) { openStreams(constellation); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Channel", streamer.getGameProfile().getName() + " • "
                + StarStreamManager.activeWatchers(streamer) + " watching • "
                + StarStreamManager.subscribers(streamer).size() + " subscribers"));
        entries.add(entry(StarStreamManager.isSubscribed(constellation, streamer) ? "Unsubscribe" : "Subscribe",
                "Subscription is persistent and affects the streaming leaderboard.", "star|subscribe", "minecraft:book"));
        // message_form actions encode scope, sender visibility and the target. For channel-wide
        // messages the target is the literal "none".
        entries.add(entry("Named Channel Message", StarStreamConfig.namedMessageCoins() + " Coins", "star|message_form|channel|named|none", "minecraft:writable_book"));
        entries.add(entry("Anonymous Channel Message", StarStreamConfig.anonymousMessageCoins() + " Coins", "star|message_form|channel|anonymous|none", "minecraft:paper"));
        entries.add(entry("Message Settings", "Indirect messages, sponsorship notices and Channel Chat.", "star|settings", "minecraft:comparator"));
        // Offline members are skipped without a row. Online members link to the target screen and
        // show their maximum EP, rounded.
        for (UUID id : StarStreamManager.incarnations(streamer)) {
            ServerPlayer member = constellation.getServer().getPlayerList().getPlayer(id);
            if (member == null) continue;
            entries.add(entry(member.getGameProfile().getName(), Math.round(EnergyHelper.getMaxEP(member)) + " EP",
                    "star|target|" + id, "minecraft:player_head"));
        }
        // NPC members link straight to observe, because openTarget works only with an online
        // ServerPlayer.
        for (UUID id : StarStreamManager.npcIncarnations(streamer)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(constellation.getServer(), id);
            if (npc == null) continue;
            entries.add(entry(npc.incarnationName(), Math.round(npc.existencePoints())
                    + " EP • NPC Incarnation", "star|observe|" + id, "minecraft:spyglass"));
        }
        entries.add(entry("Leave Stream", "Return to your original position and game mode.", "star|unwatch", "minecraft:barrier"));
        open(constellation, "Watching " + streamer.getGameProfile().getName(), "star_watching", entries);
    }

    /**
     * Intervention menu against one online member. The costs are shown as text only; charging and
     * checks happen in the StarStreamManager methods that handle() calls. A null target goes back
     * to the watching screen.
     */
    public static void openTarget(ServerPlayer constellation, ServerPlayer target) {
        if (target == null) { openWatching(constellation); return; }
        String id = target.getUUID().toString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Incarnation", target.getGameProfile().getName() + " • "
                + Math.round(EnergyHelper.getMaxEP(target)) + " EP"));
        entries.add(entry("Observe Incarnation", "Attach your spectator camera to this channel member.", "star|observe|" + id, "minecraft:spyglass"));
        // Three fixed amounts: 100, 1,000 and 10,000 Coins. Each one opens the donation text form
        // rather than donating straight away, so a message can be attached.
        for (long amount : List.of(100L, 1_000L, 10_000L))
            entries.add(entry("Sponsor " + amount + " Coins", "Attach a message; revenue follows the channel contract.",
                    "star|donate_form|" + id + "|" + amount, "minecraft:gold_nugget"));
        entries.add(entry("Named Message", StarStreamConfig.namedMessageCoins() + " Coins", "star|message_form|target|named|" + id, "minecraft:writable_book"));
        entries.add(entry("Anonymous Message", StarStreamConfig.anonymousMessageCoins() + " Coins", "star|message_form|target|anonymous|" + id, "minecraft:paper"));
        // The three skill-cooldown rows differ in cost and in how the skill is picked. Random and
        // preset go straight to StarStreamManager, while choose first opens the skill picker.
        entries.add(entry("Random Skill → 100s cooldown", "Probability: 25% of target EP", "star|cooldown_random|" + id, "minecraft:clock"));
        entries.add(entry("Preset Skill → 100s cooldown", "Probability: 50% of target EP", "star|cooldown_preset|" + id, "minecraft:recovery_compass"));
        entries.add(entry("Choose Skill → 100s cooldown", "Probability: 100% of target EP", "star|cooldown_choose|" + id, "minecraft:enchanted_book"));
        // Bestowing also goes through the skill picker, but it lists the clicking Constellation's
        // own skills.
        entries.add(entry("Bestow one of your Skills", "Copied for 90 seconds; costs its acquisition MP in Probability.", "star|bestow_choose|" + id, "minecraft:amethyst_shard"));
        entries.add(entry("Fatal-hit Blessing", "Probability: 10% of target EP; survives one fatal attack.", "star|fatal|" + id, "minecraft:totem_of_undying"));
        entries.add(entry("Fully restore MP", "Probability: 30% of target EP", "star|restore_mp|" + id, "minecraft:lapis_lazuli"));
        entries.add(entry("Fully restore HP + SHP", "Probability: 40% of target EP", "star|restore_health|" + id, "minecraft:golden_apple"));
        entries.add(entry("Forbid healing for 100s", "Probability: 50% of target EP", "star|no_heal|" + id, "minecraft:fermented_spider_eye"));
        entries.add(entry("Reduce current MP to one quarter", "Probability: 50% of target EP", "star|quarter_mp|" + id, "minecraft:glass_bottle"));
        entries.add(entry("Upgrade active scenario", "4x Coins + 5x Probability based on the new World reward.", "star|scenario_up|" + id, "minecraft:nether_star"));
        entries.add(entry("Downgrade active scenario", "2x Coins + 2x Probability based on the new World reward.", "star|scenario_down|" + id, "minecraft:feather"));
        entries.add(entry("Give held stack permanently", "Probability: 5x configured item buy price.", "star|item_give|" + id, "minecraft:chest"));
        entries.add(entry("Lend held stack for 2 minutes", "Probability: 3x configured item sell price.", "star|item_loan|" + id, "minecraft:bundle"));
        // descend is routed with the other single-target interventions in handle() and returns
        // here afterwards.
        entries.add(entry("Descend into scenario", "Spend your own EP; all Skills receive a 20-minute cooldown.", "star|descend|" + id, "minecraft:elytra"));
        entries.add(entry("Return", "", "star|watching", "minecraft:arrow"));
        open(constellation, target.getGameProfile().getName(), "star_target", entries);
    }

    /**
     * Message toggles. The Channel Chat toggle appears only for players who are in a channel,
     * watching a channel, or a Dokkaebi.
     */
    public static void openSettings(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(entry("Indirect Constellation Messages: " + yesNo(StarStreamManager.indirectMessagesEnabled(player)),
                "Enable or disable named, anonymous and NPC Constellation messages.", "star|settings_indirect", "minecraft:writable_book"));
        entries.add(entry("Coin Sponsorship Messages: " + yesNo(StarStreamManager.coinMessagesEnabled(player)),
                "Enable or disable messages received when Coins are sponsored.", "star|settings_coins", "minecraft:gold_nugget"));
        if (StarStreamManager.channelOwner(player) != null || StarStreamManager.watchingOwner(player) != null
                || DokkaebiRace.currentStage(player) != null) {
            entries.add(entry("Channel Chat: " + yesNo(StarStreamManager.channelChatEnabled(player)),
                    "When enabled, your chat is visible only to channel members and in-stream Constellations.",
                    "star|settings_channel", "minecraft:ender_eye"));
        }
        // Return goes, in priority order, to the watching screen when watching, to the member's
        // channel screen when in a channel, and to the hub otherwise.
        String returnAction = StarStreamManager.watchingOwner(player) != null ? "star|watching"
                : StarStreamManager.channelOwner(player) != null ? "star|my_channel" : "hub|root";
        entries.add(entry("Return", "", returnAction, "minecraft:arrow"));
        open(player, "Star Stream Message Settings", "star_settings", entries);
    }

    /**
     * Contract offer from an NPC Dokkaebi. With no pending offer the player goes to the hub. The
     * Dokkaebi's share is whatever remains of 100, so a player share of 70 is shown as 70% to you
     * and 30% to the Dokkaebi.
     */
    public static void openNpcDokkaebiOffer(ServerPlayer player) {
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.pendingDokkaebi(player);
        if (dokkaebi == null) { HubMenus.openPlayer(player); return; }
        int playerShare = NpcDokkaebiManager.pendingPlayerShare(player);
        boolean bag = NpcDokkaebiManager.pendingBag(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Dokkaebi", dokkaebi.dokkaebiName()));
        entries.add(info("Coin distribution", playerShare + "% to you / " + (100 - playerShare) + "% to the Dokkaebi"));
        entries.add(info("Permanent Dokkaebi Bag access", yesNo(bag)));
        entries.add(entry("Accept Contract", "Join this NPC Dokkaebi's channel with these permanent terms.", "star|npc_offer_accept", "minecraft:lime_dye"));
        entries.add(entry("Refuse Offer", "After four refusals, the Dokkaebi will post a five-minute bounty.", "star|npc_offer_decline", "minecraft:red_dye"));
        open(player, dokkaebi.dokkaebiName() + "'s Contract", "star_npc_dokkaebi_offer", entries);
    }

    /**
     * Skill picker. The first parameter is the clicking player. When bestow is true their own
     * learned skills are listed; otherwise the target's skills are listed for sealing. Skills are
     * sorted by display name without regard to case, and any skill with a null id is skipped.
     */
    private static void openSkillChoice(ServerPlayer streamer, ServerPlayer target, boolean bestow) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        Iterable<ManasSkillInstance> skills = bestow
                ? SkillAPI.getSkillsFrom(streamer).getLearnedSkills()
                : SkillAPI.getSkillsFrom(target).getLearnedSkills();
        List<ManasSkillInstance> ordered = new ArrayList<>();
        skills.forEach(ordered::add);
        ordered.sort(Comparator.comparing(skill -> skill.getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER));
        for (ManasSkillInstance skill : ordered) {
            ResourceLocation id = skill.getSkillId();
            if (id == null) continue;
            // The action is "star|bestow|<target>|<skillId>" or
            // "star|cooldown_selected|<target>|<skillId>". A resource id uses ':' and never '|',
            // so the split in handle() still gives four fields.
            entries.add(entry(skill.getDisplayName().getString(), id.toString(),
                    "star|" + (bestow ? "bestow" : "cooldown_selected") + "|" + target.getUUID() + "|" + id,
                    skill.getSkill().getSkillIcon().toString()));
        }
        // Return goes back to the same target's intervention screen.
        entries.add(entry("Return", "", "star|target|" + target.getUUID(), "minecraft:arrow"));
        open(streamer, bestow ? "Bestow a Skill" : "Seal a Specific Skill", "star_skill_choice", entries);
    }

    /**
     * Text entry for paid messages. The scope, visibility and target are stored only in the menu
     * context, "star_text|scope|named or anonymous|target or none", and submitText reads them
     * back. Cancel returns to the target screen, or to the watching screen for channel-wide
     * messages.
     */
    private static void openMessageForm(ServerPlayer source, String scope, boolean anonymous, UUID target) {
        String context = "star_text|" + scope + "|" + (anonymous ? "anonymous" : "named") + "|" + (target == null ? "none" : target);
        // List.of gives an immutable single-entry list, which is enough because the form has only
        // a Cancel row.
        List<TensuraListMenu.Entry> entries = List.of(entry("Cancel", "Return without spending Coins.",
                target == null ? "star|watching" : "star|target|" + target, "minecraft:arrow"));
        TensuraListMenu.open(source, TensuraListMenu.Kind.HUB, "Compose Star Stream Message",
                "Type the message and press Enter. The server charges only after validation.", context, entries);
    }

    /**
     * Text entry for a sponsorship message. A null target or an amount of zero or less returns to
     * the watching screen. Otherwise the target and amount are kept in the context
     * "star_donation|uuid|amount".
     */
    private static void openDonationForm(ServerPlayer source, ServerPlayer target, long amount) {
        if (target == null || amount <= 0L) { openWatching(source); return; }
        String context = "star_donation|" + target.getUUID() + "|" + amount;
        List<TensuraListMenu.Entry> entries = List.of(entry("Cancel", "Return without spending Coins.",
                "star|target|" + target.getUUID(), "minecraft:arrow"));
        TensuraListMenu.open(source, TensuraListMenu.Kind.HUB, "Coin Sponsorship Message",
                "Write the message attached to " + amount + " Coins and press Enter.", context, entries);
    }

    /**
     * Handles text typed into a form. Nothing happens unless the player's open container is a
     * TensuraListMenu whose context starts with one of the two form prefixes. Blank or null text
     * is ignored, which leaves the form open.
     */
    public static void submitText(ServerPlayer source, String value) {
        if (!(source.containerMenu instanceof TensuraListMenu menu)) return;
        if (menu.context().startsWith("star_donation|")) {
            // split with limit -1 keeps trailing empty fields, so the length check counts every
            // field.
            String[] donationParts = menu.context().split("\\|", -1);
            if (donationParts.length < 3 || value == null || value.trim().isEmpty()) return;
            // The target is looked up again at submit time. It is null if that player has gone
            // offline since the form opened.
            ServerPlayer target = target(source, donationParts[1]);
            // A malformed amount returns quietly without reopening any screen; a valid amount
            // donates and then shows the target screen.
            try { StarStreamManager.donate(source, target, Long.parseLong(donationParts[2]), value); }
            catch (NumberFormatException invalid) { return; }
            openTarget(source, target);
            return;
        }
        if (!menu.context().startsWith("star_text|")) return;
        String[] parts = menu.context().split("\\|", -1);
        if (parts.length < 4 || value == null || value.trim().isEmpty()) return;
        boolean channelScope = parts[1].equals("channel");
        boolean anonymous = parts[2].equals("anonymous");
        // "none" marks a channel-wide message, which has no target player.
        ServerPlayer target = parts[3].equals("none") ? null : target(source, parts[3]);
        StarStreamManager.sendPaidMessage(source, target, channelScope, anonymous, value);
        // Channel-scoped messages return to the watching screen, and targeted ones to that
        // target's screen.
        if (channelScope) openWatching(source); else openTarget(source, target);
    }

    /**
     * Dispatches a clicked action. It returns false when the prefix is not "star", when the
     * subaction is unknown, or when a case finds its required fields or target missing, so the
     * caller can handle or ignore it. It returns true once a case runs. Most cases that change
     * state reopen a screen afterwards so it shows the new values.
     */
    public static boolean handle(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        // At least "star|<subaction>" is needed. Cases that need ids check the length again
        // themselves.
        if (parts.length < 2 || !parts[0].equals("star")) return false;
        switch (parts[1]) {
            case "dokkaebi" -> openDokkaebi(player);
            case "toggle_stream" -> {
                StarStreamManager.toggleStreaming(player);
                openDokkaebi(player);
            }
            case "leaderboard" -> openLeaderboard(player);
            case "channel" -> openChannel(player);
            case "channel_scenarios" -> openChannelScenarioGrades(player);
            case "channel_grade" -> {
                if (parts.length < 3) return false;
                openChannelScenarioTypes(player, parts[2]);
            }
            case "channel_start" -> {
                if (parts.length < 4) return false;
                // A bounty needs a target first, so it opens the picker and returns early instead
                // of starting the scenario.
                if ("bounty".equals(parts[3])) { openBountyTargets(player); return true; }
                ChannelScenarioManager.start(player, parts[2], parts[3]);
                openChannel(player);
            }
            case "bounty_start" -> {
                if (parts.length < 3) return false;
                // bounty_start passes the resolved target, which may be null if that player is
                // offline, on to startBounty.
                ChannelScenarioManager.startBounty(player, target(player, parts[2]));
                openChannel(player);
            }
            case "incarnations" -> openIncarnations(player);
            case "contract_builder" -> openBuilder(player);
            // Each builder action changes the owner's draft terms and then reopens the builder to
            // show them.
            case "builder_share" -> { StarStreamManager.cycleBuilderShare(player); openBuilder(player); }
            case "builder_sponsor" -> { StarStreamManager.toggleBuilderSponsor(player); openBuilder(player); }
            case "builder_kill" -> { StarStreamManager.toggleBuilderKill(player); openBuilder(player); }
            case "builder_bag" -> { StarStreamManager.toggleBuilderBag(player); openBuilder(player); }
            // invite and contract_send share one path. The flag marks a formal contract, and the
            // screen to return to differs: the builder after sending a contract, member management
            // after a simple invite.
            case "invite", "contract_send" -> {
                ServerPlayer target = parts.length >= 3 ? target(player, parts[2]) : null;
                if (target == null) return false;
                StarStreamManager.sendInvite(player, target, parts[1].equals("contract_send"));
                if (parts[1].equals("contract_send")) openBuilder(player); else openIncarnations(player);
            }
            case "pending" -> openPending(player);
            case "invite_accept" -> { StarStreamManager.acceptInvite(player); HubMenus.openPlayer(player); }
            case "invite_decline" -> { StarStreamManager.declineInvite(player); HubMenus.openPlayer(player); }
            case "leave_channel" -> { StarStreamManager.leaveChannel(player); HubMenus.openPlayer(player); }
            case "member" -> { if (parts.length < 3) return false; openMember(player, target(player, parts[2])); }
            // Removal works by UUID and does not need the member to be online, which is what the
            // offline-member rows rely on.
            case "member_remove" -> {
                if (parts.length < 3) return false;
                StarStreamManager.removeIncarnation(player, parseUuid(parts[2]));
                openIncarnations(player);
            }
            // npc_invite and npc_contract differ only in the formal flag passed to
            // addNpcIncarnation and in the screen they return to.
            case "npc_invite", "npc_contract" -> {
                if (parts.length < 3) return false;
                NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(player.getServer(), parseUuid(parts[2]));
                if (npc == null) return false;
                StarStreamManager.addNpcIncarnation(player, npc, parts[1].equals("npc_contract"));
                if (parts[1].equals("npc_contract")) openBuilder(player); else openIncarnations(player);
            }
            case "npc_member" -> {
                if (parts.length < 3) return false;
                openNpcMember(player, StarStreamManager.findNpcIncarnation(player.getServer(), parseUuid(parts[2])));
            }
            case "npc_remove" -> {
                if (parts.length < 3) return false;
                StarStreamManager.removeNpcIncarnation(player, parseUuid(parts[2]));
                openIncarnations(player);
            }
            // The accept and reject actions carry the requesting member's UUID. Both return the
            // owner to member management.
            case "request_accept" -> {
                if (parts.length < 3) return false;
                StarStreamManager.acceptContractRequest(player, parseUuid(parts[2]));
                openIncarnations(player);
            }
            case "request_reject" -> {
                if (parts.length < 3) return false;
                StarStreamManager.rejectContractRequest(player, parseUuid(parts[2]));
                openIncarnations(player);
            }
            case "my_channel" -> openMyChannel(player);
            case "bag_buy" -> { StarStreamManager.purchasePermanentBag(player); openMyChannel(player); }
            case "call_dokkaebi" -> { NpcDokkaebiManager.callDokkaebi(player); openMyChannel(player); }
            case "request_scenario" -> NpcDokkaebiManager.requestScenario(player);
            case "npc_offer_accept" -> { NpcDokkaebiManager.acceptOffer(player); HubMenus.openPlayer(player); }
            case "npc_offer_decline" -> { NpcDokkaebiManager.declineOffer(player); HubMenus.openPlayer(player); }
            case "settings" -> openSettings(player);
            case "settings_indirect" -> { StarStreamManager.toggleIndirectMessages(player); openSettings(player); }
            case "settings_coins" -> { StarStreamManager.toggleCoinMessages(player); openSettings(player); }
            case "settings_channel" -> { StarStreamManager.toggleChannelChat(player); openSettings(player); }
            case "request_builder" -> openRequestBuilder(player);
            // The member's request actions reuse the owner-side builder methods; only the screen
            // that reopens is different.
            case "request_share" -> { StarStreamManager.cycleBuilderShare(player); openRequestBuilder(player); }
            case "request_sponsor" -> { StarStreamManager.toggleBuilderSponsor(player); openRequestBuilder(player); }
            case "request_kill" -> { StarStreamManager.toggleBuilderKill(player); openRequestBuilder(player); }
            case "request_bag" -> { StarStreamManager.toggleBuilderBag(player); openRequestBuilder(player); }
            case "request_send" -> { StarStreamManager.requestBehindScenesContract(player); openMyChannel(player); }
            case "streams" -> openStreams(player);
            // Starts watching the chosen online streamer and then shows the viewer controls. An
            // offline or unparseable target makes handle() return false.
            case "watch" -> {
                ServerPlayer target = parts.length >= 3 ? target(player, parts[2]) : null;
                if (target == null) return false;
                StarStreamManager.startWatching(player, target);
                openWatching(player);
            }
            case "watching" -> openWatching(player);
            // Toggles the subscription to whichever streamer the player is watching now.
            case "subscribe" -> {
                StarStreamManager.toggleSubscription(player, StarStreamManager.watchedStreamer(player));
                openWatching(player);
            }
            // The true argument is passed straight to stopWatching; afterwards the stream list
            // opens.
            case "unwatch" -> { StarStreamManager.stopWatching(player, true); openStreams(player); }
            case "target" -> { if (parts.length < 3) return false; openTarget(player, target(player, parts[2])); }
            // observe takes any UUID, so it serves both the player-member and the NPC-member rows.
            case "observe" -> { if (parts.length < 3) return false; StarStreamManager.observeChannelEntity(player, parseUuid(parts[2])); openWatching(player); }
            case "donate" -> {
                if (parts.length < 4) return false;
                // A direct donate sends an empty message. A malformed amount makes handle() return
                // false.
                try { StarStreamManager.donate(player, target(player, parts[2]), Long.parseLong(parts[3]), ""); }
                catch (NumberFormatException invalid) { return false; }
                openTarget(player, target(player, parts[2]));
            }
            case "donate_form" -> {
                if (parts.length < 4) return false;
                try { openDonationForm(player, target(player, parts[2]), Long.parseLong(parts[3])); }
                catch (NumberFormatException invalid) { return false; }
            }
            case "message_form" -> {
                if (parts.length < 5) return false;
                openMessageForm(player, parts[2], parts[3].equals("anonymous"),
                        parts[4].equals("none") ? null : parseUuid(parts[4]));
            }
            // Random and preset cooldowns share one manager call; the flag is true only for
            // cooldown_preset.
            case "cooldown_random", "cooldown_preset" -> {
                if (parts.length < 3) return false;
                ServerPlayer target = target(player, parts[2]);
                StarStreamManager.cooldownRandomSkill(player, target, parts[1].equals("cooldown_preset"));
                openTarget(player, target);
            }
            // Both choose actions need an online target because the picker lists that player's
            // skills or uses their UUID in the rows.
            case "cooldown_choose", "bestow_choose" -> {
                if (parts.length < 3) return false;
                ServerPlayer target = target(player, parts[2]);
                if (target == null) return false;
                openSkillChoice(player, target, parts[1].equals("bestow_choose"));
            }
            case "cooldown_selected", "bestow" -> {
                if (parts.length < 4) return false;
                ServerPlayer target = target(player, parts[2]);
                // ResourceLocation.tryParse returns null instead of throwing when the id text is
                // malformed.
                ResourceLocation skill = ResourceLocation.tryParse(parts[3]);
                if (parts[1].equals("bestow")) StarStreamManager.bestowSkill(player, target, skill);
                else StarStreamManager.cooldownSelectedSkill(player, target, skill);
                openTarget(player, target);
            }
            // Single-target interventions. These all need an online target, then go through the
            // inner switch and end on the target's screen.
            case "fatal", "restore_mp", "restore_health", "no_heal", "quarter_mp",
                    "scenario_up", "scenario_down", "item_give", "item_loan", "descend" -> {
                if (parts.length < 3) return false;
                ServerPlayer target = target(player, parts[2]);
                if (target == null) return false;
                switch (parts[1]) {
                    case "fatal" -> StarStreamManager.grantFatalBlessing(player, target);
                    case "restore_mp" -> StarStreamManager.restoreMp(player, target);
                    case "restore_health" -> StarStreamManager.restoreHealth(player, target);
                    case "no_heal" -> StarStreamManager.restrictHealing(player, target);
                    case "quarter_mp" -> StarStreamManager.quarterMp(player, target);
                    case "scenario_up" -> StarStreamManager.alterScenario(player, target, true);
                    case "scenario_down" -> StarStreamManager.alterScenario(player, target, false);
                    case "item_give" -> StarStreamManager.transferHeldItem(player, target, false);
                    case "item_loan" -> StarStreamManager.transferHeldItem(player, target, true);
                    case "descend" -> StarStreamManager.descend(player, target);
                }
                openTarget(player, target);
            }
            // An unknown subaction is reported as not handled.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Resolves a UUID string to an online player on the source's server. It returns null when the
     * string is not a UUID, when there is no source or server, or when that player is offline.
     */
    private static ServerPlayer target(ServerPlayer source, String raw) {
        UUID id = parseUuid(raw);
        return id == null || source == null || source.getServer() == null ? null : source.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * Any parsing failure gives null, including a null input, because UUID.fromString throws for
     * it and every Exception is caught.
     */
    private static UUID parseUuid(String raw) {
        try { return UUID.fromString(raw); } catch (Exception ignored) { return null; }
    }

    /**
     * Turns a type key into a label. For example, "kill_bosses" becomes "Kill Bosses", hyphens are
     * treated like underscores, and empty pieces from doubled separators are dropped. Null or
     * blank input becomes "Unknown".
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        StringBuilder output = new StringBuilder();
        for (String word : raw.replace('-', '_').split("_")) {
            if (word.isBlank()) continue;
            if (!output.isEmpty()) output.append(' ');
            output.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(java.util.Locale.ROOT));
        }
        return output.toString();
    }

    /**
     * Short list of up to three frequent viewer names for a stream row, or "none yet".
     */
    private static String viewerPreview(ServerPlayer streamer) {
        List<String> viewers = com.jz.jeremistensura.starstream.NpcStarStreamManager.frequentViewerNames(streamer, 3);
        return viewers.isEmpty() ? "none yet" : String.join(", ", viewers);
    }

    private static String yesNo(boolean value) { return value ? "YES" : "NO"; }

    /**
     * Non-clickable row: the "noop" action with a paper icon.
     */
    private static TensuraListMenu.Entry info(String name, String detail) {
        return entry(name, detail, "noop", "minecraft:paper");
    }

    /**
     * Entry fields are, in order, the label, the detail line, the action string and the icon id.
     */
    private static TensuraListMenu.Entry entry(String name, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(name, detail, action, icon);
    }

    /**
     * Every screen from this class opens as the HUB kind with an empty subtitle. The two text
     * forms instead call TensuraListMenu.open themselves to supply a prompt.
     */
    private static void open(ServerPlayer player, String title, String context,
                             List<TensuraListMenu.Entry> entries) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, title, "", context, entries);
    }
}
