/*
 * Counts each player's kills against every entity type and every race, and turns counts of 1,000,
 * 2,500 and 10,000 into Historical, Narrative and Mythical Nemesis Stories that take effect in
 * combat. recordKill feeds both counters from one kill and announces a tier on the kill that
 * reaches it. equip toggles one equipped target per Kind once that target has a tier.
 * damageMultiplier and canInstantKill read the same saved data and work out the tier from the live
 * count on every call, so no tier is stored. The display helpers build story names and effect text
 * from a Kind, a target id and a Tier.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Nemesis Stories: repeated valid kills of one entity ID or one race ID. */
public final class NemesisStoryManager {
    /**
     * Kill counts at which each tier begins. tier, nextThreshold, recordOne and the Tier constants
     * all read these, so changing one moves every check together; effectText's default message
     * repeats 1,000 as literal text.
     */
    public static final int HISTORICAL_KILLS = 1_000;
    public static final int NARRATIVE_KILLS = 2_500;
    public static final int MYTHICAL_KILLS = 10_000;

    /** Story targeting dimension. */
    public enum Kind {
        ENTITY("entity", "Entity"),
        RACE("race", "Race");

        private final String id;
        private final String display;

        Kind(String id, String display) {
            this.id = id;
            this.display = display;
        }

        public String id() {
            return id;
        }

        public String display() {
            return display;
        }

        /**
         * Matches the lowercase id without regard to case, so "RACE" and "race" both give RACE.
         * Null or any other string gives null rather than throwing, unlike valueOf.
         */
        public static Kind parse(String raw) {
            if (raw == null) {
                return null;
            }
            for (Kind value : values()) {
                if (value.id.equalsIgnoreCase(raw)) {
                    return value;
                }
            }
            return null;
        }
    }

    /** Nemesis Story milestone. */
    public enum Tier {
        /**
         * NONE carries threshold 0 so that every count below the Historical threshold still maps
         * to a Tier.
         */
        NONE("Forming", 0),
        HISTORICAL("Historical", HISTORICAL_KILLS),
        NARRATIVE("Narrative", NARRATIVE_KILLS),
        MYTHICAL("Mythical", MYTHICAL_KILLS);

        private final String display;
        private final int threshold;

        Tier(String display, int threshold) {
            this.display = display;
            this.threshold = threshold;
        }

        public String display() {
            return display;
        }

        public int threshold() {
            return threshold;
        }
    }

    private NemesisStoryManager() {
    }

    /** Records one valid kill for entity and race story progress. */
    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        // With stories disabled, kills are not counted at all, so kills made during that time
        // never add to progress later.
        if (player == null || victim == null || !StoryConfig.storiesEnabled()) {
            return;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        // One kill advances two independent counters: one keyed by the victim's entity type, and
        // one by its race when RaceAPI reports one. Both are updated before a single save.
        ResourceLocation entity = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (entity != null) {
            recordOne(player, data, Kind.ENTITY, entity, victim.getType().getDescription().getString());
        }
        ResourceLocation race = raceId(victim);
        if (race != null) {
            recordOne(player, data, Kind.RACE, race, pretty(race.getPath()));
        }
        data.save();
    }

    private static void recordOne(
            ServerPlayer player,
            PlayerStoryData data,
            Kind kind,
            ResourceLocation target,
            String targetName
    ) {
        // The tier is picked by exact equality with the returned count, unlike tier(). The grant
        // and announcement therefore fire only on the kill that lands on 1,000, 2,500 or 10,000,
        // and a count that passed a threshold without equalling it announces nothing.
        int kills = data.addNemesisKill(kind, target);
        Tier gained = kills == MYTHICAL_KILLS
                ? Tier.MYTHICAL
                : kills == NARRATIVE_KILLS
                ? Tier.NARRATIVE
                : kills == HISTORICAL_KILLS
                ? Tier.HISTORICAL
                : Tier.NONE;
        if (gained == Tier.NONE) {
            return;
        }
        StoryManager.grantCollectionSkill(player);
        String storyName = storyName(kind, target, gained);
        player.displayClientMessage(Component.literal(gained.display().toUpperCase(Locale.ROOT)
                + " NEMESIS STORY: "
                + storyName).withStyle(color(gained)), true);
        player.sendSystemMessage(Component.literal("Your " + kills + " victories over " + targetName
                + " have become the " + gained.display() + " Story “" + storyName + ".” "
                + effectText(gained)).withStyle(color(gained)));
        // Mythical plays the level-up sound louder and lower (volume 1.2, pitch 0.55) than the
        // other two tiers (0.9, 0.85).
        player.playNotifySound(
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS,
                gained == Tier.MYTHICAL ? 1.2F : 0.9F,
                gained == Tier.MYTHICAL ? 0.55F : 0.85F
        );
    }

    /** Equips or unequips a Nemesis Story by type. */
    public static int equip(ServerPlayer player, Kind kind, ResourceLocation target) {
        if (player == null || kind == null || target == null) {
            return 0;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        // Only targets with at least 1,000 kills can be equipped or unequipped. This check runs
        // before canChange, so an unformed story always gets its own message.
        if (tier(data.nemesisKills(kind, target)) == Tier.NONE) {
            player.sendSystemMessage(Component.literal("That Nemesis Story has not reached Historical grade.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!StoryManager.canChange(player)) {
            player.sendSystemMessage(Component.literal("Nemesis Stories cannot be changed in your current state.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Naming the target already equipped for this Kind clears the slot, so repeated calls
        // toggle. Naming a different target replaces the old one, since each Kind has a single
        // slot.
        boolean unequip = target.equals(data.equippedNemesis(kind));
        data.setEquippedNemesis(kind, unequip ? null : target);
        data.save();
        player.playNotifySound(
                SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS,
                1.0F,
                unequip ? 0.75F : 1.1F
        );
        player.sendSystemMessage(Component.literal(unequip
                ? kind.display() + " Nemesis Story unequipped."
                : storyName(kind, target, tier(data.nemesisKills(kind, target))) + " is now equipped.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Returns 1 when the slot changed and 0 on any rejection.
        return 1;
    }

    /** Applies matching entity and race Nemesis bonuses. */
    public static double damageMultiplier(ServerPlayer player, LivingEntity target) {
        if (!active(player) || target == null) {
            return 1.0D;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        double multiplier = 1.0D;
        // Entity and race bonuses multiply. A Narrative entity story (1.25) plus a Historical race
        // story (1.10), against a target matching both, gives 1.25 × 1.10 = 1.375.
        if (matches(data, Kind.ENTITY, entityId(target))) {
            multiplier *= tierMultiplier(tier(data.nemesisKills(Kind.ENTITY, data.equippedNemesis(Kind.ENTITY))));
        }
        if (matches(data, Kind.RACE, raceId(target))) {
            multiplier *= tierMultiplier(tier(data.nemesisKills(Kind.RACE, data.equippedNemesis(Kind.RACE))));
        }
        return multiplier;
    }

    public static boolean canInstantKill(ServerPlayer player, LivingEntity target) {
        // NpcDokkaebiEntity is never instantly killed, even when it matches an equipped Mythical
        // story.
        if (!active(player) || target == null || target instanceof NpcDokkaebiEntity) {
            return false;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        return matchesAtMythical(data, Kind.ENTITY, entityId(target))
                || matchesAtMythical(data, Kind.RACE, raceId(target));
    }

    private static boolean matchesAtMythical(PlayerStoryData data, Kind kind, ResourceLocation actual) {
        return matches(data, kind, actual)
                && tier(data.nemesisKills(kind, data.equippedNemesis(kind))) == Tier.MYTHICAL;
    }

    /**
     * With nothing equipped, equipped is null and equals fails. A null actual id, as for a target
     * with no race, also fails. The tier test stops an equipped target without a formed story from
     * matching.
     */
    private static boolean matches(PlayerStoryData data, Kind kind, ResourceLocation actual) {
        ResourceLocation equipped = data.equippedNemesis(kind);
        return actual != null
                && actual.equals(equipped)
                && tier(data.nemesisKills(kind, equipped)) != Tier.NONE;
    }

    private static boolean active(ServerPlayer player) {
        return player != null
                && StoryConfig.storiesEnabled()
                && FeatureConfig.storyEffectsEnabled();
    }

    /**
     * Mythical keeps the Narrative factor of 1.25; its added effect is the instant kill checked in
     * canInstantKill.
     */
    private static double tierMultiplier(Tier tier) {
        return switch (tier) {
            case HISTORICAL -> 1.10D;
            case NARRATIVE, MYTHICAL -> 1.25D;
            default -> 1.0D;
        };
    }

    /**
     * Uses threshold-or-above, so 2,499 kills is Historical and 12,000 is Mythical.
     */
    public static Tier tier(int kills) {
        return kills >= MYTHICAL_KILLS ? Tier.MYTHICAL
                : kills >= NARRATIVE_KILLS ? Tier.NARRATIVE
                : kills >= HISTORICAL_KILLS ? Tier.HISTORICAL
                : Tier.NONE;
    }

    /**
     * Gives the next goal: 500 gives 1,000, and 1,000 gives 2,500. From 2,500 upward it returns
     * the Mythical threshold, including after that threshold is reached.
     */
    public static int nextThreshold(int kills) {
        return kills < HISTORICAL_KILLS ? HISTORICAL_KILLS : kills < NARRATIVE_KILLS ? NARRATIVE_KILLS : MYTHICAL_KILLS;
    }

    /**
     * True as soon as any entity or race target of the player has 1,000 or more kills; null data
     * counts as none.
     */
    public static boolean hasFormedStory(PlayerStoryData data) {
        if (data == null) {
            return false;
        }
        for (Kind kind : Kind.values()) {
            for (ResourceLocation target : data.nemesisTargets(kind)) {
                if (tier(data.nemesisKills(kind, target)) != Tier.NONE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String effectText(Tier tier) {
        return switch (tier) {
            case HISTORICAL -> "While equipped: +10% damage against the target.";
            case NARRATIVE -> "While equipped: +25% damage against the target.";
            case MYTHICAL -> "While equipped: any valid hit instantly kills the target.";
            default -> "Reach 1,000 valid kills to form the Historical Story.";
        };
    }

    public static String storyName(Kind kind, ResourceLocation target, Tier tier) {
        String name = displayName(kind, target);
        return switch (tier) {
            case HISTORICAL -> "Hunter of " + name;
            case NARRATIVE -> "Nemesis of " + name;
            case MYTHICAL -> "The End of " + name;
            default -> "A Story Forming Against " + name;
        };
    }

    public static String displayName(Kind kind, ResourceLocation target) {
        if (target == null) {
            return "Unknown";
        }
        // Entity ids use the registry's translated description when the type is registered. Race
        // ids, and entity ids absent from the registry, fall back to the prettified path.
        if (kind == Kind.ENTITY) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(target).orElse(null);
            if (type != null) {
                return type.getDescription().getString();
            }
        }
        return pretty(target.getPath());
    }

    private static ResourceLocation entityId(LivingEntity target) {
        return target == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
    }

    private static ResourceLocation raceId(LivingEntity target) {
        if (target == null) {
            return null;
        }
        // Any RuntimeException from RaceAPI is treated as having no race, so race progress and
        // race bonuses are skipped for that entity instead of failing the kill or the hit.
        try {
            return RaceAPI.getRaceFrom(target).getRace().map(instance -> instance.getRaceId()).orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static ChatFormatting color(Tier tier) {
        return tier == Tier.MYTHICAL
                ? ChatFormatting.LIGHT_PURPLE
                : tier == Tier.NARRATIVE
                ? ChatFormatting.GOLD
                : ChatFormatting.YELLOW;
    }

    /**
     * Turns a path such as "lesser_demon" into "Lesser Demon". It splits on underscores, skips the
     * empty pieces left by doubled underscores, capitalises each word's first letter and joins the
     * words with single spaces.
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Unknown";
        }
        StringBuilder result = new StringBuilder();
        for (String word : raw.split("_")) {
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
