/*
 * Registers the /jeremistensura command tree for player Constellations and routes each leaf to a
 * handler. Each handler checks sponsor rights, reports through chat and returns 1 on success or 0
 * on failure. Most handlers run as the calling player via run, which fails the command when the
 * source is not a player. Two hooks are not tied to commands. consumeDeathGuard spends a one-shot
 * flag in the player's constellation data. tick warns a sponsor about low-health incarnations and
 * records incarnations that reach a million EP.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /jeremistensura constellation ..., incarnation &lt;player&gt; contract end, and the player Constellation's upkeep. */
public final class ConstellationCommand {
    /**
     * Key of the boolean flag in the player's constellation data that consumeDeathGuard reads and
     * removes.
     */
    public static final String PD_DEATH_GUARD = "JeremisConstellationDeathGuard";

    private ConstellationCommand() {
    }

    /**
     * Command body that receives the already-resolved calling player and may throw a command
     * syntax error, for example when an argument names no valid player.
     */
    interface PlayerAction {
        int run(ServerPlayer player, CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    /**
     * getPlayerOrException throws before the action runs when the source is not a player, so
     * actions never receive a null caller.
     */
    static Command<CommandSourceStack> run(PlayerAction action) {
        return context -> action.run(context.getSource().getPlayerOrException(), context);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The constellation subcommands act on the caller, and incarnation <player> contract end
        // sits outside that branch. admin constellation remove needs permission level 2 and is the
        // only leaf not wrapped in run, so a non-player source can use it.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("constellation")
                        .then(Commands.literal("status").executes(run((player, context) -> constellationStatus(player))))
                        .then(Commands.literal("pvp").then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(run((player, context) -> {
                                    ConstellationRules.setSameConstellationPvp(player, BoolArgumentType.getBool(context, "enabled"));
                                    return 1;
                                }))))
                        .then(incarnationAction("choose", ConstellationCommand::chooseIncarnation))
                        .then(incarnationAction("quest", ConstellationCommand::openScenarioMenu))
                        .then(incarnationAction("project", ProjectionManager::start))
                        .then(incarnationAction("manifest", ProjectionManager::manifest))
                        .then(incarnationAction("observe", ObservationManager::start))
                        .then(Commands.literal("return").executes(run((player, context) -> returnFromVessel(player))))
                        .then(Commands.literal("title").then(Commands.argument("title", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    // Copied into a new list so that appending the literal none
                                    // leaves the collection from ConstellationData untouched.
                                    List<String> titles = new ArrayList<>(ConstellationData.titles(context.getSource().getPlayerOrException()));
                                    titles.add("none");
                                    return SharedSuggestionProvider.suggest(titles, builder);
                                })
                                .executes(run((player, context) -> displayTitle(player, StringArgumentType.getString(context, "title"))))))
                        .then(Commands.literal("incarnation").then(Commands.literal("npc").then(Commands.literal("bestow_unique")
                                .then(Commands.argument("npc", EntityArgument.entity())
                                        .then(Commands.argument("unique_id", ResourceLocationArgument.id())
                                                .executes(run((player, context) -> bestowUnique(player,
                                                        EntityArgument.getEntity(context, "npc"),
                                                        ResourceLocationArgument.getId(context, "unique_id"))))))))))
                .then(Commands.literal("incarnation").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("contract").then(Commands.literal("end").executes(run((player, context) ->
                                endContract(player, EntityArgument.getPlayer(context, "player"))))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("constellation").then(Commands.literal("remove")
                                .then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                                    ServerPlayer target = EntityArgument.getPlayer(context, "player");
                                    // A result of 0 when nothing was removed lets command chains
                                    // see the failure.
                                    boolean removed = RegressorCommand.removePermanentContractAdmin(target);
                                    context.getSource().sendSystemMessage(Component.literal(removed
                                            ? "Removed " + target.getGameProfile().getName() + "'s permanent Constellation contract."
                                            : "That player has no permanent Constellation contract.")
                                            .withStyle(removed ? ChatFormatting.YELLOW : ChatFormatting.RED));
                                    return removed ? 1 : 0;
                                }))))));
    }

    /**
     * Builds <name> <player>, whose action receives the caller first and the target second. The
     * leaf always reports 1, so any refusal shows only through the action's own messages.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> incarnationAction(String name, BiConsumer<ServerPlayer, ServerPlayer> action) {
        return Commands.literal(name).then(Commands.argument("player", EntityArgument.player())
                .executes(run((player, context) -> {
                    action.accept(player, EntityArgument.getPlayer(context, "player"));
                    return 1;
                })));
    }

    /**
     * Prints the caller's grade, incarnation count against the cap, rounded probability and faith,
     * quest tallies, titles and Chosen. The Chosen line falls back to the raw UUID when that
     * player is not online.
     */
    public static int constellationStatus(ServerPlayer player) {
        UUID chosen = ConstellationData.chosen(player);
        ServerPlayer chosenPlayer = chosen == null ? null : player.getServer().getPlayerList().getPlayer(chosen);
        player.sendSystemMessage(Component.literal("[Player Constellation]").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Grade: " + RegressorCommand.constellationGradeName(player)
                + " (unlocked: " + RegressorCommand.unlockedConstellationGradeName(player) + ")"));
        player.sendSystemMessage(Component.literal("Incarnations: " + ConstellationData.incarnations(player).size()
                + " / " + RegressorCommand.maximumIncarnations(player)));
        player.sendSystemMessage(Component.literal("Probability: " + Math.round(ConstellationData.probability(player))
                + ", Faith: " + Math.round(ConstellationData.faith(player))));
        player.sendSystemMessage(Component.literal("Quests: " + ConstellationData.completedQuests(player) + " completed, "
                + ConstellationData.failedQuests(player) + " failed"));
        player.sendSystemMessage(Component.literal("Titles: " + (ConstellationData.titles(player).isEmpty() ? "none"
                : String.join(", ", ConstellationData.titles(player)))));
        player.sendSystemMessage(Component.literal("Chosen: " + (chosen == null ? "none"
                : chosenPlayer == null ? chosen.toString() : chosenPlayer.getGameProfile().getName()))
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Refusals are checked in order: the target must be the caller's incarnation, scenarios must
     * be enabled, and config must allow personal scenarios. The requireEnabled branch writes no
     * message of its own here.
     */
    public static int openScenarioMenu(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your Incarnation.");
        if (!ScenarioRules.requireEnabled(sponsor)) return 0;
        if (!FeatureConfig.personalScenariosEnabled()) return fail(sponsor, "Personal scenarios are disabled by server config.");
        ScenarioTensuraMenus.open(sponsor, target);
        return 1;
    }

    /**
     * Only the target's sponsor can mark them, and both sides get a gold notice on success.
     */
    public static int chooseIncarnation(ServerPlayer sponsor, ServerPlayer target) {
        if (!RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, "That player is not your Incarnation.");
        ConstellationData.choose(sponsor, target.getUUID());
        sponsor.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " is now your Chosen Incarnation.")
                .withStyle(ChatFormatting.GOLD));
        target.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " has marked you as Chosen.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns 1 when the permanent contract was ended, and otherwise tells the sponsor the target
     * is not bound to them.
     */
    public static int endContract(ServerPlayer sponsor, ServerPlayer target) {
        return RegressorCommand.endPermanentContractAsSponsor(sponsor, target) ? 1
                : fail(sponsor, target.getGameProfile().getName() + " is not bound to you by a permanent contract.");
    }

    /** The one-time guard a manifestation places on an incarnation: it survives at 1 HP with brief protection. */
    public static boolean consumeDeathGuard(ServerPlayer player) {
        // Returns false with no side effects when the flag is absent. Otherwise the flag is
        // removed and saved before healing, so a second call finds nothing.
        CompoundTag data = ConstellationData.data(player);
        if (!data.getBoolean(PD_DEATH_GUARD)) return false;
        data.remove(PD_DEATH_GUARD);
        ConstellationData.save(player, data);
        // Sets health to exactly 1 rather than adding to the current value.
        player.setHealth(1.0F);
        // Resistance amplifier 4 is level V for 60 ticks, about three seconds, and level V cancels
        // ordinary damage in vanilla.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4));
        player.sendSystemMessage(Component.literal("Your Constellation's guard shattered in your place.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The fatal survival is credited only when a permanent sponsor exists and is online. A
        // null from the player list leaves the Optional empty.
        RegressorCommand.permanentSponsorOf(player).map(id -> player.getServer().getPlayerList().getPlayer(id))
                .ifPresent(ConstellationData::recordFatalSurvival);
        return true;
    }

    /**
     * Checks only online incarnations and skips offline ones. A single last-warning timestamp is
     * shared by all of a sponsor's incarnations, so at most one danger warning goes out per 600
     * ticks (30 seconds), even when several are low. The warning fires below a quarter of max
     * health, for example under 5 HP at 20 max.
     */
    public static void tick(ServerPlayer sponsor) {
        long now = sponsor.level().getGameTime();
        for (UUID id : ConstellationData.incarnations(sponsor)) {
            ServerPlayer incarnation = sponsor.getServer().getPlayerList().getPlayer(id);
            if (incarnation == null) continue;
            CompoundTag data = ConstellationData.data(sponsor);
            if (incarnation.getHealth() < incarnation.getMaxHealth() * 0.25F
                    && now - data.getLong(ConstellationData.PD_LAST_HP_WARNING) >= 600L) {
                data.putLong(ConstellationData.PD_LAST_HP_WARNING, now);
                ConstellationData.save(sponsor, data);
                sponsor.sendSystemMessage(Component.literal("Your Incarnation " + incarnation.getGameProfile().getName()
                        + " is in danger (" + Math.round(incarnation.getHealth()) + " HP).").withStyle(ChatFormatting.RED));
            }
            // The million-EP record is a string searched for the UUID text, so each incarnation is
            // recorded once, and titles are re-evaluated only when a new one is added.
            if (TensuraStorages.getExistenceFrom(incarnation).getEP() >= 1_000_000.0
                    && !data.getString(ConstellationData.PD_MILLION_EP_INCARNATIONS).contains(id.toString())) {
                ConstellationData.recordMillionEpIncarnation(sponsor, id);
                ConstellationData.evaluateTitles(sponsor);
            }
        }
    }

    /**
     * Projection is checked first, so it wins when both projection and observation are active.
     */
    private static int returnFromVessel(ServerPlayer player) {
        if (ProjectionManager.isActive(player)) ProjectionManager.returnSafely(player);
        else if (ObservationManager.isActive(player)) ObservationManager.returnNow(player);
        else return fail(player, "You are not projecting or observing.");
        return 1;
    }

    /**
     * The success message shows none for any casing of none, and otherwise the title as typed.
     */
    private static int displayTitle(ServerPlayer player, String title) {
        if (!ConstellationData.displayTitle(player, title)) return fail(player, "You have not unlocked that title.");
        player.sendSystemMessage(Component.literal("Displayed title: " + (title.equalsIgnoreCase("none") ? "none" : title))
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Requires a Narrative-or-higher caller and an NPC Incarnation target. An ability already
     * bestowed is refused before grantBestowedUnique is tried. On success the message reports the
     * NPC's new bestowed count.
     */
    private static int bestowUnique(ServerPlayer sponsor, Entity entity, ResourceLocation id) {
        if (!RegressorCommand.isNarrativeOrHigher(sponsor)) return fail(sponsor, "Only Narrative or Myth Constellations can bestow on NPC Incarnations.");
        if (!(entity instanceof NpcIncarnationEntity npc)) return fail(sponsor, "That entity is not an NPC Incarnation.");
        if (npc.hasBestowedUnique(id) || !npc.grantBestowedUnique(sponsor, id)) return fail(sponsor, "That ability could not be bestowed.");
        sponsor.sendSystemMessage(Component.literal("Bestowed " + id + " on " + npc.getName().getString() + " ("
                + npc.bestowedUniqueCount() + " bestowed).").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Sends the message in red chat and always returns 0, so handlers can return its result
     * directly.
     */
    static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
