/*
 * Loads Story settings from a config-directory file and exposes them as clamped static getters. It
 * uses the same create-or-merge, parse and lazy-ensure cycle as StarStreamConfig. Values are
 * unquoted at parse time and then read as booleans, ints or doubles, each with a default and an
 * inclusive range. Two switches also require the matching FeatureConfig flag, and epGainCap
 * applies a special remapping on top of its range.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

public final class StoryConfig {
    public static final String FILE_NAME = "jeremistensura/stories.toml";
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("stories.toml");
    /**
     * Maps each section to its lowercased keys and unquoted values; root holds keys that appear
     * before the first header.
     */
    private static final Map<String, Map<String, String>> VALUES = new LinkedHashMap<>();
    private static boolean loaded;
    private StoryConfig() {}
    public static synchronized void load() {
        try {
            Files.createDirectories(PATH.getParent());
            if (!Files.isRegularFile(PATH)) {
                Files.writeString(PATH, defaults(), StandardCharsets.UTF_8);
            } else {
                ConfigMergeUtil.mergeMissingDefaults(
                        PATH,
                        defaults(),
                        "# Added by Jeremi's Tensura 0.6.65 without replacing existing Story settings."
                );
            }
            parse(Files.readAllLines(PATH, StandardCharsets.UTF_8));
        } catch (IOException exception) { parse(List.of()); }
        loaded = true;
    }
    public static synchronized void reload() { loaded = false; load(); }
    public static Path path() { return PATH; }
    private static void ensure() { if (!loaded) load(); }
    private static void parse(List<String> lines) {
        VALUES.clear(); String section = "root"; VALUES.put(section, new LinkedHashMap<>());
        for (String raw : lines) {
            String line = raw; int comment = line.indexOf('#'); if (comment >= 0) line = line.substring(0, comment); line = line.trim();
            if (line.isEmpty()) continue;
            // Section names are trimmed and lowercased; a repeated header reuses the existing map,
            // so keys from both blocks merge.
            if (line.startsWith("[") && line.endsWith("]")) { section = line.substring(1, line.length()-1).trim().toLowerCase(Locale.ROOT); VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>()); continue; }
            int equals = line.indexOf('='); if (equals <= 0) continue;
            // Keys are lowercased, while values keep their case but lose one pair of matching
            // outer quotes. Because '#' is stripped first, a '#' inside a quoted value truncates
            // it before unquote runs.
            VALUES.computeIfAbsent(section, ignored -> new LinkedHashMap<>()).put(line.substring(0,equals).trim().toLowerCase(Locale.ROOT), unquote(line.substring(equals+1).trim()));
        }
    }
    private static String raw(String section, String key, String fallback) { ensure(); return VALUES.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of()).getOrDefault(key.toLowerCase(Locale.ROOT), fallback); }
    /**
     * Matches only true or false, ignoring case; anything else, such as yes or 1, returns the
     * default.
     */
    private static boolean bool(String s,String k,boolean d){String v=raw(s,k,Boolean.toString(d)).toLowerCase(Locale.ROOT);return v.equals("true")?true:v.equals("false")?false:d;}
    /**
     * Integer.parseInt accepts only plain whole numbers, so 4.0 or 1_800 returns the default
     * unclamped. Valid numbers are clamped to min..max; for example, minor_slots = 20 gives 16.
     */
    private static int integer(String s,String k,int d,int min,int max){try{return Math.max(min,Math.min(max,Integer.parseInt(raw(s,k,Integer.toString(d)))));}catch(NumberFormatException ignored){return d;}}
    /**
     * Non-finite or unparsable text returns the default; finite values are clamped, so
     * damage_reduction_story_cap = 1.2 gives 0.95.
     */
    private static double decimal(String s,String k,double d,double min,double max){try{double v=Double.parseDouble(raw(s,k,Double.toString(d)));return Double.isFinite(v)?Math.max(min,Math.min(max,v)):d;}catch(NumberFormatException ignored){return d;}}
    /**
     * Strips one pair of outer quotes only when both ends use the same quote character; a lone or
     * mixed pair is kept as written.
     */
    private static String unquote(String v){return v.length()>=2&&((v.startsWith("\"")&&v.endsWith("\""))||(v.startsWith("'")&&v.endsWith("'")))?v.substring(1,v.length()-1):v;}
    /**
     * storiesEnabled needs both FeatureConfig.storiesEnabled() and the file switch, and the &&
     * skips reading the file when the feature is off; the other general switches default to true.
     */
    public static boolean storiesEnabled(){return FeatureConfig.storiesEnabled()&&bool("general","stories_enabled",true);} public static boolean publicStoryAnnouncements(){return bool("general","public_story_announcements",true);} public static boolean publicGiantAnnouncements(){return bool("general","public_giant_story_announcements",true);} public static boolean titlesInChat(){return bool("general","titles_in_chat",true);} public static boolean secretStoriesEnabled(){return bool("general","secret_stories_enabled",true);}
    /**
     * Slot counts are clamped per tier (minor 0..16, major 0..8, giant 0..4) and swap channelling
     * to 0..30 seconds.
     */
    public static int minorSlots(){return integer("equipment","minor_slots",4,0,16);} public static int majorSlots(){return integer("equipment","major_slots",2,0,8);} public static int giantSlots(){return integer("equipment","giant_story_slots",1,0,4);} public static int swapChannelSeconds(){return integer("equipment","swap_channel_seconds",3,0,30);} public static boolean allowSwapInCombat(){return bool("equipment","allow_swap_in_combat",false);}
    // A configured EP gain cap of 0.25 is read as 0.50.
    public static double epGainCap(){double value=decimal("progression","ep_gain_story_cap",0.50,0,0.50);return Math.abs(value-0.25)<1e-6?0.50:value;} public static double masteryGainCap(){return decimal("progression","mastery_gain_story_cap",0.30,0,10);} public static double damageBonusCap(){return decimal("progression","damage_bonus_story_cap",0.30,0,10);} public static double damageReductionCap(){return decimal("progression","damage_reduction_story_cap",0.25,0,.95);} public static double cooldownReductionCap(){return decimal("progression","cooldown_reduction_story_cap",0.20,0,.95);}
    /**
     * conflictsEnabled combines FeatureConfig.storyConflictsEnabled() with the file switch.
     * max_distance has a floor of 16, so a configured 8 becomes 16, and maximum duration is
     * bounded to 30..3600 seconds.
     */
    public static boolean conflictsEnabled(){return FeatureConfig.storyConflictsEnabled()&&bool("conflicts","enabled",true);} public static int conflictStartDelaySeconds(){return integer("conflicts","start_delay_seconds",10,0,120);} public static int conflictMaxDistance(){return integer("conflicts","max_distance",64,16,512);} public static int conflictCombatTimeoutSeconds(){return integer("conflicts","combat_timeout_seconds",30,5,600);} public static int conflictMaximumDurationSeconds(){return integer("conflicts","maximum_duration_seconds",300,30,3600);} public static int sameOpponentRewardCooldownSeconds(){return integer("conflicts","same_opponent_reward_cooldown_seconds",1800,0,86400);}
    /**
     * Anti-farm cooldowns span 0..86400 seconds, and the PvP EP minimum is read as a double up to
     * 1e15. Progress from summoned, owned and training-dummy entities stays off unless set to
     * true.
     */
    public static int samePlayerKillCooldownSeconds(){return integer("anti_farm","same_player_kill_cooldown_seconds",1800,0,86400);} public static double minimumPlayerEpForPvp(){return decimal("anti_farm","minimum_player_ep_for_pvp_fables",100000,0,1e15);} public static boolean pvpProgression(){return bool("anti_farm","pvp_story_progression",true);} public static boolean summonedEntitiesGiveProgress(){return bool("anti_farm","summoned_entities_give_progress",false);} public static boolean ownedEntitiesGiveProgress(){return bool("anti_farm","owned_entities_give_progress",false);} public static boolean trainingDummiesGiveProgress(){return bool("anti_farm","training_dummies_give_progress",false);}
    /**
     * A character reset keeps completed stories by default but drops incomplete progress.
     */
    public static boolean resetKeepsCompleted(){return bool("persistence","character_reset_keeps_completed_stories",true);} public static boolean resetKeepsIncomplete(){return bool("persistence","character_reset_keeps_incomplete_progress",false);}
    /**
     * Default text, written for a new file and passed to the merge; each value equals its getter's
     * default.
     */
    private static String defaults(){return """
# Jeremi's Tensura Stories configuration.

[general]
stories_enabled = true
public_story_announcements = true
public_giant_story_announcements = true
titles_in_chat = true
secret_stories_enabled = true

[equipment]
minor_slots = 4
major_slots = 2
giant_story_slots = 1
swap_channel_seconds = 3
allow_swap_in_combat = false

[progression]
# Story-derived EP gain is hard-capped at +50% (1.5x total).
ep_gain_story_cap = 0.50
mastery_gain_story_cap = 0.30
damage_bonus_story_cap = 0.30
damage_reduction_story_cap = 0.25
cooldown_reduction_story_cap = 0.20

[conflicts]
enabled = true
start_delay_seconds = 10
max_distance = 64
combat_timeout_seconds = 30
maximum_duration_seconds = 300
same_opponent_reward_cooldown_seconds = 1800

[anti_farm]
same_player_kill_cooldown_seconds = 1800
minimum_player_ep_for_pvp_fables = 100000
pvp_story_progression = true
summoned_entities_give_progress = false
owned_entities_give_progress = false
training_dummies_give_progress = false

[persistence]
character_reset_keeps_completed_stories = true
character_reset_keeps_incomplete_progress = false
""";}
}
