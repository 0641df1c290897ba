/*
 * Wraps one player's Returner campaign values in a compound tag that is read from, and written
 * back to, the player's persistent data. get copies the stored compound, and every getter and
 * setter works on that detached copy. Nothing reaches the player until save writes a fresh copy
 * back, so a caller must call save after its setters or the changes are lost. Absent keys read as
 * the tag defaults, so a new player is in phase NONE with zero counts and every flag false.
 */
package com.jz.jeremistensura.returner;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player Returner campaign state, kept in the player's "PlayerPersisted" compound so that it survives death and relog.
 */
public final class ReturnerData {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ROOT_KEY = "JeremisReturner";
    /**
     * Only these three names are counted by generalsDefeated; a flag set for any other name is
     * stored but never counted.
     */
    private static final String[] GENERALS = {"Ash", "Silence", "Chains"};

    /**
     * Stored by name under "Phase". SUMMONED_HERO and SAVIOR count as an active campaign, and
     * SEALED_RETURNER and DISASTER_OF_QUESTIONS count as returned.
     */
    public enum Phase { NONE, OFFERED, SUMMONED_HERO, SAVIOR, SEALED_RETURNER, DISASTER_OF_QUESTIONS }

    private final ServerPlayer player;
    private final CompoundTag tag;

    private ReturnerData(ServerPlayer player, CompoundTag tag) {
        this.player = player;
        this.tag = tag;
    }

    public static ReturnerData get(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        // The copy keeps edits made through this object off the player's data until save is
        // called.
        return new ReturnerData(player, persisted.getCompound(ROOT_KEY).copy());
    }

    public CompoundTag tag() {
        return tag;
    }

    public void save() {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // Stores a copy, so later edits to tag before the next save do not leak into the player's
        // data.
        persisted.put(ROOT_KEY, tag.copy());
        // Needed when "PlayerPersisted" was absent: getCompound then returns a new, unattached
        // compound that only this put stores on the player.
        root.put(PLAYER_PERSISTED, persisted);
    }

    public Phase phase() {
        try {
            // An unknown stored name makes valueOf throw, and the catch turns that into NONE
            // instead of failing the caller.
            return tag.contains("Phase") ? Phase.valueOf(tag.getString("Phase")) : Phase.NONE;
        } catch (IllegalArgumentException ignored) {
            return Phase.NONE;
        }
    }

    public void phase(Phase phase) {
        tag.putString("Phase", phase.name());
    }

    public boolean activeCampaign() {
        Phase phase = phase();
        return phase == Phase.SUMMONED_HERO || phase == Phase.SAVIOR;
    }

    public boolean returned() {
        Phase phase = phase();
        return phase == Phase.SEALED_RETURNER || phase == Phase.DISASTER_OF_QUESTIONS;
    }

    /**
     * Index and centre are stored as separate ints; each of the getters below returns 0 until this
     * has been called.
     */
    public void cell(int index, int centerX, int centerZ) {
        tag.putInt("CellIndex", index);
        tag.putInt("CellX", centerX);
        tag.putInt("CellZ", centerZ);
    }

    public int cellIndex() {
        return tag.getInt("CellIndex");
    }

    public int cellX() {
        return tag.getInt("CellX");
    }

    public int cellZ() {
        return tag.getInt("CellZ");
    }

    public void generated(boolean generated) {
        tag.putBoolean("Generated", generated);
    }

    public boolean bossDefeated() {
        return tag.getBoolean("BossDefeated");
    }

    public void bossDefeated(boolean defeated) {
        tag.putBoolean("BossDefeated", defeated);
    }

    public int brokenSeals() {
        return tag.getInt("BrokenSeals");
    }

    public void brokenSeals(int seals) {
        tag.putInt("BrokenSeals", seals);
    }

    public boolean giftChosen() {
        return tag.getBoolean("GiftChosen");
    }

    public void giftChosen(boolean chosen) {
        tag.putBoolean("GiftChosen", chosen);
    }

    public double peakEp() {
        return tag.getDouble("PeakEP");
    }

    public void recordPeak(double ep) {
        // Keeps only the highest finite value: with a stored peak of 500, a value of 420 is
        // ignored and 900 replaces it. NaN and infinities never overwrite the peak.
        if (Double.isFinite(ep) && ep > peakEp()) {
            tag.putDouble("PeakEP", ep);
        }
    }

    /**
     * Each tier gets its own "Kills_<tier>" counter, which reads as 0 until the first addKill for
     * that tier.
     */
    public int killed(String tier) {
        return tag.getInt("Kills_" + tier);
    }

    public void addKill(String tier) {
        tag.putInt("Kills_" + tier, killed(tier) + 1);
    }

    public boolean generalDefeated(String name) {
        return tag.getBoolean("General_" + name);
    }

    public void generalDefeated(String name, boolean defeated) {
        tag.putBoolean("General_" + name, defeated);
    }

    public int generalsDefeated() {
        int count = 0;
        for (String general : GENERALS) {
            if (generalDefeated(general)) count++;
        }
        return count;
    }

    /**
     * Reads an empty list when the key is missing; a list obtained that way is not stored, so
     * changes must go back through the matching setter.
     */
    public ListTag vaultAbilities() {
        return tag.getList("VaultAbilities", Tag.TAG_COMPOUND);
    }

    public void vaultAbilities(ListTag abilities) {
        tag.put("VaultAbilities", abilities);
    }

    public ListTag subspace() {
        return tag.getList("Subspace", Tag.TAG_COMPOUND);
    }

    public void subspace(ListTag items) {
        tag.put("Subspace", items);
    }

    public ListTag answeredEntities() {
        return tag.getList("AnsweredEntities", Tag.TAG_COMPOUND);
    }

    public void answeredEntities(ListTag entities) {
        tag.put("AnsweredEntities", entities);
    }

    public CompoundTag holyWeapon() {
        return tag.getCompound("HolyWeapon");
    }

    public void holyWeapon(CompoundTag weapon) {
        tag.put("HolyWeapon", weapon);
    }

    /**
     * An empty compound, which is what holyWeapon reads when nothing was stored, counts as no
     * weapon.
     */
    public boolean hasHolyWeapon() {
        return !holyWeapon().isEmpty();
    }

    public boolean weaponDesignated() {
        return tag.getBoolean("WeaponDesignated");
    }

    public void weaponDesignated(boolean designated) {
        tag.putBoolean("WeaponDesignated", designated);
    }
}
