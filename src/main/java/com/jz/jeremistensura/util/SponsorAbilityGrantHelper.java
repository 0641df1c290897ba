/*
 * Each grant builds a fresh default instance marked with a NoMagiculeCost flag, learns it while
 * the player's instabuild flag is forced on, then restores that flag and strips the mark. resolve
 * maps typed text to a registered id.
 */
package com.jz.jeremistensura.util;

import java.util.Optional;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sponsor and Constellation grants: the exact registered ability is learned directly, with no EP/MP acquisition
 * cost, either permanently or for a number of ticks.
 */
public final class SponsorAbilityGrantHelper {
    private static final String NO_COST = "NoMagiculeCost";

    private SponsorAbilityGrantHelper() {
    }

    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        return grant(player, id, -1);
    }

    public static boolean grantTemporary(ServerPlayer player, ResourceLocation id, int ticks) {
        // Zero or negative ticks return false before any lookup, so they never become the
        // permanent remove time -1.
        return ticks > 0 && grant(player, id, ticks);
    }

    /** The exact registered ability id; the public alias {@code jeremistensura:} names {@code jeremis_tensura:}. */
    public static Optional<ResourceLocation> resolve(String query) {
        if (query == null || query.isBlank()) {
            return Optional.empty();
        }
        // Quotes are removed anywhere in the text, so a quoted "jeremistensura:foo" ends up as
        // jeremis_tensura:foo.
        String text = query.trim().replace("\"", "");
        if (text.startsWith("jeremistensura:")) {
            text = "jeremis_tensura:" + text.substring("jeremistensura:".length());
        }
        ResourceLocation id = ResourceLocation.tryParse(text);
        // Text that is not a valid id, or an id with no registered skill, gives an empty result.
        return id != null && SkillAPI.getSkillRegistry().get(id) != null ? Optional.of(id) : Optional.empty();
    }

    private static boolean grant(ServerPlayer player, ResourceLocation id, int removeTime) {
        // A null player or id is handled like an unknown skill and returns false.
        ManasSkill skill = player == null || id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // A skill already known is left untouched and the call returns false, so no grant replaces
        // an existing instance.
        if (storage.getSkill(id).isPresent()) {
            return false;
        }
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setRemoveTime(removeTime);
        instance.getOrCreateTag().putBoolean(NO_COST, true);
        boolean creative = player.getAbilities().instabuild;
        player.getAbilities().instabuild = true;
        boolean learned;
        try {
            learned = storage.learnSkill(instance, Component.literal("Sponsor grant"));
        } finally {
            // Restored in finally so a throwing learnSkill cannot leave instabuild switched on.
            player.getAbilities().instabuild = creative;
        }
        // The flag is removed whether or not learning succeeded, and a tag left empty by that is
        // set to null.
        CompoundTag tag = instance.getTag();
        if (tag != null) {
            tag.remove(NO_COST);
            if (tag.isEmpty()) {
                instance.setTag(null);
            }
        }
        if (learned) {
            instance.markDirty();
            storage.markDirty();
        }
        return learned;
    }
}
