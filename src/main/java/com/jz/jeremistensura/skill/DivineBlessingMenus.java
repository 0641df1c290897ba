/*
 * Builds the Blessing Management list menu for a player's divine blessing skill and turns the
 * clicked entry's action string back into changes to the skill tag. open prunes expired blessings
 * and lists each active one with toggle and remove entries, plus enable-all and disable-all rows.
 * Every entry carries a "blessing|verb|key" action that handle parses. State lives in the skill
 * instance's tag as two string lists, DivineBlessingsActive and DivineBlessingsEnabled, and each
 * successful action reopens a menu so the player sees the updated lists.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DivineBlessingMenus {
    private DivineBlessingMenus() {}

    /**
     * Expiry data is migrated to game time and expired entries are pruned before reading, so the
     * list and the slot count reflect the current time.
     */
    public static void open(ServerPlayer player) {
        Optional<ManasSkillInstance> found = findInstance(player);
        if (found.isEmpty() || !(found.get().getSkill() instanceof DivineBlessingSkill service)) {
            player.sendSystemMessage(Component.literal("You don't have Divine Blessing.").withStyle(ChatFormatting.RED));
            return;
        }
        ManasSkillInstance instance = found.get();
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        DivineBlessingSkill.migrateExpiryToGameTime(tag, now);
        // The instance is marked dirty only when pruneExpired reports a change.
        if (service.pruneExpired(tag, now, service.blessingDuration() <= 0L)) instance.markDirty();
        List<String> active = DivineBlessingSkill.readStringList(tag, "DivineBlessingsActive");
        List<String> enabled = DivineBlessingSkill.readStringList(tag, "DivineBlessingsEnabled");
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // With nothing active, a single no-op placeholder is shown.
        if (active.isEmpty()) entries.add(new TensuraListMenu.Entry("No active Blessings", "Divine Prayer or observed phenomena can create one.", "noop", "minecraft:barrier"));
        for (String key : active) {
            boolean on = enabled.contains(key);
            long remaining = DivineBlessingSkill.remainingBlessingTicks(tag, key, now);
            // A negative remaining time or a non-positive blessing duration shows as Permanent;
            // otherwise ticks become whole seconds, e.g. 1250 ticks shows 62s remaining.
            String duration = remaining < 0L || service.blessingDuration() <= 0L
                    ? "Permanent"
                    : Math.max(0L, remaining / 20L) + "s remaining";
            // The color prefix and dye icon show the enabled state; the action toggles this key.
            entries.add(new TensuraListMenu.Entry((on ? "§aEnabled: " : "§cDisabled: ") + DivineBlessingSkill.pretty(key), duration + " • click to " + (on ? "disable" : "enable"), "blessing|toggle|" + key, on ? "minecraft:lime_dye" : "minecraft:gray_dye"));
            entries.add(new TensuraListMenu.Entry("§cRemove: " + DivineBlessingSkill.pretty(key), "Permanently remove this Blessing and free its slot.", "blessing|remove_prompt|" + key, "minecraft:barrier"));
        }
        if (!active.isEmpty()) {
            entries.add(new TensuraListMenu.Entry("Enable All", "Activate every stored Blessing.", "blessing|all|on", "minecraft:glowstone_dust"));
            entries.add(new TensuraListMenu.Entry("Disable All", "Keep the Blessings stored but suppress their effects.", "blessing|all|off", "minecraft:gunpowder"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.BLESSING, "Blessing Management",
                active.size() + "/" + service.maxBlessingSlots() + " Blessing slots occupied • Escape closes", "blessings", entries);
    }

    /**
     * Returns false for actions it does not own or cannot parse, and true once an action was
     * applied. The -1 split limit keeps trailing empty parts.
     */
    public static boolean handle(ServerPlayer player, String action) {
        String[] parts = action == null ? new String[0] : action.split("\\|", -1);
        if (parts.length < 2 || !"blessing".equals(parts[0])) return false;
        Optional<ManasSkillInstance> found = findInstance(player);
        if (found.isEmpty()) return false;
        ManasSkillInstance instance = found.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = DivineBlessingSkill.readStringList(tag, "DivineBlessingsActive");
        List<String> enabled = DivineBlessingSkill.readStringList(tag, "DivineBlessingsEnabled");
        switch (parts[1]) {
            case "toggle" -> {
                // Keys not in the active list are rejected, so toggling cannot enable a blessing
                // the player doesn't hold.
                if (parts.length < 3 || !active.contains(parts[2])) return false;
                if (enabled.contains(parts[2])) enabled.remove(parts[2]);
                else enabled.add(parts[2]);
                DivineBlessingSkill.writeStringList(tag, "DivineBlessingsEnabled", enabled);
                instance.markDirty();
                open(player);
                return true;
            }
            case "all" -> {
                if (parts.length < 3) return false;
                // The enabled list is rebuilt from scratch: "on" copies every active key, "off"
                // leaves it empty, and any other word returns false before anything is written.
                enabled.clear();
                if ("on".equals(parts[2])) enabled.addAll(active);
                else if (!"off".equals(parts[2])) return false;
                DivineBlessingSkill.writeStringList(tag, "DivineBlessingsEnabled", enabled);
                instance.markDirty();
                open(player);
                return true;
            }
            // Only shows the confirm screen; nothing is removed until a remove_confirm action
            // arrives.
            case "remove_prompt" -> {
                if (parts.length < 3 || !active.contains(parts[2])) return false;
                openRemoveConfirm(player, parts[2]);
                return true;
            }
            case "remove_confirm" -> {
                if (parts.length < 3 || !active.contains(parts[2])) return false;
                // Removal is delegated to DivineBlessingSkill, then the main menu is rebuilt from
                // the updated tag.
                DivineBlessingSkill.removeStoredBlessing(instance, parts[2]);
                open(player);
                return true;
            }
            case "remove_cancel" -> {
                open(player);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Rereads the active list, so a key already gone sends the player back to the main menu
     * instead of a stale prompt.
     */
    private static void openRemoveConfirm(ServerPlayer player, String key) {
        Optional<ManasSkillInstance> found = findInstance(player);
        if (found.isEmpty()) return;
        List<String> active = DivineBlessingSkill.readStringList(found.get().getOrCreateTag(), "DivineBlessingsActive");
        if (!active.contains(key)) { open(player); return; }
        String pretty = DivineBlessingSkill.pretty(key);
        List<TensuraListMenu.Entry> entries = List.of(
                new TensuraListMenu.Entry("§cRemove " + pretty, "This permanently clears the Blessing and frees its slot.", "blessing|remove_confirm|" + key, "minecraft:barrier"),
                new TensuraListMenu.Entry("Cancel", "Keep the Blessing.", "blessing|remove_cancel", "minecraft:lime_dye"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.BLESSING, "Remove Blessing", "Remove " + pretty + "?", "blessings_remove", entries);
    }

    /**
     * Prefers the OD_LAGUNA_LORD_OF_DIVINE_PROTECTION instance and falls back to DIVINE_BLESSING;
     * handle works with whichever is found, while open also requires its skill to be a
     * DivineBlessingSkill.
     */
    private static Optional<ManasSkillInstance> findInstance(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> odLaguna = storage.getSkill((ManasSkill) ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get());
        return odLaguna.isPresent() ? odLaguna : storage.getSkill((ManasSkill) ModSkills.DIVINE_BLESSING.get());
    }
}
