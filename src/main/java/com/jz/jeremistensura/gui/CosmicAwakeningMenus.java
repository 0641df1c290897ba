/*
 * Builds the server-side Cosmic Awakening menu and routes its button actions back to
 * CosmicAwakeningManager. open reads the player's awakening state and requirements and turns them
 * into TensuraListMenu entries, each carrying an action string that handle later receives.
 * Choosing a mythical modifier takes two steps: openModifierForm opens a menu whose context is
 * "cosmic_modifier", and submitModifier only accepts typed text while that menu is still the
 * player's open container. Entries whose action is "noop" only display information.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class CosmicAwakeningMenus {
    private CosmicAwakeningMenus() {}

    public static void open(ServerPlayer player) {
        // Dokkaebi have no cosmic awakening; send them back to the player hub.
        if (DokkaebiRace.currentStage(player) != null) { HubMenus.openPlayer(player); return; }
        // Requirements are read before the branch because both branches use them: evil/good story
        // counts for the fall entry, the rest for the progress rows.
        CosmicAwakeningManager.Requirements req = CosmicAwakeningManager.requirements(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        if (CosmicAwakeningManager.isAwakened(player)) {
            entries.add(info("Alignment", CosmicAwakeningManager.alignment(player).display()));
            entries.add(info("Grade", CosmicAwakeningManager.gradeName(player)));
            entries.add(info("Modifier", CosmicAwakeningManager.modifier(player)));
            if (CosmicAwakeningManager.isDemonKing(player))
                entries.add(info("Demon King Rank", "#" + CosmicAwakeningManager.demonKingRank(player)));
            // The gamerule is clamped to at least 1, so a value of 0 or -3 is shown as "1x".
            int multiplier = Math.max(1, player.level().getGameRules().getInt(ModGameRules.COSMIC_AWAKENING_EP_MULTIPLIER));
            entries.add(info("EP gain", multiplier + "x ordinary EP gain (server gamerule)"));
            // Only the MYTHICAL grade gets the modifier button; openModifierForm checks this
            // again.
            if (CosmicAwakeningManager.grade(player) == CosmicAwakeningManager.Grade.MYTHICAL) {
                entries.add(entry("Choose Mythical Modifier", "Type your own modifier; available once per character.", "cosmic|modifier_form", "minecraft:name_tag"));
            }
            if (CosmicAwakeningManager.isConstellation(player)) {
                entries.add(entry("Fall through Evil Stories", req.evilStories() + " evil / " + req.goodStories() + " good — evil must be greater", "cosmic|fall", "minecraft:wither_rose"));
            }
            entries.add(info("Changing sides", "Use a Fruit of Good and Evil. A new modifier is generated."));
        } else {
            boolean enabled = CosmicAwakeningManager.awakeningSystemEnabled(player);
            // A player who can no longer choose a cosmic race counts as final-stage transcended,
            // which blocks both awaken buttons below.
            boolean finalTranscendent = !TranscendenceManager.canChooseCosmicRace(player);
            if (!enabled) entries.add(info("Awakenings", "DISABLED in this world"));
            if (finalTranscendent) entries.add(info("Transcendence", "Stage 7 is final; cosmic awakening is permanently unavailable."));
            entries.add(info("Completed Stories", req.completedStories() + " / 10"));
            entries.add(info("High-grade Stories", req.mythicalStories() + " Mythical / " + req.legendaryStories() + " Legendary (need 1 Mythical or 5 Legendary)"));
            entries.add(info("Foreign Story Fragments", req.foreignFragments() + " held"));
            entries.add(info("EP", Math.round(req.ep()) + " / 7,500,000 for Demon King"));
            entries.add(info("Uninterrupted 5M-EP kills", req.demonKingKills() + " / 5 (actual death resets this only)"));
            // The detail text takes the first matching case: ready, then the transcendence block,
            // then incomplete requirements, then the disabled world. For example, with awakenings
            // disabled, no transcendence block and requirements met, it shows "Blocked by
            // awakeningsEnabled". The real action is sent only under the same three conditions as
            // "READY", so a blocked button sends "noop".
            entries.add(entry("Awaken as Constellation", enabled && !finalTranscendent && req.constellationReady() ? "READY — consumes 10 foreign fragments" : finalTranscendent ? "Blocked by 7th-stage Transcendence" : enabled ? "Requirements incomplete" : "Blocked by awakeningsEnabled", enabled && !finalTranscendent && req.constellationReady() ? "cosmic|awaken_constellation" : "noop", "minecraft:end_crystal"));
            entries.add(entry("Awaken as Demon King", enabled && !finalTranscendent && req.demonKingReady() ? "READY — consumes 25 foreign fragments" : finalTranscendent ? "Blocked by 7th-stage Transcendence" : enabled ? "Requirements incomplete" : "Blocked by awakeningsEnabled", enabled && !finalTranscendent && req.demonKingReady() ? "cosmic|awaken_demon_king" : "noop", "minecraft:wither_skeleton_skull"));
        }
        // Added in both branches; its "hub|root" action lacks the "cosmic|" prefix, so handle
        // returns false for it.
        entries.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Cosmic Awakening", "", "cosmic", entries);
    }

    /**
     * Returns false when the prefix is missing or the suffix is unknown, leaving the action
     * unhandled here. Each state-changing case reopens the menu so the list shows the new state.
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("cosmic|")) return false;
        String value = action.substring("cosmic|".length());
        switch (value) {
            case "status" -> open(player);
            case "awaken_constellation" -> { CosmicAwakeningManager.awakenConstellation(player); open(player); }
            case "awaken_demon_king" -> { CosmicAwakeningManager.awakenDemonKing(player); open(player); }
            case "modifier_form" -> openModifierForm(player);
            case "fall" -> { CosmicAwakeningManager.convertByMorality(player); open(player); }
            default -> { return false; }
        }
        return true;
    }

    private static void openModifierForm(ServerPlayer player) {
        // handle routes "modifier_form" without checking the grade, so it is checked here; players
        // who are not mythical fall back to the main menu.
        if (!CosmicAwakeningManager.isAwakened(player) || CosmicAwakeningManager.grade(player) != CosmicAwakeningManager.Grade.MYTHICAL) {
            open(player);
            return;
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Choose Mythical Modifier",
                "Type the modifier the Star Stream should use for you.", "cosmic_modifier",
                List.of(entry("Back", "Return without changing your modifier.", "cosmic|status", "minecraft:arrow")));
    }

    public static void submitModifier(ServerPlayer player, String value) {
        // Text is ignored unless the open container is the modifier form, so input that arrives
        // after the player left that form changes nothing.
        if (!(player.containerMenu instanceof TensuraListMenu menu) || !"cosmic_modifier".equals(menu.context())) return;
        CosmicAwakeningManager.chooseMythicalModifier(player, value);
        open(player);
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }
    /**
     * Read-only rows share the "noop" action and a book icon.
     */
    private static TensuraListMenu.Entry info(String label, String detail) { return entry(label, detail, "noop", "minecraft:book"); }
}
