/*
 * Loads story, giant-story, title and conflict-rule definitions from JSON resources during a
 * resource reload and installs them into their registries. Reading and cross-checking run on the
 * background executor in prepare, which packs the results into a Snapshot. After the reload
 * barrier, apply runs on the game executor, replaces all four registries, publishes the collected
 * error messages and bumps a generation counter. Broken files and entries are recorded as error
 * strings instead of aborting the reload, so whatever did parse still loads.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class StoryReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only in apply and swapped as a whole unmodifiable list; volatile lets other threads
     * calling lastErrors() see the newest list.
     */
    private static volatile List<String> lastErrors = List.of();
    /**
     * Increases by one per completed apply, after the registries are replaced, so a caller can
     * tell that definitions changed by comparing with a value it saw earlier.
     */
    private static volatile int generation;

    @Override
    public CompletableFuture<Void> reload(
            PreparationBarrier barrier,
            ResourceManager resourceManager,
            ProfilerFiller preparationProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor) {
        // The barrier holds the prepared snapshot until every listener has finished preparing, so
        // registries are only swapped on the game executor once the preparation phase is over.
        return CompletableFuture
                .supplyAsync(() -> prepare(resourceManager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(StoryReloadListener::apply, gameExecutor);
    }

    @Override
    public String getName() {
        return "Jeremi's Tensura Story definitions";
    }

    public static List<String> lastErrors() {
        return lastErrors;
    }

    public static int generation() {
        return generation;
    }

    private static Snapshot prepare(ResourceManager resourceManager) {
        List<String> errors = new ArrayList<>();

        // The story filter below must run before the giant filter: giants check required stories
        // against the already-filtered map, so a giant needing a dropped story is dropped as well.
        Map<ResourceLocation, StoryDefinition> stories = read(resourceManager, "stories/story",
                StoryDefinition::parse, errors);
        Map<ResourceLocation, GiantStoryDefinition> giants = read(resourceManager, "stories/giant_stories",
                GiantStoryDefinition::parse, errors);
        Map<ResourceLocation, StoryTitleDefinition> titles = read(resourceManager, "stories/titles",
                StoryTitleDefinition::parse, errors);
        Map<ResourceLocation, StoryConflictRule> conflicts = read(resourceManager, "stories/conflicts",
                StoryConflictRule::parse, errors);

        // Drop stories with unknown objectives or missing title rewards
        stories.entrySet().removeIf(entry -> {
            StoryDefinition story = entry.getValue();
            // The first unknown objective removes the story and is the only one reported for it.
            for (StoryObjective objective : story.objectives()) {
                if (!StoryObjectiveRegistry.isKnown(objective.type())) {
                    errors.add("Story " + story.id() + " uses unknown objective " + objective.type());
                    return true;
                }
            }
            // A null titleReward means the story grants no title and passes this check.
            if (story.titleReward() != null && !titles.containsKey(story.titleReward())) {
                errors.add("Story " + story.id() + " references missing title " + story.titleReward());
                return true;
            }
            return false;
        });

        // Drop giant stories whose required stories or conditions are not available
        giants.entrySet().removeIf(entry -> {
            GiantStoryDefinition giant = entry.getValue();
            // For example, if story A was dropped above for a missing title, every giant listing A
            // is dropped here with its own error.
            for (ResourceLocation requiredStory : giant.requiredStories()) {
                if (!stories.containsKey(requiredStory)) {
                    errors.add("Giant Story " + giant.id() + " references missing Story " + requiredStory);
                    return true;
                }
            }
            for (StoryObjective condition : giant.conditions()) {
                if (!StoryObjectiveRegistry.isKnown(condition.type())) {
                    errors.add("Giant Story " + giant.id() + " uses unknown condition " + condition.type());
                    return true;
                }
            }
            return false;
        });

        return new Snapshot(stories, giants, titles, conflicts, errors);
    }

    /**
     * Lists every .json file under folder and accepts either one object or an array of objects per
     * file. Keys come from each object's "id" field, not from the file path, and LinkedHashMap
     * keeps them in the order encountered. An unreadable file or invalid JSON records one error
     * against the file location, and none of that file's entries are loaded.
     */
    private static <T> Map<ResourceLocation, T> read(
            ResourceManager resourceManager,
            String folder,
            Function<JsonObject, T> parser,
            List<String> errors) {
        Map<ResourceLocation, T> definitions = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> resources = resourceManager.listResources(
                folder,
                location -> location.getPath().endsWith(".json"));

        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonArray()) {
                    // Array entries are labelled with their position, so the third element of a
                    // file is reported as that file's location followed by "[2]".
                    int index = 0;
                    for (JsonElement element : root.getAsJsonArray()) {
                        parseOne(entry.getKey() + "[" + index++ + "]", element, parser, definitions, errors);
                    }
                } else {
                    parseOne(entry.getKey().toString(), root, parser, definitions, errors);
                }
            } catch (Exception exception) {
                errors.add(entry.getKey() + ": " + readable(exception));
            }
        }

        return definitions;
    }

    private static <T> void parseOne(
            String source,
            JsonElement element,
            Function<JsonObject, T> parser,
            Map<ResourceLocation, T> definitions,
            List<String> errors) {
        try {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("root is not an object");
            }
            JsonObject object = element.getAsJsonObject();
            // The id is read before the parser runs so duplicates are caught first: the first
            // definition with an id is kept and each later one is reported instead.
            ResourceLocation id = StoryDefinition.requiredId(object, "id");
            if (definitions.containsKey(id)) {
                throw new IllegalArgumentException("duplicate id " + id);
            }
            // If the parser throws, nothing is stored for this id and the failure becomes an error
            // message.
            definitions.put(id, parser.apply(object));
        } catch (Exception exception) {
            errors.add(source + ": " + readable(exception));
        }
    }

    private static String readable(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the exception's simple class name when it carries no usable text, e.g. a
        // bare NullPointerException yields "NullPointerException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static void apply(Snapshot snapshot) {
        StoryRegistry.replace(snapshot.stories());
        GiantStoryRegistry.replace(snapshot.giants());
        StoryTitleRegistry.replace(snapshot.titles());
        StoryConflictRegistry.replace(snapshot.conflicts());
        // Copied into an unmodifiable list so callers of lastErrors() cannot change it.
        lastErrors = List.copyOf(snapshot.errors());
        generation++;
        LOGGER.info("Loaded {} Stories, {} Giant Stories, {} Story titles and {} Story Conflict rules.",
                StoryRegistry.size(), GiantStoryRegistry.size(), StoryTitleRegistry.size(), StoryConflictRegistry.size());
        for (String error : lastErrors) {
            LOGGER.error("[Story definition] {}", error);
        }
    }

    /**
     * Carries the four definition maps and the error messages from the background preparation step
     * to apply on the game executor.
     */
    private record Snapshot(
            Map<ResourceLocation, StoryDefinition> stories,
            Map<ResourceLocation, GiantStoryDefinition> giants,
            Map<ResourceLocation, StoryTitleDefinition> titles,
            Map<ResourceLocation, StoryConflictRule> conflicts,
            List<String> errors) {
    }
}
