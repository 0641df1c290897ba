// Stand-in for Minecraft's MinecraftServer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The console server: its levels (the overworld and the dimensions that the loaded data declares), players, game rules,
 * commands and the tick loop. The world lives in {@code <run>/world}.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int runningTasks;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        createLevel(Level.OVERWORLD);
    }

    public Path getWorldPath() {
        return worldDir;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public ServerLevel createLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k, k.equals(Level.OVERWORLD)
                ? worldDir.resolve("data")
                : worldDir.resolve("dimensions").resolve(k.location().getNamespace()).resolve(k.location().getPath()).resolve("data")));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return key == null ? null : levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Set.copyOf(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public void setOperator(String name, boolean operator) {
        if (operator) operators.add(name);
        else operators.remove(name);
    }

    public int getProfilePermissions(GameProfile profile) {
        return operators.contains(profile.getName()) ? 4 : 0;
    }

    /** An integrated (singleplayer) server when started with -Djt.singleplayer=true or JT_SINGLEPLAYER=true; else dedicated. */
    public boolean isSingleplayer() {
        return Boolean.parseBoolean(System.getProperty("jt.singleplayer", System.getenv().getOrDefault("JT_SINGLEPLAYER", "false")));
    }

    public boolean isDedicatedServer() {
        return !isSingleplayer();
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void sendSystemMessage(Component message) {
        System.err.println("[Server] " + message.getString());
    }

    /** Runs the task now on the server thread, or on the next tick if called from a task or another thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread && runningTasks == 0) task.run();
        else tasks.add(task);
    }

    /** Queues a task for the next {@link #runTasks()}, as a player's packet is handled. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    /** One server tick: ServerTickEvent.Pre, queued tasks, every level, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runTasks();
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void runTasks() {
        runningTasks++;
        try {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        } finally {
            runningTasks--;
        }
    }

    /** Writes the players' and the levels' data. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.save();
    }

    public void stopServer() {
        if (stopped) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        saveEverything();
        stopped = true;
    }
}
