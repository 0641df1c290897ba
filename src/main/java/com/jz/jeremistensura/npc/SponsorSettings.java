/*
 * Keeps two server-wide cooldowns in seconds, one for scenarios and one for requests, as overworld
 * SavedData under "jeremis_tensura_sponsor_settings". Every accessor goes through get, which
 * creates the data with default values on first use. With a null server, the getters and setters
 * fall back to the defaults and store nothing. Setters clamp the value to between zero and one
 * week and mark the data dirty so the next world save writes it. The tick variants convert seconds
 * at 20 ticks per second.
 */
package com.jz.jeremistensura.npc;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The server-wide NPC Sponsor cooldowns, kept in overworld SavedData. */
final class SponsorSettings extends SavedData {
    /**
     * 40 minutes, in seconds.
     */
    static final int DEFAULT_SCENARIO_COOLDOWN = 40 * 60;
    /**
     * 3 minutes, in seconds.
     */
    static final int DEFAULT_REQUEST_COOLDOWN = 3 * 60;
    /**
     * One week, 604800 seconds. The tick methods multiply by 20L, so their products are computed
     * as long.
     */
    private static final int MAX_SECONDS = 7 * 24 * 60 * 60;
    private static final Factory<SponsorSettings> FACTORY = new Factory<>(SponsorSettings::new, SponsorSettings::load);
    private int scenarioSeconds = DEFAULT_SCENARIO_COOLDOWN;
    private int requestSeconds = DEFAULT_REQUEST_COOLDOWN;

    private static SponsorSettings get(MinecraftServer server) {
        // computeIfAbsent builds the instance from the stored tag through load, or with the
        // no-argument constructor when nothing is stored yet.
        return server == null ? null : server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_sponsor_settings");
    }

    static int scenarioCooldownSeconds(MinecraftServer server) {
        SponsorSettings settings = get(server);
        return settings == null ? DEFAULT_SCENARIO_COOLDOWN : settings.scenarioSeconds;
    }

    static int requestCooldownSeconds(MinecraftServer server) {
        SponsorSettings settings = get(server);
        return settings == null ? DEFAULT_REQUEST_COOLDOWN : settings.requestSeconds;
    }

    static long scenarioCooldownTicks(MinecraftServer server) {
        return scenarioCooldownSeconds(server) * 20L;
    }

    static long requestCooldownTicks(MinecraftServer server) {
        return requestCooldownSeconds(server) * 20L;
    }

    /**
     * A null server changes nothing and returns the default. Otherwise the clamped value that was
     * actually stored is returned, so a caller can report it.
     */
    static int setScenarioCooldownSeconds(MinecraftServer server, int seconds) {
        SponsorSettings settings = get(server);
        if (settings == null) return DEFAULT_SCENARIO_COOLDOWN;
        // Clamped into 0..MAX_SECONDS: -5 stores 0, and 10000000 stores 604800.
        settings.scenarioSeconds = Math.max(0, Math.min(MAX_SECONDS, seconds));
        settings.setDirty();
        return settings.scenarioSeconds;
    }

    static int setRequestCooldownSeconds(MinecraftServer server, int seconds) {
        SponsorSettings settings = get(server);
        if (settings == null) return DEFAULT_REQUEST_COOLDOWN;
        settings.requestSeconds = Math.max(0, Math.min(MAX_SECONDS, seconds));
        settings.setDirty();
        return settings.requestSeconds;
    }

    private static SponsorSettings load(CompoundTag tag, HolderLookup.Provider registries) {
        SponsorSettings settings = new SponsorSettings();
        // A missing key leaves that field at its default.
        if (tag.contains("ScenarioCooldown")) settings.scenarioSeconds = tag.getInt("ScenarioCooldown");
        if (tag.contains("RequestCooldown")) settings.requestSeconds = tag.getInt("RequestCooldown");
        return settings;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // These key names must match the ones load reads.
        tag.putInt("ScenarioCooldown", scenarioSeconds);
        tag.putInt("RequestCooldown", requestSeconds);
        return tag;
    }
}
