// Stand-in for Minecraft's ServerLevel, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** A level of the console server: ticks its clock and entities, and keeps its SavedData in its data folder. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final StructureManager structureManager = new StructureManager();
    private int clearWeatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * Always 0 in this stub, unlike Minecraft, which returns the world's seed.
     */
    public long getSeed() {
        return 0L;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /**
     * The weatherTime argument is ignored here, whereas Minecraft uses it for the rain and thunder
     * timers.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /**
     * Does nothing and always reports true in this stub, whereas Minecraft forces or releases the
     * chunk and returns whether its forced state changed.
     */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        return true;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /**
     * Sends nothing and returns 0 here, unlike Minecraft, which sends the particles to nearby
     * players and counts them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * Sends nothing and always returns false in this stub.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                            int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** One game tick: the clock, then every entity (players with their PlayerTickEvent) and the block it is inside. */
    public void tick() {
        gameTime++;
        dayTime++;
        if (clearWeatherTime > 0 && --clearWeatherTime == 0) {
            raining = false;
            thundering = false;
        }
        for (Entity entity : liveEntities()) {
            if (entity.isRemoved() || entity.level() != this) continue;
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            } else {
                entity.tick();
            }
            if (!entity.isRemoved() && entity.level() == this) getBlockState(entity.blockPosition()).entityInside(this, entity.blockPosition(), entity);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        pruneEntities();
    }

    public void save() {
        dataStorage.save();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
