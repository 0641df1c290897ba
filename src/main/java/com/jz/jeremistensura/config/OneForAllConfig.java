/*
 * Holds a list of skill ids, read from a TOML file under the config directory, that One for All
 * logic checks through isBlacklisted. The file is loaded on the first check if load has not run
 * yet, and reload reads it again.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/** Skills kept out of One for All contribution and the clean-founder bonus ({@code config/jeremistensura/one_for_all.toml}). */
public final class OneForAllConfig {
    public static final String FILE_NAME = "jeremistensura/one_for_all.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("one_for_all.toml");
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private OneForAllConfig() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing existing One for All settings.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    public static boolean isBlacklisted(ResourceLocation id) {
        if (!loaded) {
            load();
        }
        // A null id is never blacklisted. The list string is parsed again on every call, and each
        // entry is lowercased with Locale.ROOT before it is compared with the id's text, so an
        // entry "Tensura:Great_Sage" matches tensura:great_sage; the id itself is not lowercased.
        return id != null && ConfigMergeUtil.list(ConfigMergeUtil.value(values, "one_for_all", "blacklisted_skills"))
                .stream().anyMatch(entry -> entry.toLowerCase(Locale.ROOT).equals(id.toString()));
    }

    private static String defaults() {
        return """
                # Jeremi's Tensura One for All settings.
                [one_for_all]
                # Skill ids that can't be contributed to a lineage or picked as the clean-founder bonus,
                # e.g. ["tensura:great_sage", "jeremis_tensura:reader"].
                blacklisted_skills = []
                """;
    }
}
