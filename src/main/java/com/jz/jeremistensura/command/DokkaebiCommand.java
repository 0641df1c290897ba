/*
 * Registers /jeremistensura dokkaebi. With no arguments it opens a menu. Its subcommands start a
 * hosted scenario, invite players to one at a given grade, or print the caller's hosting record.
 * Both start and invite pass the same allowed gate before HostingConfig builds the scenario, and a
 * missing selection argument becomes the word random. Failures show on the action bar and return
 * 0.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.gui.StarStreamMenus;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /jeremistensura dokkaebi: hosted scenario start and invitations, and the hosting record. */
public final class DokkaebiCommand {
    private DokkaebiCommand() {
    }

    /**
     * Grade and selection are single words, suggested from the lower-case Difficulty names and
     * from the configured admin selections. Suggestions do not limit what may be typed, so allowed
     * has to reject unknown grades.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("dokkaebi")
                        .executes(ctx -> {
                            StarStreamMenus.openDokkaebi(ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("start").then(grade()
                                        .executes(ctx -> start(ctx, "random"))
                                        .then(selection().executes(ctx -> start(ctx, StringArgumentType.getString(ctx, "selection"))))))
                                .then(Commands.literal("invite").then(Commands.argument("players", EntityArgument.players())
                                        .then(grade()
                                                .executes(ctx -> invite(ctx, "random"))
                                                .then(selection().executes(ctx -> invite(ctx, StringArgumentType.getString(ctx, "selection"))))))))
                        .then(Commands.literal("hosted").executes(ctx -> hosted(ctx.getSource().getPlayerOrException())))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> grade() {
        return Commands.argument("grade", StringArgumentType.word()).suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                Arrays.stream(Scenario.Difficulty.values()).map(value -> value.name().toLowerCase(Locale.ROOT)), builder));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> selection() {
        return Commands.argument("selection", StringArgumentType.word()).suggests((ctx, builder) ->
                SharedSuggestionProvider.suggest(HostingConfig.adminScenarioSelections(), builder));
    }

    private static int start(CommandContext<CommandSourceStack> ctx, String selection) throws CommandSyntaxException {
        ServerPlayer host = ctx.getSource().getPlayerOrException();
        String grade = StringArgumentType.getString(ctx, "grade");
        // Once the checks pass, the command result is whatever startDokkaebiScenario returns.
        return allowed(host, grade, selection) ? HostingConfig.startDokkaebiScenario(host, grade, selection) : 0;
    }

    private static int invite(CommandContext<CommandSourceStack> ctx, String selection) throws CommandSyntaxException {
        ServerPlayer host = ctx.getSource().getPlayerOrException();
        String grade = StringArgumentType.getString(ctx, "grade");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "players");
        // The gate runs once for the host, not once per target.
        if (!allowed(host, grade, selection)) return 0;
        int offered = 0;
        for (ServerPlayer target : targets) {
            Scenario scenario = HostingConfig.createDokkaebiScenario(host, target, grade, selection);
            // A null scenario aborts the whole loop with a failure. Targets already offered keep
            // their offers, and the summary message is not sent.
            if (scenario == null) return fail(host, "No hosted scenario matches '" + selection + "'.");
            // A target counts only when offer returns a positive result; three targets with one
            // refused give 2.
            offered += ScenarioManager.offer(host, target, scenario) > 0 ? 1 : 0;
        }
        // The count is both the summary figure and the command result, so the command returns 0
        // when no offer went through.
        int count = offered;
        host.sendSystemMessage(Component.literal("Offered a Dokkaebi-hosted scenario to " + count + " player(s).")
                .withStyle(ChatFormatting.GOLD));
        return count;
    }

    private static boolean allowed(ServerPlayer host, String grade, String selection) {
        // Checks run in order and stop at the first refusal: active paid service, scenarios
        // enabled, Dokkaebi stage, known grade, grade within the host's rank, then the
        // custom-preset game rule. fail always returns 0, so comparing it with > 0 turns each
        // refusal into false.
        if (!PaidServiceManager.requireActive(host, "Dokkaebi scenario authority") || !ScenarioRules.requireEnabled(host)) return false;
        if (DokkaebiRace.currentStage(host) == null) return fail(host, "Only a Dokkaebi can host scenarios.") > 0;
        Scenario.Difficulty difficulty = HostingConfig.difficulty(grade).orElse(null);
        if (difficulty == null) return fail(host, "Unknown scenario grade: " + grade) > 0;
        // Grades are compared by numeric level, so a host whose maximum is 2 is refused a level-3
        // grade.
        if (difficulty.level > DokkaebiRace.maximumScenarioGrade(host)) {
            return fail(host, "Your Dokkaebi evolution rank cannot host " + difficulty.display() + ".") > 0;
        }
        // Only selections that customScenario recognises need the dokkaebiUseCustom game rule; all
        // other selections skip this check.
        if (HostingConfig.customScenario(selection).isPresent()
                && !host.getServer().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
            return fail(host, "Custom presets need /gamerule dokkaebiUseCustom true.") > 0;
        }
        return true;
    }

    private static int hosted(ServerPlayer player) {
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(player);
        if (stage == null) return fail(player, "Only a Dokkaebi hosts scenarios.");
        // A required count of 0 or less leaves out the progress part. Otherwise it shows hosted
        // over required, such as 4/10.
        int required = DokkaebiRace.requiredHostedForNext(player);
        player.sendSystemMessage(Component.literal("Hosted scenarios: " + DokkaebiRace.hostedScenarios(player)
                + " successful • " + DokkaebiRace.failedHostedScenarios(player) + " failed • stage " + stage.name().toLowerCase(Locale.ROOT)
                + (required > 0 ? " • " + DokkaebiRace.hostedScenarios(player) + "/" + required + " toward the next evolution" : ""))
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Unlike the chat-based fail in ConstellationCommand, this one puts the message on the action
     * bar.
     */
    private static int fail(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return 0;
    }
}
