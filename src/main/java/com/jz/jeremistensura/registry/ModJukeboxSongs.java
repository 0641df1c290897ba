/*
 * Declares four ResourceKeys in the jukebox song registry under jeremis_tensura. A key only names
 * an entry, so each resolves only if a data-driven song of that name is loaded.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.JukeboxSong;

/** Keys of the boss-theme music discs' songs (data/jeremis_tensura/jukebox_song/*.json). */
public final class ModJukeboxSongs {
    private ModJukeboxSongs() {
    }

    public static final ResourceKey<JukeboxSong> FINAL_NIGHT_VAULT = key("final_night_vault");
    public static final ResourceKey<JukeboxSong> THE_SKY_KNEELS = key("the_sky_kneels");
    public static final ResourceKey<JukeboxSong> FINAL_RECORD = key("final_record");
    public static final ResourceKey<JukeboxSong> HEAVEN_CANNOT_CHAIN_ME = key("heaven_cannot_chain_me");

    /**
     * Building a key registers nothing and needs no event bus.
     */
    private static ResourceKey<JukeboxSong> key(String name) {
        return ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", name));
    }
}
