/*
 * Registers the player `sponsor` subtree and an operator-only `admin sponsor` subtree under the
 * `jeremistensura` root. Every leaf forwards to NpcSponsorManager, ManifestationManager or
 * RegressorCommand. Player leaves are wrapped in the statically imported `run`, whose lambdas
 * receive the executing player and the context. Admin leaves go through `target`, which resolves
 * the "player" argument first. The helpers `offer`, `amount` and `cooldown` build repeated
 * literal-and-argument shapes, and `report`/`fail` send yellow or red messages to the source and
 * return 1 or 0 as the command result.
 */
package com.jz.jeremistensura.command;

import static com.jz.jeremistensura.command.ConstellationCommand.run;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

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

/** /jeremistensura sponsor ... for NPC Sponsors and player-Sponsor summons, and the operator branch admin sponsor ... */
public final class NpcSponsorCommand {
    /**
     * Static-only holder for the registration callback and its helpers; it is never instantiated.
     */
    private NpcSponsorCommand() {
    }

    /**
     * Runs on each RegisterCommandsEvent. Brigadier merges this `jeremistensura` literal with
     * other registrations of the same root, so these branches sit beside those added by the other
     * command classes.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Built first because it is attached later with `.then(favor)`. A bare `favor` asks for
        // "status", so `favor` and `favor status` behave the same.
        LiteralArgumentBuilder<CommandSourceStack> favor = Commands.literal("favor")
                .executes(run((player, context) -> NpcSponsorManager.requestFavor(player, "status")));
        // The enhanced for loop gives each iteration its own `request` variable, so every
        // literal's lambda captures its own string rather than the last one.
        for (String request : List.of("status", "message", "gift", "secondary", "intervention", "stigma")) {
            // Each lambda passes its literal's own name as the request string to
            // NpcSponsorManager.requestFavor.
            favor.then(Commands.literal(request).executes(run((player, context) -> NpcSponsorManager.requestFavor(player, request))));
        }
        // `sponsor status` shows the player-Sponsor status only when there is no NPC Sponsor and a
        // permanent player-Sponsor record exists; otherwise it shows the NPC status. `scenario
        // request` fills missing arguments with "auto" for the grade and "" for the reward.
        // `reward` is a greedy string, so it must stay the last argument and may contain spaces.
        // Grades are suggested, not enforced: any single word reaches requestScenario or
        // giveScenario. The whole `admin` branch requires permission level 2, and `worldwide` with
        // no grade uses "auto".
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("sponsor")
                        .then(Commands.literal("offers").executes(run((player, context) -> NpcSponsorManager.listOffers(player))))
                        .then(Commands.literal("status").executes(run((player, context) -> !NpcSponsorManager.hasSponsor(player)
                                && RegressorCommand.hasPermanentSponsorRecord(player)
                                ? RegressorCommand.playerSponsorStatus(player) : NpcSponsorManager.status(player))))
                        .then(offer("view", NpcSponsorManager::viewOffer))
                        .then(offer("accept", NpcSponsorManager::acceptOffer))
                        .then(offer("decline", NpcSponsorManager::declineOffer))
                        .then(Commands.literal("summon").executes(run((player, context) -> RegressorCommand.requestPlayerSponsorSummon(player))))
                        .then(Commands.literal("scenario").executes(run((player, context) -> NpcSponsorManager.viewScenario(player)))
                                .then(Commands.literal("view").executes(run((player, context) -> NpcSponsorManager.viewScenario(player))))
                                .then(Commands.literal("accept").executes(run((player, context) -> NpcSponsorManager.acceptScenario(player))))
                                .then(Commands.literal("decline").executes(run((player, context) -> NpcSponsorManager.declineScenario(player))))
                                .then(Commands.literal("request").executes(run((player, context) -> NpcSponsorManager.requestScenario(player, "auto", "")))
                                        .then(Commands.argument("grade", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        List.of("auto", "historical", "narrative", "mythical"), builder))
                                                .executes(run((player, context) -> NpcSponsorManager.requestScenario(player,
                                                        StringArgumentType.getString(context, "grade"), "")))
                                                .then(Commands.argument("reward", StringArgumentType.greedyString())
                                                        .suggests((context, builder) -> NpcSponsorManager.suggestRewards(
                                                                context.getSource().getPlayerOrException(), builder))
                                                        .executes(run((player, context) -> NpcSponsorManager.requestScenario(player,
                                                                StringArgumentType.getString(context, "grade"),
                                                                StringArgumentType.getString(context, "reward"))))))))
                        .then(favor)
                        .then(Commands.literal("manifest")
                                .then(Commands.literal("status").executes(run((player, context) -> ManifestationManager.status(player))))
                                .then(Commands.literal("summon").executes(run((player, context) -> ManifestationManager.summon(player))))
                                .then(Commands.literal("dismiss").executes(run((player, context) -> ManifestationManager.dismiss(player))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2)).then(Commands.literal("sponsor")
                        .then(Commands.literal("favor").then(Commands.argument("player", EntityArgument.player())
                                .executes(target((context, player) -> report(context.getSource(), player.getGameProfile().getName()
                                        + "'s Sponsor Favor: " + NpcSponsorManager.favor(player))))
                                .then(amount("set", (context, player, value) -> {
                                    // The `true` flag is passed through unchanged. The favor is
                                    // then read back, so the report shows whatever value the
                                    // manager stored rather than the typed number.
                                    NpcSponsorManager.setFavor(player, value, true);
                                    return NpcSponsorManager.favor(player);
                                }))
                                .then(amount("add", (context, player, value) -> {
                                    // Same pattern as `set`: add the amount, then re-read the
                                    // favor so the printed value is the stored total.
                                    NpcSponsorManager.addFavor(player, value, true);
                                    return NpcSponsorManager.favor(player);
                                }))))
                        .then(Commands.literal("reset").then(Commands.argument("player", EntityArgument.player())
                                .executes(target((context, player) -> NpcSponsorManager.reset(player)))))
                        .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                                .executes(target((context, player) -> NpcSponsorManager.giveScenario(player, "normal")))
                                .then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                List.of("normal", "historical", "narrative", "mythical"), builder))
                                        .executes(target((context, player) -> NpcSponsorManager.giveScenario(player,
                                                StringArgumentType.getString(context, "grade")))))))
                        .then(Commands.literal("worldwide").executes(context -> worldwide(context.getSource(), "auto"))
                                .then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("auto", "f", "d",
                                                "c", "b", "a", "s", "historical", "narrative", "mythical"), builder))
                                        .executes(context -> worldwide(context.getSource(), StringArgumentType.getString(context, "grade")))))
                        .then(Commands.literal("cooldown")
                                .then(cooldown("scenario", NpcSponsorManager::scenarioCooldownSeconds,
                                        NpcSponsorManager::setScenarioCooldown, NpcSponsorManager::resetScenarioCooldown))
                                .then(cooldown("request", NpcSponsorManager::requestCooldownSeconds,
                                        NpcSponsorManager::setRequestCooldown, NpcSponsorManager::resetRequestCooldown)))
                        .then(Commands.literal("count").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                List.of("total", "narrative", "mythical"), builder))
                                        .executes(target((context, player) -> report(context.getSource(), player.getGameProfile().getName()
                                                + "'s " + StringArgumentType.getString(context, "type") + " scenario count: "
                                                + NpcSponsorManager.scenarioCount(player, StringArgumentType.getString(context, "type")))))
                                        .then(amount("set", (context, player, value) -> NpcSponsorManager.setScenarioCount(player,
                                                StringArgumentType.getString(context, "type"), value, false)))
                                        .then(amount("add", (context, player, value) -> NpcSponsorManager.setScenarioCount(player,
                                                StringArgumentType.getString(context, "type"), value, true)))))))));
    }

    /**
     * Body run by `target` once the "player" argument is resolved. It may throw
     * CommandSyntaxException, so bodies can call argument getters that throw.
     */
    private interface TargetAction {
        int run(CommandContext<CommandSourceStack> context, ServerPlayer target) throws CommandSyntaxException;
    }

    /**
     * Receives the parsed integer. Its return value is printed after "->" by `amount`, so it
     * should be the resulting value.
     */
    private interface ValueAction {
        int apply(CommandContext<CommandSourceStack> context, ServerPlayer target, int value);
    }

    /**
     * Always reads the argument named "player", so it only works under an
     * `EntityArgument.player()` node with that name. A selector that matches no player makes
     * getPlayer throw a syntax error before the action runs.
     */
    private static Command<CommandSourceStack> target(TargetAction action) {
        return context -> action.run(context, EntityArgument.getPlayer(context, "player"));
    }

    /**
     * Shared shape for `offer view`, `offer accept` and `offer decline`. The greedy
     * `constellation` argument takes the rest of the line, so a name such as "Old Star" arrives
     * whole. Suggestions come from the executing player's pending offers.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> offer(String name, ToIntBiFunction<ServerPlayer, String> action) {
        return Commands.literal(name).then(Commands.argument("constellation", StringArgumentType.greedyString())
                .suggests((context, builder) -> NpcSponsorManager.suggestPending(context.getSource().getPlayerOrException(), builder))
                .executes(run((player, context) -> action.applyAsInt(player, StringArgumentType.getString(context, "constellation")))));
    }

    /**
     * Builds `<name> <value>` under an enclosing "player" argument, because it relies on `target`.
     * The integer has no bounds, so `add -5` subtracts. For example, `set 40` with a stored result
     * of 40 prints "<player> set -> 40".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> amount(String name, ValueAction action) {
        return Commands.literal(name).then(Commands.argument("value", IntegerArgumentType.integer())
                .executes(target((context, player) -> report(context.getSource(), player.getGameProfile().getName() + " "
                        + name + " -> " + action.apply(context, player, IntegerArgumentType.getInteger(context, "value"))))));
    }

    /**
     * Gives each cooldown three forms. The bare literal reports the current seconds. `reset`
     * resets and then re-reads. A `seconds` argument of at least 0 prints what `set` returns. For
     * example, `cooldown scenario 120` prints "NPC Sponsor scenario cooldown set to 120s" when
     * `set` returns 120.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cooldown(String name,
            ToIntFunction<MinecraftServer> current,
            ToIntBiFunction<MinecraftServer, Integer> set,
            ToIntFunction<MinecraftServer> reset) {
        return Commands.literal(name)
                .executes(context -> report(context.getSource(), "NPC Sponsor " + name + " cooldown: "
                        + current.applyAsInt(context.getSource().getServer()) + "s"))
                .then(Commands.literal("reset").executes(context -> {
                    // The reset's return value is discarded, and `current` is queried again so the
                    // message shows the value now in effect.
                    reset.applyAsInt(context.getSource().getServer());
                    return report(context.getSource(), "NPC Sponsor " + name + " cooldown reset to "
                            + current.applyAsInt(context.getSource().getServer()) + "s");
                }))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(0)).executes(context -> report(context.getSource(),
                        "NPC Sponsor " + name + " cooldown set to " + set.applyAsInt(context.getSource().getServer(),
                                IntegerArgumentType.getInteger(context, "seconds")) + "s")));
    }

    /**
     * The manager returns how many scenarios started. Any positive count reports success with
     * result 1; zero or below reports failure with result 0.
     */
    private static int worldwide(CommandSourceStack source, String grade) {
        int started = NpcSponsorManager.triggerWorldwideScenarios(source.getServer(), grade);
        return started > 0 ? report(source, "Started a worldwide scenario.") : fail(source, "No worldwide scenario could start.");
    }

    /**
     * Sends only to the command's source, styled yellow, and returns 1 as the success count used
     * by every admin leaf.
     */
    private static int report(CommandSourceStack source, String message) {
        source.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Red message and result 0. It uses a plain system message rather than sendFailure, so it is
     * styled like `report` apart from the colour.
     */
    private static int fail(CommandSourceStack source, String message) {
        source.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
