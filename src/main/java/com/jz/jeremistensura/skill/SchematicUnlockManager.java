/*
 * Hands out smithing schematic items once per player when a server player defeats a graded
 * constellation NPC. Any grade other than HISTORICAL unlocks two gavel schematics, and a MYTH
 * defeat also unlocks a scythe schematic. Each unlock sets a flag in the player's persistent data
 * under a shared subtag, and later defeats check that flag.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One-time narrative-gear rewards. Each reward ID is recorded before items are given. */
public final class SchematicUnlockManager {
    private static final String NARRATIVE_UNLOCK = "JeremisNarrativeSmithingSchematics";
    private static final String MYTH_UNLOCK = "JeremisMythSmithingSchematic";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";

    private SchematicUnlockManager() {
    }

    public static void onConstellationDefeated(Entity defeated, Entity attacker) {
        // Non-player or client-side attackers get nothing. A null grade means the defeated entity
        // is not a graded constellation.
        if (!(attacker instanceof ServerPlayer player)) return;
        NpcConstellation.Grade grade = ManifestationManager.constellationGrade(defeated);
        if (grade == null || grade == NpcConstellation.Grade.HISTORICAL) return;
        CompoundTag persisted = persisted(player);
        if (!persisted.getBoolean(NARRATIVE_UNLOCK)) {
            persisted.putBoolean(NARRATIVE_UNLOCK, true);
            give(player, ModItems.GAVEL_SCHEMATIC.get());
            give(player, ModItems.LARGE_GAVEL_SCHEMATIC.get());
            player.sendSystemMessage(Component.literal(
                    "Narrative-grade victory: Gavel smithing schematics acquired.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Checked separately from the narrative flag, so a first defeat of a MYTH-grade
        // constellation grants both rewards at once.
        if (grade == NpcConstellation.Grade.MYTH && !persisted.getBoolean(MYTH_UNLOCK)) {
            persisted.putBoolean(MYTH_UNLOCK, true);
            give(player, ModItems.OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC.get());
            player.sendSystemMessage(Component.literal(
                    "Myth-grade victory: Ocean Grim Reaper Scythe schematic acquired.")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private static void give(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        // Falls back to dropping the stack when the inventory refuses it, so the one-time reward
        // is not lost after its flag is already set.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Creates the subtag on first use. getCompound then returns the stored tag itself, so the
        // flags written into it go into the player's persistent data.
        if (!root.contains(PLAYER_PERSISTED)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }
}
