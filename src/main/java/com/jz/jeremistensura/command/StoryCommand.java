/*
 * Registers the /jeremistensura command tree and carries out its story actions on a target
 * player's PlayerStoryData. A player-facing story node opens the archive menu, while an admin
 * branch, gated at permission level 2, sends each subcommand to a private handler or an inline
 * lambda. Handlers read their arguments back by the names given in the shared builders, then edit
 * and save the data. They then ask StoryEffectManager to reapply or clear effects so the effects
 * match the new state. Every path replies through ok or fail, which also supply the Brigadier
 * result of 1 or 0.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryRegistry;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public final class StoryCommand {
    private StoryCommand() {
    }

    /**
     * Subscribed to the command registration event. Each handler reads arguments by the names its
     * branch declares above it, so in setprogress the player, story, objective and amount
     * arguments must keep that nesting order.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 is required on both the admin literal and its story literal. The
        // argument floors differ: setprogress and fragments set accept 0, fragments add starts at
        // 1, and authority points accept 0.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("story").executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException for sources that are
                    // not players, such as the console, so Brigadier reports an error instead of
                    // opening a menu.
                    StoryArchiveMenus.open(ctx.getSource().getPlayerOrException(), "overview");
                    return 1;
                }))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("story").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("complete").then(player().then(story().executes(StoryCommand::complete))))
                                .then(Commands.literal("reset").then(player().then(story().executes(StoryCommand::reset))))
                                .then(Commands.literal("resetall").then(player().executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    // Stored story data is wiped first, then
                                    // StoryEffectManager.clear removes the target's story effects.
                                    // No StoryRegistry lookup happens on this path.
                                    PlayerStoryData.resetAll(target);
                                    StoryEffectManager.clear(target);
                                    return ok(ctx, "Reset every story of " + target.getGameProfile().getName() + ".");
                                })))
                                .then(Commands.literal("setprogress").then(player().then(story()
                                        .then(Commands.argument("objective", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        StoryRegistry.get(ResourceLocationArgument.getId(ctx, "story"))
                                                                .map(story -> story.objectives().stream().map(StoryObjective::key))
                                                                .orElseGet(Stream::empty), builder))
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                        .executes(StoryCommand::setProgress))))))
                                .then(Commands.literal("fragments")
                                        .then(Commands.literal("add").then(player().then(story()
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                        .executes(StoryCommand::addFragments)))))
                                        .then(Commands.literal("set").then(player()
                                                .then(Commands.argument("category", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                Arrays.stream(StoryCategory.values()).map(StoryCategory::id), builder))
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                                .executes(StoryCommand::setFragments))))))
                                .then(Commands.literal("giantstory").then(Commands.literal("grant").then(player().then(giant()
                                        .executes(ctx -> StoryManager.adminAwaken(EntityArgument.getPlayer(ctx, "player"),
                                                ResourceLocationArgument.getId(ctx, "giant"))
                                                ? ok(ctx, "Giant Story awakened.") : fail(ctx, "That Giant Story could not be awakened."))))))
                                .then(Commands.literal("authority").then(Commands.literal("set").then(player().then(giant()
                                        .then(Commands.argument("points", IntegerArgumentType.integer(0))
                                                .executes(StoryCommand::setAuthority))))))
                                .then(Commands.literal("conflict").then(Commands.literal("start").then(player()
                                        .then(Commands.argument("opponent", EntityArgument.player())
                                                .executes(ctx -> StoryConflictManager.adminStart(EntityArgument.getPlayer(ctx, "player"),
                                                        EntityArgument.getPlayer(ctx, "opponent")) == 1
                                                        ? ok(ctx, "Story Conflict started.")
                                                        : fail(ctx, "Both players need opposed, awakened and equipped Giant Stories.")))))))));
    }

    /**
     * Returns a fresh argument builder on every call, so each branch gets its own player node.
     * Handlers fetch that node with EntityArgument.getPlayer under the name player.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> player() {
        return Commands.argument("player", EntityArgument.player());
    }

    /**
     * Suggests every registered story id, but the parser accepts any resource location, so
     * unregistered ids still reach the handlers, which check them through story(ctx).
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> story() {
        return Commands.argument("story", ResourceLocationArgument.id()).suggests((ctx, builder) ->
                SharedSuggestionProvider.suggestResource(StoryRegistry.all().stream().map(StoryDefinition::id), builder));
    }

    /**
     * Same pattern for Giant Stories. The giant id is not checked against GiantStoryRegistry here
     * before grant or authority set runs.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> giant() {
        return Commands.argument("giant", ResourceLocationArgument.id()).suggests((ctx, builder) ->
                SharedSuggestionProvider.suggestResource(GiantStoryRegistry.all().stream().map(GiantStoryDefinition::id), builder));
    }

    /**
     * Resolves the parsed story id against StoryRegistry; the result is empty for an unknown id,
     * which callers turn into a failure reply.
     */
    private static Optional<StoryDefinition> story(CommandContext<CommandSourceStack> ctx) {
        return StoryRegistry.get(ResourceLocationArgument.getId(ctx, "story"));
    }

    private static int complete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        StoryDefinition story = story(ctx).orElse(null);
        if (story == null) {
            return fail(ctx, "Unknown story.");
        }
        PlayerStoryData data = PlayerStoryData.get(target);
        // data.complete returns false when the story is already complete, which stops completion
        // handling from running a second time. The level's game time is passed along with the id.
        if (!data.complete(story.id(), target.level().getGameTime())) {
            return fail(ctx, "That story is already complete.");
        }
        StoryManager.onStoryCompleted(target, data, story);
        return ok(ctx, "Completed " + story.name() + " for " + target.getGameProfile().getName() + ".");
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // The id is read straight from the argument rather than through StoryRegistry, so progress
        // under an id with no definition can still be revoked.
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "story");
        PlayerStoryData data = PlayerStoryData.get(target);
        // revoke reports false when nothing was stored for this id; the reply then says so, and
        // nothing is saved.
        if (!data.revoke(id)) {
            return fail(ctx, "That player has no progress in " + id + ".");
        }
        data.save();
        StoryEffectManager.reapply(target);
        return ok(ctx, "Reset " + id + ".");
    }

    private static int setProgress(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        StoryDefinition story = story(ctx).orElse(null);
        String key = StringArgumentType.getString(ctx, "objective");
        // An unknown story and a key missing from its objectives both fall through to the same
        // failure, because the objective lookup needs the definition.
        StoryObjective objective = story == null ? null
                : story.objectives().stream().filter(entry -> entry.key().equals(key)).findFirst().orElse(null);
        if (objective == null) {
            return fail(ctx, "Unknown story or objective.");
        }
        PlayerStoryData data = PlayerStoryData.get(target);
        // Caps the requested amount at the objective's target. With a target of 10, an input of 25
        // stores 10, and an input of 4 stores 4.
        data.setObjectiveProgress(story.id(), key, Math.min(IntegerArgumentType.getInteger(ctx, "amount"), objective.amount()));
        // After the write, every objective of the story must meet its target for the story to
        // count as done, not only the objective just set.
        boolean done = story.objectives().stream()
                .allMatch(entry -> data.objectiveProgress(story.id(), entry.key()) >= entry.amount());
        // complete is tried only when all targets are met. If targets are unmet, or complete fails
        // because the story was already complete, the new progress is saved directly and
        // completion does not run again.
        if (done && data.complete(story.id(), target.level().getGameTime())) {
            StoryManager.onStoryCompleted(target, data, story);
        } else {
            data.save();
        }
        return ok(ctx, "Progress set.");
    }

    private static int addFragments(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        StoryDefinition story = story(ctx).orElse(null);
        if (story == null) {
            return fail(ctx, "Unknown story.");
        }
        PlayerStoryData data = PlayerStoryData.get(target);
        // Credits the amount under the story's id, passing the target's UUID and the story's grade
        // and categories along with it.
        data.addStoryFragments(story.id(), target.getUUID(), story.grade(), story.categories(),
                IntegerArgumentType.getInteger(ctx, "amount"), true);
        data.save();
        // Follows the fragment update, so the collection Skill grant and the effect reapplication
        // act on the new totals.
        StoryManager.grantCollectionSkill(target);
        StoryEffectManager.reapply(target);
        return ok(ctx, "Fragments added.");
    }

    private static int setFragments(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // Parses the category against the same ids the suggestions offer; any other word fails
        // before the data is touched.
        StoryCategory category = StoryCategory.parse(StringArgumentType.getString(ctx, "category")).orElse(null);
        if (category == null) {
            return fail(ctx, "Unknown category.");
        }
        PlayerStoryData data = PlayerStoryData.get(target);
        // Sets the category total outright rather than adding to it, and the change is not tied to
        // any single story.
        data.setCategoryFragments(category, IntegerArgumentType.getInteger(ctx, "amount"));
        data.save();
        StoryEffectManager.reapply(target);
        return ok(ctx, category.display() + " fragments set.");
    }

    private static int setAuthority(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        PlayerStoryData data = PlayerStoryData.get(target);
        // Overwrites the authority points stored under the giant id with the given value, which is
        // 0 or more.
        data.setAuthorityPoints(ResourceLocationArgument.getId(ctx, "giant"), IntegerArgumentType.getInteger(ctx, "points"));
        data.save();
        StoryEffectManager.reapply(target);
        return ok(ctx, "Authority set.");
    }

    /**
     * Sends feedback with the broadcast flag set, so other operators and the server log see admin
     * changes. Returns 1 as the success count.
     */
    private static int ok(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * Reports the message as an error to the sender only and returns 0, which Brigadier treats as
     * no successful result.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }
}
