/*
 * Builds the Regressor list menus from data read through RegressorSkill and sends their clicks
 * back to it. openInitial shows the origin race and, for each archive category, every selectable
 * ability from any recorded worldline; each row carries a "regressor|..." action string that
 * handle splits and applies. After a toggle or priority action, handle rebuilds that menu so the
 * player sees the new state at once. The transmission menu is reached with
 * "regressor|transmission", and its Return row sends "regressor|worldlines", which handle passes
 * to RegressorSkill.openWorldlineArchive.
 */
package com.jz.jeremistensura.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import com.jz.jeremistensura.skill.RegressorSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Regressor's Worldline Archive, worldline history and Transmission Management menus. */
public final class RegressorTensuraMenus {
    private RegressorTensuraMenus() {
    }

    public static void openInitial(ServerPlayer player) {
        String origin = RegressorSkill.getRegressor(player)
                .map(instance -> instance.getOrCreateTag().getString(RegressorSkill.TAG_ORIGIN_RACE)).orElse("");
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Origin Race: " + RegressorSkill.prettyId(origin),
                "Click to cycle the base race of the next life.", "regressor|race", "minecraft:player_head"));
        List<CompoundTag> lines = RegressorSkill.worldlineEntries(player);
        // Each category gets a header row comparing the selected count with its limit, for example
        // "2/3", followed by one toggle row per candidate ability.
        for (String category : RegressorSkill.archiveCategories()) {
            List<String> selected = RegressorSkill.archiveSelection(player, category);
            entries.add(new TensuraListMenu.Entry(pretty(category) + " " + selected.size() + "/"
                    + RegressorSkill.archiveSelectionLimit(category), "Abilities carried into the next worldline.",
                    "noop", "minecraft:book"));
            // The LinkedHashSet merges an ability that appears in several worldlines into one row
            // and keeps the order in which it was first seen.
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            for (CompoundTag line : lines) {
                candidates.addAll(RegressorSkill.worldlineSkills(line, category));
            }
            for (String id : candidates) {
                // Candidates that RegressorSkill rejects for this player and category get no row,
                // so they cannot be toggled from this menu.
                if (!RegressorSkill.isSelectableArchiveSkill(player, category, id)) {
                    continue;
                }
                boolean chosen = selected.contains(id);
                // The action packs the category and the id into parts 3 and 4 of the string;
                // handle splits with a limit of 4, so the id arrives whole even if it contains
                // '|'.
                entries.add(new TensuraListMenu.Entry((chosen ? "[x] " : "[ ] ") + RegressorSkill.skillDisplayName(id), id,
                        "regressor|toggle|" + category + "|" + id, chosen ? "minecraft:enchanted_book" : "minecraft:paper"));
            }
        }
        entries.add(new TensuraListMenu.Entry("Confirm", "Save the Regression Archive.", "regressor|confirm",
                "minecraft:lime_dye"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Regression Archive",
                "Choose what the next worldline keeps.", "archive", entries);
    }

    public static void openWorldlines(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String line : RegressorSkill.archiveSummary(player)) {
            entries.add(new TensuraListMenu.Entry(line, "", "noop", "minecraft:book"));
        }
        for (CompoundTag line : RegressorSkill.worldlineEntries(player)) {
            entries.add(new TensuraListMenu.Entry("Worldline #" + line.getInt("Number"),
                    RegressorSkill.prettyId(line.getString("Race")) + " • " + line.getInt("SkillsObtained")
                            + " abilities obtained • " + line.getInt("SkillsMastered") + " mastered • highest EP "
                            + Math.round(line.getDouble("HighestEP")), "noop", "minecraft:clock"));
        }
        entries.add(new TensuraListMenu.Entry("Transmission Management", "", "regressor|transmission",
                "minecraft:ender_eye"));
        entries.add(new TensuraListMenu.Entry("Return", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Worldline Archive", "", "worldlines", entries);
    }

    public static void openTransmission(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<String> pending = RegressorSkill.pendingTransmission(player);
        // Rows are numbered from 1 in pending order. Row 1 transmits next, and clicking any row
        // sends its id to prioritizeTransmission.
        for (int i = 0; i < pending.size(); i++) {
            String id = pending.get(i);
            entries.add(new TensuraListMenu.Entry((i + 1) + ". " + RegressorSkill.skillDisplayName(id),
                    i == 0 ? "Transmits next." : "Click to transmit this first.", "regressor|priority|" + id,
                    "minecraft:enchanted_book"));
        }
        // With nothing pending, a barrier row stands in for the list so the menu is never left
        // without content.
        if (pending.isEmpty()) {
            entries.add(new TensuraListMenu.Entry("Nothing pending", "Every archived ability has returned.", "noop",
                    "minecraft:barrier"));
        }
        entries.add(new TensuraListMenu.Entry("Return", "", "regressor|worldlines", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Transmission Management",
                "Order in which archived abilities return.", "transmission", entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // A limit of 4 keeps everything after the third '|' together: "regressor|toggle|c|a|b"
        // gives parts[3] = "a|b". A null action becomes an empty array and is rejected below.
        String[] parts = action == null ? new String[0] : action.split("\\|", 4);
        // Rejects any other prefix, and any player without the Regressor skill, by returning
        // false, which reports the click as unhandled.
        if (parts.length < 2 || !parts[0].equals("regressor") || RegressorSkill.getRegressor(player).isEmpty()) {
            return false;
        }
        switch (parts[1]) {
            case "race" -> RegressorSkill.cycleArchiveCategory(player, "race");
            case "toggle" -> {
                if (parts.length < 4) {
                    return false;
                }
                RegressorSkill.toggleArchiveSelection(player, parts[2], parts[3]);
                // Reopens the archive so the [x]/[ ] marks and the counts reflect the toggle
                // straight away.
                openInitial(player);
            }
            case "confirm" -> RegressorSkill.confirmArchive(player);
            case "worldlines" -> RegressorSkill.openWorldlineArchive(player);
            case "transmission" -> openTransmission(player);
            case "priority" -> {
                if (parts.length < 3) {
                    return false;
                }
                RegressorSkill.prioritizeTransmission(player, parts[2]);
                openTransmission(player);
            }
            default -> {
                return false;
            }
        }
        // Any recognised sub-action that reaches this point reports true, including the cases that
        // only call into RegressorSkill.
        return true;
    }

    /**
     * Upper-cases only the first character, so "abc" becomes "Abc". The category must be non-empty
     * for substring(0, 1).
     */
    private static String pretty(String category) {
        return category.substring(0, 1).toUpperCase(Locale.ROOT) + category.substring(1);
    }
}
