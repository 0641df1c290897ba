// Stand-in for Minecraft's Entity, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity: position, rotation, motion, identity, tags, persistent NBT, name and removal, held in fields. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    /**
     * Each random source is seeded from the entity id, so runs repeat the same rolls and UUIDs.
     * Vanilla gives every entity an unseeded source.
     */
    protected final RandomSource random = RandomSource.forKey("entity " + this.id);
    protected UUID uuid = Mth.createInsecureUUID(this.random);
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private float yHeadRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public boolean noPhysics;
    public float fallDistance;
    public boolean hurtMarked;
    public int invulnerableTime;
    protected boolean onGround = true;
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() {
        return this.entityData;
    }

    public Level level() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return this.level == null ? null : this.level.getServer();
    }

    public RegistryAccess registryAccess() {
        return this.level.registryAccess();
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return this.uuid.toString();
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(this.blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.setYRot(yRot);
        this.setXRot(xRot);
    }

    public void moveTo(double x, double y, double z) {
        this.moveTo(x, y, z, this.yRot, this.xRot);
    }

    public void moveTo(Vec3 pos) {
        this.moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        this.moveTo(x, y, z);
    }

    /**
     * Moving to another level reuses this object and adds it to the new level without taking it
     * out of the old one. Vanilla places a copy in the target level and removes this one with
     * CHANGED_DIMENSION.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) {
            this.level = level;
            level.addFreshEntity(this);
        }
        this.moveTo(x, y, z, yRot, xRot);
        this.setYHeadRot(yRot);
        return true;
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return this.yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 motion) {
        this.deltaMovement = this.deltaMovement.add(motion);
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Width, height and eye height come from the type alone. In vanilla, pose and scale change
     * them, for example for a sneaking player.
     */
    public float getBbWidth() {
        return this.type.getWidth();
    }

    public float getBbHeight() {
        return this.type.getHeight();
    }

    public float getEyeHeight() {
        return this.type.getEyeHeight();
    }

    public double getEyeY() {
        return this.y + this.getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.x, this.getEyeY(), this.z);
    }

    /**
     * The partial tick is ignored, and the current position is returned. Vanilla interpolates
     * between the previous and the current position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return this.getEyePosition();
    }

    public AABB getBoundingBox() {
        double half = this.getBbWidth() / 2.0D;
        return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + this.getBbHeight(), this.z + half);
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(this.xRot);
        double yaw = Math.toRadians(-this.yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(this.distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return this.distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 pos) {
        return this.distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void tick() {
        this.baseTick();
    }

    public void baseTick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.tickCount++;
        if (this.remainingFireTicks > 0) this.remainingFireTicks--;
        if (this.invulnerableTime > 0) this.invulnerableTime--;
        // Motion moves the entity here with no collision or gravity, and noGravity is not read.
        // The motion is then damped by 0.6 each tick, for example x motion of 1 gives +1, then
        // +0.6, then +0.36, until its squared length drops to 1e-7 or less. Vanilla moves entities
        // with collisions in their own tick.
        if (this.deltaMovement.lengthSqr() > 1.0E-7D) {
            this.setPos(this.x + this.deltaMovement.x, this.y + this.deltaMovement.y, this.z + this.deltaMovement.z);
            this.deltaMovement = this.deltaMovement.scale(0.6D);
        }
    }

    public boolean isRemoved() {
        return this.removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return this.removalReason;
    }

    public void remove(RemovalReason reason) {
        this.setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) this.removalReason = reason;
        this.stopRiding();
        new ArrayList<>(this.passengers).forEach(Entity::stopRiding);
    }

    public void discard() {
        this.remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        this.remove(RemovalReason.KILLED);
    }

    public boolean isAlive() {
        return !this.isRemoved();
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * Only the entity itself counts as allied here. Vanilla decides by scoreboard team, so
     * teammates are allied there.
     */
    public boolean isAlliedTo(Entity other) {
        return other == this;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) this.persistentData = new CompoundTag();
        return this.persistentData;
    }

    public Set<String> getTags() {
        return this.tags;
    }

    public boolean addTag(String tag) {
        return this.tags.size() < 1024 && this.tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return this.tags.remove(tag);
    }

    public Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return this.customName != null;
    }

    public boolean isCustomNameVisible() {
        return this.customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return this.customName != null ? this.customName : this.type.getDescription();
    }

    public Component getDisplayName() {
        return this.getName();
    }

    public String getScoreboardName() {
        return this.getStringUUID();
    }

    public boolean isNoGravity() {
        return this.noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * Team rules are not checked here. Vanilla lets a player see invisible teammates when the team
     * allows friendly invisibles.
     */
    public boolean isInvisibleTo(Player player) {
        return !player.isSpectator() && this.isInvisible();
    }

    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public int getRemainingFireTicks() {
        return this.remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        this.igniteForTicks(Math.round(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (this.remainingFireTicks < ticks) this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return this.remainingFireTicks > 0 && !this.type.fireImmune();
    }

    public Pose getPose() {
        return this.pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    /**
     * Only a water block at the feet position counts. Water touching other parts of the box, or
     * water in a waterlogged block, does not count, unlike the fluid check in vanilla.
     */
    public boolean isInWater() {
        return this.level != null && this.level.getBlockState(this.blockPosition()).is(Blocks.WATER);
    }

    public boolean isInWaterOrBubble() {
        return this.isInWater();
    }

    /**
     * Any rain in the level counts here, even under a roof. Vanilla requires rain at the entity's
     * position.
     */
    public boolean isInWaterOrRain() {
        return this.isInWater() || this.level != null && this.level.isRaining();
    }

    public boolean isInLava() {
        return this.level != null && this.level.getBlockState(this.blockPosition()).is(Blocks.LAVA);
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(this.passengers);
    }

    /**
     * An entity that is already riding is refused here. Vanilla dismounts it first and also checks
     * whether the vehicle accepts passengers.
     */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // These keys differ from vanilla, which stores the position as a "Pos" list, rotation as
        // "Rotation" and also saves "Motion". Tags written by vanilla therefore load as the origin
        // here.
        tag.putDouble("X", this.x);
        tag.putDouble("Y", this.y);
        tag.putDouble("Z", this.z);
        tag.putFloat("YRot", this.yRot);
        tag.putFloat("XRot", this.xRot);
        tag.putUUID("UUID", this.uuid);
        tag.putFloat("FallDistance", this.fallDistance);
        tag.putInt("Fire", this.remainingFireTicks);
        // The custom name is stored as its plain string and is read back by load as a literal, so
        // styling and translation are lost. Vanilla stores the serialized component.
        if (this.customName != null) tag.putString("CustomName", this.customName.getString());
        if (this.customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (this.noGravity) tag.putBoolean("NoGravity", true);
        if (this.invulnerable) tag.putBoolean("Invulnerable", true);
        if (this.silent) tag.putBoolean("Silent", true);
        if (!this.tags.isEmpty()) {
            ListTag list = new ListTag();
            this.tags.forEach(name -> list.add(StringTag.valueOf(name)));
            tag.put("Tags", list);
        }
        if (this.persistentData != null) tag.put("NeoForgeData", this.persistentData.copy());
        this.addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        this.fallDistance = tag.getFloat("FallDistance");
        this.remainingFireTicks = tag.getInt("Fire");
        this.customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.noGravity = tag.getBoolean("NoGravity");
        this.invulnerable = tag.getBoolean("Invulnerable");
        this.silent = tag.getBoolean("Silent");
        this.tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) this.tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) this.persistentData = tag.getCompound("NeoForgeData").copy();
        this.readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "['" + this.getName().getString() + "'/" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return this.destroy;
        }

        public boolean shouldSave() {
            return this.save;
        }
    }
}
