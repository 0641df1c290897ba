/*
 * Reads and writes a server hosting config that tunes NPC sponsor objectives, rewards, favor and
 * gifts, and stores named custom scenarios, then builds and starts Scenario objects from those
 * values. Settings are loaded lazily into a section-to-key map of raw strings, and each getter
 * parses its value with a built-in fallback. Scenarios come either from a fixed table of channel
 * types scaled by difficulty level, or from a custom section's variables. Custom sections can be
 * written from a command line: tokens are parsed from the end backwards, the section is rewritten
 * in the file, and the config is reloaded.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Server hosting settings ({@code config/jeremis_tensura-hosting.toml}): NPC Sponsor tuning, gift weights and
 * the {@code [custom.<name>]} scenarios, plus the Dokkaebi, custom and admin scenario starts built from them.
 */
public final class HostingConfig {
    public static final String FILE_NAME = "jeremis_tensura-hosting.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Channel types that generated() knows how to build. kill_bosses must stay last, because the
     * admin random pick draws only from the indices before it.
     */
    private static final List<String> CHANNEL_TYPES = List.of("kill_entities", "kill_monsters", "kill_players", "travel",
            "survive", "gain_ep", "collect_souls", "magic_only", "kill_bosses");
    /**
     * Scenario types offered as admin selections and mapped to a channel type in
     * startAdminScenario.
     */
    private static final List<Scenario.Type> GENERATED_TYPES = List.of(Scenario.Type.ELIMINATION, Scenario.Type.SURVIVAL,
            Scenario.Type.GROWTH, Scenario.Type.EXPLORATION, Scenario.Type.COLLECTION, Scenario.Type.SKILL_TRIAL);
    /**
     * Section name to key to unparsed value, as read by ConfigMergeUtil. It is replaced as a whole
     * on each load, so readers see either the old map or the new one.
     */
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    /**
     * Lazy-load flag checked by ensure(). Every getter goes through raw() or ensure(), so the file
     * is read on first use if load() was never called.
     */
    private static boolean loaded;

    private HostingConfig() {
    }

    /** One {@code [custom.<name>]} section. */
    public record CustomScenarioDefinition(String name, String title, Scenario.Difficulty grade, Scenario.Type type,
                                           List<String> variables, int minutes, int rewardFavor, List<String> rewardCommands,
                                           int failureFavor, List<String> failureCommands, boolean privileged) {
    }

    /**
     * Merges the file with defaults() so that missing keys are filled in without overwriting
     * settings that already exist.
     */
    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing hosting settings.");
        loaded = true;
    }

    /**
     * Also reloads the constellation item whitelist, so one admin reload refreshes both configs.
     */
    public static synchronized void reload() {
        loaded = false;
        load();
        ConstellationItemWhitelist.reload();
    }

    public static Path path() {
        return PATH;
    }

    public static Optional<Scenario.Difficulty> difficulty(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Accepts grade spellings such as "a-grade" or " A_GRADE ", which both become "A". Lookup
        // is by enum constant name, so unknown or empty text gives an empty Optional instead of an
        // exception.
        String key = raw.trim().toUpperCase(Locale.ROOT).replace("-GRADE", "").replace("_GRADE", "");
        if (key.equals("MYTH")) {
            key = "MYTHICAL";
        }
        try {
            return Optional.of(Scenario.Difficulty.valueOf(key));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Lists the suffixes of sections named "custom.<name>", sorted alphabetically. A bare
     * "custom." section is skipped by the length check.
     */
    public static List<String> customScenarioNames() {
        ensure();
        List<String> names = new ArrayList<>();
        for (String section : values.keySet()) {
            if (section.startsWith("custom.") && section.length() > 7) {
                names.add(section.substring(7));
            }
        }
        names.sort(String::compareTo);
        return names;
    }

    public static Optional<CustomScenarioDefinition> customScenario(String name) {
        ensure();
        if (name == null) {
            return Optional.empty();
        }
        // Lookup lowercases and trims the name, and createCustom saves names lowercased, so both
        // agree on one section key.
        String key = name.trim().toLowerCase(Locale.ROOT);
        String section = "custom." + key;
        if (!values.containsKey(section)) {
            return Optional.empty();
        }
        // Missing or unreadable keys fall back to F grade, the elimination type, a title made from
        // the name, 30 minutes (clamped to 0..10080) and zero favor.
        Scenario.Difficulty grade = difficulty(raw(section, "grade")).orElse(Scenario.Difficulty.F);
        Scenario.Type type = type(raw(section, "type")).orElse(Scenario.Type.ELIMINATION);
        String title = raw(section, "title");
        return Optional.of(new CustomScenarioDefinition(key, title == null || title.isBlank() ? pretty(key) : title,
                grade, type, ConfigMergeUtil.list(raw(section, "variables")),
                ConfigMergeUtil.integer(raw(section, "minutes"), 30, 0, 10_080),
                ConfigMergeUtil.integer(raw(section, "reward_favor"), 0, -1_000_000, 1_000_000),
                ConfigMergeUtil.list(raw(section, "reward_commands")),
                ConfigMergeUtil.integer(raw(section, "failure_favor"), 0, -1_000_000, 1_000_000),
                ConfigMergeUtil.list(raw(section, "failure_commands")),
                ConfigMergeUtil.bool(raw(section, "privileged"), false)));
    }

    /**
     * The order here is the order shown to admins: "random", then generated type names, then
     * channel types, then custom names. A custom name equal to one of the fixed words still
     * appears twice.
     */
    public static List<String> adminScenarioSelections() {
        List<String> selections = new ArrayList<>();
        selections.add("random");
        for (Scenario.Type type : GENERATED_TYPES) {
            selections.add(type.name().toLowerCase(Locale.ROOT));
        }
        selections.addAll(CHANNEL_TYPES);
        selections.addAll(customScenarioNames());
        return selections;
    }

    /**
     * Returns null on an unknown grade, a missing player, a custom scenario while the
     * DOKKAEBI_USE_CUSTOM game rule is off, or an unknown channel type. Callers treat null as "no
     * match".
     */
    public static Scenario createDokkaebiScenario(ServerPlayer host, ServerPlayer target, String grade, String selection) {
        Scenario.Difficulty difficulty = difficulty(grade).orElse(null);
        if (host == null || target == null || difficulty == null) {
            return null;
        }
        String choice = selection == null || selection.isBlank() ? "random" : selection.trim().toLowerCase(Locale.ROOT);
        // A custom section is checked before the built-in words, so a section named after a
        // channel type, or even "random", takes precedence over it.
        Optional<CustomScenarioDefinition> custom = customScenario(choice);
        Scenario scenario;
        if (custom.isPresent()) {
            if (!host.getServer().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
                return null;
            }
            scenario = fromDefinition(custom.get(), difficulty, false);
        } else {
            if (choice.equals("random")) {
                // Random picks leave out kill_bosses below A level. For example, a grade whose
                // level is under A.level draws from the other eight channel types.
                List<String> pool = CHANNEL_TYPES.stream()
                        .filter(type -> !type.equals("kill_bosses") || difficulty.level >= Scenario.Difficulty.A.level)
                        .toList();
                choice = pool.get(host.getRandom().nextInt(pool.size()));
            }
            scenario = generated(difficulty, choice);
            if (scenario == null) {
                return null;
            }
        }
        // Marks the scenario as Dokkaebi-hosted and records the host as sponsor, keeping the
        // host's name as a snapshot, with the target as the incarnation.
        scenario.hostingDokkaebi = true;
        scenario.sponsor = host.getUUID();
        scenario.sponsorSnapshot = host.getGameProfile().getName();
        scenario.incarnation = target.getUUID();
        return scenario;
    }

    /**
     * Checks run in order: scenarios enabled, the host is a Dokkaebi, the grade is known, then the
     * grade is within the host's evolution limit. The host is both sponsor and target.
     */
    public static int startDokkaebiScenario(ServerPlayer host, String grade, String selection) {
        if (host == null || !ScenarioRules.requireEnabled(host)) {
            return 0;
        }
        if (DokkaebiRace.currentStage(host) == null) {
            return fail(host, "Only a Dokkaebi can host scenarios.");
        }
        Scenario.Difficulty difficulty = difficulty(grade).orElse(null);
        if (difficulty == null) {
            return fail(host, "Unknown scenario grade: " + grade);
        }
        if (difficulty.level > DokkaebiRace.maximumScenarioGrade(host)) {
            return fail(host, "Your Dokkaebi evolution rank cannot host " + difficulty.display() + ".");
        }
        Scenario scenario = createDokkaebiScenario(host, host, grade, selection);
        if (scenario == null) {
            return fail(host, "No hosted scenario matches '" + selection + "'.");
        }
        return ScenarioManager.startDokkaebiConfigured(host, host, scenario);
    }

    public static int offerCustomScenario(ServerPlayer sponsor, ServerPlayer target, String name) {
        // The definition's own grade is used; offers cannot override it.
        Optional<CustomScenarioDefinition> definition = customScenario(name);
        if (sponsor == null || target == null) {
            return 0;
        }
        if (definition.isEmpty()) {
            return fail(sponsor, "No custom scenario named '" + name + "'.");
        }
        Scenario scenario = fromDefinition(definition.get(), definition.get().grade(), false);
        return ScenarioManager.offer(sponsor, target, scenario);
    }

    public static int startCustomNow(ServerPlayer player, String name, String grade, boolean global) {
        Optional<CustomScenarioDefinition> definition = customScenario(name);
        if (player == null || definition.isEmpty() || !ScenarioRules.enabled(player)) {
            return 0;
        }
        // A grade given here overrides the definition's grade. An unknown or null grade falls back
        // to it silently.
        Scenario scenario = fromDefinition(definition.get(), difficulty(grade).orElse(definition.get().grade()), global);
        scenario.incarnation = player.getUUID();
        return ScenarioManager.startConfigured(player, scenario);
    }

    /**
     * Resolution order: custom section, then named world challenge, then random or generated type
     * or channel type. Any choice still not resolved makes generated() return null, which is
     * reported as a failure.
     */
    public static int startAdminScenario(ServerPlayer target, String grade, String selection) {
        if (target == null || !ScenarioRules.requireEnabled(target)) {
            return 0;
        }
        Scenario.Difficulty difficulty = difficulty(grade).orElse(null);
        if (difficulty == null) {
            return fail(target, "Unknown scenario grade: " + grade);
        }
        String choice = selection == null || selection.isBlank() ? "random" : selection.trim().toLowerCase(Locale.ROOT);
        if (customScenario(choice).isPresent()) {
            return startCustomNow(target, choice, grade, false);
        }
        // World challenges are tried only for names that are not "random", a channel type or a
        // scenario type, and only if the list for this raw grade string contains the name.
        if (!choice.equals("random") && !CHANNEL_TYPES.contains(choice) && type(choice).isEmpty()
                && WorldScenarioManager.challengeNames(grade).contains(choice)) {
            return WorldScenarioManager.start(target.getServer(), grade, choice, target);
        }
        String channelType = choice;
        if (choice.equals("random")) {
            // The bound is size minus one, so kill_bosses, the last entry, is never picked at
            // random by admins.
            channelType = CHANNEL_TYPES.get(target.getRandom().nextInt(CHANNEL_TYPES.size() - 1));
        } else if (type(choice).isPresent()) {
            // Scenario types without a generated form map to "", which generated() rejects.
            channelType = switch (type(choice).get()) {
                case ELIMINATION -> "kill_monsters";
                case SURVIVAL -> "survive";
                case GROWTH -> "gain_ep";
                case EXPLORATION -> "travel";
                case COLLECTION -> "collect_souls";
                case SKILL_TRIAL -> "magic_only";
                default -> "";
            };
        }
        Scenario scenario = generated(difficulty, channelType);
        if (scenario == null) {
            return fail(target, "No scenario matches '" + selection + "'.");
        }
        scenario.sponsorSnapshot = "The Star Stream";
        scenario.incarnation = target.getUUID();
        return ScenarioManager.startConfigured(target, scenario);
    }

    public static int createCustomScenarioFromCommand(CommandSourceStack source, String definition) {
        return createCustom(source, definition, true);
    }

    public static int createPlayerCustomScenarioFromCommand(CommandSourceStack source, String definition) {
        return createCustom(source, definition, false);
    }

    /**
     * Grade indexes the three-entry lists; see graded() for clamping.
     */
    public static double npcObjectiveTarget(NpcSponsorManager.Objective objective, int grade) {
        return switch (objective) {
            case KILL -> graded("npc_objectives", "kill_targets", grade, 20, 40, 80);
            case BOSS -> graded("npc_objectives", "boss_targets", grade, 1, 2, 3);
            case GAIN_EP -> graded("npc_objectives", "gain_ep_targets", grade, 25_000, 100_000, 500_000);
            case SURVIVE -> graded("npc_objectives", "survive_seconds", grade, 600, 1200, 1800);
            case LOW_HP -> graded("npc_objectives", "low_hp_seconds", grade, 60, 120, 240);
            case TRAVEL -> graded("npc_objectives", "travel_targets", grade, 1000, 2500, 5000);
        };
    }

    /**
     * A minute is 1200 ticks (60 s × 20 ticks). The middle default, 30 minutes, gives 36,000
     * ticks.
     */
    public static long npcTimeLimitTicks(int grade) {
        return Math.round(graded("npc_objectives", "time_limit_minutes", grade, 20, 30, 40) * 1200.0D);
    }

    public static Set<NpcSponsorManager.Objective> enabledNpcObjectives() {
        Set<NpcSponsorManager.Objective> enabled = EnumSet.noneOf(NpcSponsorManager.Objective.class);
        for (NpcSponsorManager.Objective objective : NpcSponsorManager.Objective.values()) {
            // Each objective is switched on by a key equal to its lowercased enum name, and is on
            // by default.
            if (ConfigMergeUtil.bool(raw("npc_objectives", objective.name().toLowerCase(Locale.ROOT)), true)) {
                enabled.add(objective);
            }
        }
        // If all objectives are disabled, KILL alone is returned so that the caller always has at
        // least one objective.
        return enabled.isEmpty() ? EnumSet.of(NpcSponsorManager.Objective.KILL) : enabled;
    }

    /**
     * Unknown kinds use the EP amounts. Requested rewards are scaled by requested_multiplier,
     * clamped to 0..10.
     */
    public static double npcRewardAmount(String kind, int grade, boolean requested) {
        double amount = switch (kind) {
            case "mp" -> graded("npc_rewards", "mp_amounts", grade, 5_000, 25_000, 100_000);
            case "item" -> graded("npc_rewards", "item_amounts", grade, 1, 2, 4);
            default -> graded("npc_rewards", "ep_amounts", grade, 10_000, 50_000, 250_000);
        };
        if (requested) {
            amount *= ConfigMergeUtil.decimal(raw("npc_rewards", "requested_multiplier"), 0.75D, 0.0D, 10.0D);
        }
        // Item counts are rounded and never drop below 1. For example, grade 0 item requested: 1 ×
        // 0.75 = 0.75, rounds to 1; grade 2: 4 × 0.75 = 3.
        return kind.equals("item") ? Math.max(1.0D, Math.round(amount)) : amount;
    }

    public static int npcRewardWeight(String kind) {
        // Config key is "<kind>_weight". The fallbacks 40/30/20/10 match the defaults() text, and
        // any value is clamped to 0..10000.
        int fallback = switch (kind) {
            case "mp" -> 30;
            case "item" -> 20;
            case "ability" -> 10;
            default -> 40;
        };
        return ConfigMergeUtil.integer(raw("npc_rewards", kind + "_weight"), fallback, 0, 10_000);
    }

    public static String npcItemRewardId() {
        String id = raw("npc_rewards", "item_reward_id");
        return id == null || id.isBlank() ? "minecraft:diamond" : id;
    }

    public static int npcProbabilityReward(int grade) {
        // The configured decimal is truncated toward zero by the cast.
        return (int) graded("npc_rewards", "probability", grade, 100, 250, 500);
    }

    public static int npcFavorGainMin(int grade) {
        return (int) graded("npc_favor", "gain_min", grade, 10, 20, 30);
    }

    public static int npcFavorGainMax(int grade) {
        return (int) graded("npc_favor", "gain_max", grade, 25, 40, 60);
    }

    public static int npcFavorLossMin(int grade) {
        return (int) graded("npc_favor", "loss_min", grade, 5, 10, 15);
    }

    public static int npcFavorLossMax(int grade) {
        return (int) graded("npc_favor", "loss_max", grade, 15, 25, 35);
    }

    public static int giftFavorCost() {
        return ConfigMergeUtil.integer(raw("gifts", "favor_cost"), 250, 0, 1_000_000);
    }

    /**
     * Materials not listed here weigh 0 unless the file has a "<material>_weight" key for them.
     */
    public static int giftWeight(String material) {
        int fallback = switch (material) {
            case "low_magisteel" -> 40;
            case "high_magisteel" -> 30;
            case "mithril" -> 20;
            case "orichalcum" -> 10;
            default -> 0;
        };
        return ConfigMergeUtil.integer(raw("gifts", material + "_weight"), fallback, 0, 10_000);
    }

    /**
     * Builds a scenario from a channel type, with the target and reward scaled by
     * difficulty.level. For example, at level 3 kill_monsters needs 10 + 8 × 3 = 34 kills, the
     * time limit is 24,000 + 18,000 = 42,000 ticks, and the EP reward is 10,000 × 4 × 4 = 160,000.
     * Unknown types return null.
     */
    private static Scenario generated(Scenario.Difficulty difficulty, String channelType) {
        int level = difficulty.level;
        Scenario scenario = new Scenario();
        switch (channelType) {
            case "kill_entities" -> set(scenario, Scenario.Type.ELIMINATION, "entity", 10 + 10 * level);
            case "kill_monsters" -> set(scenario, Scenario.Type.ELIMINATION, "monsters", 10 + 8 * level);
            case "kill_players" -> set(scenario, Scenario.Type.ELIMINATION, "players", 1 + level / 3);
            // Bosses start rising only above level 5; integer division means levels 5 and 6 need
            // 1, and levels 7 and 8 need 2.
            case "kill_bosses" -> set(scenario, Scenario.Type.ELIMINATION, "bosses", 1 + Math.max(0, level - 5) / 2);
            case "travel" -> set(scenario, Scenario.Type.EXPLORATION, "distance", 1000 + 1000 * level);
            case "survive" -> set(scenario, Scenario.Type.SURVIVAL, "stay_alive", 6000 + 3000 * level);
            // EP target doubles with each level: level 0 needs 10,000, and level 3 needs 80,000.
            case "gain_ep" -> set(scenario, Scenario.Type.GROWTH, "gain_ep", 10_000 * Math.pow(2, level));
            case "collect_souls" -> set(scenario, Scenario.Type.COLLECTION, "souls", 5 + 5 * level);
            case "magic_only" -> set(scenario, Scenario.Type.SKILL_TRIAL, "magic_only", 5 + 5 * level);
            default -> {
                return null;
            }
        }
        scenario.difficulty = difficulty;
        scenario.timeLimitTicks = 24_000L + 6_000L * level;
        scenario.rewardType = Scenario.RewardType.EP;
        scenario.rewardAmount = 10_000.0D * (level + 1) * (level + 1);
        scenario.customName = channelType;
        scenario.customTitle = pretty(channelType);
        return scenario;
    }

    /**
     * Clears target so that no stale value remains on a fresh scenario.
     */
    private static void set(Scenario scenario, Scenario.Type type, String objective, double amount) {
        scenario.type = type;
        scenario.objective = objective;
        scenario.target = "";
        scenario.amount = amount;
    }

    /**
     * Turns a definition into a scenario with zero EP reward; favor and commands carry the outcome
     * instead.
     */
    private static Scenario fromDefinition(CustomScenarioDefinition definition, Scenario.Difficulty grade, boolean global) {
        Scenario scenario = new Scenario();
        scenario.type = definition.type();
        scenario.difficulty = grade;
        scenario.objective = defaultObjective(definition.type());
        scenario.target = "";
        scenario.amount = 1;
        boolean objectiveSet = false;
        // Each numeric variable overwrites the amount (the last one wins, with a floor of 1). The
        // first non-numeric variable becomes the lowercased objective, and any later ones
        // overwrite the target.
        for (String variable : definition.variables()) {
            try {
                scenario.amount = Math.max(1.0D, Double.parseDouble(variable));
            } catch (NumberFormatException ignored) {
                if (!objectiveSet) {
                    scenario.objective = variable.toLowerCase(Locale.ROOT);
                    objectiveSet = true;
                } else {
                    scenario.target = variable;
                }
            }
        }
        // These objectives are timed in seconds in the config, and the scenario counts ticks. For
        // example, ["stay_alive", "90"] gives 90 × 20 = 1800 ticks.
        if (List.of("stay_alive", "low_hp", "nearby_entity", "disabled_skill", "survive", "location").contains(scenario.objective)) {
            scenario.amount *= 20.0D;
        }
        // Minutes to ticks at 1200 per minute; 30 minutes becomes 36,000.
        scenario.timeLimitTicks = definition.minutes() * 1200L;
        scenario.rewardType = Scenario.RewardType.EP;
        scenario.rewardAmount = 0.0D;
        scenario.hostingCustom = true;
        scenario.hostingGlobal = global;
        scenario.customName = definition.name();
        scenario.customTitle = definition.title();
        scenario.customRewardFavor = definition.rewardFavor();
        // Multiple commands are stored as one newline-separated string.
        scenario.customRewardCommands = String.join("\n", definition.rewardCommands());
        scenario.customFailureFavor = definition.failureFavor();
        scenario.customFailureCommands = String.join("\n", definition.failureCommands());
        scenario.allowPrivilegedCustomCommands = definition.privileged();
        return scenario;
    }

    private static String defaultObjective(Scenario.Type type) {
        return switch (type) {
            case ELIMINATION -> "monsters";
            case SURVIVAL -> "stay_alive";
            case GROWTH -> "gain_ep";
            case EXPLORATION -> "distance";
            case COLLECTION -> "souls";
            case SKILL_TRIAL -> "magic_only";
            case PROTECTION -> "protect_player";
            case DUEL -> "win";
            case ASSASSINATION -> "target_player";
        };
    }

    /**
     * Only the first four tokens have fixed positions. Everything else is parsed from the end, so
     * a variable list of any length can sit between them. The privileged flag comes from which
     * command was used, not from the text.
     */
    private static int createCustom(CommandSourceStack source, String definition, boolean privileged) {
        List<String> tokens = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        tokenize(definition == null ? "" : definition, tokens, quoted);
        String usage = "Usage: <grade> \"<internal name>\" \"<display title>\" <type> <type variables> <minutes> "
                + "<reward Favor> \"<reward command>\"... <failure Favor> \"<failure command>\"...";
        // Seven is the least input that works: grade, name, title, type, minutes, reward favor,
        // failure favor, with no variables or commands.
        if (tokens.size() < 7) {
            source.sendFailure(Component.literal(usage));
            return 0;
        }
        Optional<Scenario.Difficulty> grade = difficulty(tokens.get(0));
        // The name is lowercased, and characters other than a-z, 0-9, underscore and hyphen become
        // "_", so it can be used in a section header.
        String name = tokens.get(1).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
        Optional<Scenario.Type> type = type(tokens.get(3));
        if (grade.isEmpty() || name.isBlank() || type.isEmpty()) {
            source.sendFailure(Component.literal("Unknown grade, name or type. " + usage));
            return 0;
        }
        int end = tokens.size();
        List<String> failureCommands = new ArrayList<>();
        // Walking back from the end: quoted tokens are failure commands, then one bare failure
        // favor, then quoted reward commands, then reward favor and minutes. Example tokens [b,
        // wolves, Wolf Hunt, elimination, monsters, 20, 30, 100, "give @s diamond", 50] give
        // failure favor 50, one reward command, reward favor 100, minutes 30, and variables
        // [monsters, 20]. The end > 4 guard stops the walk before it reaches the type token.
        while (end > 4 && quoted.get(end - 1)) {
            failureCommands.addFirst(tokens.get(--end));
        }
        Integer failureFavor = end > 4 ? parseInt(tokens.get(--end)) : null;
        List<String> rewardCommands = new ArrayList<>();
        while (end > 4 && quoted.get(end - 1)) {
            rewardCommands.addFirst(tokens.get(--end));
        }
        Integer rewardFavor = end > 4 ? parseInt(tokens.get(--end)) : null;
        Integer minutes = end > 4 ? parseInt(tokens.get(--end)) : null;
        if (failureFavor == null || rewardFavor == null || minutes == null || minutes < 0) {
            source.sendFailure(Component.literal("Minutes and Favor values must be whole numbers. " + usage));
            return 0;
        }
        Optional<CustomScenarioDefinition> existing = customScenario(name);
        // A player command cannot overwrite an existing privileged section unless the source has
        // permission level 2. Sections that are not privileged can be overwritten freely.
        if (!privileged && existing.isPresent() && existing.get().privileged() && !source.hasPermission(2)) {
            source.sendFailure(Component.literal("An administrator scenario named '" + name + "' already exists."));
            return 0;
        }
        CustomScenarioDefinition created = new CustomScenarioDefinition(name, tokens.get(2), grade.get(), type.get(),
                List.copyOf(tokens.subList(4, end)), minutes, rewardFavor, rewardCommands, failureFavor, failureCommands,
                privileged);
        try {
            save(created);
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Could not write " + FILE_NAME + ": " + exception.getMessage()));
            return 0;
        }
        // The file is reloaded so that the new section is visible to customScenario right away.
        reload();
        source.sendSuccess(() -> Component.literal("Saved custom scenario '" + name + "' (" + created.grade().display()
                + ", " + pretty(created.type().name()) + ") to [custom." + name + "].").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Rewrites the whole file. Each line from a header matching this one, ignoring case, up to the
     * next header is dropped, including comments in between, and the new section is appended at
     * the end. A missing file starts from the defaults text.
     */
    private static void save(CustomScenarioDefinition definition) throws IOException {
        ensure();
        List<String> lines = Files.isRegularFile(PATH)
                ? Files.readAllLines(PATH, StandardCharsets.UTF_8) : defaults().lines().toList();
        String header = "[custom." + definition.name() + "]";
        List<String> out = new ArrayList<>();
        boolean skipping = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                skipping = trimmed.equalsIgnoreCase(header);
            }
            if (!skipping) {
                out.add(line);
            }
        }
        out.add("");
        out.add(header);
        out.add("grade = " + ConfigMergeUtil.quote(definition.grade().name().toLowerCase(Locale.ROOT)));
        out.add("title = " + ConfigMergeUtil.quote(definition.title()));
        out.add("type = " + ConfigMergeUtil.quote(definition.type().name().toLowerCase(Locale.ROOT)));
        out.add("variables = " + quoteList(definition.variables()));
        out.add("minutes = " + definition.minutes());
        out.add("reward_favor = " + definition.rewardFavor());
        out.add("reward_commands = " + quoteList(definition.rewardCommands()));
        out.add("failure_favor = " + definition.failureFavor());
        out.add("failure_commands = " + quoteList(definition.failureCommands()));
        out.add("privileged = " + definition.privileged());
        Files.createDirectories(PATH.getParent());
        Files.write(PATH, out, StandardCharsets.UTF_8);
    }

    private static String quoteList(List<String> items) {
        return "[" + String.join(", ", items.stream().map(ConfigMergeUtil::quote).toList()) + "]";
    }

    /**
     * A space is appended so that the last token is flushed. A quote toggles quoting and marks the
     * current token as quoted, even if it lies mid-word, so "" becomes an empty quoted token.
     * Quote characters themselves are never kept.
     */
    private static void tokenize(String text, List<String> tokens, List<Boolean> quoted) {
        StringBuilder current = new StringBuilder();
        boolean inQuote = false;
        boolean wasQuoted = false;
        for (char c : (text + " ").toCharArray()) {
            if (c == '"') {
                inQuote = !inQuote;
                wasQuoted = true;
            } else if (Character.isWhitespace(c) && !inQuote) {
                if (!current.isEmpty() || wasQuoted) {
                    tokens.add(current.toString());
                    quoted.add(wasQuoted);
                }
                current.setLength(0);
                wasQuoted = false;
            } else {
                current.append(c);
            }
        }
    }

    private static Integer parseInt(String raw) {
        try {
            // Underscores are removed first, so "1_000" parses as 1000; anything else that is not
            // an integer returns null.
            return Integer.parseInt(raw.replace("_", ""));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Optional<Scenario.Type> type(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        try {
            // Hyphens become underscores, so "skill-trial" matches SKILL_TRIAL.
            return Optional.of(Scenario.Type.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The grade is clamped to a valid fallback index, so negative grades use entry 0 and grades
     * above 2 use the last entry. Configured lists that are too short fall back per entry, and
     * each value is clamped to 0..1e15.
     */
    private static double graded(String section, String key, int grade, double... fallback) {
        int index = Math.max(0, Math.min(fallback.length - 1, grade));
        List<String> configured = ConfigMergeUtil.list(raw(section, key));
        return index < configured.size()
                ? ConfigMergeUtil.decimal(configured.get(index), fallback[index], 0.0D, 1.0E15D) : fallback[index];
    }

    /**
     * Turns snake_case into title words; "kill_monsters" becomes "Kill Monsters". Empty parts from
     * doubled underscores are skipped.
     */
    private static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (!part.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * Always returns 0, so callers can return its result as a command result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static void ensure() {
        if (!loaded) {
            load();
        }
    }

    private static String raw(String section, String key) {
        ensure();
        return ConfigMergeUtil.value(values, section, key);
    }

    /**
     * Text merged under the loaded file. The numbers must match the fallbacks passed to graded()
     * and the weight switches, or a missing key and a default key would disagree.
     */
    private static String defaults() {
        return """
                # Jeremi's Tensura hosting settings. Reload with /jeremistensura admin config reload.
                # Graded lists are [Historical, Narrative, Mythical].
                [npc_objectives]
                kill = true
                boss = true
                gain_ep = true
                survive = true
                low_hp = true
                travel = true
                kill_targets = [20, 40, 80]
                boss_targets = [1, 2, 3]
                gain_ep_targets = [25000, 100000, 500000]
                survive_seconds = [600, 1200, 1800]
                low_hp_seconds = [60, 120, 240]
                travel_targets = [1000, 2500, 5000]
                time_limit_minutes = [20, 30, 40]

                [npc_rewards]
                ep_amounts = [10000, 50000, 250000]
                mp_amounts = [5000, 25000, 100000]
                item_amounts = [1, 2, 4]
                # Rewards the Incarnation asked for are scaled by this.
                requested_multiplier = 0.75
                ep_weight = 40
                mp_weight = 30
                item_weight = 20
                ability_weight = 10
                item_reward_id = "minecraft:diamond"
                probability = [100, 250, 500]

                [npc_favor]
                gain_min = [10, 20, 30]
                gain_max = [25, 40, 60]
                loss_min = [5, 10, 15]
                loss_max = [15, 25, 35]

                [gifts]
                favor_cost = 250
                low_magisteel_weight = 40
                high_magisteel_weight = 30
                mithril_weight = 20
                orichalcum_weight = 10

                # Custom scenarios, e.g. written by /jeremistensura admin scenario custom:
                # [custom.example]
                # grade = "b"
                # title = "Example"
                # type = "elimination"
                # variables = ["monsters", "20"]   (objective, optional target, amount; survival amounts in seconds)
                # minutes = 30
                # reward_favor = 100
                # reward_commands = ["give @s minecraft:diamond 1"]
                # failure_favor = 50
                # failure_commands = []
                # privileged = true
                """;
    }
}
