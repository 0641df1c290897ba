/*
 * Adds three options to vanilla entity selectors. Each option parses its value once at parse time
 * and adds a predicate that is tested against each candidate entity, and a leading ! flips the
 * result. Registration is guarded, so repeated calls add nothing. Nebula membership applies only
 * to server players. The constellation grade comes from player contracts, a persistent grade tag
 * or the manifestation type, and the race option compares the Tensura race registry id.
 */
package com.jz.jeremistensura.command;

import java.util.Locale;
import java.util.Optional;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Selector options {@code nebula=<name|tag|true|false|None>}, {@code constellation=<true|false|historical|narrative|mythical>}
 * and {@code race=<namespace:path>}; each supports vanilla {@code !} inversion.
 */
public final class EntitySelectorFilters {
    private static final SimpleCommandExceptionType BAD_CONSTELLATION = new SimpleCommandExceptionType(
            Component.literal("Expected true, false, historical, narrative or mythical"));
    /**
     * Read and written only inside the synchronized register, so even concurrent first calls
     * register the options once.
     */
    private static boolean registered;

    private EntitySelectorFilters() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        EntitySelectorOptions.register("nebula", parser -> {
            boolean invert = parser.shouldInvertValue();
            // The value is lowercased at parse time, and matching it against nebula names and tags
            // is case-insensitive too.
            String value = parser.getReader().readString().toLowerCase(Locale.ROOT);
            parser.addPredicate(entity -> nebulaMatches(entity, value) != invert);
        }, parser -> true, Component.literal("Nebula membership"));
        EntitySelectorOptions.register("constellation", parser -> {
            boolean invert = parser.shouldInvertValue();
            // The cursor is saved so that an unknown value is reported at its start rather than
            // after it.
            int cursor = parser.getReader().getCursor();
            String value = parser.getReader().readString().toLowerCase(Locale.ROOT);
            // -1 stands for any grade and -2 marks an unknown word; mythical and myth both map to
            // 3.
            int wanted = switch (value) {
                case "true" -> -1;
                case "false" -> 0;
                case "historical" -> 1;
                case "narrative" -> 2;
                case "mythical", "myth" -> 3;
                default -> -2;
            };
            if (wanted == -2) {
                parser.getReader().setCursor(cursor);
                throw BAD_CONSTELLATION.createWithContext(parser.getReader());
            }
            parser.addPredicate(entity -> {
                int grade = constellationGrade(entity);
                // true matches any grade above 0, and false matches only grade 0. A Narrative (2)
                // entity passes constellation=true and constellation=narrative but not
                // constellation=false.
                boolean matches = wanted == -1 ? grade > 0 : grade == wanted;
                return matches != invert;
            });
        }, parser -> true, Component.literal("Constellation rank"));
        EntitySelectorOptions.register("race", parser -> {
            boolean invert = parser.shouldInvertValue();
            ResourceLocation wanted = ResourceLocation.read(parser.getReader());
            parser.addPredicate(entity -> wanted.equals(raceId(entity)) != invert);
        }, parser -> true, Component.literal("Tensura race"));
    }

    private static boolean nebulaMatches(Entity entity, String value) {
        // Non-player entities never have a nebula, so they match only none or false, which select
        // the same set.
        Nebula nebula = entity instanceof ServerPlayer player ? NebulaManager.membership(player) : null;
        return switch (value) {
            case "none", "false" -> nebula == null;
            case "true" -> nebula != null;
            default -> nebula != null && (nebula.name().equalsIgnoreCase(value) || nebula.shortTag().equalsIgnoreCase(value));
        };
    }

    /** 0 none, 1 Historical, 2 Narrative, 3 Mythical. */
    private static int constellationGrade(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return RegressorCommand.constellationGrade(player);
        }
        // A non-empty persistent grade tag takes precedence over the entity type, and unrecognised
        // tag text counts as Historical.
        String tagged = entity.getPersistentData().getString(ConstellationDefenseHelper.GRADE_TAG);
        if (!tagged.isEmpty()) {
            return gradeLevel(tagged);
        }
        if (entity instanceof ConstellationManifestationEntity manifestation) {
            Optional<NpcConstellation> constellation = NpcConstellation.byIdOrName(manifestation.getConstellationId());
            // A manifestation whose constellation id resolves to nothing is treated as Historical.
            return constellation.map(value -> gradeLevel(value.grade().name())).orElse(1);
        }
        // Other manifestations, and NPC incarnations with an implemented sponsor, count as
        // Historical; everything else is 0.
        if (ManifestationManager.isManifestation(entity)
                || entity instanceof NpcIncarnationEntity incarnation && incarnation.hasImplementedSponsor()) {
            return 1;
        }
        return 0;
    }

    /**
     * Case-sensitive: only upper-case NARRATIVE, MYTH or MYTHICAL raise the grade, and any other
     * text, lower case included, gives 1.
     */
    private static int gradeLevel(String grade) {
        return switch (grade) {
            case "NARRATIVE" -> 2;
            case "MYTH", "MYTHICAL" -> 3;
            default -> 1;
        };
    }

    /**
     * Returns null for non-living entities and when no race is set, so race= never matches them
     * and !race= always does.
     */
    private static ResourceLocation raceId(Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        return RaceAPI.getRaceFrom(living).getRace()
                .map(instance -> instance.getRace() == null ? null : instance.getRace().getRegistryName())
                .orElse(null);
    }
}
