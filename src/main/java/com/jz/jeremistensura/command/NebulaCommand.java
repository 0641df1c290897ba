/*
 * Builds the Brigadier command trees for Nebula groups and registers them when the server raises
 * its command-registration event. Player commands resolve the executing player through run(...)
 * and hand off to the manager classes (NebulaManager, NebulaWarManager, NebulaScenarioManager and
 * others), whose int result becomes the command result. Operator commands first resolve a Nebula
 * from the "nebula" argument through admin(...), then edit its fields directly or through the
 * managers. Most of them finish through done(...), which logs the action on the Nebula, marks the
 * saved data dirty and reports to the source, while failure(...) reports an error and returns 0.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaDiplomacyManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.nebula.NebulaPortalManager;
import com.jz.jeremistensura.nebula.NebulaSavedData;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.nebula.NebulaWar;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /jeremistensura nebula (alias /nebula) for players and /jeremistensura admin nebula for operators. */
public final class NebulaCommand {
    /**
     * Suggested values for every dimension argument. choice() only offers them as suggestions, so
     * the receiving code still gets whatever word was typed.
     */
    private static final List<String> DIMENSIONS = List.of("earth", "nether", "end");

    /**
     * Holds only static members and is never instantiated.
     */
    private NebulaCommand() {
    }

    /**
     * Callback for commands that need a player executor. The lambda receives the already resolved
     * ServerPlayer and may throw CommandSyntaxException, for example from target(c).
     */
    private interface PlayerAction {
        int run(ServerPlayer player, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    /**
     * Callback for operator commands that act on one Nebula, which admin(AdminAction) has already
     * resolved from the "nebula" argument.
     */
    private interface AdminAction {
        int run(CommandSourceStack source, Nebula nebula, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    /**
     * Registers two roots. The player tree and the admin literal both sit under /jeremistensura,
     * and admin is visible and runnable only for sources with permission level 2 or higher. The
     * same player tree is registered again at the top level so that /nebula works as a short form.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // player() is called here and again below, so each root gets its own freshly built node
        // tree instead of sharing nodes.
        event.getDispatcher().register(Commands.literal("jeremistensura").then(player())
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2)).then(admin())));
        // This root has no permission requirement, so every player can reach the player commands
        // directly.
        event.getDispatcher().register(player());
    }

    /**
     * Builds the player command tree rooted at the "nebula" literal; the same method supplies both
     * /jeremistensura nebula and /nebula. Most leaves wrap their action in run(...), so they fail
     * with a CommandSyntaxException when the source is not a player. info with an explicit Nebula,
     * list and rankings use the context directly and also work from the console.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> player() {
        // The bare literal and "menu" both open the menu. "create" without arguments asks
        // NebulaMenus.handle for the creation screen and turns its boolean into 1 or 0. Players
        // are named in three ways: target() needs an online player entity; word("player") with
        // uuid(...) also resolves offline names from the profile cache (reject, headquarters
        // access); member() names go through memberId(...) within the actor's own Nebula.
        // Contribute and withdraw currency share one manager call, told apart by the true or false
        // flag.
        return lit("nebula").executes(run((p, c) -> NebulaMenus.open(p)))
                .then(lit("menu").executes(run((p, c) -> NebulaMenus.open(p))))
                .then(lit("exit").executes(run((p, c) -> NebulaManager.exitHeadquarters(p))))
                .then(lit("create").executes(run((p, c) -> NebulaMenus.handle(p, "open|create") ? 1 : 0))
                        .then(arg("name", StringArgumentType.string()).then(arg("tag", StringArgumentType.word())
                                .then(choice("dimension", DIMENSIONS).executes(run((p, c) -> create(p, c, "")))
                                        .then(text("description").executes(run((p, c) -> create(p, c, s(c, "description")))))))))
                .then(lit("info").executes(run((p, c) -> info(c.getSource(), NebulaManager.membership(p))))
                        .then(nebula().executes(ctx -> info(ctx.getSource(), nebula(ctx)))))
                .then(lit("list").executes(ctx -> list(ctx.getSource())))
                .then(lit("rankings").executes(ctx -> rankings(ctx.getSource(), "prestige"))
                        .then(choice("metric", List.of("prestige", "scenarios", "wars", "stories", "members", "treasury"))
                                .executes(ctx -> rankings(ctx.getSource(), s(ctx, "metric")))))
                .then(lit("invite").then(target().executes(run((p, c) -> NebulaManager.invite(p, target(c))))))
                .then(lit("apply").then(nebula().executes(run((p, c) -> NebulaManager.apply(p, s(c, "nebula"))))))
                .then(lit("accept").then(target().executes(run((p, c) -> NebulaManager.acceptApplication(p, target(c))))))
                .then(lit("reject").then(word("player").executes(run((p, c) ->
                        NebulaManager.rejectApplication(p, uuid(p.getServer(), s(c, "player")), false)))))
                .then(lit("leave").executes(run((p, c) -> NebulaManager.leave(p))))
                .then(lit("kick").then(member().executes(run((p, c) ->
                        NebulaManager.kick(p, memberId(p, s(c, "member")), s(c, "member"))))))
                .then(lit("transfer").then(member().executes(run((p, c) ->
                        NebulaManager.transferLeadership(p, memberId(p, s(c, "member")), s(c, "member"))))))
                .then(lit("role")
                        .then(lit("create").then(word("id").then(text("display").executes(run((p, c) ->
                                NebulaManager.createRole(p, s(c, "id"), s(c, "display")))))))
                        .then(lit("assign").then(member().then(word("role").executes(run((p, c) ->
                                NebulaManager.assignRole(p, memberId(p, s(c, "member")), s(c, "member"), s(c, "role")))))))
                        .then(lit("permission").then(word("role").then(choice("permission", names(Nebula.Permission.values()))
                                .then(arg("enabled", BoolArgumentType.bool()).executes(run((p, c) -> NebulaManager.setRolePermission(
                                        p, s(c, "role"), s(c, "permission"), BoolArgumentType.getBool(c, "enabled"))))))))
                        .then(lit("priority").then(word("role").then(arg("delta", IntegerArgumentType.integer(-100, 100))
                                .executes(run((p, c) -> NebulaManager.adjustRolePriority(p, s(c, "role"),
                                        IntegerArgumentType.getInteger(c, "delta"))))))))
                .then(lit("contribute")
                        .then(lit("coins").then(amount().executes(run((p, c) -> NebulaManager.contributeCoins(p, n(c))))))
                        .then(lit("item").executes(run((p, c) -> NebulaManager.depositHeldItem(p))))
                        .then(lit("fragment").executes(run((p, c) -> NebulaManager.depositHeldFragment(p))))
                        .then(lit("auto").then(choice("kind", List.of("scenario", "weekly")).then(amount().executes(run((p, c) ->
                                NebulaManager.setAutoContribution(p, s(c, "kind"), n(c)))))))
                        .then(lit("currency").then(currency().then(amount().executes(run((p, c) ->
                                NebulaManager.transferCurrency(p, s(c, "currency"), n(c), true)))))))
                .then(lit("withdraw")
                        .then(lit("coins").then(amount().executes(run((p, c) -> NebulaManager.withdrawCoins(p, n(c))))))
                        .then(lit("item").then(index().executes(run((p, c) -> NebulaManager.withdrawItem(p, i(c, "index"))))))
                        .then(lit("fragment").then(index().executes(run((p, c) -> NebulaManager.withdrawFragment(p, i(c, "index"))))))
                        .then(lit("currency").then(currency().then(amount().executes(run((p, c) ->
                                NebulaManager.transferCurrency(p, s(c, "currency"), n(c), false)))))))
                .then(lit("treasury")
                        .then(lit("settings").then(choice("setting", List.of("daily_limit", "coin_reserve")).then(amount()
                                .executes(run((p, c) -> NebulaManager.treasurySetting(p, s(c, "setting"), n(c)))))))
                        .then(lit("lock").then(choice("category", List.of("building", "combat", "food", "story", "utility", "other"))
                                .then(arg("locked", BoolArgumentType.bool()).executes(run((p, c) -> NebulaManager
                                        .setTreasuryCategoryLock(p, s(c, "category"), BoolArgumentType.getBool(c, "locked"))))))))
                .then(scenario())
                .then(lit("diplomacy")
                        .then(lit("ally").then(nebula().executes(run((p, c) -> NebulaDiplomacyManager.proposeAlliance(p, s(c, "nebula"))))))
                        .then(lit("accept").then(nebula().executes(run((p, c) -> NebulaDiplomacyManager.acceptAlliance(p, s(c, "nebula"))))))
                        .then(lit("rival").then(nebula().executes(run((p, c) -> NebulaDiplomacyManager.rival(p, s(c, "nebula"))))))
                        .then(lit("neutral").then(nebula().executes(run((p, c) -> NebulaDiplomacyManager.neutral(p, s(c, "nebula")))))))
                .then(lit("war")
                        .then(lit("declare").then(nebula().executes(run((p, c) ->
                                NebulaWarManager.declare(p, s(c, "nebula"), NebulaConfig.preparationHours())))))
                        .then(lit("ally").then(nebula().executes(run((p, c) -> NebulaWarManager.joinAsAlly(p, s(c, "nebula"))))))
                        .then(lit("join").executes(run((p, c) -> NebulaWarManager.join(p))))
                        .then(lit("objective").executes(run((p, c) -> NebulaWarManager.objective(p))))
                        .then(lit("surrender").executes(run((p, c) -> NebulaWarManager.surrender(p))))
                        .then(lit("terms").then(amount().executes(run((p, c) -> NebulaWarManager.proposeTerms(p, n(c))))))
                        .then(lit("accept").then(amount().executes(run((p, c) -> NebulaWarManager.acceptTerms(p, n(c)))))))
                .then(lit("authority").then(choice("name", List.of("assemble", "shared_resolve", "emergency_treasury",
                        "story_resonance", "call", "last_stand")).executes(run((p, c) -> NebulaManager.useAuthority(p, s(c, "name"))))))
                .then(lit("assemble").then(lit("accept").executes(run((p, c) -> NebulaManager.acceptAssemble(p)))))
                .then(lit("story").then(lit("equip").then(word("id").executes(run((p, c) -> NebulaManager.equipStory(p, s(c, "id")))))))
                .then(lit("sharedskill").then(text("skill").executes(run((p, c) -> NebulaManager.pickSharedSkill(p, s(c, "skill"))))))
                .then(lit("home").executes(run((p, c) -> NebulaManager.home(p, "")))
                        .then(choice("dimension", DIMENSIONS).executes(run((p, c) -> NebulaManager.home(p, s(c, "dimension"))))))
                .then(lit("headquarters")
                        .then(lit("second").then(choice("dimension", DIMENSIONS).executes(run((p, c) ->
                                NebulaManager.addSecondHeadquarters(p, s(c, "dimension"))))))
                        .then(lit("relocate").then(choice("from", DIMENSIONS).then(choice("to", DIMENSIONS).executes(run((p, c) ->
                                NebulaManager.relocateHeadquarters(p, s(c, "from"), s(c, "to")))))))
                        .then(lit("access").then(word("player").then(arg("allowed", BoolArgumentType.bool()).executes(run((p, c) ->
                                NebulaManager.setGuestAccess(p, uuid(p.getServer(), s(c, "player")), s(c, "player"),
                                        BoolArgumentType.getBool(c, "allowed"))))))))
                .then(lit("portal").then(lit("buy").executes(run((p, c) -> NebulaPortalManager.purchase(p)))))
                .then(lit("chat").then(choice("mode", names(Nebula.ChatMode.values())).executes(run((p, c) ->
                        NebulaManager.cycleChat(p, s(c, "mode"))))))
                .then(lit("alliancechat").then(text("message").executes(run((p, c) -> allianceChat(p, s(c, "message"))))))
                .then(lit("tag").executes(run((p, c) -> NebulaManager.toggleTag(p))))
                .then(lit("announce").then(text("message").executes(run((p, c) -> NebulaManager.announce(p, s(c, "message"))))))
                .then(lit("settings")
                        .then(lit("recruitment").then(choice("mode", names(Nebula.RecruitmentMode.values())).executes(run((p, c) ->
                                NebulaManager.setRecruitment(p, s(c, "mode"))))))
                        .then(lit("cosmetic").then(choice("location", List.of("head", "core", "feet")).executes(run((p, c) ->
                                NebulaManager.setCosmeticLocation(p, s(c, "location"))))))
                        .then(lit("identity").then(choice("field", List.of("name", "tag", "description", "emblem", "primary",
                                "secondary", "alignment")).then(text("value").executes(run((p, c) ->
                                NebulaManager.setIdentity(p, s(c, "field"), s(c, "value"))))))))
                .then(lit("coins").executes(run((p, c) -> CoinManager.showBalance(p)))
                        .then(lit("balance").executes(run((p, c) -> CoinManager.showBalance(p))))
                        .then(lit("pay").then(target().then(amount().executes(run((p, c) -> CoinManager.pay(p, target(c), n(c))))))));
    }

    /**
     * Builds the "scenario" subtree. Creation needs every argument in order: type, difficulty,
     * minimum and maximum players (each limited to 1..25 on its own), an entry amount of at least
     * 0, a reward mode, an NPC flag and free-text rules that take the rest of the line. The other
     * leaves take at most one argument and pass the executor to NebulaScenarioManager, or open the
     * scenario page in NebulaMenus.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scenario() {
        return lit("scenario")
                .then(lit("create").then(choice("type", List.of("defense", "conquest", "escort", "survival", "hunt", "story",
                                "rivalry", "internal_trial"))
                        .then(choice("difficulty", List.of("historical", "legendary", "quasi_mythical", "mythical"))
                                .then(arg("min", IntegerArgumentType.integer(1, 25)).then(arg("max", IntegerArgumentType.integer(1, 25))
                                        .then(arg("entry", LongArgumentType.longArg(0L)).then(choice("reward", List.of("equal",
                                                        "contribution", "leader_selected", "treasury_first", "personal_plus_nebula"))
                                                .then(arg("npcs", BoolArgumentType.bool()).then(text("rules").executes(run((p, c) ->
                                                        NebulaScenarioManager.create(p, s(c, "type"), s(c, "difficulty"),
                                                                i(c, "min"), i(c, "max"), LongArgumentType.getLong(c, "entry"),
                                                                s(c, "reward"), BoolArgumentType.getBool(c, "npcs"), s(c, "rules")))))))))))))
                .then(lit("join").executes(run((p, c) -> NebulaScenarioManager.joinCurrent(p))))
                .then(lit("cancel").executes(run((p, c) -> NebulaScenarioManager.cancel(p))))
                .then(lit("recipient").then(target().executes(run((p, c) -> NebulaScenarioManager.selectRecipient(p, target(c))))))
                .then(lit("teams").then(choice("structure", List.of("cooperative", "balanced_squads", "free_for_all"))
                        .executes(run((p, c) -> NebulaScenarioManager.setTeamStructure(p, s(c, "structure"))))))
                .then(lit("reward").executes(run((p, c) -> NebulaScenarioManager.cycleRewardMode(p))))
                .then(lit("menu").executes(run((p, c) -> NebulaMenus.openScenarioPage(p))));
    }

    /**
     * Builds the operator subtree under /jeremistensura admin nebula. Commands that take a Nebula
     * go through admin(AdminAction), which rejects unknown names before the lambda runs; create,
     * repair, config reload and coins read their own context. Several branches write Nebula fields
     * directly (name, prestige, level, coins), so for them done(...) is the step that marks the
     * saved data dirty.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin() {
        // Admin create takes the leader through target(); when the dimension is left out, the base
        // goes in "earth".
        return lit("nebula")
                .then(lit("create").then(arg("name", StringArgumentType.string()).then(arg("tag", StringArgumentType.word())
                        .then(target().executes(ctx -> adminCreate(ctx, "earth"))
                                .then(choice("dimension", DIMENSIONS).executes(ctx -> adminCreate(ctx, s(ctx, "dimension"))))))))
                .then(lit("delete").then(nebula().executes(admin((source, nebula, c) -> delete(source.getServer(), nebula, source)))))
                .then(lit("rename").then(nebula().then(arg("new_name", StringArgumentType.string()).executes(admin((source, nebula, c) -> {
                    // identityProblem receives this Nebula and a null tag, while adminCreate
                    // passes a null Nebula and a tag. Any non-null result is shown as the failure
                    // message.
                    String problem = NebulaManager.identityProblem(source.getServer(), nebula, s(c, "new_name"), null);
                    if (problem != null) return failure(source, problem);
                    // The stored name is trimmed, so spaces around a quoted name are dropped.
                    nebula.name = s(c, "new_name").trim();
                    return done(source, nebula, "renamed", "Renamed to " + nebula.name() + ".");
                })))))
                .then(lit("addmember").then(nebula().then(target().executes(admin((source, nebula, c) -> {
                    // Refuses players who already belong to a Nebula; repair restores the same
                    // single-membership rule.
                    if (NebulaManager.membership(target(c)) != null) return failure(source, "That player already belongs to a Nebula.");
                    // NebulaManager.join returning 0 or less is reported as the Nebula being full,
                    // the only failure message this branch gives.
                    return NebulaManager.join(source.getServer(), nebula, target(c)) > 0
                            ? done(source, nebula, "admin_addmember", "Added " + target(c).getGameProfile().getName() + ".")
                            : failure(source, nebula.name() + " is full.");
                })))))
                .then(lit("removemember").then(nebula().then(word("player").executes(admin((source, nebula, c) -> {
                    // memberId first matches last known names without regard to case and then
                    // falls back to a UUID lookup, so offline members can be named too.
                    UUID id = memberId(nebula, source.getServer(), s(c, "player"));
                    // A null id means the name did not resolve to a member. The founder and the
                    // current leader cannot be removed here; setleader has to move leadership
                    // first.
                    if (id == null || id.equals(nebula.founder()) || id.equals(nebula.leader())) {
                        return failure(source, "Not a removable member (set another leader first).");
                    }
                    // The snapshot is taken before removal, so the saved data keeps the state as
                    // it was before the change.
                    NebulaManager.data(source.getServer()).snapshot("removemember " + nebula.name());
                    // "was_removed" is passed as the reason key; delete passes "was_disbanded" to
                    // the same call.
                    NebulaManager.removeMember(source.getServer(), nebula, id, "was_removed");
                    return done(source, nebula, "admin_removemember", "Removed " + s(c, "player") + ".");
                })))))
                .then(lit("setleader").then(nebula().then(word("player").executes(admin((source, nebula, c) -> {
                    // Any resolved member can be made leader, including one who already leads.
                    UUID id = memberId(nebula, source.getServer(), s(c, "player"));
                    if (id == null) return failure(source, "Not a member of " + nebula.name() + ".");
                    NebulaManager.setLeader(nebula, id);
                    return done(source, nebula, "admin_setleader", s(c, "player") + " now leads " + nebula.name() + ".");
                })))))
                .then(lit("prestige")
                        .then(lit("add").then(nebula().then(amount().executes(admin((source, nebula, c) -> {
                            // Adds through NebulaManager.addPrestige with the source labelled
                            // "Administrator". The set branch below overwrites the field and does
                            // not call addPrestige at all.
                            NebulaManager.addPrestige(source.getServer(), nebula, n(c), false, "Administrator");
                            return done(source, nebula, "admin_prestige", "Prestige is now " + nebula.prestige() + ".");
                        })))))
                        .then(lit("set").then(nebula().then(amount().executes(admin((source, nebula, c) -> {
                            // Direct assignment. amount() allows anything from 0 to
                            // Long.MAX_VALUE, so any non-negative prestige can be set.
                            nebula.prestige = n(c);
                            return done(source, nebula, "admin_prestige", "Prestige is now " + nebula.prestige() + ".");
                        }))))))
                .then(lit("level").then(lit("set").then(nebula().then(arg("level", IntegerArgumentType.integer(1, 5))
                        .executes(admin((source, nebula, c) -> {
                            // Brigadier bounds the argument to 1..5, so only those levels can be
                            // set here.
                            nebula.level = i(c, "level");
                            return done(source, nebula, "admin_level", nebula.name() + " is now Level " + nebula.level() + ".");
                        }))))))
                .then(lit("treasury").then(lit("add").then(nebula().then(amount().executes(admin((source, nebula, c) -> {
                    // The sum goes through NebulaManager.safeAdd instead of a plain +; amount()
                    // alone accepts values up to Long.MAX_VALUE.
                    nebula.coins = NebulaManager.safeAdd(nebula.coins, n(c));
                    return done(source, nebula, "admin_treasury", "Treasury: " + nebula.coins + " Coins.");
                }))))))
                .then(lit("war")
                        .then(lit("start").then(nebula().then(arg("defender", StringArgumentType.string()).suggests(
                                (ctx, builder) -> SharedSuggestionProvider.suggest(tags(ctx.getSource().getServer()), builder))
                                .executes(admin((source, nebula, c) -> {
                                    // The defender is looked up with byName from a string argument
                                    // whose suggestions are short tags. admin(...) uses the same
                                    // lookup for the attacking Nebula.
                                    Nebula defender = NebulaManager.data(source.getServer()).byName(s(c, "defender"));
                                    // Start is refused in four cases: the defender is unknown, it
                                    // is the attacker itself, sharedBaseDimension returns null, or
                                    // activeForNebulaOrAlly finds a war for either side. All four
                                    // share one message.
                                    if (defender == null || defender == nebula || NebulaWarManager.sharedBaseDimension(nebula, defender) == null
                                            || NebulaWarManager.activeForNebulaOrAlly(source.getServer(), nebula) != null
                                            || NebulaWarManager.activeForNebulaOrAlly(source.getServer(), defender) != null) {
                                        return failure(source, "Both Nebulas need a shared base dimension and no open war.");
                                    }
                                    // Called with 0L as its last argument. Player declarations go
                                    // through NebulaWarManager.declare with the configured
                                    // preparation hours instead.
                                    NebulaWarManager.start(source.getServer(), nebula, defender, 0L);
                                    return done(source, nebula, "admin_war_start", "War started against " + defender.name() + ".");
                                })))))
                        .then(lit("stop").then(nebula().executes(admin((source, nebula, c) -> {
                            // Uses the same lookup as the start check, so the war that would block
                            // a start for this Nebula is the one cancelled here.
                            NebulaWar war = NebulaWarManager.activeForNebulaOrAlly(source.getServer(), nebula);
                            if (war == null) return failure(source, nebula.name() + " has no open war.");
                            NebulaWarManager.cancel(source.getServer(), war, "stopped by an administrator");
                            return done(source, nebula, "admin_war_stop", "War stopped.");
                        })))))
                .then(lit("relocate").then(nebula().then(choice("from", DIMENSIONS).then(choice("to", DIMENSIONS)
                        .executes(admin((source, nebula, c) -> NebulaManager.relocate(source.getServer(), nebula,
                                Nebula.Dimension.parse(s(c, "from")), Nebula.Dimension.parse(s(c, "to")), null) > 0
                                ? done(source, nebula, "admin_relocate", "Headquarters relocated.")
                                : failure(source, "Relocate an existing base into a dimension without one.")))))))
                .then(lit("repair").executes(ctx -> repair(ctx.getSource())))
                .then(lit("config").then(lit("reload").executes(ctx -> {
                    // Reloads the config and reports to operators. It does not go through done()
                    // because there is no Nebula to log on.
                    NebulaConfig.reload();
                    ctx.getSource().sendSuccess(() -> Component.literal("Reloaded nebulas.toml.").withStyle(ChatFormatting.GREEN), true);
                    return 1;
                })))
                .then(lit("coins").then(choice("operation", List.of("add", "remove", "set")).then(target().then(amount()
                        .executes(NebulaCommand::adminCoins)))));
    }

    // ---- player helpers

    private static int create(ServerPlayer player, CommandContext<CommandSourceStack> ctx, String description) {
        // Name, tag and dimension come from the arguments, and description is empty when the
        // player omitted it. The other values are fixed literals passed straight to
        // NebulaManager.create.
        return NebulaManager.create(player, s(ctx, "name"), s(ctx, "tag"), description, "minecraft:beacon", "#7B2FBE",
                "#E0C3FC", "application", "constellations", s(ctx, "dimension"));
    }

    /**
     * Reports one Nebula as a single multi-line message. A null Nebula covers both an unknown name
     * and an executor with no Nebula, which is why the message names both cases.
     */
    private static int info(CommandSourceStack source, Nebula nebula) {
        if (nebula == null) return failure(source, "No such Nebula (or you do not belong to one).");
        MinecraftServer server = source.getServer();
        // The leader id may not map to a member; the text then shows "?" instead of a name.
        Nebula.Member leader = nebula.member(nebula.leader());
        StringBuilder hq = new StringBuilder();
        // Joins base dimensions with ", ". The builder is empty only before the first base, so two
        // bases print as "A, B" with no leading separator, and no bases leave the HQ part blank.
        nebula.headquarters.values().forEach(base -> hq.append(hq.isEmpty() ? "" : ", ").append(base.dimension().display()));
        // Counts only ALLIED entries in the diplomacy map; entries in any other state are not
        // counted.
        long allies = nebula.diplomacy.values().stream().filter(state -> state == Nebula.DiplomacyState.ALLIED).count();
        // The war and announcement parts appear only when there is an open war or a non-blank
        // announcement. The message goes to the source alone, not to other operators.
        source.sendSuccess(() -> Component.literal(nebula.name() + " [" + nebula.shortTag() + "] • Level " + nebula.level()
                + " • " + NebulaManager.format(nebula.prestige()) + " Prestige • " + nebula.alignment().display()
                + "\nLeader " + (leader == null ? "?" : leader.lastKnownName()) + " • " + nebula.members.size() + "/"
                + nebula.memberLimit() + " members • " + nebula.recruitmentMode().display() + " recruitment"
                + "\nTreasury " + NebulaManager.format(nebula.coins) + " Coins • Story Authority "
                + NebulaManager.format(nebula.storyAuthority()) + " • HQ " + hq + " • " + allies + " allies"
                + (NebulaWarManager.activeForNebulaOrAlly(server, nebula) == null ? "" : " • AT WAR")
                + (nebula.announcement().isBlank() ? "" : "\nAnnouncement: " + nebula.announcement()))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /**
     * Lists every Nebula except those with HIDDEN recruitment and returns how many were shown. A
     * server with only hidden Nebulas prints "0 Nebula(s)" and returns 0.
     */
    private static int list(CommandSourceStack source) {
        List<Nebula> visible = NebulaManager.all(source.getServer()).stream()
                .filter(nebula -> nebula.recruitmentMode() != Nebula.RecruitmentMode.HIDDEN).toList();
        source.sendSuccess(() -> Component.literal(visible.size() + " Nebula(s)").withStyle(ChatFormatting.GOLD), false);
        visible.forEach(nebula -> source.sendSuccess(() -> Component.literal(" " + nebula.name() + " [" + nebula.shortTag()
                + "] L" + nebula.level() + " • " + nebula.members.size() + "/" + nebula.memberLimit() + " • "
                + nebula.recruitmentMode().display()), false));
        return visible.size();
    }

    /**
     * Prints at most the first ten entries that NebulaManager.rankings returns for the metric, but
     * returns the full count: with 14 ranked Nebulas it prints #1 to #10 and returns 14. Each line
     * shows the same four figures whatever metric ordered the list.
     */
    private static int rankings(CommandSourceStack source, String metric) {
        List<Nebula> ranked = NebulaManager.rankings(source.getServer(), metric);
        source.sendSuccess(() -> Component.literal("Nebula rankings by " + metric).withStyle(ChatFormatting.GOLD), false);
        // Math.min keeps the loop in range when fewer than ten Nebulas are ranked.
        for (int rank = 0; rank < Math.min(10, ranked.size()); rank++) {
            Nebula nebula = ranked.get(rank);
            String line = " #" + (rank + 1) + " " + nebula.name() + " • " + NebulaManager.format(nebula.prestige()) + " Prestige • "
                    + nebula.completedScenarios + " scenarios • " + nebula.warVictories + " wins • "
                    + nebula.unlockedStories.size() + " Stories";
            // line is a fresh local on each pass, which is what lets the supplier lambda capture
            // it.
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return ranked.size();
    }

    /**
     * Sends one message on the ALLIANCE channel. Players with no Nebula get the failure from
     * NebulaManager.fail instead.
     */
    private static int allianceChat(ServerPlayer player, String message) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null) return NebulaManager.fail(player, "You do not belong to a Nebula.");
        return NebulaManager.sendChannel(player, nebula, Nebula.ChatMode.ALLIANCE, message);
    }

    /**
     * Resolves a name within the actor's own Nebula. Returns null when the actor has none, and
     * callers pass that null on to NebulaManager.
     */
    private static UUID memberId(ServerPlayer actor, String name) {
        Nebula nebula = NebulaManager.membership(actor);
        return nebula == null ? null : memberId(nebula, actor.getServer(), name);
    }

    /**
     * Two-step lookup. A match on stored last known names, ignoring case, wins first. Otherwise
     * the name is turned into a UUID (online player or profile cache), which is kept only if that
     * UUID is a member. Unknown names and non-members give null.
     */
    private static UUID memberId(Nebula nebula, MinecraftServer server, String name) {
        for (Nebula.Member member : nebula.members.values()) {
            if (member.lastKnownName().equalsIgnoreCase(name)) return member.playerId();
        }
        UUID id = uuid(server, name);
        return nebula.member(id) == null ? null : id;
    }

    /**
     * Checks online players first by exact name. Otherwise the server's profile cache supplies the
     * UUID, and the result is null when neither knows the name.
     */
    private static UUID uuid(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        return online != null ? online.getUUID() : server.getProfileCache().get(name).map(profile -> profile.getId()).orElse(null);
    }

    // ---- admin helpers

    private static int adminCreate(CommandContext<CommandSourceStack> ctx, String dimension) throws CommandSyntaxException {
        // Checks run in order and only the first problem is reported: identity of name and tag,
        // then an existing membership for the leader, then a dimension for which parse returned
        // null.
        CommandSourceStack source = ctx.getSource();
        ServerPlayer leader = target(ctx);
        Nebula.Dimension home = Nebula.Dimension.parse(dimension);
        String problem = NebulaManager.identityProblem(source.getServer(), null, s(ctx, "name"), s(ctx, "tag"));
        if (problem == null && NebulaManager.membership(leader) != null) problem = "That player already belongs to a Nebula.";
        if (problem == null && home == null) problem = "Dimensions: earth, nether, end.";
        if (problem != null) return failure(source, problem);
        // Name and tag are trimmed when the Nebula is founded.
        Nebula nebula = NebulaManager.found(source.getServer(), s(ctx, "name").trim(), s(ctx, "tag").trim(), leader, home);
        return done(source, nebula, "admin_create", "Created " + nebula.name() + " [" + nebula.shortTag() + "] led by "
                + leader.getGameProfile().getName() + ".");
    }

    /**
     * Deletes a Nebula in a fixed order. The snapshot comes first so the pre-delete state is kept,
     * then portals, then each headquarters, then each member, and the record itself last.
     */
    private static int delete(MinecraftServer server, Nebula nebula, CommandSourceStack source) {
        NebulaSavedData data = NebulaManager.data(server);
        data.snapshot("delete " + nebula.name());
        NebulaPortalManager.removeNebulaPortals(server, nebula.id());
        // Each loop walks a copy of the key set, so the removal calls can change the Nebula's maps
        // without disturbing the iteration.
        for (Nebula.Dimension dimension : List.copyOf(nebula.headquarters.keySet())) {
            NebulaManager.removeHeadquarters(server, nebula, dimension);
        }
        // Members are removed with the "was_disbanded" reason key, one at a time.
        for (UUID member : List.copyOf(nebula.members.keySet())) NebulaManager.removeMember(server, nebula, member, "was_disbanded");
        data.remove(nebula.id());
        source.sendSuccess(() -> Component.literal("Deleted " + nebula.name() + " (snapshot kept).").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Restores consistency: single membership, valid leaders and roles, no relations with deleted Nebulas. */
    private static int repair(CommandSourceStack source) {
        // The snapshot is taken before any fix, so the prior state stays available.
        NebulaSavedData data = NebulaManager.data(source.getServer());
        data.snapshot("repair");
        int fixes = 0;
        // seen spans all Nebulas, so the first Nebula in iteration order that lists a player keeps
        // them. Example: player A is in N1 and N2 and founded neither. Walking N1 adds A; walking
        // N2 finds A already seen, removes A from N2 and counts one fix. If A founded N2, A stays
        // in both.
        Set<UUID> seen = new HashSet<>();
        // Copies are iterated because members entries are removed inside the loop.
        for (Nebula nebula : List.copyOf(data.nebulas())) {
            for (UUID member : List.copyOf(nebula.members.keySet())) {
                if (!seen.add(member) && !member.equals(nebula.founder())) {
                    nebula.members.remove(member);
                    fixes++;
                }
            }
            for (Nebula.Member member : nebula.members.values()) {
                // Any member whose role id no longer resolves is reset to "member", one fix each.
                if (nebula.role(member.role()) == null) {
                    member.role = "member";
                    fixes++;
                }
            }
            // When the leader is no longer a member, leadership goes back to the founder if the
            // founder is still a member. Otherwise it goes to whichever UUID the member map yields
            // first. Empty Nebulas keep their leader value.
            if (nebula.member(nebula.leader()) == null && !nebula.members.isEmpty()) {
                NebulaManager.setLeader(nebula, nebula.member(nebula.founder()) != null ? nebula.founder()
                        : nebula.members.keySet().iterator().next());
                fixes++;
            }
            // Diplomacy entries pointing at ids that no longer resolve are dropped, and the size
            // difference is added to fixes, so three stale entries add 3.
            int before = nebula.diplomacy.size();
            nebula.diplomacy.keySet().removeIf(other -> data.byId(other) == null);
            fixes += before - nebula.diplomacy.size();
        }
        // Marked dirty even when no fix was made.
        data.setDirty();
        // Copied into a final local because the lambda below cannot capture fixes, which is
        // reassigned.
        int total = fixes;
        source.sendSuccess(() -> Component.literal("Nebula data repaired: " + total + " fix(es); "
                + data.snapshotCount() + " snapshot(s) kept.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Changes one online player's coins and reports the balance that CoinManager returns. "remove"
     * passes the negated amount to add. The switch matches only add and remove; every other word,
     * set included, falls to the default branch.
     */
    private static int adminCoins(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = target(ctx);
        long amount = n(ctx);
        long balance = switch (s(ctx, "operation")) {
            case "add" -> CoinManager.add(target, amount);
            case "remove" -> CoinManager.add(target, -amount);
            default -> CoinManager.set(target, amount);
        };
        ctx.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " now has " + balance + " Coins.")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Shared success path for admin commands. It logs the action with the current time and the
     * acting player's UUID, or null for any non-player source. It then marks the saved data dirty
     * and sends the message to the source and to operators. Always returns 1.
     */
    private static int done(CommandSourceStack source, Nebula nebula, String action, String message) {
        nebula.log(System.currentTimeMillis(), source.getPlayer() == null ? null : source.getPlayer().getUUID(), action, message);
        NebulaManager.data(source.getServer()).setDirty();
        source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sends the message as an error to the source only and returns 0, the failed command result.
     */
    private static int failure(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    // ---- Brigadier shorthands

    private static Command<CommandSourceStack> run(PlayerAction action) {
        // getPlayerOrException throws a CommandSyntaxException for non-player sources, which
        // Brigadier reports instead of running the action.
        return ctx -> action.run(ctx.getSource().getPlayerOrException(), ctx);
    }

    /**
     * Resolves the Nebula once before the action runs. An unknown name ends the command with 0 and
     * quotes the typed value in the message.
     */
    private static Command<CommandSourceStack> admin(AdminAction action) {
        return ctx -> {
            Nebula nebula = nebula(ctx);
            return nebula == null ? failure(ctx.getSource(), "Unknown Nebula: " + s(ctx, "nebula"))
                    : action.run(ctx.getSource(), nebula, ctx);
        };
    }

    /**
     * Short forms that keep the command trees readable.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name) {
        return Commands.literal(name);
    }

    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> arg(String name, ArgumentType<T> type) {
        return Commands.argument(name, type);
    }

    /**
     * One unquoted token, so values with spaces cannot be given here.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
        return arg(name, StringArgumentType.word());
    }

    /**
     * greedyString takes everything left on the line, which is why each text(...) argument ends
     * its branch.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> text(String name) {
        return arg(name, StringArgumentType.greedyString());
    }

    /**
     * Suggestions only: a word outside options is still accepted and reaches the receiving method
     * unchanged.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> choice(String name, List<String> options) {
        return word(name).suggests((ctx, builder) -> SharedSuggestionProvider.suggest(options, builder));
    }

    /**
     * Accepts a quoted string so names with spaces can be given. Tab completion offers every
     * Nebula's short tag, and nebula(ctx) resolves the value with byName.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> nebula() {
        return arg("nebula", StringArgumentType.string()).suggests((ctx, builder) ->
                SharedSuggestionProvider.suggest(tags(ctx.getSource().getServer()), builder));
    }

    /**
     * Suggests last known names from the executor's own Nebula. Console sources and players
     * without a Nebula get no suggestions.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> member() {
        return word("member").suggests((ctx, builder) -> {
            Nebula nebula = ctx.getSource().getPlayer() == null ? null : NebulaManager.membership(ctx.getSource().getPlayer());
            return SharedSuggestionProvider.suggest(nebula == null ? Stream.<String>empty()
                    : nebula.members.values().stream().map(Nebula.Member::lastKnownName), builder);
        });
    }

    /**
     * Single online player selector. Offline names need word("player") with uuid(...) instead.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> target() {
        return arg("player", EntityArgument.player());
    }

    /**
     * Non-negative long. n(...) always reads this "amount" argument, so one command path can hold
     * only one amount.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Long> amount() {
        return arg("amount", LongArgumentType.longArg(0L));
    }

    /**
     * At least 0, with no upper bound at this level.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> index() {
        return arg("index", IntegerArgumentType.integer(0));
    }

    /**
     * The three currency words offered for contribute and withdraw currency.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> currency() {
        return choice("currency", List.of("ep", "mp", "probability"));
    }

    /**
     * Lower-cases enum constant names with Locale.ROOT so the suggestions do not change with the
     * server's default locale.
     */
    private static List<String> names(Enum<?>[] values) {
        return Arrays.stream(values).map(value -> value.name().toLowerCase(Locale.ROOT)).toList();
    }

    /**
     * Short tags of every Nebula, used as suggestions for Nebula arguments.
     */
    private static Stream<String> tags(MinecraftServer server) {
        return NebulaManager.all(server).stream().map(Nebula::shortTag);
    }

    /**
     * Returns null when byName finds nothing, and every caller turns that null into a failure
     * message.
     */
    private static Nebula nebula(CommandContext<CommandSourceStack> ctx) {
        return NebulaManager.data(ctx.getSource().getServer()).byName(s(ctx, "nebula"));
    }

    /**
     * Throws CommandSyntaxException when the selector matches no player.
     */
    private static ServerPlayer target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return EntityArgument.getPlayer(ctx, "player");
    }

    private static String s(CommandContext<CommandSourceStack> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /**
     * Always reads the argument named "amount" that amount() creates.
     */
    private static long n(CommandContext<CommandSourceStack> ctx) {
        return LongArgumentType.getLong(ctx, "amount");
    }

    /**
     * Reads a named integer argument, used for index, level and the scenario player limits.
     */
    private static int i(CommandContext<CommandSourceStack> ctx, String name) {
        return IntegerArgumentType.getInteger(ctx, name);
    }
}
