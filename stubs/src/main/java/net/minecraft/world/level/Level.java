// Stand-in for Minecraft's Level, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A flat world: stone below y=64, air above, plus the blocks set into its map; its entities; its clock and weather.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int GROUND_Y = 64;

    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        // The random is seeded from the dimension's name, so each dimension replays the same
        // sequence; Minecraft's Level seeds it unpredictably.
        this.random = RandomSource.forKey(dimension.location().toString());
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public MinecraftServer getServer() {
        // Always null here, so getGameRules below works only in a subclass that overrides this;
        // Minecraft reads the rules from the level data instead.
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return getServer().getGameRules();
    }

    // ---- clock and weather

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /**
     * Day comes only from the time of day, with no dimension or weather darkening as in Minecraft;
     * for example, dayTime 13000 gives night.
     */
    public boolean isDay() {
        long time = dayTime % 24000L;
        return time < 12542L || time > 23460L;
    }

    public boolean isNight() {
        return !isDay();
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Unlike Minecraft's light engine, any spot below the column's height gets 0, and any spot
        // at or above it gets 15 by day or 4 by night.
        if (pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())) return 0;
        return isDay() ? 15 : 4;
    }

    // ---- entities

    /** Adds the entity to this level (moving it here from its old level); false if it is already here or a listener refused it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.get(entity.getId()) == entity) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Takes the entity out of this level's list (logout, change of level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity != null && present(entity) ? entity : null;
    }

    public Entity getEntity(UUID uuid) {
        if (uuid == null) return null;
        for (Entity entity : entities.values()) {
            if (present(entity) && uuid.equals(entity.getUUID())) return entity;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return liveEntities();
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    /** A snapshot of the entities that are alive in this level. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (present(entity)) live.add(entity);
        }
        return live;
    }

    private boolean present(Entity entity) {
        return !entity.isRemoved() && entity.level() == this;
    }

    /** Drops removed entities and those that moved to another level. */
    protected void pruneEntities() {
        entities.values().removeIf(entity -> !present(entity));
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        if (state != null) return state;
        // Positions above or below the build height read as plain air; Minecraft gives void air
        // there.
        return pos.getY() < GROUND_Y && pos.getY() >= getMinBuildHeight() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates or block callbacks run, unlike Minecraft.
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        if (getBlockState(pos) == state) return false;
        long key = pos.asLong();
        blocks.put(key, state);
        // A column's top only ever rises; getHeight scans down from it, so removed blocks still
        // give the right height.
        columnTops.merge(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntity.setLevel(this);
                blockEntities.put(key, blockEntity);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        // dropBlock and breaker are ignored: nothing drops, unlike Minecraft, which drops the
        // block's loot when dropBlock is true.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * The build limits stay fixed whatever the dimension, while in Minecraft they come from the
     * dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    /** The y above the highest block with collision in the column (the flat ground is 64). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored; a column left untouched scans from y=63, finds stone
        // there and gives 64.
        int top = Math.max(GROUND_Y - 1, columnTops.getOrDefault(ChunkPos.asLong(x, z), GROUND_Y - 1));
        for (int y = top; y >= getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    /**
     * Every chunk counts as loaded, and the chunk calls below do nothing.
     */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public void getChunk(int chunkX, int chunkZ) {
    }

    public void getChunkAt(BlockPos pos) {
    }

    public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        // Every position gives plains, unlike Minecraft's varied biomes.
        return net.minecraft.world.level.biome.Biome.plains();
    }

    /** True if no block with collision overlaps the entity's box. */
    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** True if no block with collision overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Each block with any collision counts as a full cube; entities and the world border are
        // not checked, unlike Minecraft.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /** The first block with collision on the context's segment, where the segment enters it; a miss at the segment's end if none. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), ray = context.getTo().subtract(from);
        // The segment is sampled about every 0.1 blocks rather than walked block by block, so a
        // corner can be skipped; a 5-block segment takes 51 samples.
        double step = 0.1D / Math.max(0.1D, ray.length());
        for (double t = 0.0D; t <= 1.0D; t += step) {
            BlockPos pos = BlockPos.containing(from.add(ray.scale(t)));
            if (getBlockState(pos).getCollisionShape(this, pos).isEmpty()) continue;
            Optional<Vec3> entry = new AABB(pos).clip(from, context.getTo());
            Vec3 hit = entry.orElse(from);
            return new BlockHitResult(hit, nearest(hit.subtract(Vec3.atCenterOf(pos))), pos, entry.isEmpty());
        }
        return BlockHitResult.miss(context.getTo(), nearest(ray), BlockPos.containing(context.getTo()));
    }

    private static Direction nearest(Vec3 vector) {
        Direction best = Direction.UP;
        for (Direction direction : Direction.values()) {
            if (vector.dot(new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ()))
                    > vector.dot(new Vec3(best.getStepX(), best.getStepY(), best.getStepZ()))) best = direction;
        }
        return best;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // ---- effects with nothing to show on a console

    /** Hurts the living entities within twice the radius, more the closer they are (blocks are left alone). */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0D;
        for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
            double impact = 1.0D - Math.sqrt(living.distanceToSqr(center)) / reach;
            // Blocks do not shield anyone and no blocks break, unlike Minecraft; with radius 2
            // (reach 4), an entity 2 away has impact 0.5 and takes 0.375*28+1 = 11.5.
            if (impact > 0) living.hurt(damageSources.explosion(source, source), (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D));
        }
        return new Explosion(source, center, radius, fire);
    }

    /**
     * Sounds and particles do nothing here.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
