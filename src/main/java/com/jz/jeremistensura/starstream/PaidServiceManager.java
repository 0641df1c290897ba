/*
 * Gates the mod's dormant systems behind a world-wide flag kept in overworld saved data. Each call
 * to tick advances a countdown by one tick while the autoPaidService rule is true, broadcasts
 * warnings and calls start when it reaches zero. start sets the flag once, notifies players and
 * gives a ProofOfValueManager offer to everyone online. Players who log in later are queued by
 * onPlayerLogin and given their offer on the next tick, and censorCommand blocks the listed
 * command branches for non-operators until the flag is set.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.ProofOfValueManager;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world gate for every ORV system. While the autoPaidService game rule is true a ten-minute world countdown
 * runs; when it ends (or an administrator starts it) every online player is warned and Main Scenario #1 begins.
 */
public final class PaidServiceManager {
    /**
     * 12,000 ticks is ten minutes at 20 ticks per second.
     */
    private static final long COUNTDOWN_TICKS = 12_000L;
    /** Second-level /jeremistensura branches of the systems that stay dormant until the service begins. */
    private static final Set<String> DORMANT = Set.of("scenario", "worldscenario", "story", "contract", "reader",
            "oldest", "dokkaebi", "sponsor", "constellation", "awakened", "grant", "dismiss", "returnbydeath");
    /**
     * Filled by onPlayerLogin and emptied by tick.
     */
    private static final Set<UUID> LATE_JOINERS = ConcurrentHashMap.newKeySet();

    private PaidServiceManager() {
    }

    public static void init() {
        ModGameRules.init();
    }

    public static boolean isActive(MinecraftServer server) {
        return server != null && State.get(server).active;
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.getServer());
    }

    public static boolean requireActive(ServerPlayer player, String feature) {
        if (player == null) return false;
        if (isActive(player)) return true;
        player.displayClientMessage(Component.literal(feature + ": dormant until the Paid Service begins.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    public static void tick(MinecraftServer server) {
        // Iterates a snapshot so entries can be removed during the loop; players who went offline
        // are dropped without an offer.
        for (UUID id : List.copyOf(LATE_JOINERS)) {
            LATE_JOINERS.remove(id);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) ProofOfValueManager.offer(player);
        }
        State state = State.get(server);
        // While active, or while the rule is false, elapsed does not change, so turning the rule
        // off pauses the countdown rather than resetting it.
        if (state.active || !server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE)) return;
        state.elapsed++;
        state.setDirty();
        long remaining = COUNTDOWN_TICKS - state.elapsed;
        // Warnings go out at 5:00, 1:00 and 0:10 remaining.
        if (remaining == 6_000L || remaining == 1_200L || remaining == 200L) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("[Star Stream] The Paid Service begins in "
                    + clock(remaining) + ".").withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        // Using <= still starts the service if elapsed has already passed the limit.
        if (remaining <= 0L) start(server, false, null);
    }

    /** Starts the service once; returns false when it was already running. */
    public static boolean start(MinecraftServer server, boolean manual, CommandSourceStack actor) {
        State state = State.get(server);
        // Returns false without repeating the announcement when already active.
        if (state.active) return false;
        state.active = true;
        state.setDirty();
        Component warning = Component.literal("[Star Stream] The Paid Service is beginning. Every ORV system awakens"
                + (manual ? " by administrator order." : ".")).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(warning);
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("The Paid Service begins")
                    .withStyle(ChatFormatting.DARK_PURPLE)));
        }
        server.sendSystemMessage(warning);
        // Players online now get their offer here; later logins go through LATE_JOINERS.
        ProofOfValueManager.offerAll(server);
        if (actor != null) actor.sendSuccess(() -> Component.literal("Started the Paid Service.").withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    public static int startCommand(CommandSourceStack source) {
        // Command result is 1 on success and 0 when already active.
        if (start(source.getServer(), true, source)) return 1;
        source.sendFailure(Component.literal("The Paid Service is already active."));
        return 0;
    }

    public static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        State state = State.get(server);
        boolean auto = server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE);
        // Remaining time is floored at 0 for display.
        String text = state.active ? "Paid Service: ACTIVE" : "Paid Service: INACTIVE • "
                + clock(Math.max(0L, COUNTDOWN_TICKS - state.elapsed)) + " left on the countdown"
                + (auto ? "" : " (paused: autoPaidService is false)");
        source.sendSuccess(() -> Component.literal(text).withStyle(state.active ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        return state.active ? 1 : 0;
    }

    public static void onPlayerLogin(ServerPlayer player) {
        if (isActive(player)) LATE_JOINERS.add(player.getUUID());
    }

    /** True (and the command is cancelled) when a non-operator runs a dormant system's command before the service. */
    public static boolean censorCommand(ServerPlayer player, String raw) {
        // Nothing is blocked once active, for operators at permission level 2 or higher, or for
        // null input.
        if (player == null || raw == null || isActive(player) || player.hasPermissions(2)) return false;
        // Example: "/JeremisTensura Scenario list" becomes jeremistensura, scenario, list and is
        // blocked.
        String[] words = raw.strip().replaceFirst("^/", "").toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length < 2 || !words[0].equals("jeremistensura") || !DORMANT.contains(words[1])) return false;
        requireActive(player, "That system");
        return true;
    }

    private static String clock(long ticks) {
        // Rounds up to whole seconds: 1201 ticks gives 61 seconds and prints 1:01, and 200 ticks
        // gives 0:10.
        long seconds = (ticks + 19L) / 20L;
        return seconds / 60L + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    private static final class State extends SavedData {
        private static final Factory<State> FACTORY = new Factory<>(State::new, State::load);
        private boolean active;
        private long elapsed;

        static State get(MinecraftServer server) {
            // One shared instance per server, stored with the overworld and created empty on first
            // use.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_paid_service");
        }

        private static State load(CompoundTag tag, HolderLookup.Provider registries) {
            State state = new State();
            // Missing keys read as false and 0, so a new world starts inactive with the full
            // countdown.
            state.active = tag.getBoolean("Active");
            state.elapsed = tag.getLong("Elapsed");
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Active", active);
            tag.putLong("Elapsed", elapsed);
            return tag;
        }
    }
}
