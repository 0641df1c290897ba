/*
 * Builds and registers the mod's chat command trees through Brigadier when the server fires its
 * command-registration event, and holds the small handlers those trees call. The `jeremistensura`
 * root holds the player commands: hub menu, help, scenarios, domain, shop and a gated `dawn`
 * branch. Its `admin` branch is limited to permission level 2 and gathers scenario, domain,
 * incarnation, offer, One for All, coin, paid-service and config-reload controls. A second root,
 * `tensura edit`, lets admins force or edit cosmic awakening progress for a single entity. Most
 * handlers unpack arguments, call a manager class, then report the result back to the source;
 * their int return becomes the command's result count.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.domain.CursedEnergyType;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Non-instantiable holder: every member is static, and the only instance-level entry point is the
 * event handler below.
 */
public final class JeremisCommand {
    private JeremisCommand() {
    }
    /**
     * Grade words offered as suggestions for per-player starts. They are only hints: the `grade`
     * argument is a plain word, so any text reaches the managers, which decide what is valid.
     */
    private static final String[] GRADES = {"f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Grade hints for world-wide and regional scenarios. Unlike the per-player list, it leaves out
     * "e".
     */
    private static final String[] WORLD_GRADES = {"f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Suggestion list for `admin domain progress add`. Nothing here checks the typed word against
     * it; `DomainManager.adminAddProgress` does that, and `addDomainProgress` treats a result of
     * zero or less as an unknown type.
     */
    private static final String[] DOMAIN_PROGRESS_TYPES = {"training", "s_plus_scenarios", "survived_other_seconds", "empty_uses", "empty_active_seconds", "advanced_uses", "clash_wins", "blazing_damage", "blazing_kills", "umbral_dark_seconds", "umbral_kills", "storm_damage", "storm_travel", "crimson_low_hp_survivals", "crimson_healing", "reflected_attacks", "reflection_kills", "gravity_damage", "gravity_kills", "spiritual_damage", "spiritual_kills"};

    /**
     * Runs once per dispatcher build. Sub-trees are first built as local builders and then
     * attached with `then(...)`. Brigadier builds a builder into a node at the moment it is
     * attached, so each local must be complete before it is passed to `then`. Anything added to it
     * afterwards would not appear in the attached copy.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Player-facing global scenario controls under `scenario global`. They call the same three
        // manager methods as the top-level `worldscenario` branch, so both paths behave
        // identically.
        LiteralArgumentBuilder<CommandSourceStack> globalScenario = Commands.literal("global")
                .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("accept").executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline").executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException())));

        // Regional scenarios offer only status and decline to players; there is no accept branch
        // here.
        LiteralArgumentBuilder<CommandSourceStack> regionalScenario = Commands.literal("regional")
                .then(Commands.literal("status").executes(ctx -> RegionalScenarioManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline").executes(ctx -> RegionalScenarioManager.decline(ctx.getSource().getPlayerOrException())));

        // Bare `shop` and `shop open` both open the shop menu. For `player sell`, coins and EP
        // listings pass the amount as a double and an empty item id, while item listings pass the
        // integer count as the amount and the parsed registry id as a string. Every amount or
        // count has a minimum of 1. Only the `price` node carries a permission check, so the rest
        // of the shop is open to any player.
        LiteralArgumentBuilder<CommandSourceStack> shop = Commands.literal("shop")
                .executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("open")
                        .executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("player")
                        .then(Commands.literal("sell")
                                .then(Commands.literal("coins")
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0D))
                                                .executes(ctx -> ScenarioShop.createPlayerListing(
                                                        ctx.getSource().getPlayerOrException(), "coins", DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                                .then(Commands.literal("ep")
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0D))
                                                .executes(ctx -> ScenarioShop.createPlayerListing(
                                                        ctx.getSource().getPlayerOrException(), "ep", DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                                .then(Commands.literal("item")
                                        .then(Commands.argument("itemid", ResourceLocationArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> ScenarioShop.createPlayerListing(
                                                                ctx.getSource().getPlayerOrException(), "item", IntegerArgumentType.getInteger(ctx, "count"),
                                                                ResourceLocationArgument.getId(ctx, "itemid").toString())))))))
                .then(Commands.literal("price")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("itemid", StringArgumentType.string())
                                .then(Commands.argument("currency", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"coins"}, builder))
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0D))
                                                .executes(ctx -> ScenarioShop.setPrice(
                                                        ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "itemid"),
                                                        StringArgumentType.getString(ctx, "currency"),
                                                        DoubleArgumentType.getDouble(ctx, "amount")))))));


        // Offers a configured custom scenario. It is attached under `admin scenario custom`, so it
        // inherits the admin permission gate. With no `player` argument, the running player is
        // both the offerer and the recipient. `getPlayerOrException` throws a syntax exception
        // when the source is not a player, for example the console.
        LiteralArgumentBuilder<CommandSourceStack> customStart = Commands.literal("start")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.customScenarioNames(), builder))
                        .executes(ctx -> HostingConfig.offerCustomScenario(
                                ctx.getSource().getPlayerOrException(), ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "name")))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> HostingConfig.offerCustomScenario(
                                        ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "name")))));

        // Admin control for world-wide scenarios. `start <grade>` alone passes "random" as the
        // selection. `cancel` with no arguments passes "all" for both grade and selection.
        LiteralArgumentBuilder<CommandSourceStack> globalAdmin = Commands.literal("global")
                .then(Commands.literal("start")
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                .executes(ctx -> startGlobalSelection(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Reads the grade that has already been typed, so the
                                            // selection hints match that grade.
                                            String grade = StringArgumentType.getString(ctx, "grade");
                                            // A LinkedHashSet keeps the built-in challenge names
                                            // first, in their original order, and drops any custom
                                            // scenario name that duplicates one of them.
                                            LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager.challengeNames(grade));
                                            values.addAll(HostingConfig.customScenarioNames());
                                            return SharedSuggestionProvider.suggest(values, builder);
                                        })
                                        .executes(ctx -> startGlobalSelection(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), "all", "all"))
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"all", "f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                                .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), "all"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Cancel hints always start with "all". Challenge
                                            // names are added only for a concrete grade, because
                                            // "all" is not a grade the challenge lookup is asked
                                            // about here.
                                            String grade = StringArgumentType.getString(ctx, "grade");
                                            LinkedHashSet<String> values = new LinkedHashSet<>();
                                            values.add("all");
                                            if (!grade.equalsIgnoreCase("all")) values.addAll(WorldScenarioManager.challengeNames(grade));
                                            values.addAll(HostingConfig.customScenarioNames());
                                            return SharedSuggestionProvider.suggest(values, builder);
                                        })
                                        .executes(ctx -> cancelGlobalScenarios(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))));

        // `regional start` has two argument children, a block position and a grade. Brigadier
        // tries both, so input that parses as coordinates takes the positioned branch and calls
        // `adminStartAt` with the source level. Otherwise the grade branch calls `adminStart`
        // without a position. `getLoadedBlockPos` rejects positions in unloaded chunks before the
        // manager runs. With no selection, "random" is passed in both branches.
        LiteralArgumentBuilder<CommandSourceStack> regionalAdmin = Commands.literal("regional")
                .then(Commands.literal("start")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("grade", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                        .executes(ctx -> RegionalScenarioManager.adminStartAt(
                                                ctx.getSource().getPlayerOrException(), ctx.getSource().getLevel(), BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                                StringArgumentType.getString(ctx, "grade"), "random"))
                                        .then(Commands.argument("selection", StringArgumentType.word())
                                                .suggests((ctx, builder) -> suggestRegionalScenarioSelections(StringArgumentType.getString(ctx, "grade"), builder))
                                                .executes(ctx -> RegionalScenarioManager.adminStartAt(
                                                        ctx.getSource().getPlayerOrException(), ctx.getSource().getLevel(), BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                                        StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))))
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                                .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestRegionalScenarioSelections(StringArgumentType.getString(ctx, "grade"), builder))
                                        .executes(ctx -> RegionalScenarioManager.adminStart(
                                                ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "grade"),
                                                StringArgumentType.getString(ctx, "selection"))))));

        // An entity-selector argument placed directly under `scenario`. Brigadier prefers a
        // literal sibling whose name matches the word, so `theatre`, `global`, `regional`,
        // `custom` and the others are never parsed as targets. A player with one of those names
        // has to be reached through a selector. Non-player entities in the selection are filtered
        // out later by `playerTargets`.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targetAdmin = Commands.argument("targets", EntityArgument.entities())
                .then(Commands.literal("start")
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                .executes(ctx -> startForTargets(ctx, StringArgumentType.getString(ctx, "grade"), "random"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.adminScenarioSelections(), builder))
                                        .executes(ctx -> startForTargets(ctx, StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))))
                .then(Commands.literal("cancel")
                        .executes(ctx -> cancelForTargets(ctx, "all", "all"))
                        .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"all", "f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                                .executes(ctx -> cancelForTargets(ctx, StringArgumentType.getString(ctx, "grade"), "all"))
                                .then(Commands.argument("selection", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.adminScenarioSelections(), builder))
                                        .executes(ctx -> cancelForTargets(ctx, StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))));

        // Under `custom`, the words `list` and `start` are literals and win when typed. Any other
        // input falls to the greedy `definition` argument, which takes the whole rest of the line
        // and hands it unparsed to `HostingConfig.createCustomScenarioFromCommand`.
        LiteralArgumentBuilder<CommandSourceStack> customAdmin = Commands.literal("custom")
                .then(Commands.literal("list").executes(ctx -> listCustomScenarios(ctx.getSource())))
                .then(customStart)
                .then(Commands.argument("definition", StringArgumentType.greedyString())
                        .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(ctx.getSource(), StringArgumentType.getString(ctx, "definition"))));

        // Spawns a preset incarnation. Without coordinates it uses the running player's current
        // block position; with coordinates it must target a loaded position. Preset hints come
        // from `CustomPreset.ids()`, but the id is checked again in `spawnPresetIncarnation`.
        LiteralArgumentBuilder<CommandSourceStack> adminIncarnation = Commands.literal("incarnation")
                .then(Commands.literal("spawn")
                        .then(Commands.argument("preset", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(NpcIncarnationData.CustomPreset.ids(), builder))
                                .executes(ctx -> spawnPresetIncarnation(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "preset"),
                                        ctx.getSource().getPlayerOrException().blockPosition()))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> spawnPresetIncarnation(
                                                ctx.getSource(), StringArgumentType.getString(ctx, "preset"),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "pos"))))));


        // Admin scenario tree. `theatre` runs for the caller or for each listed player. The
        // green-zone start turns the manager's boolean into a result of 1 or 0. The world boss
        // area takes two x/z corners as raw integers, with no ordering required here.
        // Electrification training defaults to the caller when no player is named. The global,
        // regional, custom and target sub-trees are attached last.
        LiteralArgumentBuilder<CommandSourceStack> adminScenario = Commands.literal("scenario")
                .then(Commands.literal("theatre")
                        .executes(ctx -> TheatreDungeonManager.start(ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> startTheatreForTargets(EntityArgument.getPlayers(ctx, "players")))))
                .then(Commands.literal("green_zone")
                        .then(Commands.literal("start")
                                .executes(ctx -> GreenZoneScenarioManager.start(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                        .then(Commands.literal("cancel")
                                .executes(ctx -> cancelGreenZone(ctx.getSource()))))
                .then(Commands.literal("world_boss_area")
                        .then(Commands.literal("status")
                                .executes(ctx -> WorldScenarioManager.worldBossAreaStatus(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("clear")
                                .executes(ctx -> WorldScenarioManager.clearWorldBossArea(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("set")
                                .then(Commands.argument("x1", IntegerArgumentType.integer())
                                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                                                .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                        .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                                .executes(ctx -> WorldScenarioManager.setWorldBossArea(
                                                                        ctx.getSource().getPlayerOrException(),
                                                                        IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                                                                        IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2")))))))))
                .then(Commands.literal("training")
                        .then(Commands.literal("electrification")
                                .then(Commands.literal("start")
                                        .executes(ctx -> ElectrificationTrainingManager.startAdmin(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> ElectrificationTrainingManager.startAdmin(
                                                        ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))))
                .then(globalAdmin)
                .then(regionalAdmin)
                .then(customAdmin)
                .then(targetAdmin);

        // Shared Cursed Energy sub-tree, attached both to the player `domain` node and to `admin
        // domain`. `get` without a player shows the caller's own type. Naming another player needs
        // permission 2, even in the player tree. The `set` hints are the enum constant names in
        // lower case, and `CursedEnergyType.parse` accepts or rejects the typed word in
        // `setCursedEnergy`.
        LiteralArgumentBuilder<CommandSourceStack> cursedEnergy = Commands.literal("cursedenergy")
                .then(Commands.literal("get")
                        .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(source -> source.hasPermission(2))
                                .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("set")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("type", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(CursedEnergyType.values()).map(value -> value.name().toLowerCase(Locale.ROOT)).toArray(String[]::new), builder))
                                        .executes(ctx -> setCursedEnergy(ctx)))))
                .then(Commands.literal("reroll")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> DomainManager.rerollType(EntityArgument.getPlayer(ctx, "player")))));

        // Forces sponsor-style offers onto a named player. The return values of the two offer
        // methods become the command results unchanged.
        LiteralArgumentBuilder<CommandSourceStack> adminOffer = Commands.literal("offer")
                .then(Commands.literal("oldest_dream_regressor")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> RegressorCommand.forceNpcRegressorOffer(EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("satella_return_by_death")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> NpcSponsorManager.forceWitchOffer(EntityArgument.getPlayer(ctx, "player")))));

        // Both One for All resets pass the acting admin as well as the target, so the manager can
        // report back to whoever ran the command.
        LiteralArgumentBuilder<CommandSourceStack> adminOneForAll = Commands.literal("oneforall")
                .then(Commands.literal("reset_status")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> OneForAllManager.adminResetStatus(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("reset_legacy")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> OneForAllManager.adminResetLegacy(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))));

        // The amount is bounded from 1 to 9,000,000,000,000,000, which stays below
        // `Long.MAX_VALUE` (about 9.22e18). `giveCoins` then reports only what the balance
        // actually changed by.
        LiteralArgumentBuilder<CommandSourceStack> adminCoins = Commands.literal("coins")
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1L, 9_000_000_000_000_000L))
                                        .executes(ctx -> giveCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), LongArgumentType.getLong(ctx, "amount"))))));

        // Admin domain tools: add progress with an amount of at least 0.0, force-grant a domain
        // (hints are only "empty" and "advanced"), or rerun unlock checks. The shared Cursed
        // Energy sub-tree is attached last.
        LiteralArgumentBuilder<CommandSourceStack> adminDomain = Commands.literal("domain")
                .then(Commands.literal("progress")
                        .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("progress", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DOMAIN_PROGRESS_TYPES, builder))
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> addDomainProgress(ctx)))))))
                .then(Commands.literal("grant")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("domain", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"empty", "advanced"}, builder))
                                        .executes(ctx -> grantDomain(ctx)))))
                .then(Commands.literal("recheck")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> DomainManager.adminRecheck(EntityArgument.getPlayer(ctx, "player")))))
                .then(cursedEnergy);

        // Player-side domain node: view status, dismiss the active domain, and the Cursed Energy
        // sub-tree, where `set` and `reroll` keep their own permission checks.
        LiteralArgumentBuilder<CommandSourceStack> domain = Commands.literal("domain")
                .then(Commands.literal("status").executes(ctx -> DomainManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("dismiss").executes(ctx -> DomainManager.dismiss(ctx.getSource().getPlayerOrException())))
                .then(cursedEnergy);

        // Registers the main root. Running it bare, or with `menu`, opens the player hub. The
        // `admin` node's permission-2 requirement applies to its whole subtree, so the branches
        // attached under it need no checks of their own. Brigadier matches literals
        // case-sensitively, so the paid-service commands are registered twice, once in mixed case
        // and once in lower case, and both spellings work.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("menu").executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("help").executes(ctx -> help(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("worldscenario")
                        .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("accept").executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("decline").executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("scenario")
                        .executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("open").executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("catalog").executes(ctx -> ScenarioTensuraMenus.openCatalog(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("view").then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> viewScenario(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("accept").then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> ScenarioManager.accept(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("decline").then(Commands.argument("id", StringArgumentType.word())
                                .executes(ctx -> ScenarioManager.decline(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                        .then(Commands.literal("green_zone")
                                .executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))
                                .then(Commands.literal("status")
                                        .executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))))
                        .then(globalScenario)
                        .then(regionalScenario))
                .then(domain)
                .then(shop)
                .then(Commands.literal("dawn")
                        .requires(source -> {
                            // The `dawn` requirement is checked for each source. Non-player
                            // sources, players without authorization, and players who have
                            // relinquished are all refused, and the node is left out of the
                            // command tree sent to them.
                            Entity sourceEntity = source.getEntity();
                            return sourceEntity instanceof ServerPlayer player
                                    && DawnOfCreationManager.isAuthorized(player)
                                    && !DawnOfCreationManager.isRelinquished(player);
                        })
                        .then(Commands.literal("descend")
                                .then(Commands.argument("confirmation", StringArgumentType.word())
                                        .executes(ctx -> DawnOfCreationManager.confirmDescend(
                                                ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "confirmation"))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("gui").executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("config")
                                .then(Commands.literal("reload").executes(ctx -> reloadHostingConfig(ctx.getSource()))))
                        .then(adminScenario)
                        .then(adminDomain)
                        .then(adminIncarnation)
                        .then(adminOffer)
                        .then(adminOneForAll)
                        .then(adminCoins)
                        .then(Commands.literal("StartPaidService").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                        .then(Commands.literal("startpaidservice").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                        .then(Commands.literal("PaidServiceStatus").executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                        .then(Commands.literal("paidservicestatus").executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                        .then(Commands.literal("returnbydeath")
                                .then(Commands.literal("release").executes(ctx -> ReturnByDeathManager.adminRelease(ctx.getSource())))))
                );

        // Second root, `tensura`. If another registration already owns a `tensura` root, the
        // dispatcher merges these children into it. Permission 2 sits on the alignment literals
        // rather than on the root, so `tensura edit forceevo <entity>` parses for anyone but has
        // no runnable child without the permission.
        event.getDispatcher().register(Commands.literal("tensura")
                .then(Commands.literal("edit")
                        .then(Commands.literal("forceevo")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(Commands.literal("constellation")
                                                .requires(source -> source.hasPermission(2))
                                                .executes(ctx -> forceCosmicAwakening(ctx, CosmicAwakeningManager.Alignment.CONSTELLATION)))
                                        .then(Commands.literal("demonKing")
                                                .requires(source -> source.hasPermission(2))
                                                .executes(ctx -> forceCosmicAwakening(ctx, CosmicAwakeningManager.Alignment.DEMON_KING)))))
                        .then(Commands.literal("awakening")
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .then(cosmicAwakeningProgressBranch("constellation", CosmicAwakeningManager.Alignment.CONSTELLATION))
                                        .then(cosmicAwakeningProgressBranch("demonKing", CosmicAwakeningManager.Alignment.DEMON_KING))))));
    }

    /**
     * Builds `<alignment>` with one `set`/`add` sub-tree per progress metric, plus `awakened
     * <bool>`. Each lambda captures `alignment`, so one method serves both the constellation and
     * demon-king branches.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicAwakeningProgressBranch(
            String literal,
            CosmicAwakeningManager.Alignment alignment) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(literal)
                .requires(source -> source.hasPermission(2))
                .then(cosmicProgressMetric("completedStories", alignment))
                .then(cosmicProgressMetric("legendaryStories", alignment))
                .then(cosmicProgressMetric("mythicalStories", alignment))
                .then(cosmicProgressMetric("foreignFragments", alignment))
                .then(Commands.literal("awakened")
                        .then(Commands.argument("set", BoolArgumentType.bool())
                                .executes(ctx -> setCosmicAwakened(
                                        ctx, alignment, BoolArgumentType.getBool(ctx, "set")))));
        // Only the demon-king branch gets the kill-count metric. It is added after the shared
        // children, which is fine because the builder is not attached to a parent until the
        // caller's `then`.
        if (alignment == CosmicAwakeningManager.Alignment.DEMON_KING) {
            branch.then(cosmicProgressMetric("fiveMillionKills", alignment));
        }
        return branch;
    }

    /**
     * Gives a metric name two leaves, `set <amount>` and `add <amount>`, which differ only in the
     * boolean passed on. The integer amount has no bounds, so a negative `add` is passed through
     * to `editProgress` as typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicProgressMetric(
            String metric,
            CosmicAwakeningManager.Alignment alignment) {
        return Commands.literal(metric)
                .then(Commands.literal("set")
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> editCosmicProgress(
                                        ctx, alignment, metric, false,
                                        IntegerArgumentType.getInteger(ctx, "amount")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> editCosmicProgress(
                                        ctx, alignment, metric, true,
                                        IntegerArgumentType.getInteger(ctx, "amount")))));
    }

    /**
     * Forces an awakening on the one entity given. Non-players get a failure and result 0. For
     * players, the manager's changed count becomes the result. A success message is sent only when
     * that count is positive, so a count of 0 ends without any feedback.
     */
    private static int forceCosmicAwakening(
            CommandContext<CommandSourceStack> context,
            CosmicAwakeningManager.Alignment alignment) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.forceAwaken(target, alignment);
            if (changed > 0) {
                int count = changed;
                context.getSource().sendSuccess(() -> Component.literal(
                        "Forced " + count + " player(s) into " + alignment.display()
                                + " awakening."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakenings can only be forced for players."));
        return 0;
    }

    /**
     * Edits one progress metric on one player. Whatever `editProgress` does internally, a player
     * target always reports success, with a count of 1 and a result of 1. "Adjusted" or "Set" in
     * the message follows the `add` flag.
     */
    private static int editCosmicProgress(
            CommandContext<CommandSourceStack> context,
            CosmicAwakeningManager.Alignment alignment,
            String metric,
            boolean add,
            int amount) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            CosmicAwakeningManager.editProgress(target, alignment, metric, add, amount);
            int count = 1;
            String operation = add ? "Adjusted" : "Set";
            context.getSource().sendSuccess(() -> Component.literal(
                    operation + " " + metric + " for " + count + " player(s)."), true);
            return 1;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakening progress can only be edited for players."));
        return 0;
    }

    /**
     * Sets or clears the awakened flag for one alignment. The pattern matches
     * `forceCosmicAwakening`: a non-player gets a failure, a positive changed count gets a
     * message, and that count is returned.
     */
    private static int setCosmicAwakened(
            CommandContext<CommandSourceStack> context,
            CosmicAwakeningManager.Alignment alignment,
            boolean awakened) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.setAwakened(target, alignment, awakened);
            if (changed > 0) {
                int count = changed;
                context.getSource().sendSuccess(() -> Component.literal(
                        "Set " + alignment.display() + " awakened=" + awakened
                                + " for " + count + " player(s)."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal(
                "Cosmic awakening status can only be edited for players."));
        return 0;
    }

    /**
     * Starts the theatre dungeon for each given player in turn and adds up their results. For
     * example, three players whose starts return 1, 0 and 1 give a command result of 2.
     */
    private static int startTheatreForTargets(Collection<ServerPlayer> players) {
        int started = 0;
        for (ServerPlayer player : players) {
            started += TheatreDungeonManager.start(player);
        }
        return started;
    }

    /**
     * Parses the typed type name before touching the player. An unknown name gets a failure and
     * result 0, and the player's stored type is left unchanged.
     */
    private static int setCursedEnergy(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String raw = StringArgumentType.getString(context, "type");
        Optional<CursedEnergyType> parsed = CursedEnergyType.parse(raw);
        if (parsed.isEmpty()) {
            context.getSource().sendFailure(Component.literal("Unknown Cursed Energy type: " + raw));
            return 0;
        }
        return DomainManager.setType(target, parsed.get());
    }

    /**
     * The manager's return value is both the success test and the command result. Zero or less is
     * reported as an unknown progress type. The success message shows the amount as a double, for
     * example "Added 5.0 training Domain progress to …".
     */
    private static int addDomainProgress(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String progress = StringArgumentType.getString(context, "progress");
        double amount = DoubleArgumentType.getDouble(context, "amount");
        int result = DomainManager.adminAddProgress(target, progress, amount);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal(
                    "Unknown Domain progress type: " + progress));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Added " + amount + " " + progress + " Domain progress to "
                        + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    /**
     * As with progress, any result of zero or less is shown as a bad domain name, with a hint
     * listing the two supported values.
     */
    private static int grantDomain(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String domain = StringArgumentType.getString(context, "domain");
        int result = DomainManager.adminGrant(target, domain);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal(
                    "Could not grant Domain '" + domain + "'. Use empty or advanced."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Granted " + domain + " Domain to "
                        + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    /**
     * Shared hint builder for both regional start branches. Challenge names for the typed grade
     * come first, followed by custom scenario names that are not already present.
     */
    private static CompletableFuture<Suggestions> suggestRegionalScenarioSelections(
            String grade, SuggestionsBuilder builder) {
        LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager.challengeNames(grade));
        values.addAll(HostingConfig.customScenarioNames());
        return SharedSuggestionProvider.suggest(values, builder);
    }

    /**
     * Three green-zone aliases, compared without regard to case, show the green-zone status
     * instead of opening a scenario menu. Every other id goes to `openScenario` unchanged.
     */
    private static int viewScenario(ServerPlayer player, String id) {
        if (id != null && (id.equalsIgnoreCase("main_3_green_zone")
                || id.equalsIgnoreCase("green_zone") || id.equalsIgnoreCase("greenzone"))) {
            return GreenZoneScenarioManager.status(player);
        }
        return ScenarioTensuraMenus.openScenario(player, id);
    }

    /**
     * Cancels server-wide, not per player. The count from the manager is both the command result
     * and the deciding factor between the success and failure messages.
     */
    private static int cancelGreenZone(CommandSourceStack source) {
        int cancelled = GreenZoneScenarioManager.cancel(source.getServer());
        if (cancelled > 0) {
            source.sendSuccess(() -> Component.literal("Cancelled Main Scenario #3 — Green Zone.")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal("No Green Zone scenario is active."));
        }
        return cancelled;
    }

    /**
     * A selection that names a configured custom scenario is checked first and overrides built-in
     * world-scenario handling. In that case the scenario is started for each online player who is
     * in neither creative nor spectator mode. For example, with 5 players online, 1 in creative
     * and 1 in spectator, up to 3 starts are attempted. Every other selection, including "random",
     * goes to `WorldScenarioManager.start`.
     */
    private static int startGlobalSelection(CommandSourceStack source, String grade, String selection) {
        if (HostingConfig.customScenario(selection).isPresent()) {
            int started = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (!player.isCreative() && !player.isSpectator()) {
                    started += HostingConfig.startCustomNow(player, selection, grade, true);
                }
            }
            int count = started;
            source.sendSuccess(() -> Component.literal(
                    "Started custom scenario '" + selection + "' for " + count + " eligible online player(s).")
                    .withStyle(ChatFormatting.AQUA), true);
            return started;
        }
        // Outside the custom path, the source player may be null when the command comes from the
        // console or a command block.
        return WorldScenarioManager.start(source.getServer(), grade, selection, sourcePlayer(source));
    }

    /**
     * Adds up two kinds of cancellation. First comes the active world scenario, only if one
     * exists. Then comes each online player's per-player copy of a configured global scenario. For
     * example, 1 world cancel plus 2 player cancels gives "Cancelled 3".
     */
    private static int cancelGlobalScenarios(CommandSourceStack source, String grade, String selection) {
        int cancelled = 0;
        if (WorldScenarioManager.hasActive(source.getServer())) {
            cancelled += WorldScenarioManager.cancel(source.getServer(), grade, selection, sourcePlayer(source));
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            cancelled += ScenarioManager.cancelGlobalConfigured(player, grade, selection);
        }
        int count = cancelled;
        if (count > 0) {
            source.sendSuccess(() -> Component.literal("Cancelled " + count
                            + " matching global scenario state(s).")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal("No active global scenario matched that grade and selection."));
        }
        return cancelled;
    }

    /**
     * An empty player list after filtering ends with a failure and result 0. Otherwise the
     * per-player start results are summed, and a success message is sent even when that sum is 0.
     */
    private static int startForTargets(CommandContext<CommandSourceStack> context, String grade, String selection) throws CommandSyntaxException {
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int started = 0;
        for (ServerPlayer player : players) {
            started += HostingConfig.startAdminScenario(player, grade, selection);
        }
        int count = started;
        context.getSource().sendSuccess(() -> Component.literal("Started " + count + " scenario instance(s) for selected players.")
                .withStyle(ChatFormatting.AQUA), true);
        return started;
    }

    /**
     * Mirrors `startForTargets`, but calls `ScenarioManager.cancelByAdmin` and reports how many
     * instances matched the grade and selection.
     */
    private static int cancelForTargets(CommandContext<CommandSourceStack> context, String grade, String selection) throws CommandSyntaxException {
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int cancelled = 0;
        for (ServerPlayer player : players) {
            cancelled += ScenarioManager.cancelByAdmin(player, grade, selection);
        }
        int count = cancelled;
        context.getSource().sendSuccess(() -> Component.literal("Cancelled " + count + " matching scenario instance(s).")
                .withStyle(ChatFormatting.YELLOW), true);
        return cancelled;
    }

    /**
     * Keeps only the server players from a mixed selector result, in selector order. Mobs and
     * other entities are silently dropped.
     */
    private static List<ServerPlayer> playerTargets(Collection<? extends Entity> entities) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * Returns null for sources with no player entity, such as the console or command blocks. The
     * world-scenario calls above receive it that way.
     */
    private static ServerPlayer sourcePlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player : null;
    }

    /**
     * Prints fixed help text, separate from the registered tree, so it has to be edited by hand
     * when commands change. Within each line, the "§7" formatting code turns the remaining
     * description gray. Always returns 1.
     */
    private static int help(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Jeremi's Tensura Commands").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("/jeremistensura sponsor ... §7NPC Sponsor offers, Favor, Stigmas and manifestations"));
        player.sendSystemMessage(Component.literal("/jeremistensura constellation ... §7Become and manage a player Constellation"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario [open|catalog|view|accept|decline] §7Scenario terminal and controls"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario green_zone [status] §7View Main Scenario #3 — Green Zone").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario global <status|accept|decline> §7World-authored global scenarios"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario regional <status|decline> §7Radius-bound regional scenarios"));
        player.sendSystemMessage(Component.literal("/jeremistensura shop [open] §7Open Coin items, Resistance training, Probability services and the Player Shop"));
        player.sendSystemMessage(Component.literal("/jeremistensura domain <status|dismiss> §7View progression or dismiss your active Domain"));
        player.sendSystemMessage(Component.literal("/jeremistensura domain cursedenergy get §7View your persistent Cursed Energy Type"));
        player.sendSystemMessage(Component.literal("/jeremistensura regression ... §7Regression, archives and worldline controls"));
        player.sendSystemMessage(Component.literal("/jeremistensura reader ... §7Reader and Character Comprehension"));
        // Admin lines are shown only to players at permission level 2 or higher, the same level
        // that gates the `admin` node.
        if (player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("/jeremistensura admin coins give <player> <amount> §7Grant Coins")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin probability <player> <get|set|add> [amount] §7Manage Probability")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin oneforall <reset_status|reset_legacy> <player> §7Repair One for All ownership")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario regional start [<x y z>] <grade> [random|type|challenge_id|custom_name] §7Create a radius-bound scenario")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura constellation incarnation npc bestow_unique <npc> <unique_id> §7Narrative/Myth sponsor NPC bestowal")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin incarnation spawn <preset> [x y z] §7Spawn a preset NPC Incarnation")
                    .withStyle(ChatFormatting.DARK_AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario global <start|cancel> <grade|all> <random|type|challenge_id|custom_name|all>")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario green_zone <start|cancel> §7Start or cancel Main Scenario #3")
                    .withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario training electrification start [player] §7Start Kyrgios Energy Training")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario <player|selector> start <grade> <random|type|custom_name>")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario <player|selector> cancel [grade|all] [type|custom_name|all]")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario custom <grade> \"internal\" \"title\" <type> ... §7Create and save a scenario")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura shop price <itemid> mp <amount> §7Set an MP-only item price")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain cursedenergy <set|reroll> <player> ... §7Manage Cursed Energy types")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain progress add <player> <progress> <amount> §7Add Domain progression")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain grant <player> <empty|advanced> §7Force-grant a permanent Domain")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain recheck <player> §7Re-run automatic unlock checks")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin config reload §7Reload hosting, item rules, whitelist and Domain configs")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin StartPaidService §7Begin the Star Stream and enable ORV systems")
                    .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal("/jeremistensura admin PaidServiceStatus §7View the world countdown and activation state")
                    .withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal("/jeremistensura admin returnbydeath release §7Release the world-exclusive owner")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin offer oldest_dream_regressor <player> §7Force the NPC Oldest Dream Regressor offer")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin offer satella_return_by_death <player> §7Force Satella's Return by Death Sponsor offer")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return 1;
    }

    /**
     * Needs a real player for the target level. A non-player source gets a failure rather than an
     * exception. Preset incarnations spawned from this command always use grade B, regional scope,
     * and null for the final argument.
     */
    private static int spawnPresetIncarnation(
            CommandSourceStack source, String presetId, BlockPos pos) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("This command needs a player source for now."));
            return 0;
        }
        // Checks the preset id again here, because the `preset` argument accepts any word, not
        // only the suggested ids.
        Optional<NpcIncarnationData.CustomPreset> preset = NpcIncarnationData.CustomPreset.byId(presetId);
        if (preset.isEmpty()) {
            source.sendFailure(Component.literal("Unknown NPC Incarnation preset: " + presetId));
            return 0;
        }
        NpcIncarnationEntity npc = NpcIncarnationManager.spawnPreset(
                player.serverLevel(), pos, preset.get(), WorldScenarioManager.Grade.B,
                NpcIncarnationData.ScenarioScope.REGIONAL, null);
        // A null entity from `spawnPreset` is treated as a failed spawn and gives result 0.
        if (npc == null) {
            source.sendFailure(Component.literal("Failed to spawn preset NPC Incarnation."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned preset NPC Incarnation " + npc.incarnationName() + ".")
                .withStyle(ChatFormatting.DARK_AQUA), true);
        return 1;
    }

    /**
     * Reloads every config holder in turn, then the shop data. The reincarnation pool is injected
     * again after `PlayerRaceConfig.reload()`, using the current `PLAYER_RACE_ENABLED` game rule,
     * so the pool reflects the freshly loaded race config. The success message is fixed text and
     * does not confirm that each file loaded.
     */
    private static int reloadHostingConfig(CommandSourceStack source) {
        FeatureConfig.reload();
        HostingConfig.reload();
        DomainConfig.reload();
        StoryConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        OneForAllConfig.reload();
        ReturnerConfig.reload();
        NebulaConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        ScenarioShop.reload();
        ReincarnationPoolInjector.inject(
                source.getServer().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED));
        source.sendSuccess(() -> Component.literal(
                "Reloaded jeremis_tensura-hosting.toml, constellation_item_whitelist.toml, jeremis_tensura-shop-items.toml, jeremis_tensura-domains.toml, jeremistensura/stories.toml, jeremistensura/regressor.toml, jeremistensura/player_race.toml, jeremistensura/one_for_all.toml, jeremistensura/star_stream.toml, jeremistensura/world_scenario_rewards.toml and jeremistensura/features.toml.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Measures the grant as the change in balance rather than trusting the requested amount, and
     * clamps it at zero. For example, a balance of 100 with 50 added gives `after` 150 and reports
     * 50 granted. If `add` caps or refuses the amount, the smaller real change is reported. The
     * result is 1 only when something was actually granted.
     */
    private static int giveCoins(CommandSourceStack source, ServerPlayer target, long amount) {
        long before = CoinManager.balance(target);
        long after = CoinManager.add(target, amount);
        long granted = Math.max(0L, after - before);
        source.sendSuccess(() -> Component.literal(
                "Gave " + granted + " Coins to " + target.getGameProfile().getName()
                        + ". New balance: " + after + ".").withStyle(ChatFormatting.GOLD), true);
        return granted > 0L ? 1 : 0;
    }

    /**
     * Lists the custom scenario names to the caller only: `false` keeps these lines from being
     * relayed to other operators. An empty list prints a hint on how to add scenarios instead of
     * the names. The command always returns 1.
     */
    private static int listCustomScenarios(CommandSourceStack source) {
        List<String> names = HostingConfig.customScenarioNames();
        source.sendSuccess(() -> Component.literal("Configured custom scenarios:").withStyle(ChatFormatting.GOLD), false);
        if (names.isEmpty()) {
            source.sendSuccess(() -> Component.literal("None. Add [custom.<name>] sections to config/jeremis_tensura-hosting.toml or use the admin creation command.").withStyle(ChatFormatting.GRAY), false);
        } else {
            for (String name : names) {
                source.sendSuccess(() -> Component.literal("- " + name).withStyle(ChatFormatting.AQUA), false);
            }
        }
        return 1;
    }
}
