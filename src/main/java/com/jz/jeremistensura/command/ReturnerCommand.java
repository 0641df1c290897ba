/*
 * Registers the player `returner` subtree (status, vault, cell, return, locate) and a permission-2
 * `admin returner` subtree, each leaf forwarding to ReturnerManager. Admin leaves that return a
 * boolean go through `reply`, which turns true into a broadcast success message and false into a
 * generic failure. `regeneratecell` must be issued twice for the same target within 30 seconds.
 * Pending confirmations are kept in a static map keyed by the source's text name. `run` adapts
 * void manager calls to a result of 1.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ReturnerCommand {
    /**
     * Only feeds suggestions for `completeobjective`. Any single word is accepted, and
     * adminCompleteObjective decides whether it is valid.
     */
    private static final List<String> OBJECTIVES = List.of("establish", "ep", "greater", "library", "ash", "silence",
            "chains", "citadel", "boss", "return");
    /**
     * Confirmation window in milliseconds; it matches the "30 seconds" in the prompt text.
     */
    private static final long CONFIRM_MILLIS = 30_000L;
    /**
     * One pending confirmation per source text name, shared by all callers on the server thread.
     * An entry stays until that source confirms or replaces it.
     */
    private static final Map<String, PendingRegeneration> PENDING_REGENERATIONS = new HashMap<>();

    /**
     * The player whose cell would be wiped, and the wall-clock millisecond after which the
     * confirmation lapses.
     */
    private record PendingRegeneration(UUID target, long expiresAt) {
    }

    private ReturnerCommand() {
    }

    /**
     * A bare `returner` behaves like `status`. `return` maps the manager's boolean to 1 or 0,
     * while `locate` returns the manager's int directly. `enter` passes both the executing player
     * and the chosen player to adminEnter. Permission level 2 is checked on both `admin` and
     * `returner`.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("returner")
                        .executes(ctx -> run(() -> ReturnerManager.commandStatus(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("status")
                                .executes(ctx -> run(() -> ReturnerManager.commandStatus(ctx.getSource().getPlayerOrException()))))
                        .then(Commands.literal("vault")
                                .executes(ctx -> run(() -> ReturnerManager.commandVault(ctx.getSource().getPlayerOrException()))))
                        .then(Commands.literal("cell")
                                .executes(ctx -> run(() -> ReturnerManager.commandCell(ctx.getSource().getPlayerOrException()))))
                        .then(Commands.literal("return")
                                .executes(ctx -> ReturnerManager.commandReturn(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                        .then(Commands.literal("locate")
                                .executes(ctx -> ReturnerManager.locateDemonLord(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("returner").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("enter").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> reply(ctx, ReturnerManager.adminEnter(
                                                ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")),
                                                "Entered the Returner cell."))))
                                .then(Commands.literal("leave")
                                        .executes(ctx -> reply(ctx, ReturnerManager.adminLeave(ctx.getSource().getPlayerOrException()),
                                                "Left the Returner world.")))
                                .then(Commands.literal("regeneratecell").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ReturnerCommand::regenerateCell)))
                                .then(Commands.literal("setphase").then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("phase", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        Arrays.stream(ReturnerData.Phase.values())
                                                                .map(phase -> phase.name().toLowerCase(Locale.ROOT)), builder))
                                                .executes(ctx -> reply(ctx, ReturnerManager.adminSetPhase(
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "phase")), "Returner phase set.")))))
                                .then(Commands.literal("breakseal").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> reply(ctx, ReturnerManager.breakSeal(
                                                EntityArgument.getPlayer(ctx, "player"), 1), "Seal broken."))
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                .executes(ctx -> reply(ctx, ReturnerManager.breakSeal(
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "amount")), "Seals broken.")))))
                                .then(Commands.literal("resetseals").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> reply(ctx, ReturnerManager.adminResetSeals(
                                                EntityArgument.getPlayer(ctx, "player")), "Seals reset."))))
                                .then(Commands.literal("spawndemonlord").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> reply(ctx, ReturnerManager.adminSpawnDemonLord(
                                                EntityArgument.getPlayer(ctx, "player")), "Demon Lord spawned."))))
                                .then(Commands.literal("completeobjective").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> reply(ctx, ReturnerManager.adminCompleteAllObjectives(
                                                EntityArgument.getPlayer(ctx, "player")), "All objectives completed."))
                                        .then(Commands.argument("objective", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(OBJECTIVES, builder))
                                                .executes(ctx -> reply(ctx, ReturnerManager.adminCompleteObjective(
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "objective")), "Objective completed.")))))
                                .then(Commands.literal("repairvault").then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            // The manager returns how many abilities survived the
                                            // repair. The command always broadcasts that count and
                                            // returns 1.
                                            int kept = ReturnerManager.adminRepairVault(EntityArgument.getPlayer(ctx, "player"));
                                            ctx.getSource().sendSuccess(() -> Component.literal("Vault repaired; " + kept + " abilities kept."), true);
                                            return 1;
                                        }))))));
    }

    /**
     * Runs a void action and reports success with 1. Exceptions such as a non-player source
     * propagate to Brigadier instead.
     */
    private static int run(CommandAction action) throws CommandSyntaxException {
        action.run();
        return 1;
    }

    /**
     * Maps a manager boolean to a broadcast success message with result 1, or a fixed failure
     * message with result 0.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, boolean ok, String success) {
        if (ok) {
            ctx.getSource().sendSuccess(() -> Component.literal(success), true);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Returner command failed."));
        return 0;
    }

    /**
     * Two-step confirmation. The first call, a call naming a different target, or a call after
     * expiry stores a new pending entry and returns 0 without acting. For example, a call at
     * t=1000 stores expiresAt 31000; a repeat at 20000 confirms, while one at 32000 starts over.
     * Because the test is `<`, a repeat at exactly 31000 still confirms.
     */
    private static int regenerateCell(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String key = ctx.getSource().getTextName();
        long now = System.currentTimeMillis();
        PendingRegeneration pending = PENDING_REGENERATIONS.get(key);
        if (pending == null || !pending.target().equals(target.getUUID()) || pending.expiresAt() < now) {
            PENDING_REGENERATIONS.put(key, new PendingRegeneration(target.getUUID(), now + CONFIRM_MILLIS));
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "This wipes " + target.getGameProfile().getName() + "'s cell. Repeat within 30 seconds to confirm."), false);
            return 0;
        }
        // Cleared before regenerating, so a third repeat asks for confirmation again instead of
        // wiping the cell a second time.
        PENDING_REGENERATIONS.remove(key);
        return reply(ctx, ReturnerManager.adminRegenerateCell(target), "Returner cell regenerated.");
    }

    /**
     * Lets `run` take lambdas that throw CommandSyntaxException from getPlayerOrException, which a
     * plain Runnable could not.
     */
    @FunctionalInterface
    private interface CommandAction {
        void run() throws CommandSyntaxException;
    }
}
