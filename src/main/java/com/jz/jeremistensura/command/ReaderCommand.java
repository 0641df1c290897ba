/*
 * Adds operator `reader cc` and `oldest cc` subtrees that read or change a player's Character
 * Comprehension of a living entity. It also adds an admin `probability` subtree for
 * ConstellationData and a player-level `obtain` command that prints evolution checklists.
 * Comprehension and probability share one pattern: `set` writes then re-reads, `add` writes, and
 * `get` only reads. The rounded value is reported, broadcast only for changes, and returned
 * clamped to at least 1. `obtain` delegates to EvolutionProgress.show and handles its -2 signal by
 * building the Reader → The Oldest Dream checklist here, printing each condition through `line`.
 */
package com.jz.jeremistensura.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /jeremistensura reader cc} and {@code oldest cc} (Character Comprehension), {@code admin probability}
 * and {@code obtain <skill>} (evolution checklists).
 */
public final class ReaderCommand {
    private ReaderCommand() {
    }

    /**
     * Registers the reader, oldest, obtain and admin branches on the shared root. `obtain` has no
     * permission requirement, while `admin` requires level 2.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("reader").then(ccTree(false)))
                .then(Commands.literal("oldest").then(ccTree(true)))
                .then(Commands.literal("obtain")
                        .then(Commands.argument("skill", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(obtainSuggestions(), builder))
                                .executes(ctx -> obtain(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "skill")))))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("probability")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("get").executes(ctx -> probability(ctx, "get")))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> probability(ctx, "set"))))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                        .executes(ctx -> probability(ctx, "add"))))))));
    }

    /**
     * Shared by `reader` and `oldest`; the flag only changes which skill instance is looked up.
     * The level-2 requirement sits on `cc` itself because the parent literals have none. As with
     * probability, `set` needs an amount of at least 0 and `add` takes any sign.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> ccTree(boolean oldest) {
        return Commands.literal("cc")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("get")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .executes(ctx -> comprehension(ctx, "get", oldest))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                .executes(ctx -> comprehension(ctx, "set", oldest)))))
                        .then(Commands.literal("add")
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> comprehension(ctx, "add", oldest))))));
    }

    /**
     * Resolves the player, the target and the skill instance, then applies the operation and
     * reports the rounded CC.
     */
    private static int comprehension(CommandContext<CommandSourceStack> ctx, String operation, boolean oldest)
            throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Entity target = EntityArgument.getEntity(ctx, "target");
        // Rejects non-living entities and dead ones before any skill lookup, so the ReaderSkill
        // methods only receive a living target.
        if (!(target instanceof LivingEntity living) || !living.isAlive()) {
            source.sendFailure(Component.literal("Character Comprehension targets must be loaded living entities."));
            return 0;
        }
        // The `oldest` path looks only for The Oldest Dream. The other path defers to
        // ReaderSkill.getReaderLike, and either way an empty result ends the command with result
        // 0.
        Optional<ManasSkillInstance> reader = oldest
                ? SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get()) : ReaderSkill.getReaderLike(player);
        if (reader.isEmpty()) {
            source.sendFailure(Component.literal(player.getGameProfile().getName()
                    + (oldest ? " does not have The Oldest Dream." : " has neither Reader nor The Oldest Dream.")));
            return 0;
        }
        // `set` writes and then re-reads, so the report shows the stored value. `add` uses the
        // value returned by addComprehension. "get", and any other string, only reads.
        double value = switch (operation) {
            case "set" -> {
                ReaderSkill.setComprehension(reader.get(), living, DoubleArgumentType.getDouble(ctx, "amount"));
                yield ReaderSkill.getComprehension(reader.get(), living);
            }
            case "add" -> ReaderSkill.addComprehension(reader.get(), living, DoubleArgumentType.getDouble(ctx, "amount"));
            default -> ReaderSkill.getComprehension(reader.get(), living);
        };
        String text = player.getGameProfile().getName() + "'s Character Comprehension of "
                + living.getName().getString() + ": " + Math.round(value) + " CC";
        // The second argument broadcasts to operators only when something changed; `get` stays
        // private to the source.
        source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.AQUA), !operation.equals("get"));
        // Rounds to a long and forces at least 1, so even 0 CC counts as success; it is capped at
        // Integer.MAX_VALUE. For example, 0.4 rounds to 0 and returns 1, while 3e10 returns
        // 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(value)));
    }

    /**
     * `set` goes through setProbability and `add` through addProbabilityRaw. All three operations
     * then read the probability back for the report and the result.
     */
    private static int probability(CommandContext<CommandSourceStack> ctx, String operation) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        if (operation.equals("set")) {
            ConstellationData.setProbability(player, DoubleArgumentType.getDouble(ctx, "amount"));
        } else if (operation.equals("add")) {
            ConstellationData.addProbabilityRaw(player, DoubleArgumentType.getDouble(ctx, "amount"));
        }
        double value = ConstellationData.probability(player);
        ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " has "
                + Math.round(value) + " Probability.").withStyle(ChatFormatting.GOLD), !operation.equals("get"));
        // Same clamp as comprehension: at least 1, at most Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(value)));
    }

    /**
     * Rebuilt on every suggestion request from the two fixed entries plus the path of every
     * registered skill in the "jeremis_tensura" namespace.
     */
    private static List<String> obtainSuggestions() {
        List<String> names = new ArrayList<>(List.of("observer", "survivor"));
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (id.getNamespace().equals("jeremis_tensura")) {
                names.add(id.getPath());
            }
        }
        return names;
    }

    /**
     * Only -1 and -2 are special results from EvolutionProgress.show: -2 switches to the local
     * checklist and -1 means the name was not recognised. Any other value is returned as the
     * command result unchanged.
     */
    private static int obtain(ServerPlayer player, String skill) {
        int result = EvolutionProgress.show(player, skill);
        if (result == -2) {
            return readerToOldestDream(player);
        }
        if (result == -1) {
            player.sendSystemMessage(Component.literal("Unknown skill: " + skill).withStyle(ChatFormatting.RED));
            return 0;
        }
        return result;
    }

    /**
     * Prints a checklist of every condition and returns 1 only when all pass. It only reports
     * progress; the message says the normal evolution check performs the evolution.
     */
    private static int readerToOldestDream(ServerPlayer player) {
        String title = "Reader → The Oldest Dream";
        player.sendSystemMessage(Component.literal(title + " — evolution progress").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Owning the target skill short-circuits the checklist with a single completed line and
        // result 1.
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent()) {
            line(player, "Evolution already obtained", true, "The Oldest Dream possessed");
            return 1;
        }
        Optional<ManasSkillInstance> reader = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.READER.get());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double ep = EnergyHelper.getMaxEP(player);
        // True only when none of the four Demon Lord or Hero flags is set.
        boolean noStatus = !existence.isDemonLordSeed() && !existence.isHeroEgg()
                && !existence.isTrueDemonLord() && !existence.isTrueHero();
        ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
        // A null unique storage counts as claimed, so that condition fails rather than throwing.
        boolean unclaimed = unique != null && !unique.hasSkill(TheOldestDreamSkill.ID);
        // The single `&` evaluates every `line` call, so all conditions print even after one
        // fails; `&&` would hide the later ones. Mastery shows as rounded current over maximum, or
        // "skill not possessed".
        boolean ready = line(player, "Possess Reader", reader.isPresent(), reader.isPresent() ? "possessed" : "not possessed")
                & line(player, "Master Reader", reader.isPresent() && reader.get().isMastered(player),
                        reader.map(value -> Math.round(value.getMastery()) + "/" + value.getMaxMastery()).orElse("skill not possessed"))
                & line(player, "Reach 30,000,000 EP", ep >= 30_000_000.0D, Math.round(ep) + "/30000000")
                & line(player, "Hold 10,000,000 MP (consumed)", existence.getMagicule() >= 10_000_000.0D,
                        Math.round(existence.getMagicule()) + "/10000000")
                & line(player, "No Demon Lord Seed, Hero Egg or True status", noStatus, noStatus ? "complete" : "incomplete")
                & line(player, "The Oldest Dream unclaimed in this world", unclaimed, unclaimed ? "unclaimed" : "claimed")
                & line(player, "Paid Service active", PaidServiceManager.isActive(player),
                        PaidServiceManager.isActive(player) ? "active" : "inactive");
        // Gold summary when every condition passed, grey hint otherwise.
        player.sendSystemMessage(Component.literal(ready
                ? "All conditions are complete. The normal evolution check can now commit the evolution."
                : "Unfinished conditions are shown in red above.").withStyle(ready ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return ready ? 1 : 0;
    }

    /**
     * Prints one green or red condition line and returns `complete` so the calls can be chained
     * with `&`.
     */
    private static boolean line(ServerPlayer player, String label, boolean complete, String detail) {
        player.sendSystemMessage(Component.literal((complete ? "[Complete] " : "[Incomplete] ") + label + " (" + detail + ")")
                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.RED));
        return complete;
    }
}
