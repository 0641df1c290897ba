/*
 * Runs a reload of the story listener over an in-memory set of JSON resources and checks that each
 * bad story, title, Giant Story or conflict entry is dropped with its own error while the valid
 * entries still register. The fake barrier hands back an already completed future, and both
 * executors run tasks inline on the calling thread, so join() returns only after the apply phase
 * has finished. The assertions then read the static registries and
 * StoryReloadListener.lastErrors(), which the reload has just filled.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.junit.jupiter.api.Test;

class StoryReloadListenerTest {
    /**
     * A valid grade plus one kill_entities objective, spliced into entries so that each one
     * differs from a valid story only in the field under test.
     */
    private static final String KILL = "\"grade\": \"historical\", \"objectives\": [{\"type\": \"kill_entities\"}]";

    @Test
    void malformedDefinitionsAreReportedWhileTheRestLoads() {
        // Map.of has no fixed iteration order, so either file may claim "plain" first; since both
        // copies match, the result is the same. The eight expected errors are the broken file,
        // odd, orphan, the second plain, nograde, cat, lost and lonely.
        Map<String, String> files = Map.of(
                "stories/story/good.json", "[{\"id\": \"plain\", " + KILL + "}, {\"id\": \"jeremis_tensura:titled\", "
                        + KILL + ", \"title_reward\": \"hero\"}]",
                "stories/story/broken.json", "{ not json",
                "stories/story/bad.json", "[{\"id\": \"odd\", \"grade\": \"historical\", "
                        + "\"objectives\": [{\"type\": \"dance\"}]},"
                        + "{\"id\": \"orphan\", " + KILL + ", \"title_reward\": \"nobody\"}, {\"id\": \"plain\", " + KILL + "},"
                        + "{\"id\": \"nograde\", \"objectives\": []}, {\"id\": \"cat\", " + KILL + ", \"categories\": [\"cooking\"]}]",
                "stories/titles/hero.json", "{\"id\": \"hero\", \"name\": \"Hero\"}",
                "stories/giant_stories/giants.json", "[{\"id\": \"big\", \"origin_grade\": \"legendary\", "
                        + "\"required_stories\": [\"plain\"]},"
                        + "{\"id\": \"lost\", \"origin_grade\": \"legendary\", \"required_stories\": [\"odd\"]}]",
                "stories/conflicts/one.json", "{\"id\": \"lonely\", \"giant_stories\": [\"big\"]}");
        // wait() returns a completed future, so the prepare step flows straight into apply, and
        // Runnable::run keeps both on this thread.
        new StoryReloadListener().reload(new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        }, resources(files), ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();

        // Only plain and titled survive, because every entry in bad.json is either invalid or a
        // second copy of plain.
        assertEquals(2, StoryRegistry.size());
        assertTrue(StoryRegistry.get(ResourceLocation.parse("jeremis_tensura:plain")).isPresent());
        // The bare "hero" in title_reward must resolve through StoryTitleRegistry to the title
        // file whose name is "Hero".
        assertEquals("Hero", StoryTitleRegistry.get(StoryRegistry.get(ResourceLocation.parse("jeremis_tensura:titled"))
                .orElseThrow().titleReward()).orElseThrow().name());
        // big is kept because plain registered; lost is dropped because the story it needs, odd,
        // was rejected.
        assertEquals(Set.of(ResourceLocation.parse("jeremis_tensura:big")),
                Set.copyOf(GiantStoryRegistry.all().stream().map(GiantStoryDefinition::id).toList()));
        // lonely lists only one Giant Story, so the conflict is refused and nothing registers.
        assertEquals(0, StoryConflictRegistry.size());
        String errors = String.join("\n", StoryReloadListener.lastErrors());
        // Passing the joined errors as the message prints every error if the count is wrong.
        assertEquals(8, StoryReloadListener.lastErrors().size(), errors);
        // These are substring checks, and ids written without a namespace are expected to appear
        // with jeremis_tensura: added (for example nobody becomes jeremis_tensura:nobody).
        for (String expected : new String[]{"broken.json: ", "duplicate id jeremis_tensura:plain", "missing or unknown 'grade'",
                "unknown category 'cooking'", "uses unknown objective dance", "references missing title jeremis_tensura:nobody",
                "Giant Story jeremis_tensura:lost references missing Story jeremis_tensura:odd",
                "giant_stories must name two different Giant Stories"}) {
            assertTrue(errors.contains(expected), errors);
        }
    }

    /**
     * Only listResources serves content; getResource always returns empty, and jeremis_tensura is
     * the only namespace.
     */
    private static ResourceManager resources(Map<String, String> files) {
        return new ResourceManager() {
            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
                files.forEach((name, json) -> {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", name);
                    // Adding "/" to the prefix keeps a folder such as stories/story from also
                    // matching stories/story_x, and the caller's filter is tested against the full
                    // id.
                    if (name.startsWith(path + "/") && filter.test(id)) {
                        // The stream supplier builds a new stream from the UTF-8 bytes on each
                        // open, so the same resource can be read more than once.
                        found.put(id, new Resource("test", () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
                    }
                });
                return found;
            }

            @Override
            public Optional<Resource> getResource(ResourceLocation location) {
                return Optional.empty();
            }

            @Override
            public Set<String> getNamespaces() {
                return Set.of("jeremis_tensura");
            }
        };
    }
}
