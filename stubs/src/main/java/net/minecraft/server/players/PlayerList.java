// Stand-in for Minecraft's PlayerList, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players online; their data is kept in {@code <world>/playerdata/<uuid>.dat} between logins. */
public class PlayerList {
    /**
     * Returns an immutable copy, unlike Minecraft, which returns the live list; adding to or
     * removing from the result throws here instead of changing who is online.
     */
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The server only gets the message when nobody is online, unlike Minecraft, which always
        // sends it to the server as well as to each player.
        if (players.isEmpty()) server.sendSystemMessage(message);
        for (ServerPlayer player : getPlayers()) player.sendSystemMessage(message, overlay);
    }

    /** Logs a player in: loads their saved data, puts them in their level and posts PlayerLoggedInEvent. */
    public ServerPlayer login(String name) {
        ServerPlayer existing = getPlayerByName(name);
        if (existing != null) return existing;
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        CompoundTag saved = read(player.getUUID());
        ServerLevel level = server.overworld();
        if (saved != null) {
            ResourceLocation dimension = ResourceLocation.tryParse(saved.getString("Dimension"));
            ServerLevel savedLevel = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            if (savedLevel != null) level = savedLevel;
            player.setLevel(level);
            player.load(saved);
        } else {
            // A first-time player is placed at the exact centre of the shared spawn block, unlike
            // Minecraft, which scatters new players within the spawn radius.
            BlockPos spawn = level.getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        }
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out: posts PlayerLoggedOutEvent, saves their data and takes them out of their level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.level().removeEntity(player);
        players.remove(player);
    }

    public void removeAll() {
        for (ServerPlayer player : getPlayers()) remove(player);
    }

    /** After a death: a new player object takes the old one's place at the overworld spawn. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        // The player always comes back at the overworld's shared spawn, unlike Minecraft, which
        // uses the player's own respawn point and dimension when one is set.
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile().getName());
        player.restoreFrom(old, keepEverything);
        player.getPersistentData().put(Player.PERSISTED_NBT_TAG, old.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG).copy());
        old.level().removeEntity(old);
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, player);
        else players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void saveAll() {
        for (ServerPlayer player : getPlayers()) save(player);
    }

    private Path file(UUID id) {
        return server.getWorldPath().resolve("playerdata").resolve(id + ".dat");
    }

    private void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag());
        tag.putString("Dimension", player.level().dimension().location().toString());
        try {
            NbtIo.writeCompressed(tag, file(player.getUUID()));
        } catch (IOException e) {
            System.err.println("[Server] Could not save player data of " + player.getGameProfile().getName() + ": " + e);
        }
    }

    private CompoundTag read(UUID id) {
        Path file = file(id);
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            System.err.println("[Server] Could not read player data " + file + ": " + e);
            return null;
        }
    }
}
