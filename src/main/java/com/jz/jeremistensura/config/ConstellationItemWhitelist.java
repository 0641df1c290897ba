/*
 * Decides whether an item id may be used in Constellation trades, rewards and sponsor requests.
 * The rules come from a TOML file that ConfigMergeUtil merges with built-in defaults. The file is
 * read lazily on the first query, and isAllowed then checks the block lists before the allow
 * switches.
 */
package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Items that may be sent, listed, used as player-Constellation rewards or requested from NPC Sponsors
 * ({@code config/constellation_item_whitelist.toml}). A block always wins; air is never allowed.
 */
public final class ConstellationItemWhitelist {
    public static final String FILE_NAME = "constellation_item_whitelist.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Parsed values keyed by section, then by key; the whole map is replaced on each load.
     */
    private static Map<String, Map<String, String>> values = new LinkedHashMap<>();
    private static boolean loaded;

    private ConstellationItemWhitelist() {
    }

    public static synchronized void load() {
        values = ConfigMergeUtil.read(PATH, defaults(),
                "# Added by Jeremi's Tensura 0.8.58 without replacing the existing item whitelist.");
        loaded = true;
    }

    public static synchronized void reload() {
        loaded = false;
        load();
    }

    public static Path path() {
        return PATH;
    }

    /**
     * Example: with allow_all false and allowed_namespaces set to minecraft, minecraft:stone
     * passes unless it is listed in blocked_items, while an item from another namespace fails.
     * With the default allow_all of true, every non-air, non-blocked id passes; true is also the
     * fallback for that key.
     */
    public static boolean isAllowed(ResourceLocation itemId) {
        if (itemId == null || itemId.toString().equals("minecraft:air")) {
            return false;
        }
        if (list("blocked_items").contains(itemId.toString()) || list("blocked_namespaces").contains(itemId.getNamespace())) {
            return false;
        }
        return ConfigMergeUtil.bool(raw("allow_all"), true)
                || list("allowed_items").contains(itemId.toString())
                || list("allowed_namespaces").contains(itemId.getNamespace());
    }

    /**
     * Loads the file on first use, so callers need not call load first.
     */
    private static String raw(String key) {
        if (!loaded) {
            load();
        }
        return ConfigMergeUtil.value(values, "whitelist", key);
    }

    private static List<String> list(String key) {
        return ConfigMergeUtil.list(raw(key));
    }

    private static String defaults() {
        return """
                # Items that may be sent, listed, used as player-Constellation scenario rewards
                # or requested from NPC Sponsors. A blocked entry always wins.
                [whitelist]
                allow_all = true
                allowed_items = []
                allowed_namespaces = []
                blocked_items = []
                blocked_namespaces = []
                """;
    }
}
