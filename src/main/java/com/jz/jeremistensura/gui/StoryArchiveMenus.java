/*
 * Builds the server-side Story Archive menu and handles clicks on it. open renders one tab as a
 * list of entries, and handle reads the pipe-separated action strings those entries carry. Each
 * render starts from the shared navigation entries, appends the entries of the tab named by a
 * parsed Context, and adds a Back entry. It then passes the Context's "tab;filter;category" form
 * to TensuraListMenu as the menu state. handle either reopens a tab, opens a Story or Giant Story
 * detail page, or forwards equip, awaken, title and fragment requests to the story managers. Both
 * entry points check the paid-service and config gates first.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.NemesisStoryManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectDefinition;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryProgress;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.story.StoryTitleDefinition;
import com.jz.jeremistensura.story.StoryTitleManager;
import com.jz.jeremistensura.story.StoryTitleRegistry;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StoryArchiveMenus {
    private StoryArchiveMenus() {
    }

    /**
     * Whitelist of tab ids used by Context.parse and safeBack, so an unknown tab from an action
     * string falls back to a default instead of reaching the switch in open. The equipped and
     * giant_equipped tabs have no navigation button and are reached from the overview entries
     * instead.
     */
    private static final List<String> TABS = List.of("overview", "equipped", "historical", "legendary",
            "quasi_mythical", "mythical", "nemesis", "giant", "giant_equipped", "fragments", "titles", "conflicts");
    /**
     * Completion filters in cycle order. The stories tab advances to the next index modulo the
     * list size, so undiscovered wraps back to all.
     */
    private static final List<String> FILTERS = List.of("all", "completed", "progress", "undiscovered");

    /**
     * Renders one tab for the player. rawContext is a "tab;filter;category" string, and a missing
     * or invalid part becomes overview, all or all respectively.
     */
    public static void open(ServerPlayer player, String rawContext) {
        // Each gate returns without opening a menu. The paid-service check runs first and sends
        // nothing extra here, while the config gate sends its own red notice.
        if (!PaidServiceManager.requireActive(player, "The Story Archive")) return;
        if (!StoryConfig.storiesEnabled() || !FeatureConfig.storyArchiveEnabled()) {
            player.sendSystemMessage(Component.literal("The Story Archive is disabled by this server.").withStyle(ChatFormatting.RED));
            return;
        }
        // Title reconciliation runs before the collection-skill gate, so it happens even for
        // players who are then turned away.
        StoryManager.reconcileTitles(player);
        // The archive opens only once the player holds the STORY_COLLECTION skill. Without it the
        // player gets a hint message instead.
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.STORY_COLLECTION.get()).isEmpty()) {
            player.sendSystemMessage(Component.literal("The Story Archive will reveal itself after your first Story is completed.").withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        Context context = Context.parse(rawContext);
        PlayerStoryData data = PlayerStoryData.get(player);
        // Navigation entries come first, the tab's own entries are appended after them and the
        // Back entry goes last, so every tab shares the same top layout.
        List<TensuraListMenu.Entry> entries = navigation();
        // Context.parse accepts every id in TABS whatever the feature flags say. For that reason
        // each flagged tab checks its flag again here and shows a disabled notice rather than its
        // content.
        switch (context.tab) {
            case "overview" -> overview(player, data, entries);
            case "equipped" -> equippedStories(data, entries);
            case "historical" -> stories(data, StoryGrade.HISTORICAL, context, entries);
            case "legendary" -> stories(data, StoryGrade.LEGENDARY, context, entries);
            case "quasi_mythical" -> stories(data, StoryGrade.QUASI_MYTHICAL, context, entries);
            case "mythical" -> stories(data, StoryGrade.MYTHICAL, context, entries);
            case "nemesis" -> nemesisStories(data, entries);
            case "giant" -> {
                if (FeatureConfig.giantStoriesEnabled()) giants(player, data, entries);
                else disabled(entries, "Giant Stories");
            }
            case "giant_equipped" -> {
                if (FeatureConfig.giantStoriesEnabled()) equippedGiants(data, entries);
                else disabled(entries, "Giant Stories");
            }
            case "fragments" -> {
                if (FeatureConfig.storyFragmentsEnabled()) fragments(data, entries);
                else disabled(entries, "Story Fragments");
            }
            case "titles" -> {
                if (FeatureConfig.storyTitlesEnabled()) titles(player, data, entries);
                else disabled(entries, "Story titles");
            }
            case "conflicts" -> {
                if (StoryConfig.conflictsEnabled()) conflicts(data, player, entries);
                else disabled(entries, "Story Conflicts");
            }
            default -> overview(player, data, entries);
        }
        // Added after the tab content so it is always the final entry.
        entries.add(new TensuraListMenu.Entry("Back", "Return to the Player GUI.", "story|hub", "minecraft:arrow"));
        // The serialized context becomes the menu's state string. The same context also produces
        // the subtitle.
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, "Story Archive", subtitle(context, data), context.serialized(), entries);
    }

    /**
     * Dispatches a clicked action of the form "story|verb|args". It returns false when a gate
     * fails, the prefix is not story, the verb is unknown, or a required id, kind or UUID argument
     * is missing or cannot be parsed.
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (!PaidServiceManager.requireActive(player, "The Story Archive")) return false;
        if (!StoryConfig.storiesEnabled() || !FeatureConfig.storyArchiveEnabled()) return false;
        // Splitting with limit -1 keeps trailing empty fields. So "story|open|" yields three parts
        // with an empty third, which Context.parse then turns into the overview tab.
        String[] parts = action == null ? new String[0] : action.split("\\|", -1);
        if (parts.length < 2 || !parts[0].equals("story")) return false;
        switch (parts[1]) {
            case "open" -> open(player, parts.length >= 3 ? parts[2] : "overview");
            // Return targets pass through safeBack, so only a known tab id is reopened.
            case "return" -> open(player, parts.length >= 3 ? safeBack(parts[2], "overview") : "overview");
            // Rebuilds a context from the three fields the stories tab encodes. For example,
            // story|filter|legendary|completed|all becomes "legendary;completed;all", and
            // Context.parse then validates each field again.
            case "filter" -> {
                if (parts.length >= 5) open(player, parts[2] + ";" + parts[3] + ";" + parts[4]);
            }
            case "equipped" -> open(player, "equipped");
            // Needs both a known Nemesis kind and a parsable target id. The nemesis tab is
            // reopened after the equip call so the slot lines show the new state.
            case "nemesis_equip" -> {
                if (parts.length < 4) return false;
                var kind = NemesisStoryManager.Kind.parse(parts[2]);
                var target = ResourceLocation.tryParse(parts[3]);
                if (kind == null || target == null) return false;
                NemesisStoryManager.equip(player, kind, target);
                open(player, "nemesis");
            }
            // The fourth field is the tab to return to and defaults to equipped. openStoryDetail
            // itself refuses Stories the player does not possess.
            case "detail" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                openStoryDetail(player, id, parts.length >= 4 ? parts[3] : "equipped");
            }
            case "giant_equipped" -> open(player, "giant_equipped");
            case "giant_detail" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                openGiantDetail(player, id, parts.length >= 4 ? parts[3] : "giant_equipped");
            }
            // Acts as a toggle: a Story already in either the minor or the major slot set is
            // requested off, and any other Story is requested on. The menu closes only when the
            // manager accepts the request.
            case "equip" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                var story = StoryRegistry.get(id).orElse(null);
                if (story == null) return false;
                PlayerStoryData data = PlayerStoryData.get(player);
                boolean equipped = data.equippedMinor().contains(id) || data.equippedMajor().contains(id);
                if (StoryManager.requestStoryEquipment(player, id, !equipped)) player.closeContainer();
            }
            // Same toggle for the single Giant slot. Requesting the currently equipped id unequips
            // it, and any other id equips it.
            case "giant_equip" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                if (StoryManager.requestGiantEquipment(player, id, !id.equals(PlayerStoryData.get(player).equippedGiant())))
                    player.closeContainer();
            }
            case "awaken" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                if (StoryManager.requestAwakening(player, id)) player.closeContainer();
            }
            // Title requests do not reopen the menu. title_none passes null, which the titles tab
            // presents as clearing the shared title.
            case "title" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null) return false;
                StoryManager.requestTitle(player, id);
            }
            case "title_none" -> StoryManager.requestTitle(player, null);
            // Constellation titles travel as their raw text in the third field. The titles tab is
            // reopened only when ConstellationData accepts that title and the titles feature is
            // on.
            case "constellation_title" -> {
                if (!FeatureConfig.storyTitlesEnabled() || parts.length < 3 || !ConstellationData.displayTitle(player, parts[2])) return false;
                open(player, "titles");
            }
            case "hub" -> HubMenus.openPlayer(player);
            // Reopens the fragments tab only after a successful withdraw, so a refused withdraw
            // reports false and leaves the menu as it was.
            case "withdraw" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null || !StoryFragmentManager.withdraw(player, id)) return false;
                open(player, "fragments");
            }
            // The fourth field is the fragment's original-owner UUID. A malformed value makes
            // UUID.fromString throw IllegalArgumentException, which is turned into false like a
            // refused feed.
            case "feed" -> {
                ResourceLocation id = id(parts, 2);
                if (id == null || parts.length < 4) return false;
                try {
                    if (!StoryFragmentManager.feed(player, id, java.util.UUID.fromString(parts[3]))) return false;
                } catch (IllegalArgumentException ignored) {
                    return false;
                }
                open(player, "fragments");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new mutable list on each call because callers append tab entries to it. The
     * optional sections appear only when their flag is on at render time.
     */
    private static List<TensuraListMenu.Entry> navigation() {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Overview", "Story totals and equipped narratives.", "story|open|overview", "minecraft:compass"));
        entries.add(new TensuraListMenu.Entry("Historical Stories", "Significant achievements.", "story|open|historical", "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Legendary Stories", "Server-recognized accomplishments.", "story|open|legendary", "minecraft:writable_book"));
        entries.add(new TensuraListMenu.Entry("Quasi-Mythical Stories", "Stories approaching myth.", "story|open|quasi_mythical", "minecraft:knowledge_book"));
        entries.add(new TensuraListMenu.Entry("Mythical Stories", "Extremely rare personal legends.", "story|open|mythical", "minecraft:enchanted_book"));
        entries.add(new TensuraListMenu.Entry("Nemesis Stories", "Entity and race Stories formed through repeated valid kills.", "story|open|nemesis", "minecraft:netherite_sword"));
        if (FeatureConfig.giantStoriesEnabled())
            entries.add(new TensuraListMenu.Entry("Giant Stories", "Formation and Authority.", "story|open|giant", "minecraft:nether_star"));
        if (FeatureConfig.storyFragmentsEnabled())
            entries.add(new TensuraListMenu.Entry("Fragments", "Power held from complete and borrowed Stories.", "story|open|fragments", "jeremis_tensura:story_fragment"));
        if (FeatureConfig.storyTitlesEnabled())
            entries.add(new TensuraListMenu.Entry("Titles", "One shared Story and Constellation title surface.", "story|open|titles", "minecraft:name_tag"));
        if (StoryConfig.conflictsEnabled())
            entries.add(new TensuraListMenu.Entry("Conflicts", "Active score and recent opposed narratives.", "story|open|conflicts", "minecraft:iron_sword"));
        return entries;
    }

    /**
     * Placeholder entry used when a tab is reached while its feature flag is off.
     */
    private static void disabled(List<TensuraListMenu.Entry> entries, String feature) {
        entries.add(info(feature + " disabled", "Enable it in jeremistensura/features.toml and reload or restart."));
    }

    /**
     * Summary tab: totals, rank, slot usage, the equipped Giant Story, the current title, the most
     * recent Story and up to five in-progress Stories.
     */
    private static void overview(ServerPlayer player, PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        entries.add(info("Narrator", player.getGameProfile().getName()));
        entries.add(info("Stories", data.completedStories().size() + " completed • " + data.discoveredStories().size() + " discovered"));
        entries.add(info("Giant Stories", data.awakenedGiantStories().size() + " awakened • " + data.availableGiantStories().size() + " available"));
        // Counts formed Nemesis Stories across every kind. A target counts once its kill total
        // reaches any tier other than NONE, so targets with only a few kills are left out.
        long nemesis = java.util.Arrays.stream(NemesisStoryManager.Kind.values())
                .flatMap(kind -> data.nemesisTargets(kind).stream()
                        .filter(id -> NemesisStoryManager.tier(data.nemesisKills(kind, id)) != NemesisStoryManager.Tier.NONE)).count();
        entries.add(info("Nemesis Stories", nemesis + " formed • two independent equipment slots"));
        entries.add(info("Story Rank", rank(data)));
        // Slot lines show used over capacity for each slot set, for example "1/3 minor • 0/1
        // major".
        entries.add(info("Slots", data.equippedMinor().size() + "/" + StoryManager.minorSlots(data) + " minor • " + data.equippedMajor().size() + "/" + StoryManager.majorSlots(data) + " major"));
        entries.add(new TensuraListMenu.Entry("Equipped Stories", "View every unlocked Story, its grade and effect, then equip or unequip it.",
                "story|equipped", "minecraft:enchanted_book"));
        if (FeatureConfig.giantStoriesEnabled())
            entries.add(new TensuraListMenu.Entry("Equipped Giant Stories",
                    "View awakened Giant Stories, their grades and Authorities, then equip or unequip one.",
                    "story|giant_equipped", "minecraft:nether_star"));
        // Shows None when nothing is equipped or the equipped id is not in the Giant registry.
        entries.add(info("Equipped Giant Story", GiantStoryRegistry.get(data.equippedGiant()).map(GiantStoryDefinition::name).orElse("None")));
        String currentTitle = StoryTitleManager.displayed(player);
        entries.add(info("Current Title", currentTitle.isBlank() ? "None" : currentTitle));
        // The stored id string is parsed first, and an unknown Story shows as None.
        entries.add(info("Most Recent Story", StoryRegistry.get(ResourceLocation.tryParse(data.mostRecentStory())).map(StoryDefinition::name).orElse("None")));
        // Lists up to five unfinished Stories with some progress, ordered by completion ratio from
        // highest to lowest. For example, 3/4 (0.75) sorts before 5/10 (0.5), because the
        // comparator negates the ratio.
        StoryRegistry.all().stream()
                .filter(story -> !data.isCompleted(story.id()))
                .map(story -> java.util.Map.entry(story, data.progress(story)))
                .filter(entry -> entry.getValue().progress() > 0)
                .sorted(Comparator.comparingDouble(entry -> -((double) entry.getValue().progress() / entry.getValue().requiredProgress())))
                .limit(5)
                .forEach(entry -> entries.add(info("Nearly complete: " + entry.getKey().name(), entry.getValue().progress() + "/" + entry.getValue().requiredProgress())));
    }

    /**
     * Lists every Story of one grade that passes the current filter and category. The list is
     * topped by two buttons that cycle those two settings.
     */
    private static void stories(PlayerStoryData data, StoryGrade grade, Context context, List<TensuraListMenu.Entry> entries) {
        // Context guarantees the filter is in FILTERS, so indexOf is never -1. Example:
        // undiscovered is index 3, (3 + 1) % 4 = 0 gives all.
        int nextFilter = (FILTERS.indexOf(context.filter) + 1) % FILTERS.size();
        var categories = StoryCategory.values();
        // all, or a category that cannot be parsed, maps to -1, so the next category is ordinal 0.
        // From the last ordinal the cycle returns to all.
        int currentCategory = context.category.equals("all") ? -1 : StoryCategory.parse(context.category).map(Enum::ordinal).orElse(-1);
        String nextCategory = currentCategory + 1 >= categories.length ? "all" : categories[currentCategory + 1].id();
        // Each cycle button changes only its own field and carries the other field over unchanged.
        entries.add(new TensuraListMenu.Entry("Filter: " + pretty(context.filter), "Click to cycle completion state.",
                "story|filter|" + context.tab + "|" + FILTERS.get(nextFilter) + "|" + context.category, "minecraft:hopper"));
        entries.add(new TensuraListMenu.Entry("Category: " + pretty(context.category), "Click to cycle all 19 categories.",
                "story|filter|" + context.tab + "|" + context.filter + "|" + nextCategory, "minecraft:spyglass"));
        for (StoryDefinition story : StoryRegistry.all().stream().filter(value -> value.grade() == grade)
                .sorted(Comparator.comparing(StoryDefinition::name)).toList()) {
            StoryProgress progress = data.progress(story);
            // The filter is applied before the secret check, so a secret Story is hidden whichever
            // filter is chosen.
            if (!matchesFilter(data, story, progress, context)) continue;
            // Secret Stories are left out entirely until they are discovered or completed.
            boolean secret = story.visibility() == StoryDefinition.Visibility.SECRET
                    && !data.isDiscovered(story.id()) && !data.isCompleted(story.id());
            if (secret) continue;
            // Hidden-until-progress Stories are listed but masked as "Undiscovered Story" with
            // only their required progress, until some progress exists or they are completed.
            boolean hidden = story.visibility() == StoryDefinition.Visibility.HIDDEN_UNTIL_PROGRESS
                    && progress.progress() <= 0 && !data.isCompleted(story.id());
            String name = hidden ? "Undiscovered Story" : story.name();
            // Reward text is singular only for exactly one fragment: 1 gives "1 fragment", 3 gives
            // "3 fragments". A title reward appends its path.
            int fragmentReward = story.grade().fragmentRequirement(false);
            String reward = fragmentReward + " fragment" + (fragmentReward == 1 ? "" : "s")
                    + (story.titleReward() == null ? "" : ", title " + story.titleReward().getPath());
            String detail = hidden ? "Progress: 0/" + progress.requiredProgress()
                    : story.grade().display() + " • " + status(data, story, progress) + " • reward " + reward
                    + " • " + story.id() + " • " + story.description() + " • "
                    + story.categories().stream().map(StoryCategory::display).sorted().reduce((a, b) -> a + ", " + b).orElse("");
            // Only Stories the player completed or holds fragments of link to the detail page, and
            // that link carries this tab as the return target. Others are inert.
            boolean possessed = data.isCompleted(story.id()) || data.fragmentCount(story.id()) > 0;
            entries.add(new TensuraListMenu.Entry(name, detail,
                    possessed ? "story|detail|" + story.id() + "|" + context.tab : "noop",
                    grade == StoryGrade.MYTHICAL ? "minecraft:enchanted_book" : "minecraft:book"));
        }
    }

    /**
     * Lists every Giant Story sorted by name, with its awakening state, contributor count, missing
     * Stories, conditions, costs and effect types.
     */
    private static void giants(ServerPlayer player, PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        for (GiantStoryDefinition giant : GiantStoryRegistry.all().stream().sorted(Comparator.comparing(GiantStoryDefinition::name)).toList()) {
            boolean awakened = data.isGiantAwakened(giant.id());
            boolean available = data.isGiantAvailable(giant.id());
            // Awakened Giants show authority grade and points out of 200. Available ones invite
            // awakening, and the rest report how many required Stories are still missing.
            String state = awakened ? data.authorityGrade(giant.id()).display() + " Authority " + data.authorityPoints(giant.id()) + "/200"
                    : available ? "Available • select to awaken" : missing(data, giant);
            // Only awakened or available Giants open a detail page, with giant as the return tab.
            String action = awakened || available ? "story|giant_detail|" + giant.id() + "|giant" : "noop";
            // Costs are sorted by key so the text order is stable between renders, and an empty
            // cost map prints none.
            String costs = giant.awakeningCost().entrySet().stream()
                    .sorted(java.util.Map.Entry.comparingByKey())
                    .map(entry -> entry.getKey().display() + " " + entry.getValue())
                    .reduce((a, b) -> a + ", " + b).orElse("none");
            String effects = giant.effects().stream().map(effect -> pretty(effect.type())).distinct().reduce((a, b) -> a + ", " + b).orElse("none");
            // Names the required Stories not yet completed, using the id path when a Story is not
            // in the registry.
            String missingStories = giant.requiredStories().stream().filter(id -> !data.isCompleted(id))
                    .map(id -> StoryRegistry.get(id).map(StoryDefinition::name).orElse(id.getPath())).reduce((a, b) -> a + ", " + b).orElse("none");
            String conditions = giant.conditions().stream().map(condition -> pretty(condition.type()) + " " + condition.amount()).reduce((a, b) -> a + ", " + b).orElse("none");
            entries.add(new TensuraListMenu.Entry(giant.name(), state + " • " + giant.id()
                    + " • contributors " + data.contributorCount(giant.id()) + "/" + giant.minimumContributors()
                    + " • missing " + missingStories + " • conditions " + conditions + " • costs " + costs + " • effects " + effects, action, "minecraft:nether_star"));
        }
    }

    /**
     * Explains the tiers, then for each Nemesis kind shows the equipped slot and every tracked
     * target with its kill progress.
     */
    private static void nemesisStories(PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        entries.add(info("How Nemesis Stories work", "Valid anti-farm kills are tracked separately for every entity type and Tensura race. 1,000 kills form a Historical +10% damage Story; 2,500 raise it to Narrative +25%; 10,000 raise it to Mythical and make valid hits instantly lethal. These dynamic Stories do not count toward the 200 authored Stories."));
        for (var kind : NemesisStoryManager.Kind.values()) {
            var equipped = data.equippedNemesis(kind);
            entries.add(info(kind.display() + " Nemesis Slot", equipped == null ? "Empty" : NemesisStoryManager.storyName(kind, equipped, NemesisStoryManager.tier(data.nemesisKills(kind, equipped)))));
            // Targets are sorted by kill count from highest to lowest, with ties ordered by id
            // text. So 1200 kills lists before 40, and two targets at 40 list alphabetically.
            var targets = data.nemesisTargets(kind).stream()
                    .sorted(Comparator.comparingInt((ResourceLocation id) -> data.nemesisKills(kind, id)).reversed()
                            .thenComparing(ResourceLocation::toString)).toList();
            if (targets.isEmpty()) entries.add(info("No " + kind.display() + " progress", "Defeat a valid target to begin writing its Story."));
            for (var target : targets) {
                int kills = data.nemesisKills(kind, target);
                var tier = NemesisStoryManager.tier(kills);
                int goal = NemesisStoryManager.nextThreshold(kills);
                boolean active = target.equals(equipped);
                // Targets without a tier show kills against the first goal. Formed tiers add the
                // tier name and effect text, and the Mythical tier drops the goal because no
                // further threshold is shown.
                String state = tier == NemesisStoryManager.Tier.NONE ? kills + "/" + goal + " kills"
                        : tier.display() + " • " + kills + (tier == NemesisStoryManager.Tier.MYTHICAL ? " kills" : "/" + goal + " kills")
                        + " • " + NemesisStoryManager.effectText(tier);
                // Only a formed Nemesis Story can be equipped, and the action names its kind and
                // target for handle to parse.
                String action = tier == NemesisStoryManager.Tier.NONE ? "noop" : "story|nemesis_equip|" + kind.id() + "|" + target;
                // The "§d" prefix is Minecraft's light-purple formatting code marking the equipped
                // target.
                entries.add(new TensuraListMenu.Entry((active ? "§dEquipped: " : "") + NemesisStoryManager.storyName(kind, target, tier), state, action,
                        kind == NemesisStoryManager.Kind.ENTITY ? "minecraft:iron_sword" : "minecraft:nether_star"));
            }
        }
    }

    /**
     * Lists Stories the player possesses (completed, or with at least one fragment), strongest
     * grade first and then by name. Each links to its detail page with equipped as the return tab.
     */
    private static void equippedStories(PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        List<StoryDefinition> possessed = StoryRegistry.all().stream()
                .filter(candidate -> data.isCompleted(candidate.id()) || data.fragmentCount(candidate.id()) > 0)
                .sorted(Comparator.comparingInt((StoryDefinition candidate) -> candidate.grade().power()).reversed()
                        .thenComparing(StoryDefinition::name)).toList();
        if (possessed.isEmpty()) entries.add(info("No unlocked Stories", "Complete a Story or obtain one of its fragments first."));
        for (StoryDefinition story : possessed) {
            boolean equipped = data.equippedMinor().contains(story.id()) || data.equippedMajor().contains(story.id());
            entries.add(new TensuraListMenu.Entry((equipped ? "§dEquipped: " : "") + story.name(),
                    story.grade().display() + " • " + data.fragmentCount(story.id()) + "/" + story.grade().fragmentRequirement(false) + " fragments",
                    "story|detail|" + story.id() + "|equipped", story.grade() == StoryGrade.MYTHICAL ? "minecraft:enchanted_book" : "minecraft:book"));
        }
    }

    /**
     * Opens a single Story page with grade, categories, effects and an equip toggle. It silently
     * does nothing for unknown ids or Stories the player does not possess, mirroring the list's
     * possession rule.
     */
    private static void openStoryDetail(ServerPlayer player, ResourceLocation id, String back) {
        StoryDefinition story = StoryRegistry.get(id).orElse(null);
        if (story == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        if (!data.isCompleted(id) && data.fragmentCount(id) <= 0) return;
        List<TensuraListMenu.Entry> entries = navigation();
        boolean equipped = data.equippedMinor().contains(id) || data.equippedMajor().contains(id);
        entries.add(info(story.name(), story.description()));
        entries.add(info("Grade", story.grade().display() + " • " + story.grade().fragmentRequirement(false) + " fragments"));
        entries.add(info("Categories", story.categories().stream().map(StoryCategory::display).sorted().reduce((a, b) -> a + ", " + b).orElse("None")));
        if (story.effects().isEmpty()) entries.add(info("Effect", "This Story is cosmetic while equipped."));
        for (var effect : story.effects())
            entries.add(info("Effect: " + pretty(effect.type()), effectSummary(effect)));
        entries.add(new TensuraListMenu.Entry(equipped ? "Unequip Story" : "Equip Story",
                equipped ? "Stop telling this Story after the swap channel." : "Use a compatible Story slot after the swap channel.",
                "story|equip|" + id, equipped ? "minecraft:gray_dye" : "minecraft:lime_dye"));
        // The Return target goes through safeBack, so a forged back value falls back to equipped.
        entries.add(new TensuraListMenu.Entry("Return", "Back to the previous Story list.", "story|return|" + safeBack(back, "equipped"), "minecraft:arrow"));
        entries.add(new TensuraListMenu.Entry("Back", "Return to the Player GUI.", "story|hub", "minecraft:arrow"));
        // The page's state string is fixed to the overview context rather than the tab it came
        // from. The route back is carried by the Return entry instead.
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, story.name(),
                story.grade().display() + " Story • " + (equipped ? "Equipped" : "Not equipped"), "overview;all;all", entries);
    }

    /**
     * Lists Giant Stories that are awakened or available, ordered by origin grade power from
     * highest to lowest and then by name.
     */
    private static void equippedGiants(PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        List<GiantStoryDefinition> unlocked = GiantStoryRegistry.all().stream()
                .filter(candidate -> data.isGiantAwakened(candidate.id()) || data.isGiantAvailable(candidate.id()))
                .sorted(Comparator.comparingInt((GiantStoryDefinition candidate) -> candidate.originGrade().storyGrade().power()).reversed()
                        .thenComparing(GiantStoryDefinition::name)).toList();
        if (unlocked.isEmpty()) entries.add(info("No unlocked Giant Stories", "Meet a Giant Story's formation requirements first."));
        for (GiantStoryDefinition giant : unlocked) {
            boolean equipped = giant.id().equals(data.equippedGiant());
            // Awakened Giants show their current authority grade, and unawakened ones show the
            // grade they originate from.
            StoryGrade grade = data.isGiantAwakened(giant.id()) ? data.authorityGrade(giant.id()) : giant.originGrade().storyGrade();
            entries.add(new TensuraListMenu.Entry((equipped ? "§dEquipped: " : "") + giant.name(),
                    grade.giantDisplay() + " • requires " + giant.originGrade().storyGrade().fragmentRequirement(true) + " fragments",
                    "story|giant_detail|" + giant.id() + "|giant_equipped", "minecraft:nether_star"));
        }
    }

    /**
     * Opens a single Giant Story page. Unknown ids and Giants that are neither awakened nor
     * available open nothing.
     */
    private static void openGiantDetail(ServerPlayer player, ResourceLocation id, String back) {
        GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
        if (giant == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        boolean awakened = data.isGiantAwakened(id);
        boolean available = data.isGiantAvailable(id);
        if (!awakened && !available) return;
        List<TensuraListMenu.Entry> entries = navigation();
        boolean equipped = id.equals(data.equippedGiant());
        StoryGrade grade = awakened ? data.authorityGrade(id) : giant.originGrade().storyGrade();
        entries.add(info(giant.name(), giant.description()));
        entries.add(info("Grade", grade.giantDisplay() + " • awakening cost " + giant.originGrade().storyGrade().fragmentRequirement(true) + " fragments"));
        entries.add(info("Authority", awakened ? data.authorityPoints(id) + "/200" : "Not awakened"));
        if (giant.effects().isEmpty()) entries.add(info("Effect", "No configured Authority effect."));
        for (var effect : giant.effects())
            entries.add(info("Effect: " + pretty(effect.type()), effectSummary(effect)));
        // Awakened Giants get an equip toggle, and available ones get the awakening action
        // instead.
        if (awakened)
            entries.add(new TensuraListMenu.Entry(equipped ? "Unequip Giant Story" : "Equip Giant Story",
                    equipped ? "Release the currently equipped Giant Story." : "Make this your one equipped Giant Story.",
                    "story|giant_equip|" + id, equipped ? "minecraft:gray_dye" : "minecraft:nether_star"));
        else
            entries.add(new TensuraListMenu.Entry("Awaken Giant Story", "Consume the listed category fragments and begin formation.",
                    "story|awaken|" + id, "minecraft:end_crystal"));
        entries.add(new TensuraListMenu.Entry("Return", "Back to the previous Giant Story list.", "story|return|" + safeBack(back, "giant_equipped"), "minecraft:arrow"));
        entries.add(new TensuraListMenu.Entry("Back", "Return to the Player GUI.", "story|hub", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, giant.name(),
                grade.giantDisplay() + " • " + (awakened ? (equipped ? "Equipped" : "Awakened") : "Available"), "giant;all;all", entries);
    }

    /**
     * Turns an effect's JSON config into readable text. Two effect types get hand-written
     * sentences, and all others list their primitive config values.
     */
    private static String effectSummary(StoryEffectDefinition effect) {
        var config = effect.config();
        // value is a fraction printed as a percent with one decimal. For example, 0.125 × 1000 =
        // 125, rounded and divided by 10 gives 12.5%.
        if (effect.type().equals("life_steal"))
            return "Heal " + Math.round(config.get("value").getAsDouble() * 1000.0) / 10.0 + "% of damage dealt.";
        // The cooldown is in ticks and divided by 20 for seconds, with a floor of 1. For example,
        // 6000 gives 300s and 10 gives 0, raised to 1s. An HP fraction of 0.35 prints 35%.
        if (effect.type().equals("fatal_survival"))
            return "Survive one fatal attack, recover " + Math.round(config.get("remaining_hp_percent").getAsDouble() * 100.0)
                    + "% HP, cooldown " + Math.max(1, config.get("cooldown").getAsInt() / 20) + "s.";
        List<String> values = new ArrayList<>();
        for (var entry : config.entrySet()) {
            // Bookkeeping keys are skipped, and nested objects or arrays are ignored because only
            // primitives are printed.
            if (entry.getKey().equals("type") || entry.getKey().equals("stacking") || entry.getKey().equals("levels")) continue;
            if (entry.getValue().isJsonPrimitive()) values.add(pretty(entry.getKey()) + " " + entry.getValue().getAsString());
        }
        // Falls back to the prettified effect type when no printable values remain.
        return values.isEmpty() ? pretty(effect.type()) : String.join(" • ", values);
    }

    /**
     * Restricts a return target to a known tab id, otherwise using the given fallback.
     */
    private static String safeBack(String raw, String fallback) {
        return TABS.contains(raw) ? raw : fallback;
    }

    /**
     * Lists fragment records sorted by Story id text, each with detail, feed and withdraw entries,
     * followed by the positive category fragment totals.
     */
    private static void fragments(PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        if (data.fragmentRecords().isEmpty()) entries.add(info("No Story Fragments", "Mine or consume a dropped Story Fragment to record its power."));
        for (var record : data.fragmentRecords().stream().sorted(Comparator.comparing(fragmentRecord -> fragmentRecord.story().toString())).toList()) {
            StoryDefinition story = StoryRegistry.get(record.story()).orElse(null);
            String name = story == null ? record.story().toString() : story.name();
            // Shows the first eight characters of the owner UUID's string form, which is its first
            // hex group.
            String base = record.grade().display() + " • " + record.count() + " fragment(s) • owner "
                    + record.originalOwner().toString().substring(0, 8);
            String effects = story == null ? "legacy definition unavailable"
                    : story.effects().stream().map(effect -> pretty(effect.type())).distinct().reduce((a, b) -> a + ", " + b).orElse("cosmetic");
            boolean equipped = data.equippedMinor().contains(record.story()) || data.equippedMajor().contains(record.story());
            // Power grows by 10% per fragment from a 50% base and is capped at 100%. For example,
            // 3 fragments give 0.8, shown as 80%, and 5 or more give 100%. Unknown Stories get no
            // detail link.
            entries.add(new TensuraListMenu.Entry((equipped ? "Equipped: " : "Equip: ") + name, base
                    + " • power " + Math.round(Math.min(1.0, 0.5 + record.count() * 0.1) * 100.0)
                    + "% • effects " + effects,
                    story == null ? "noop" : "story|detail|" + record.story() + "|fragments", "jeremis_tensura:story_fragment"));
            // The feed action carries the record's original-owner UUID, which handle parses back
            // with UUID.fromString.
            entries.add(new TensuraListMenu.Entry("Feed: " + name, "Strengthen the equipped Giant Story with a matching fragment.",
                    "story|feed|" + record.story() + "|" + record.originalOwner(), "minecraft:nether_star"));
            entries.add(new TensuraListMenu.Entry("Withdraw: " + name, "Only the original owner may withdraw one held fragment.",
                    "story|withdraw|" + record.story(), "minecraft:paper"));
        }
        // Only categories with a positive fragment count are listed.
        for (StoryCategory category : StoryCategory.values())
            if (data.categoryFragments(category) > 0)
                entries.add(info(category.display() + " power", Integer.toString(data.categoryFragments(category))));
    }

    /**
     * Starts with a clear-title entry, then lists every Story title sorted by name, then the
     * player's Constellation titles sorted alphabetically.
     */
    private static void titles(ServerPlayer player, PlayerStoryData data, List<TensuraListMenu.Entry> entries) {
        entries.add(new TensuraListMenu.Entry("No displayed title", "Clear the current shared title.", "story|title_none", "minecraft:barrier"));
        for (StoryTitleDefinition title : StoryTitleRegistry.all().stream().sorted(Comparator.comparing(StoryTitleDefinition::name)).toList()) {
            boolean unlocked = data.hasTitle(title.id());
            // Locked secret titles appear only as "???", so their name, id and requirement are not
            // shown.
            if (title.secret() && !unlocked) {
                entries.add(info("???", "A secret title has not been earned."));
                continue;
            }
            String requirement = titleRequirement(title.id());
            // Locked titles stay listed with their requirement but are inert. The displayed title
            // is marked DISPLAYED.
            entries.add(new TensuraListMenu.Entry(unlocked ? title.name() : "Locked: " + title.name(),
                    title.description() + " • Requires: " + requirement + " • " + title.id()
                            + (title.id().equals(data.displayedTitle()) ? " • DISPLAYED" : ""),
                    unlocked ? "story|title|" + title.id() : "noop", "minecraft:name_tag"));
        }
        String displayed = ConstellationData.displayedTitle(player);
        for (String title : ConstellationData.titles(player).stream().sorted().toList())
            entries.add(new TensuraListMenu.Entry("Constellation: " + title, "Shared title surface" + (title.equals(displayed) ? " • DISPLAYED" : ""),
                    "story|constellation_title|" + title, "minecraft:ender_eye"));
    }

    /**
     * Names the Stories whose title reward equals this id, sorted by name and joined with "; ". A
     * null id matches none and gets the no-source message.
     */
    private static String titleRequirement(ResourceLocation titleId) {
        List<StoryDefinition> sources = StoryRegistry.all().stream()
                .filter(story -> titleId != null && titleId.equals(story.titleReward()))
                .sorted(Comparator.comparing(StoryDefinition::name)).toList();
        if (sources.isEmpty()) return "No loaded Story currently awards this title";
        return sources.stream()
                .map(story -> story.name() + " — " + story.description())
                .reduce((a, b) -> a + "; " + b).orElse("Unknown Story");
    }

    /**
     * Shows the current conflict summary and the win, loss and draw counters, then each stored
     * history entry.
     */
    private static void conflicts(PlayerStoryData data, ServerPlayer player, List<TensuraListMenu.Entry> entries) {
        entries.add(info("Current Conflict", StoryConflictManager.summary(player)));
        entries.add(info("Record", data.counter("ConflictWins") + " wins • " + data.counter("ConflictLosses") + " losses • " + data.counter("ConflictDraws") + " draws"));
        var history = data.conflictHistory();
        // Walks the history list from last to first, so the latest stored entry is shown first.
        for (int i = history.size() - 1; i >= 0; i--) {
            var entry = history.getCompound(i);
            String result = entry.getString("Result");
            // Entries without a Result string fall back to the Won flag, which can only produce
            // win or loss.
            if (result.isBlank()) result = entry.getBoolean("Won") ? "win" : "loss";
            // win maps to Victory and draw to Draw. Any other result text is shown as Defeat. A
            // missing Rival UUID prints unknown, otherwise the UUID's first eight characters.
            entries.add(info(result.equals("win") ? "Victory" : result.equals("draw") ? "Draw" : "Defeat",
                    entry.getString("Story") + " " + entry.getInt("Score") + "-" + entry.getInt("OpponentScore")
                            + " vs " + (entry.hasUUID("Rival") ? entry.getUUID("Rival").toString().substring(0, 8) : "unknown")));
        }
    }

    /**
     * The category test runs first: unless it is all, the Story must contain the parsed category.
     * Then the completion filter applies, with all and unknown values accepting everything.
     */
    private static boolean matchesFilter(PlayerStoryData data, StoryDefinition story, StoryProgress progress, Context context) {
        if (!context.category.equals("all")
                && StoryCategory.parse(context.category).filter(story.categories()::contains).isEmpty()) return false;
        return switch (context.filter) {
            case "completed" -> data.isCompleted(story.id());
            // progress excludes completed Stories and also Stories with zero progress.
            case "progress" -> !data.isCompleted(story.id()) && progress.progress() > 0;
            case "undiscovered" -> !data.isDiscovered(story.id());
            default -> true;
        };
    }

    /**
     * Precedence: an equipped Story shows EQUIPPED even when completed, a completed one shows its
     * fragment count, and anything else shows raw progress.
     */
    private static String status(PlayerStoryData data, StoryDefinition story, StoryProgress progress) {
        boolean equipped = data.equippedMinor().contains(story.id()) || data.equippedMajor().contains(story.id());
        if (equipped) return "EQUIPPED";
        if (data.isCompleted(story.id())) return "Completed • fragments " + data.fragmentCount(story.id());
        return progress.progress() + "/" + progress.requiredProgress();
    }

    private static String missing(PlayerStoryData data, GiantStoryDefinition giant) {
        long missing = giant.requiredStories().stream().filter(id -> !data.isCompleted(id)).count();
        return missing + " required Stories missing";
    }

    /**
     * Returns the highest rank earned. A Giant at Mythical authority or any completed Mythical
     * Story gives Mythical, then Quasi-Mythical and Legendary follow by completed grade.
     * Everything else, including no completions, is Historical. Ids missing from the registry are
     * skipped.
     */
    private static String rank(PlayerStoryData data) {
        if (data.awakenedGiantStories().stream().anyMatch(id -> data.authorityGrade(id) == StoryGrade.MYTHICAL)) return "Mythical";
        if (data.completedStories().stream().map(StoryRegistry::get).flatMap(java.util.Optional::stream)
                .anyMatch(story -> story.grade() == StoryGrade.MYTHICAL)) return "Mythical";
        if (data.completedStories().stream().map(StoryRegistry::get).flatMap(java.util.Optional::stream)
                .anyMatch(story -> story.grade() == StoryGrade.QUASI_MYTHICAL)) return "Quasi-Mythical";
        if (data.completedStories().stream().map(StoryRegistry::get).flatMap(java.util.Optional::stream)
                .anyMatch(story -> story.grade() == StoryGrade.LEGENDARY)) return "Legendary";
        return "Historical";
    }

    /**
     * Example: tab legendary with 4 completed Stories and 1 awakened Giant gives "Legendary • 4
     * Stories • 1 Giant Stories".
     */
    private static String subtitle(Context context, PlayerStoryData data) {
        return pretty(context.tab) + " • " + data.completedStories().size() + " Stories • " + data.awakenedGiantStories().size() + " Giant Stories";
    }

    /**
     * Builds an inert display entry whose action is noop.
     */
    private static TensuraListMenu.Entry info(String name, String detail) {
        return new TensuraListMenu.Entry(name, detail, "noop");
    }

    /**
     * Returns null when the index is past the end or the text is not a valid resource location,
     * and callers treat null as a rejected action.
     */
    private static ResourceLocation id(String[] parts, int index) {
        return parts.length <= index ? null : ResourceLocation.tryParse(parts[index]);
    }

    /**
     * Null or blank becomes All. Otherwise underscores become spaces, the first character is
     * uppercased and the rest lowercased. For example, quasi_mythical gives "Quasi mythical".
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) return "All";
        String normalized = raw.replace('_', ' ');
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Menu state for the archive, validated field by field so any string from an action or state
     * round-trips into known values.
     */
    private record Context(String tab, String filter, String category) {
        private static Context parse(String raw) {
            // Each field falls back on its own. For example, "legendary;bogus" parses to
            // legendary, all, all, and null or "" parses to overview, all, all.
            String[] parts = raw == null ? new String[0] : raw.split(";", -1);
            String tab = parts.length > 0 && TABS.contains(parts[0]) ? parts[0] : "overview";
            String filter = parts.length > 1 && FILTERS.contains(parts[1]) ? parts[1] : "all";
            String category = parts.length > 2 && (parts[2].equals("all") || StoryCategory.parse(parts[2]).isPresent())
                    ? parts[2] : "all";
            return new Context(tab, filter, category);
        }

        /**
         * Inverse of parse, so parse(serialized()) yields an equal Context.
         */
        private String serialized() {
            return tab + ";" + filter + ";" + category;
        }
    }
}
