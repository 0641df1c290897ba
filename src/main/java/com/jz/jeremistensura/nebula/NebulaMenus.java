/*
 * Builds the server-side list pages of the Nebula menu and turns their button clicks back into
 * Nebula operations. Each entry carries an action string, either "open|<page>" or a verb with
 * pipe-separated arguments. handle() splits that string, calls the matching manager
 * (NebulaManager, NebulaWarManager, NebulaDiplomacyManager, NebulaScenarioManager or
 * NebulaPortalManager), and usually reopens the page the click came from so the player sees the
 * new state. Pages that need a Nebula get it through requireMember, which sends non-members back
 * to the root page. The class holds no mutable state: every page is rebuilt from the live Nebula
 * data each time it opens.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.story.StoryGrade;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Nebula GUI pages and the handling of their button actions. */
public final class NebulaMenus {
    /**
     * Item id used as the icon for Back and Cancel entries; the role priority buttons also use it.
     */
    private static final String BACK = "minecraft:arrow";
    /**
     * Timestamps for join dates, mute expiry and audit entries are rendered in the server JVM's
     * default time zone, not the viewer's. "uuuu" is the proleptic year field, so years before 1
     * print as zero or negative rather than as a year-of-era.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Private constructor: the class is only a holder for static page builders and the action
     * dispatcher.
     */
    private NebulaMenus() {}

    /**
     * Entry point for the root page. It returns 1 when a page was opened, or the value of
     * NebulaManager.fail when the feature is disabled. Players without a Nebula get the
     * unaffiliated page instead of the member overview.
     */
    public static int open(ServerPlayer player) {
        // The feature switch is checked before membership, so a disabled feature reports failure
        // even to existing members.
        if (!NebulaManager.enabled()) return NebulaManager.fail(player, "Nebulas are disabled in the feature configuration.");
        Nebula nebula = NebulaManager.membership(player);
        // A null membership means the player belongs to no Nebula; the rest of this method may
        // then assume a Nebula exists.
        if (nebula == null) return openUnaffiliated(player);

        // The order entries are added here is the order they appear in the list menu.
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Info entries carry the "noop" action, so clicking them reaches handle's default branch
        // and does nothing.
        entries.add(info("Nebula Profile",
                nebula.description() + " • emblem " + nebula.emblem(), nebula.emblem()));
        // A blank announcement is replaced by a placeholder so the detail line is never empty
        // after the separator.
        entries.add(info("Story Authority",
                NebulaManager.format(nebula.storyAuthority()) + " • "
                        + (nebula.announcement().isBlank() ? "No active announcement" : nebula.announcement()),
                "minecraft:amethyst_shard"));
        entries.add(page("Members & Roles",
                nebula.members.size() + "/" + nebula.memberLimit() + " members", "members", "minecraft:player_head"));
        entries.add(page("Treasury", NebulaManager.format(nebula.coins) + " Coins", "treasury", "minecraft:ender_chest"));
        // The denominator 12 is fixed text; it is not counted from NebulaStories.all().
        entries.add(page("Nebula Stories",
                nebula.unlockedStories.size() + "/12 unlocked", "stories", "minecraft:enchanted_book"));
        entries.add(page("Scenarios",
                nebula.completedScenarios + " completed", "scenarios", "minecraft:nether_star"));
        // These counts are fixed text rather than values read from NebulaTasks.
        entries.add(page("Daily & Weekly Tasks",
                "15 daily • 10 weekly", "tasks", "minecraft:writable_book"));
        // relationSummary counts ALLIED and RIVAL states only; pending and neutral relations are
        // not shown here.
        entries.add(page("Diplomacy & Wars",
                relationSummary(nebula), "diplomacy", "minecraft:shield"));
        entries.add(page("Headquarters",
                nebula.headquarters.size() + " base(s)", "headquarters", "minecraft:lodestone"));
        entries.add(page("Rankings", "Prestige, scenarios, wars, Stories", "rankings", "minecraft:diamond"));
        entries.add(page("Activity & Recovery",
                nebula.activity.size() + " audit entries", "logs", "minecraft:clock"));
        entries.add(page("Settings",
                nebula.recruitmentMode().display() + " recruitment • cosmetics "
                        + nebula.cosmeticLocation(), "settings", "minecraft:comparator"));
        // These per-player toggles read the viewer's own Member record through
        // nebula.member(player.getUUID()).
        entries.add(action("Toggle Nebula Tag", "Current: " + (
                nebula.member(player.getUUID()).tagVisible ? "visible" : "hidden"),
                "tag", "minecraft:name_tag"));
        entries.add(action("Cycle Chat Channel", "Current: " + nebula.member(player.getUUID()).chatMode,
                "chat_cycle", "minecraft:goat_horn"));
        // The hint is chosen in order: the founder check comes first, so a founder who is also
        // leader sees the dissolve message. This button only opens a confirmation page; the actual
        // "leave" action is offered there.
        entries.add(action("Leave Nebula", player.getUUID().equals(nebula.founder())
                        ? "The historical Founder must dissolve the Nebula"
                        : player.getUUID().equals(nebula.leader())
                        ? "Transfer leadership first" : "War deserter rules apply",
                "leave_confirm", "minecraft:barrier"));

        // The fourth argument "root" is the page key the menu is opened under, matching the key
        // used by the Back entries of the sub-pages.
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA,
                nebula.name() + " [" + nebula.shortTag() + "]",
                "Level " + nebula.level() + " • "
                        + NebulaManager.format(nebula.prestige()) + " Prestige • "
                        + nebula.alignment().display(),
                "root", entries);
        // Always 1 once the menu is opened; failures inside the page builders are not reported
        // through this value.
        return 1;
    }

    /**
     * Root page for players without a Nebula. It offers only pages that work without membership:
     * create, browse and rankings, plus a read-only wallet balance.
     */
    private static int openUnaffiliated(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(page("Create a Nebula", "Interactive founder form and requirement check",
                "create", "minecraft:beacon"));
        entries.add(page("Browse Nebulas", "Public recruitment and applications",
                "browse", "minecraft:spyglass"));
        entries.add(page("Rankings", "Compare all persistent Nebulas",
                "rankings", "minecraft:diamond"));
        // Shows the player's personal Coin balance from CoinManager, not any Nebula treasury.
        entries.add(info("Coin Wallet",
                NebulaManager.format(CoinManager.balance(player)) + " Coins", "minecraft:gold_nugget"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebulas",
                "You do not currently belong to a Nebula.", "root", entries);
        return 1;
    }

    /**
     * Dispatches a clicked action string and returns true when its verb is recognised, whether or
     * not the manager call inside succeeded. It returns false for null, unknown verbs and "noop".
     * Most branches reopen the page they came from so the displayed state refreshes after the
     * change.
     */
    public static boolean handle(ServerPlayer player, String action) {
        // A limit of -1 keeps trailing empty fields, so "open|" yields ["open", ""] rather than
        // just ["open"]. A null action becomes an empty array.
        String[] part = action == null ? new String[0] : action.split("\\|", -1);
        // Only reached for null input; an empty string splits to one empty element and falls
        // through to the default branch instead.
        if (part.length == 0) return false;
        switch (part[0]) {
            // A missing page name means root. An empty or unknown page name falls to openPage's
            // default, which also opens root.
            case "open" -> openPage(player, part.length > 1 ? part[1] : "root");
            case "tag" -> {
                NebulaManager.toggleTag(player);
                open(player);
            }
            // Advances the viewer's chat channel to the next ChatMode constant in declaration
            // order, wrapping at the end. Example with three modes: from ordinal 2, (2 + 1) % 3 =
            // 0 selects the first mode.
            case "chat_cycle" -> {
                Nebula nebula = NebulaManager.membership(player);
                if (nebula != null) {
                    Nebula.ChatMode[] modes = Nebula.ChatMode.values();
                    int index = nebula.member(player.getUUID()).chatMode.ordinal();
                    Nebula.ChatMode next = modes[(index + 1) % modes.length];
                    // If the manager rejects the next mode by returning 0, the channel is reset to
                    // PUBLIC so the cycle cannot stall on a mode the player may not use.
                    if (NebulaManager.cycleChat(player, next.name()) == 0) {
                        NebulaManager.cycleChat(player, Nebula.ChatMode.PUBLIC.name());
                    }
                }
                // Reopened even for non-members; open() then shows the unaffiliated page.
                open(player);
            }
            // "leave_confirm" only shows the confirmation page; the membership change happens on
            // the separate "leave" action offered there.
            case "leave_confirm" -> confirmLeave(player);
            case "leave" -> {
                NebulaManager.leave(player);
                open(player);
            }
            // The argument is a dimension id taken from the headquarters entries. An empty string
            // is passed on when it is missing.
            case "home" -> NebulaManager.home(player, part.length > 1 ? part[1] : "");
            case "hq_exit" -> NebulaManager.exitHeadquarters(player);
            // Headquarters actions reopen the headquarters page, which itself redirects
            // non-members to root.
            case "portal_buy" -> {
                NebulaPortalManager.purchase(player);
                openHeadquarters(player);
            }
            case "second_hq" -> {
                // Branches guarded by a part-length check skip the manager call when the argument
                // is missing, but still refresh their page.
                if (part.length > 1) NebulaManager.addSecondHeadquarters(player, part[1]);
                openHeadquarters(player);
            }
            case "hq_relocate" -> {
                // Relocation needs both a source and a target dimension id, so it requires at
                // least three parts.
                if (part.length > 2) NebulaManager.relocateHeadquarters(player, part[1], part[2]);
                openHeadquarters(player);
            }
            case "scenario_create" -> {
                if (part.length > 1) NebulaScenarioManager.createDefault(player, part[1]);
                openScenarios(player);
            }
            case "scenario_join" -> {
                NebulaScenarioManager.joinCurrent(player);
                openScenarios(player);
            }
            case "scenario_cancel" -> {
                NebulaScenarioManager.cancel(player);
                openScenarios(player);
            }
            case "scenario_reward_cycle" -> {
                NebulaScenarioManager.cycleRewardMode(player);
                openScenarios(player);
            }
            case "scenario_team_cycle" -> {
                NebulaScenarioManager.cycleTeamStructure(player);
                openScenarios(player);
            }
            case "story_toggle" -> {
                if (part.length > 1) NebulaManager.equipStory(player, part[1]);
                openStories(player);
            }
            case "application_accept" -> {
                // Accepting needs a live ServerPlayer. A malformed UUID and an offline applicant
                // both produce null here and take the failure message path.
                ServerPlayer target = online(player, part.length > 1 ? part[1] : "");
                if (target == null) NebulaManager.fail(player, "That applicant must be online to accept the application.");
                else NebulaManager.acceptApplication(player, target);
                openMembers(player);
            }
            case "application_reject" -> {
                // Rejection works from the UUID alone, so offline applicants can be rejected. A
                // malformed id reaches the manager as null.
                if (part.length > 1) NebulaManager.rejectApplication(player, parseUuid(part[1]), false);
                openMembers(player);
            }
            case "apply" -> {
                if (part.length > 1) NebulaManager.apply(player, part[1]);
                open(player);
            }
            case "alliance_accept" -> {
                if (part.length > 1) NebulaDiplomacyManager.acceptAlliance(player, part[1]);
                openDiplomacy(player);
            }
            case "alliance_offer" -> {
                if (part.length > 1) NebulaDiplomacyManager.proposeAlliance(player, part[1]);
                openDiplomacy(player);
            }
            case "rival" -> {
                if (part.length > 1) NebulaDiplomacyManager.rival(player, part[1]);
                openDiplomacy(player);
            }
            case "neutral" -> {
                if (part.length > 1) NebulaDiplomacyManager.neutral(player, part[1]);
                openDiplomacy(player);
            }
            case "war_declare" -> {
                if (part.length > 1) NebulaWarManager.declare(player, part[1], NebulaConfig.preparationHours());
                openDiplomacy(player);
            }
            case "war_ally" -> {
                if (part.length > 1) NebulaWarManager.joinAsAlly(player, part[1]);
                openDiplomacy(player);
            }
            // War join, objective and assemble actions do not reopen any page.
            case "war_join" -> NebulaWarManager.join(player);
            case "war_objective" -> NebulaWarManager.objective(player);
            case "war_surrender" -> {
                NebulaWarManager.surrender(player);
                openDiplomacy(player);
            }
            case "authority" -> {
                if (part.length > 1) NebulaManager.useAuthority(player, part[1]);
                openDiplomacy(player);
            }
            case "assemble_accept" -> NebulaManager.acceptAssemble(player);
            case "treasury_item" -> {
                // A non-numeric index is passed on as -1. The index is the item's position in the
                // treasury list when the page was built.
                if (part.length > 1) NebulaManager.withdrawItem(player, parseInt(part[1], -1));
                openTreasury(player);
            }
            case "treasury_fragment" -> {
                if (part.length > 1) NebulaManager.withdrawFragment(player, parseInt(part[1], -1));
                openTreasury(player);
            }
            case "deposit_item" -> {
                NebulaManager.depositHeldItem(player);
                openTreasury(player);
            }
            case "deposit_fragment" -> {
                NebulaManager.depositHeldFragment(player);
                openTreasury(player);
            }
            // A malformed UUID becomes null, which openMember treats as "not found" and answers
            // with the member list.
            case "member_open" -> {
                if (part.length > 1) openMember(player, parseUuid(part[1]));
            }
            case "member_role" -> {
                // The member lookup, repeated in the kick and mute branches, resolves the target's
                // last known name that the manager calls take as an argument.
                UUID id = part.length > 1 ? parseUuid(part[1]) : null;
                Nebula nebula = NebulaManager.membership(player);
                Nebula.Member member = nebula == null || id == null ? null : nebula.member(id);
                // The role id in part[2] is passed on unchecked; openMember is reopened even when
                // nothing was assigned.
                if (member != null && part.length > 2)
                    NebulaManager.assignRole(player, id, member.lastKnownName(), part[2]);
                // With a null id, openMember falls back to the member list.
                openMember(player, id);
            }
            // Only builds the confirmation page; removal happens on the "member_kick" action
            // offered there.
            case "member_kick_confirm" -> {
                if (part.length > 1) confirmKick(player, parseUuid(part[1]));
            }
            case "member_kick" -> {
                UUID id = part.length > 1 ? parseUuid(part[1]) : null;
                Nebula nebula = NebulaManager.membership(player);
                Nebula.Member member = nebula == null || id == null ? null : nebula.member(id);
                if (member != null) NebulaManager.kick(player, id, member.lastKnownName());
                openMembers(player);
            }
            case "member_mute" -> {
                UUID id = part.length > 1 ? parseUuid(part[1]) : null;
                Nebula nebula = NebulaManager.membership(player);
                Nebula.Member member = nebula == null || id == null ? null : nebula.member(id);
                // Passes 10 to moderateChat, matching the "Mute chat for 10 minutes" label built
                // in openMember.
                if (member != null)
                    NebulaManager.moderateChat(player, id, member.lastKnownName(), 10);
                openMember(player, id);
            }
            case "member_unmute" -> {
                UUID id = part.length > 1 ? parseUuid(part[1]) : null;
                Nebula nebula = NebulaManager.membership(player);
                Nebula.Member member = nebula == null || id == null ? null : nebula.member(id);
                // Passing 0 to the same call is how a mute is lifted.
                if (member != null)
                    NebulaManager.moderateChat(player, id, member.lastKnownName(), 0);
                openMember(player, id);
            }
            case "role_open" -> {
                if (part.length > 1) openRole(player, part[1]);
            }
            // Flips one permission: the new value is the negation of whether the role currently
            // holds it. Both the role id and the permission name are required, hence the length-3
            // check.
            case "role_permission" -> {
                Nebula nebula = NebulaManager.membership(player);
                Nebula.Role role = nebula == null || part.length < 3 ? null : nebula.role(part[1]);
                // Permission.parse decides which names are accepted; unparseable names leave
                // permission null and nothing changes.
                Nebula.Permission permission = part.length < 3 ? null : Nebula.Permission.parse(part[2]);
                if (role != null && permission != null) {
                    NebulaManager.setRolePermission(player, role.id(), permission.name(),
                            !role.permissions().contains(permission));
                }
                // When the role id is missing or unknown, openRole falls back to the member list.
                openRole(player, part.length > 1 ? part[1] : "");
            }
            case "role_priority" -> {
                // A non-numeric delta is passed as 0. The buttons built in openRole send "1" or
                // "-1".
                if (part.length > 2)
                    NebulaManager.adjustRolePriority(player, part[1], parseInt(part[2], 0));
                openRole(player, part.length > 1 ? part[1] : "");
            }
            case "treasury_category" -> {
                Nebula nebula = NebulaManager.membership(player);
                if (nebula != null && part.length > 1) {
                    // Toggles the lock by passing the opposite of the category's current
                    // membership in lockedTreasuryCategories.
                    NebulaManager.setTreasuryCategoryLock(player, part[1],
                            !nebula.lockedTreasuryCategories.contains(part[1]));
                }
                openTreasury(player);
            }
            case "recruitment_cycle" -> {
                Nebula nebula = NebulaManager.membership(player);
                if (nebula != null) {
                    Nebula.RecruitmentMode[] modes = Nebula.RecruitmentMode.values();
                    // Cycles recruitment through the RecruitmentMode constants in declaration
                    // order, wrapping from the last back to the first.
                    Nebula.RecruitmentMode next = modes[(nebula.recruitmentMode().ordinal() + 1) % modes.length];
                    NebulaManager.setRecruitment(player, next.name());
                }
                openSettings(player);
            }
            case "cosmetic_cycle" -> {
                Nebula nebula = NebulaManager.membership(player);
                if (nebula != null) {
                    // The cosmetic locations are fixed here and cycled in list order.
                    List<String> locations = List.of("head", "core", "feet");
                    int index = locations.indexOf(nebula.cosmeticLocation());
                    // Adding size before the modulo keeps the result valid when the current
                    // location is not in the list. indexOf gives -1, so (-1 + 1 + 3) % 3 = 0 picks
                    // "head"; from "feet" (index 2), (2 + 1 + 3) % 3 = 0 also wraps to "head".
                    NebulaManager.setCosmeticLocation(player,
                            locations.get((index + 1 + locations.size()) % locations.size()));
                }
                openSettings(player);
            }
            // Unknown verbs, including "noop" from info entries, report false so the caller can
            // tell the action was not handled.
            default -> {
                return false;
            }
        }
        // Reached by every recognised verb, regardless of whether its manager call succeeded.
        return true;
    }

    /**
     * Maps a page key from an "open|<page>" action to its builder. The keys here must match the
     * page names used by page() entries.
     */
    private static void openPage(ServerPlayer player, String page) {
        switch (page) {
            case "root" -> open(player);
            case "create" -> openCreate(player);
            case "browse" -> openBrowse(player);
            case "members" -> openMembers(player);
            case "treasury" -> openTreasury(player);
            case "stories" -> openStories(player);
            case "scenarios" -> openScenarios(player);
            case "tasks" -> openTasks(player);
            case "diplomacy" -> openDiplomacy(player);
            case "headquarters" -> openHeadquarters(player);
            case "rankings" -> openRankings(player);
            case "logs" -> openLogs(player);
            case "settings" -> openSettings(player);
            // Unknown page keys fall back to the root page instead of doing nothing.
            default -> open(player);
        }
    }

    /**
     * Static page whose entries are all information plus a Back link; it issues no create action
     * of its own.
     */
    private static void openCreate(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                info("Founder requirements",
                        "30 scenarios • Mythical Story • no EP, Magicule or Aura threshold",
                        "minecraft:nether_star"),
                info("Creation cost",
                        "50,000 Probability • complete Legendary fragment set",
                        "minecraft:echo_shard"),
                page("Back", "Return without creating", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Create a Nebula",
                "Fill the interactive fields, choose identity options, then press Create.", "create", entries);
    }

    /**
     * Lists every Nebula that is not HIDDEN, sorted by name. Each listing sends "apply|<name>",
     * which handle passes to NebulaManager.apply.
     */
    private static void openBrowse(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Comparator.comparing(Nebula::name) is case-sensitive, so uppercase names sort before
        // lowercase ones.
        NebulaManager.all(player.getServer()).stream().sorted(
                Comparator.comparing(Nebula::name)).forEach(nebula -> {
            // Returning from the forEach lambda only skips this Nebula; it does not end the loop.
            if (nebula.recruitmentMode() == Nebula.RecruitmentMode.HIDDEN) return;
            String detail = "L" + nebula.level() + " • " + nebula.members.size()
                    + "/" + nebula.memberLimit() + " • "
                    + nebula.recruitmentMode().display() + " • " + nebula.description();
            // The apply action carries the Nebula's name, not its id, so handle passes that name
            // to NebulaManager.apply. A blank emblem falls back to a beacon icon.
            entries.add(action(nebula.name() + " [" + nebula.shortTag() + "]",
                    detail, "apply|" + nebula.name(),
                    nebula.emblem().isBlank() ? "minecraft:beacon" : nebula.emblem()));
        });
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Browse Nebulas",
                "Selecting a listing joins open recruitment or submits an application.", "browse", entries);
    }

    /**
     * Builds the roster, pending applications and role list for the viewer's own Nebula.
     */
    private static void openMembers(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Names are lowercased with Locale.ROOT so the ordering does not depend on the server
        // locale, for example the Turkish dotless i.
        nebula.members.values().stream().sorted(Comparator.comparing(
                member -> member.lastKnownName.toLowerCase(Locale.ROOT))).forEach(member -> {
            // If a member's role id no longer resolves to a role, the raw id is shown instead of a
            // display name.
            Nebula.Role memberRole = nebula.role(member.role);
            // Online status is a live player-list lookup, correct only for the moment the page is
            // built.
            boolean online = player.getServer().getPlayerList().getPlayer(member.playerId()) != null;
            entries.add(action(member.lastKnownName,
                    (online ? "Online" : "Offline") + " • "
                            + (memberRole == null ? member.role : memberRole.display)
                            + " • contribution "
                            + NebulaManager.format(member.contributionScore()),
                    "member_open|" + member.playerId(), "minecraft:player_head"));
        });
        // The application block appears only while at least one application is pending.
        if (!nebula.applications.isEmpty()) {
            entries.add(info("Pending applications",
                    Integer.toString(nebula.applications.size()), "minecraft:writable_book"));
            // Each application produces an Accept and a Reject action keyed by the applicant's
            // UUID, which handle parses back.
            nebula.applications.forEach((id, note) -> {
                // Falls back to the UUID string when the profile cache has no entry for the
                // applicant.
                String name = player.getServer().getProfileCache().get(id)
                        .map(profile -> profile.getName()).orElse(id.toString());
                entries.add(action("Accept " + name, note,
                        "application_accept|" + id, "minecraft:lime_dye"));
                entries.add(action("Reject " + name, "Archive this application",
                        "application_reject|" + id, "minecraft:red_dye"));
            });
        }
        entries.add(info("Role hierarchy",
                "Select a role to inspect permissions and reorder it.", "minecraft:name_tag"));
        // Role entries appear in the order returned by nebula.roles(); each opens the role page by
        // id.
        for (Nebula.Role role : nebula.roles()) {
            entries.add(action(role.display(),
                    "Priority " + role.priority() + " • "
                            + role.permissions().size() + " permission(s)",
                    "role_open|" + role.id(), "minecraft:name_tag"));
        }
        entries.add(info("Create a custom role",
                "/jeremistensura nebula role create <id> <display name>",
                "minecraft:anvil"));
        entries.add(page("Back", "Nebula overview", "root", BACK));
        // The subtitle shows the member count against the Nebula's member limit.
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Members & Roles",
                nebula.members.size() + "/" + nebula.memberLimit()
                        + " • detailed role changes are available through /jeremistensura nebula role",
                "members", entries);
    }

    /**
     * Profile page for one member. A null id or an id that is not a member of the viewer's Nebula
     * returns to the member list instead.
     */
    private static void openMember(ServerPlayer player, UUID memberId) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        // A null id is checked before the lookup; memberId is non-null below, which the equals
        // calls further down rely on.
        Nebula.Member member = memberId == null ? null : nebula.member(memberId);
        if (member == null) {
            openMembers(player);
            return;
        }
        // Null when the member is offline; that decides both the status text and whether a sponsor
        // can be looked up.
        ServerPlayer online = player.getServer().getPlayerList().getPlayer(memberId);
        Nebula.Role current = nebula.role(member.role());
        // NpcSponsorManager.sponsor needs a live ServerPlayer, so offline members show a
        // placeholder instead of a sponsor.
        String sponsor = online == null ? "Unavailable while offline"
                : NpcSponsorManager.sponsor(online).map(NpcConstellation::displayName).orElse("None");
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Status",
                (online == null ? "Offline" : "Online") + " • joined "
                        + DATE.format(Instant.ofEpochMilli(member.joinedAt())),
                "minecraft:clock"));
        entries.add(info("Current role",
                current == null ? member.role() : current.display(), "minecraft:name_tag"));
        entries.add(info("Contribution",
                NebulaManager.format(member.contributionScore()) + " • "
                        + member.scenarios + " scenarios • "
                        + member.stories + " Stories • "
                        + member.warVictories + " war wins",
                "minecraft:nether_star"));
        entries.add(info("Sponsor", sponsor, "minecraft:ender_eye"));
        entries.add(info("Main combat class", "Player-defined build", "minecraft:diamond_sword"));
        // A mute is active while its expiry time, in epoch milliseconds, lies in the future, so
        // only one of the two buttons is shown.
        if (member.mutedUntilMillis > System.currentTimeMillis()) {
            entries.add(action("Remove chat mute",
                    "Muted until " + DATE.format(Instant.ofEpochMilli(member.mutedUntilMillis)),
                    "member_unmute|" + memberId, "minecraft:lime_dye"));
        } else {
            entries.add(action("Mute chat for 10 minutes",
                    "Requires the Moderate Chat permission", "member_mute|" + memberId, "minecraft:red_dye"));
        }
        // One assign button per role, each sending "member_role|<member>|<role>".
        for (Nebula.Role role : nebula.roles()) {
            entries.add(action("Assign " + role.display(),
                    "Role priority " + role.priority(),
                    "member_role|" + memberId + "|" + role.id(), "minecraft:name_tag"));
        }
        // The founder and the current leader get no removal button.
        if (!memberId.equals(nebula.founder()) && !memberId.equals(nebula.leader())) {
            entries.add(action("Remove member", "Requires confirmation and is written to the audit log",
                    "member_kick_confirm|" + memberId, "minecraft:barrier"));
        }
        entries.add(page("Back", "Member list", "members", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, member.lastKnownName(),
                "Nebula member profile, role and contribution history", "member", entries);
    }

    /**
     * Role page: shows the role's priority and one toggle for every Permission constant. An
     * unknown role id returns to the member list.
     */
    private static void openRole(ServerPlayer player, String roleId) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        Nebula.Role role = nebula.role(roleId);
        if (role == null) {
            openMembers(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Hierarchy priority", Integer.toString(role.priority()), "minecraft:ladder"));
        // Priority buttons are hidden for the role ids "founder" and "leader".
        if (!role.id().equals("founder") && !role.id().equals("leader")) {
            entries.add(action("Raise priority", "+1 within your permitted hierarchy",
                    "role_priority|" + role.id() + "|1", BACK));
            entries.add(action("Lower priority", "-1 within your permitted hierarchy",
                    "role_priority|" + role.id() + "|-1", BACK));
        }
        // Iterates all Permission values, so the page lists permissions the role lacks as well as
        // those it holds.
        for (Nebula.Permission permission : Nebula.Permission.values()) {
            boolean enabled = role.permissions().contains(permission);
            // The permission's enum name goes into the action, where handle turns it back into a
            // constant with Permission.parse.
            entries.add(action((enabled ? "ON  " : "OFF ") + Nebula.pretty(permission.name()),
                    "Select to " + (enabled ? "revoke" : "grant") + " this permission",
                    "role_permission|" + role.id() + "|" + permission.name(),
                    enabled ? "minecraft:lime_dye" : "minecraft:gray_dye"));
        }
        entries.add(page("Back", "Member and role list", "members", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA,
                "Role: " + role.display(), "Custom permissions and hierarchy controls", "role", entries);
    }

    /**
     * Treasury page: currency totals, withdrawal policy, deposit buttons, category locks, then one
     * withdraw entry per stored item and per Story Fragment.
     */
    private static void openTreasury(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Currencies",
                NebulaManager.format(nebula.coins) + " Coins • "
                        + NebulaManager.format(nebula.treasuryEp) + " EP • "
                        + NebulaManager.format(nebula.treasuryMp) + " MP • "
                        + nebula.treasuryProbability + " Probability", "minecraft:gold_ingot"));
        entries.add(info("Story Authority",
                NebulaManager.format(nebula.storyAuthority)
                        + " • " + nebula.treasuryFragments.size() + " fragments",
                "minecraft:enchanted_book"));
        // A daily limit of zero or below is displayed as Unlimited.
        entries.add(info("Withdrawal policy",
                (nebula.treasuryDailyWithdrawalLimit <= 0L ? "Unlimited"
                        : NebulaManager.format(nebula.treasuryDailyWithdrawalLimit) + " Coins/day")
                        + " • protected reserve " + NebulaManager.format(nebula.treasuryCoinReserve),
                "minecraft:tripwire_hook"));
        entries.add(action("Deposit held item", "Stores the entire approved main-hand stack",
                "deposit_item", "minecraft:chest"));
        entries.add(action("Deposit held Story Fragment",
                "Adds one fragment and Story Authority", "deposit_fragment",
                "jeremis_tensura:story_fragment"));
        // The six category names are fixed here. Each toggle sends its name to handle, which flips
        // membership in lockedTreasuryCategories.
        for (String category : List.of("building", "combat", "food", "story", "utility", "other")) {
            boolean locked = nebula.lockedTreasuryCategories.contains(category);
            entries.add(action((locked ? "LOCKED: " : "OPEN: ") + Nebula.pretty(category),
                    "Select to " + (locked ? "open" : "lock") + " deposits and non-Founder withdrawals",
                    "treasury_category|" + category,
                    locked ? "minecraft:redstone_torch" : "minecraft:lever"));
        }
        // Items are addressed by their position in treasuryItems, and the same index i is sent
        // back by the withdraw action.
        for (int i = 0; i < nebula.treasuryItems.size(); i++) {
            ItemStack stack;
            // Stored stacks are decoded with the player's registry access. A stack that fails to
            // decode is shown as invalid instead of aborting the whole page.
            try {
                stack = ItemStack.parseOptional(player.registryAccess(),
                        nebula.treasuryItems.getCompound(i).getCompound("Stack"));
            } catch (RuntimeException ignored) {
                stack = ItemStack.EMPTY;
            }
            // A decoded but empty stack is also labelled invalid and given the barrier icon.
            entries.add(action(stack.isEmpty() ? "Invalid stored stack"
                            : stack.getHoverName().getString() + " x" + stack.getCount(),
                    "Withdraw (permission required)",
                    "treasury_item|" + i, stack.isEmpty() ? "minecraft:barrier" : ""));
        }
        // Fragments are also addressed by list position, so their indices are independent of the
        // item indices.
        for (int i = 0; i < nebula.treasuryFragments.size(); i++) {
            CompoundTag fragment = nebula.treasuryFragments.getCompound(i);
            String story = fragment.getString("Story");
            // An unparseable or missing grade is shown as "Historical".
            String grade = StoryGrade.parse(fragment.getString("Grade"))
                    .map(StoryGrade::display).orElse("Historical");
            entries.add(action("Story Fragment: " + story,
                    grade + " • withdraw (permission required)",
                    "treasury_fragment|" + i, "jeremis_tensura:story_fragment"));
        }
        entries.add(info("Currency withdrawals",
                "/jeremistensura nebula withdraw currency <ep|mp|probability> <amount>",
                "minecraft:amethyst_shard"));
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Treasury",
                "Use contribute for deposits; use treasury settings daily_limit/coin_reserve to configure policy.",
                "treasury", entries);
    }

    /**
     * One entry per NebulaStories template, showing progress toward unlocking or, once unlocked,
     * whether it is equipped.
     */
    private static void openStories(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NebulaStories.Template story : NebulaStories.all()) {
            // Progress is keyed by the template's trigger name, not its id, so templates sharing a
            // trigger show the same counter.
            int progress = nebula.storyProgress.getOrDefault(story.trigger().name(), 0);
            boolean unlocked = nebula.unlockedStories.contains(story.id());
            boolean equipped = nebula.equippedStories.contains(story.id());
            // For an unlocked Story the text reads EQUIPPED or unlocked; otherwise it shows
            // progress/target, for example "3/10". The contributor count is appended only for
            // unlocked Stories.
            String detail = story.grade().display() + " • "
                    + (unlocked ? equipped ? "EQUIPPED" : "unlocked" : progress + "/" + story.target())
                    + " • " + story.effect()
                    + (unlocked ? " • " + nebula.storyContributors.getOrDefault(story.id(), Set.of()).size()
                    + " contributor(s)" : "");
            // Only unlocked Stories get a "story_toggle" action; locked ones use "noop".
            entries.add(new TensuraListMenu.Entry(story.name(), detail,
                    unlocked ? "story_toggle|" + story.id() : "noop",
                    "minecraft:enchanted_book"));
        }
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Stories",
                "Twelve collective Stories • up to three equipped passives • leaders manage selections",
                "stories", entries);
    }

    /** Opens the scenario page, failing for players without a Nebula. */
    public static int openScenarioPage(ServerPlayer player) {
        // Unlike the private page builders, this entry point reports a missing membership as a
        // failure instead of redirecting to root.
        if (NebulaManager.membership(player) == null)
            return NebulaManager.fail(player, "You do not belong to a Nebula.");
        openScenarios(player);
        return 1;
    }

    /**
     * Shows either the active scenario with its controls or, when none is active, a create button
     * per scenario type. In both cases up to ten resolved scenarios follow as history.
     */
    private static void openScenarios(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // At most one active scenario per Nebula is looked up; an empty Optional means the create
        // buttons are shown.
        NebulaScenario current = NebulaManager.data(player.getServer())
                .activeScenario(nebula.id()).orElse(null);
        // Reward mode and team structure can only be cycled while the scenario is RECRUITING; in
        // any other state the entries carry "noop".
        if (current != null) {
            entries.add(info(current.type().display() + " — " + current.difficulty().display(),
                    current.state() + " • " + NebulaManager.format(current.progress()) + "/"
                            + NebulaManager.format(current.target()) + " • "
                            + current.participants().size() + " participant(s)",
                    "minecraft:nether_star"));
            entries.add(action("Reward mode: " + Nebula.pretty(current.rewardMode().name()),
                    current.state() == NebulaScenario.State.RECRUITING
                            ? "Select to cycle before the scenario begins"
                            : "Locked after the scenario begins",
                    current.state() == NebulaScenario.State.RECRUITING
                            ? "scenario_reward_cycle" : "noop",
                    "minecraft:gold_ingot"));
            entries.add(action("Team structure: " + Nebula.pretty(current.teamStructure().name()),
                    current.state() == NebulaScenario.State.RECRUITING
                            ? "Select to cycle Cooperative, Balanced Squads and Free For All"
                            : "Locked after the scenario begins",
                    current.state() == NebulaScenario.State.RECRUITING
                            ? "scenario_team_cycle" : "noop",
                    "minecraft:white_banner"));
            entries.add(info("Scenario configuration",
                    current.minimumMembers + "-" + current.maximumMembers
                            + " members • " + current.entryCost
                            + " Coin entry • NPC Incarnations "
                            + (current.npcIncarnationsAllowed ? "allowed" : "disabled")
                            + (current.modifiers.isBlank() ? ""
                            : " • " + current.modifiers),
                    "minecraft:comparator"));
            // Participants are sorted by UUID string to give a stable order across refreshes, not
            // an alphabetical one.
            current.participants().stream().sorted(Comparator.comparing(UUID::toString))
                    .forEach(id -> {
                        String name = player.getServer().getProfileCache()
                                .get(id).map(profile -> profile.getName()).orElse(id.toString());
                        // Participants with no recorded contribution show a score of 0.
                        NebulaScenario.Contribution contribution = current.contributions().get(id);
                        // The team index is displayed one-based, so team(id) = 0 reads "Team 1".
                        entries.add(info("Participant: " + name,
                                "Team " + (current.team(id) + 1) + " • Contribution "
                                        + NebulaManager.format(contribution == null ? 0.0 : contribution.score()),
                                "minecraft:player_head"));
                    });
            entries.add(action("Join current scenario", "Contribution-aware rewards",
                    "scenario_join", "minecraft:diamond_sword"));
            entries.add(action("Cancel current scenario", "Permission and state restrictions apply",
                    "scenario_cancel", "minecraft:barrier"));
        } else {
            // One create action per Type constant; iconFor supplies the icon.
            for (NebulaScenario.Type type : NebulaScenario.Type.values()) {
                entries.add(action(type.display(), "Create a standard Historical scenario",
                        "scenario_create|" + type.name(), iconFor(type)));
            }
        }
        // History keeps this Nebula's scenarios that are neither RECRUITING nor ACTIVE, newest
        // createdGameTime first, capped at ten.
        List<NebulaScenario> history = NebulaManager.data(player.getServer()).scenarios().stream()
                .filter(candidate -> candidate.nebulaId().equals(nebula.id())
                        && candidate.state() != NebulaScenario.State.RECRUITING
                        && candidate.state() != NebulaScenario.State.ACTIVE)
                .sorted(Comparator.comparingLong(
                        (NebulaScenario candidate) -> candidate.createdGameTime).reversed())
                .limit(10L)
                .toList();
        // The history header and entries are omitted entirely when nothing has been resolved yet.
        if (!history.isEmpty()) {
            entries.add(info("Recent history", history.size()
                    + " most recent resolved scenario(s)", "minecraft:book"));
            for (NebulaScenario scenario : history) {
                entries.add(info(scenario.type().display() + " — " + scenario.state(),
                        scenario.difficulty().display() + " • "
                                + Nebula.pretty(scenario.rewardMode().name()) + " • "
                                + Nebula.pretty(scenario.teamStructure().name()) + " • "
                                + scenario.participants().size() + " participant(s)",
                        "minecraft:writable_book"));
            }
        }
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Scenarios",
                "Eight collective types • fair damage, healing, prevention, objective, revive, buff, defense and survival credit",
                "scenarios", entries);
    }

    /**
     * Read-only task list; missing progress records display as 0.
     */
    private static void openTasks(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NebulaTasks.Template task : NebulaTasks.all()) {
            // Progress is looked up by task id, and a missing record means no progress yet.
            Nebula.TaskProgress progress = nebula.taskProgress.get(task.id());
            double value = progress == null ? 0.0 : progress.progress;
            boolean weekly = task.period() == NebulaTasks.Period.WEEKLY;
            String detail = task.description() + " • "
                    + (weekly ? "Weekly" : "Daily") + " • "
                    + NebulaManager.format(value) + "/"
                    + NebulaManager.format(task.target()) + " • "
                    + task.prestigeReward() + " Prestige + " + task.coinReward() + " Coins";
            entries.add(info(task.name(), detail, weekly ? "minecraft:clock" : "minecraft:paper"));
        }
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Tasks",
                "Exactly 15 daily and 10 weekly cooperative objectives.", "tasks", entries);
    }

    /**
     * Lists every other visible Nebula with the relation actions its current diplomacy state
     * allows, then war status, then the six authority buttons.
     */
    private static void openDiplomacy(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The viewer's own Nebula and HIDDEN Nebulas are skipped.
        for (Nebula other : NebulaManager.all(player.getServer())) {
            if (other.id().equals(nebula.id())) continue;
            if (other.recruitmentMode() == Nebula.RecruitmentMode.HIDDEN) continue;
            // The relation is read from the viewer's side through nebula.diplomacy(other.id()).
            Nebula.DiplomacyState state = nebula.diplomacy(other.id());
            entries.add(info(other.name(), state.name().replace('_', ' '), "minecraft:shield"));
            // Alliance offers and rival declarations are only offered from NEUTRAL.
            if (state == Nebula.DiplomacyState.NEUTRAL) {
                entries.add(action("Offer alliance to " + other.name(),
                        "Sends a symmetric alliance request",
                        "alliance_offer|" + other.id(), "minecraft:lime_banner"));
                entries.add(action("Declare " + other.name() + " a rival",
                        "Begins rivalry progression without a full war",
                        "rival|" + other.id(), "minecraft:red_banner"));
            }
            // The accept button needs both a pending state and an incoming request from that
            // Nebula, so the side that sent the offer does not see it.
            if (state == Nebula.DiplomacyState.ALLIANCE_PENDING
                    && nebula.incomingAllianceRequests.contains(other.id())) {
                entries.add(action("Accept alliance with " + other.name(),
                        "Make the relationship symmetric and permanent until ended",
                        "alliance_accept|" + other.name(), "minecraft:lime_banner"));
            }
            // Only ALLIED and RIVAL relations get a return-to-neutral button.
            if (state == Nebula.DiplomacyState.ALLIED
                    || state == Nebula.DiplomacyState.RIVAL) {
                entries.add(action("Return " + other.name() + " to neutral",
                        "Cannot be used during war/recovery",
                        "neutral|" + other.name(), "minecraft:white_banner"));
            }
            // Declare-war is offered only when both Nebulas meet the configured minimum level,
            // share a base dimension and are not allied.
            if (nebula.level() >= NebulaConfig.minimumWarLevel()
                    && other.level() >= NebulaConfig.minimumWarLevel()
                    && NebulaWarManager.sharedBaseDimension(nebula, other) != null
                    && state != Nebula.DiplomacyState.ALLIED) {
                entries.add(action("Declare war on " + other.name(),
                        "Preparation and Coin cost apply • shared base dimension confirmed",
                        "war_declare|" + other.id(), "minecraft:iron_sword"));
            }
        }
        // An active war of this Nebula or an ally takes precedence; only without one are pending
        // allied wars listed for support.
        NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula);
        if (war != null) {
            entries.add(info("Active War", war.objective().display() + " • "
                    + war.state() + " • " + war.attackerScore() + "-" + war.defenderScore()
                    + " • " + war.dimension().display(), "minecraft:iron_sword"));
            // Surrender terms are shown during preparation, and the Surrender button only while
            // ACTIVE.
            if (war.state() == NebulaWar.State.PREPARING) {
                entries.add(info("Surrender terms", war.surrenderPayment()
                                + " Coins • " + (war.surrenderTermsAccepted()
                                ? "accepted" : "awaiting defender acceptance")
                                + " • use war terms <coins>",
                        "minecraft:gold_nugget"));
            }
            // Join and objective actions are offered only in the ACTIVE state.
            if (war.state() == NebulaWar.State.ACTIVE) {
                entries.add(action("Join war staging",
                        "Enter the scheduled shared Nebula dimension",
                        "war_join", "minecraft:netherite_sword"));
                entries.add(action("Score nearby objective",
                        "Requires proximity and respects objective hold cooldowns",
                        "war_objective", "minecraft:beacon"));
                // Surrender is offered only when the war directly involves this Nebula, not when
                // it is listed through an ally.
                if (war.involves(nebula.id()))
                    entries.add(action("Surrender", "Authorized principal officers only",
                            "war_surrender", "minecraft:white_banner"));
            }
        } else {
            // Scans all wars still PREPARING and offers support to each side that is allied with
            // the viewer's Nebula.
            for (NebulaWar candidate : NebulaManager.data(player.getServer()).wars()) {
                if (candidate.state() != NebulaWar.State.PREPARING) continue;
                Nebula attacker = NebulaManager.data(player.getServer()).byId(candidate.attacker());
                Nebula defender = NebulaManager.data(player.getServer()).byId(candidate.defender());
                // A side whose id no longer resolves to a Nebula is skipped.
                if (attacker != null && nebula.diplomacy(attacker.id()) == Nebula.DiplomacyState.ALLIED) {
                    entries.add(action("Support ally " + attacker.name(),
                            "Opt in before preparation ends",
                            "war_ally|" + attacker.id(), "minecraft:blue_banner"));
                }
                if (defender != null && nebula.diplomacy(defender.id()) == Nebula.DiplomacyState.ALLIED) {
                    entries.add(action("Support ally " + defender.name(),
                            "Opt in before preparation ends",
                            "war_ally|" + defender.id(), "minecraft:blue_banner"));
                }
            }
        }
        // The six authority ids are fixed; each is sent as "authority|<id>" to
        // NebulaManager.useAuthority.
        for (String authority : List.of("assemble", "shared_resolve", "emergency_treasury",
                "story_resonance", "call", "last_stand")) {
            entries.add(action("Authority: " + Nebula.pretty(authority),
                    "Shared cooldown; allied effects never stack",
                    "authority|" + authority, "minecraft:amethyst_shard"));
        }
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Diplomacy, Authorities & Wars",
                "Wars require both Nebulas to own a base in the same Nebula dimension.", "diplomacy", entries);
    }

    /**
     * Headquarters page: exit, travel to each base, optional second base, relocation, guest count
     * and portal purchase, followed by fixed rule text.
     */
    private static void openHeadquarters(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The exit button appears only while the viewer stands in a Nebula dimension.
        if (NebulaManager.isNebulaDimension(player.level())) {
            entries.add(action("Exit headquarters",
                    "Return to the exact location saved before entering",
                    "hq_exit", "minecraft:ender_pearl"));
        }
        for (Nebula.Headquarters base : nebula.headquarters.values()) {
            entries.add(action(base.dimension().display(),
                    "Plot " + base.plot() + " • " + base.x() + ", " + base.y() + ", " + base.z()
                            + " • radius " + NebulaConfig.headquartersRadius(nebula.level()),
                    "home|" + base.dimension().id(), "minecraft:lodestone"));
        }
        // From level 4, while the Nebula has fewer than two bases, one establish button appears
        // for each dimension that has no base yet.
        if (nebula.level() >= 4 && nebula.headquarters.size() < 2) {
            for (Nebula.Dimension dimension : Nebula.Dimension.values()) {
                if (nebula.headquarters(dimension) == null) {
                    entries.add(action("Establish " + dimension.display() + " base",
                            "Level 4 second headquarters in a different dimension",
                            "second_hq|" + dimension.id(), "minecraft:beacon"));
                }
            }
        }
        // Relocation needs the config flag and no active war for this Nebula or its allies. It
        // lists every existing base against every dimension still free.
        if (NebulaConfig.allowRelocation()
                && NebulaWarManager.activeForNebulaOrAlly(player.getServer(), nebula) == null) {
            for (Nebula.Headquarters base : nebula.headquarters.values()) {
                for (Nebula.Dimension target : Nebula.Dimension.values()) {
                    if (nebula.headquarters(target) == null) {
                        entries.add(action("Relocate " + base.dimension().display()
                                        + " to " + target.display(),
                                "Creates a backup first; the former protected assignment is released",
                                "hq_relocate|" + base.dimension().id() + "|" + target.id(),
                                "minecraft:ender_pearl"));
                    }
                }
            }
        }
        entries.add(info("Guest access",
                nebula.headquartersGuests.size()
                        + " approved outsider(s) • manage with headquarters access <player> <true|false>",
                "minecraft:oak_door"));
        // The purchase button is shown only to members whose role holds BUY_PORTALS.
        if (nebula.hasPermission(player.getUUID(), Nebula.Permission.BUY_PORTALS)) {
            entries.add(action("Buy Nebula Portal pair",
                    NebulaConfig.nebulaPortalPrice()
                            + " Coins • receives two permanently linked blocks",
                    "portal_buy", "minecraft:crying_obsidian"));
        }
        entries.add(info("Portal placement rule",
                "One endpoint inside your HQ; one endpoint outside every Nebula dimension. Use either block to travel.",
                "minecraft:ender_eye"));
        entries.add(info("World-generation rule",
                "No structures spawn in any Nebula dimension.",
                "minecraft:structure_void"));
        entries.add(info("War eligibility rule",
                "Both sides need a base in the same Nebula dimension.",
                "minecraft:shield"));
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Headquarters",
                "Full-height plot protection • interaction controls • explosion protection • hostile-spawn suppression",
                "headquarters", entries);
    }

    /**
     * Rankings by prestige across all Nebulas. Membership is not required, so the unaffiliated
     * root can link here.
     */
    private static void openRankings(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The post-increment gives the first Nebula "#1", then advances the counter for the next.
        int rank = 1;
        for (Nebula nebula : NebulaManager.rankings(player.getServer(), "prestige")) {
            entries.add(info("#" + rank++ + " " + nebula.name(),
                    "L" + nebula.level() + " • "
                            + NebulaManager.format(nebula.prestige()) + " Prestige • "
                            + nebula.completedScenarios + " scenarios • "
                            + nebula.warVictories + " wins • "
                            + nebula.unlockedStories.size() + " Stories",
                    "minecraft:diamond"));
        }
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Rankings",
                "Persistent rankings; use the command to sort by other metrics.", "rankings", entries);
    }

    /**
     * Shows at most the 100 newest activity entries, sorted by time, newest first.
     */
    private static void openLogs(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Sorting works on a stream copy, so the stored activity list keeps its order.
        nebula.activity.stream().sorted(Comparator.comparingLong(Nebula.Activity::time).reversed())
                .limit(100)
                .forEach(log -> entries.add(info(DATE.format(Instant.ofEpochMilli(log.time()))
                        + " — " + Nebula.pretty(log.action()), log.detail(), "minecraft:paper")));
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Activity & Recovery Log",
                "Membership, treasury, role, diplomacy, war and administrative actions are auditable.",
                "logs", entries);
    }

    /**
     * Settings page. The level checks here only choose the hint text; both cycle buttons are added
     * at every level.
     */
    private static void openSettings(ServerPlayer player) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The recruitment button sends "recruitment_cycle", which advances to the next mode in
        // handle.
        entries.add(action("Recruitment: " + nebula.recruitmentMode().display(),
                nebula.level() >= 2 ? "Cycle Closed, Application, Open and Hidden"
                        : "Public recruitment unlocks at Level 2",
                "recruitment_cycle", "minecraft:oak_door"));
        entries.add(action("Cosmetic location: " + Nebula.pretty(nebula.cosmeticLocation()),
                nebula.level() >= 5 ? "Cycle head, core and feet particle locations"
                        : "Two-color particles unlock at Level 5",
                "cosmetic_cycle", "minecraft:firework_star"));
        entries.add(info("Shared Extra Skill",
                nebula.sharedExtraSkill().isBlank()
                        ? "Not selected • permanently locked after selection"
                        : nebula.sharedExtraSkill(), "minecraft:enchanted_book"));
        entries.add(info("Identity editing",
                "/jeremistensura nebula settings identity <field> <value>",
                "minecraft:name_tag"));
        entries.add(info("Announcement editing",
                "/jeremistensura nebula announce <message>",
                "minecraft:bell"));
        entries.add(info("Hard world rules",
                "No world-generated structures • wars require a shared base dimension",
                "minecraft:structure_void"));
        entries.add(page("Back", "Nebula overview", "root", BACK));
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Nebula Settings",
                "Server-authoritative identity, recruitment, progression and cosmetic settings",
                "settings", entries);
    }

    /**
     * Confirmation step between the root "Leave Nebula" button and the "leave" action that removes
     * membership.
     */
    private static void confirmLeave(ServerPlayer player) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Confirm Leaving",
                "Leaving during war applies deserter restrictions; leadership must be transferred first.",
                "confirm_leave", List.of(
                action("Confirm leave", "Remove membership and Nebula-granted Extra Skill",
                        "leave", "minecraft:barrier"),
                page("Cancel", "Return to the Nebula overview", "root", BACK)));
    }

    /**
     * Confirmation for removing a member. An unknown or null id returns to the member list
     * instead; Cancel returns to that member's profile.
     */
    private static void confirmKick(ServerPlayer player, UUID memberId) {
        Nebula nebula = requireMember(player);
        if (nebula == null) return;
        Nebula.Member member = memberId == null ? null : nebula.member(memberId);
        if (member == null) {
            openMembers(player);
            return;
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.NEBULA, "Confirm Member Removal",
                "This removal is permanent until the player is invited again and will be written to the audit log.",
                "confirm_kick", List.of(
                action("Remove " + member.lastKnownName(), "Confirm member removal",
                        "member_kick|" + memberId, "minecraft:barrier"),
                action("Cancel", "Return to the member profile", "member_open|" + memberId, BACK)));
    }

    /**
     * Returns the viewer's Nebula, or opens the root page and returns null. Callers must stop when
     * null is returned, since the root page is already shown.
     */
    private static Nebula requireMember(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        // For a non-member, open() shows the unaffiliated page.
        if (nebula == null) open(player);
        return nebula;
    }

    /**
     * Counts relations by value: three ALLIED and one RIVAL entry give "3 allies • 1 rivals".
     */
    private static String relationSummary(Nebula nebula) {
        long allies = nebula.diplomacy.values().stream()
                .filter(value -> value == Nebula.DiplomacyState.ALLIED).count();
        long rivals = nebula.diplomacy.values().stream()
                .filter(value -> value == Nebula.DiplomacyState.RIVAL).count();
        return allies + " allies • " + rivals + " rivals";
    }

    /**
     * Switch expression over every Type constant; adding a constant without a case here stops
     * compilation.
     */
    private static String iconFor(NebulaScenario.Type type) {
        return switch (type) {
            case CONQUEST -> "minecraft:iron_sword";
            case DEFENSE -> "minecraft:shield";
            case ESCORT -> "minecraft:compass";
            case SURVIVAL -> "minecraft:totem_of_undying";
            case HUNT -> "minecraft:diamond_sword";
            case STORY -> "minecraft:enchanted_book";
            case RIVALRY -> "minecraft:red_banner";
            case INTERNAL_TRIAL -> "minecraft:nether_star";
        };
    }

    /**
     * Returns null both for an unparseable UUID and for a player who is not online.
     */
    private static ServerPlayer online(ServerPlayer actor, String raw) {
        UUID id = parseUuid(raw);
        return id == null ? null : actor.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * UUID.fromString throws IllegalArgumentException for bad text and NullPointerException for
     * null; catching RuntimeException turns both into null.
     */
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the fallback for any non-numeric, empty or out-of-range text; each caller chooses
     * its own fallback value.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Navigation entry whose action is "open|<page>", routed by handle to openPage.
     */
    private static TensuraListMenu.Entry page(String label, String detail, String page, String icon) {
        return new TensuraListMenu.Entry(label, detail, "open|" + page, icon);
    }

    /**
     * Entry whose action string is passed to handle unchanged.
     */
    private static TensuraListMenu.Entry action(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }

    /**
     * Display-only entry; its "noop" action is not a recognised verb, so handle returns false for
     * it.
     */
    private static TensuraListMenu.Entry info(String label, String detail, String icon) {
        return new TensuraListMenu.Entry(label, detail, "noop", icon);
    }
}
