/*
 * Keeps one editable draft per caster UUID in a static in-memory map. get creates a draft with
 * default values on first use, cycle steps one of its three fields forward or back with
 * wraparound, and clear drops the draft. Drafts are not saved, so they last only while the server
 * runs.
 */
package com.jz.jeremistensura.rule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The rule each caster is composing in the Rulebook editor: condition, punishment and duration. */
public final class RuleDrafts {
    public enum Condition {
        NO_MOVEMENT("Do not move"), NO_ATTACK("Do not attack"), NO_HEALING("Do not heal"),
        NO_SKILLS("Do not use skills"), NO_FLIGHT("Do not fly"), MEND_YOUR_WOUNDS("Mend Your Wounds");

        public final String display;

        Condition(String display) {
            this.display = display;
        }
    }

    public enum Punishment {
        DAMAGE("Lashing"), BIND("Binding"), SILENCE("Silence"), DRAIN("Magicule Drain");

        public final String display;

        Punishment(String display) {
            this.display = display;
        }
    }

    /**
     * Duration choices in seconds; durationIndex points into this array.
     */
    static final int[] DURATIONS = {30, 60, 120, 300};

    public static final class Draft {
        public Condition condition = Condition.NO_MOVEMENT;
        public Punishment punishment = Punishment.DAMAGE;
        /**
         * Index 1 makes a new draft last 60 seconds.
         */
        public int durationIndex = 1;

        public int durationSeconds() {
            return DURATIONS[durationIndex];
        }
    }

    private static final Map<UUID, Draft> DRAFTS = new HashMap<>();

    private RuleDrafts() {
    }

    public static Draft get(ServerPlayer caster) {
        return DRAFTS.computeIfAbsent(caster.getUUID(), ignored -> new Draft());
    }

    public static void clear(ServerPlayer caster) {
        if (caster != null) DRAFTS.remove(caster.getUUID());
    }

    static void cycle(ServerPlayer caster, String field, int direction) {
        Draft draft = get(caster);
        switch (field) {
            // floorMod wraps in both directions: stepping back from NO_MOVEMENT (ordinal 0) lands
            // on MEND_YOUR_WOUNDS, and stepping forward from index 3 of DURATIONS returns to index
            // 0.
            case "condition" -> draft.condition = Condition.values()[Math.floorMod(draft.condition.ordinal() + direction, Condition.values().length)];
            case "punishment" -> draft.punishment = Punishment.values()[Math.floorMod(draft.punishment.ordinal() + direction, Punishment.values().length)];
            case "duration" -> draft.durationIndex = Math.floorMod(draft.durationIndex + direction, DURATIONS.length);
            // Any other field name leaves the draft unchanged.
            default -> {
            }
        }
    }
}
