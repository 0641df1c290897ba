// Stand-in for Minecraft's Commands, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

/** The server's dispatcher; a typed line goes through CommandEvent, then runs, and errors reach the source in red. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the server's own commands: /gamerule, one literal per known rule that answers or sets its value, and /xp add. */
    public Commands() {
        // Only /gamerule and /xp add exist in this stub, while Minecraft's constructor registers
        // every vanilla command.
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(source -> source.hasPermission(2));
        GameRules.types().forEach((key, type) -> gamerule.then(literal(key.getId())
                .executes(context -> gameRule(context, key, false))
                .then(type.createArgument("value").executes(context -> gameRule(context, key, true)))));
        dispatcher.register(gamerule);
        dispatcher.register(literal("xp").requires(source -> source.hasPermission(2)).then(literal("add")
                .then(argument("targets", EntityArgument.players()).then(argument("amount", IntegerArgumentType.integer())
                        .executes(context -> addExperience(context, false))
                        .then(literal("points").executes(context -> addExperience(context, false)))
                        .then(literal("levels").executes(context -> addExperience(context, true)))))));
    }

    private static int addExperience(CommandContext<CommandSourceStack> context, boolean levels) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        for (ServerPlayer target : targets) {
            if (levels) target.giveExperienceLevels(amount);
            else target.giveExperiencePoints(amount);
        }
        String what = amount + " experience " + (levels ? "levels" : "points");
        context.getSource().sendSuccess(() -> Component.literal(targets.size() == 1
                ? "Gave " + what + " to " + targets.iterator().next().getScoreboardName()
                : "Gave " + what + " to " + targets.size() + " players"), true);
        return targets.size();
    }

    private static <T extends GameRules.Value<T>> int gameRule(CommandContext<CommandSourceStack> context, GameRules.Key<T> key, boolean set) {
        T rule = context.getSource().getServer().getGameRules().getRule(key);
        if (set) rule.setFromArgument(context, "value");
        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId()
                + (set ? " is now set to: " : " is currently set to: ") + rule.serialize()), set);
        // Always 1 in this stub; Minecraft returns the rule's command result, which is the value
        // of a number rule and 1 or 0 for a true/false rule.
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        if (event.isCanceled()) return;
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        try {
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) {
                source.sendFailure(Component.literal(e.getContext()).withStyle(ChatFormatting.ITALIC));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }
}
