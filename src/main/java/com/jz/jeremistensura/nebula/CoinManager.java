/*
 * Keeps each player's coin balance as a long inside a compound stored under PLAYER_PERSISTED in
 * the player's persistent data. Every write goes through set, which clamps to zero and reattaches
 * the compound. add and take build on balance and set, and pay chains take and add for a transfer
 * between two players with messages to both. scenarioReward maps a grade name to a fixed coin
 * payout.
 */
package com.jz.jeremistensura.nebula;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The persistent Coin wallet, kept in the player's persisted data so it survives death and relog. */
public final class CoinManager {
    /**
     * This names the compound inside the player's persistent data that holds the wallet.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COINS = "JeremisCoins";

    private CoinManager() {
    }

    public static long balance(ServerPlayer player) {
        // A null player, or a negative stored value, reads as zero.
        return player == null ? 0L : Math.max(0L, persisted(player).getLong(COINS));
    }

    /** Adds (or with a negative amount removes) Coins, never below zero; returns the new balance. */
    public static long add(ServerPlayer player, long amount) {
        if (player == null) return 0L;
        // Capping a negative amount at -Long.MAX_VALUE keeps balance plus amount from overflowing,
        // because the balance is never negative. For example, a balance of 300 plus -500 gives
        // -200, which is clamped to 0.
        return set(player, amount >= 0L ? NebulaManager.safeAdd(balance(player), amount)
                : Math.max(0L, balance(player) + Math.max(amount, -Long.MAX_VALUE)));
    }

    public static boolean take(ServerPlayer player, long amount) {
        // A zero or negative amount takes nothing and succeeds for any non-null player.
        if (amount <= 0L) return player != null;
        long balance = balance(player);
        // An amount larger than the balance fails with no change. For example, a balance of 100
        // and a take of 150 returns false.
        if (player == null || balance < amount) return false;
        set(player, balance - amount);
        return true;
    }

    public static long set(ServerPlayer player, long amount) {
        // getCompound gives a fresh, detached compound when the key is missing, so the put on the
        // following lines is what attaches it and makes the write stick.
        CompoundTag data = persisted(player);
        data.putLong(COINS, Math.max(0L, amount));
        player.getPersistentData().put(PLAYER_PERSISTED, data);
        // The clamped value is returned. Unlike the other methods, set does not accept a null
        // player.
        return Math.max(0L, amount);
    }

    public static int pay(ServerPlayer from, ServerPlayer to, long amount) {
        // The recipient must be another online player, not the payer.
        if (to == null || from == to) return NebulaManager.fail(from, "Choose another online player to pay.");
        // take runs first, so the recipient is credited only after the payer's coins were actually
        // removed. A non-positive amount gets the same refusal.
        if (amount <= 0L || !take(from, amount)) return NebulaManager.fail(from, "You do not have " + amount + " Coins.");
        add(to, amount);
        from.sendSystemMessage(Component.literal("Paid " + amount + " Coins to " + to.getGameProfile().getName()
                + ". Balance: " + balance(from) + ".").withStyle(ChatFormatting.GOLD));
        to.sendSystemMessage(Component.literal(from.getGameProfile().getName() + " paid you " + amount
                + " Coins. Balance: " + balance(to) + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int showBalance(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Coin wallet: " + NebulaManager.format(balance(player)) + " Coins.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /** The Coin reward for a completed scenario of the given grade. */
    public static long scenarioReward(String grade) {
        // The grade is trimmed and lowercased, so " B " pays 8,000. Null and unknown grades pay 0.
        return switch (grade == null ? "" : grade.trim().toLowerCase(Locale.ROOT)) {
            case "f" -> 500L;
            case "e" -> 1_000L;
            case "d" -> 2_000L;
            case "c" -> 4_000L;
            case "b" -> 8_000L;
            case "a" -> 15_000L;
            case "s" -> 30_000L;
            case "historical" -> 50_000L;
            case "narrative", "legendary" -> 100_000L;
            case "mythical", "myth" -> 250_000L;
            default -> 0L;
        };
    }

    private static CompoundTag persisted(ServerPlayer player) {
        // This can return a detached empty compound, and only set attaches it back.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED);
    }
}
