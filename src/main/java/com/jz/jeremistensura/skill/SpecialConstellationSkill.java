/*
 * Implements five intrinsic skills in one class, with the fixed kind choosing what each override
 * does. Fragmented Megiddo keeps a static map from player to a ring of invisible armor stands, and
 * the static tickServer moves those rings and fires one stand at each nearby enemy until none are
 * left. Hero's Vessel and Hero's Divinity re-apply transient attribute modifiers on every tick.
 * onTick, cleave and modifyIncomingDamage share game-time deadlines stored in the player's
 * persistent data. The public static hooks take the server, victim or killer as parameters, so
 * they work without a skill instance.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpecialConstellationSkill extends Skill {

    /**
     * Each constant chooses its own icon, mode ids, toggle support and branch in onTick and
     * onPressed.
     */
    public enum Kind {
        ENDLESS_MAELSTROM, FRAGMENTED_MEGIDDO, HEROS_VESSEL, DRAGON_HEART_ENGINE, HEROS_DIVINITY
    }

    /**
     * Stored in the skill instance tag. It holds the remaining Megiddo charges: set on start,
     * updated after each volley, and zeroed by finishMegiddo or clearStaleMegiddoTag.
     */
    private static final String TAG_CHARGES = "JeremisFragmentedMegiddoCharges";

    /**
     * Holds the game-time tick until which Emperor's Overdrive stays active. It lives in the
     * player's persistent data, and cleave removes it.
     */
    private static final String TAG_OVERDRIVE_UNTIL = "JeremisHeroOverdriveUntil";
    /**
     * Game-time tick until which Hero's Vessel bonuses are doubled. modifyIncomingDamage sets it
     * 200 ticks ahead.
     */
    private static final String TAG_PRESSURE_UNTIL = "JeremisHeroPressureUntil";
    private static final int MEGIDDO_CHARGE_COUNT = 40;
    /**
     * The ring sits 20 blocks above the owner's eye height.
     */
    private static final double MEGIDDO_HEIGHT_ABOVE_HEAD = 5.0 * 4.0;
    private static final double MEGIDDO_RING_RADIUS = 5.0;
    /**
     * Used twice: to inflate the search box and as a spherical distance limit.
     */
    private static final double MEGIDDO_TARGET_RANGE = 30.0;
    private static final float MEGIDDO_WATER_DAMAGE = 200.0F;
    private static final double MEGIDDO_MAGICULE_COST = 50_000.0;

    /**
     * Static and keyed by owner UUID, so it outlives skill instances. beginMegiddo clears any old
     * entry first, which keeps at most one array per player.
     */
    private static final Map<UUID, MegiddoArray> MEGIDDO_ARRAYS = new HashMap<>();
    /**
     * The server that owns MEGIDDO_ARRAYS. If tickServer sees a different server, it discards
     * every array.
     */
    private static MinecraftServer megiddoServer;
    /**
     * Fixed modifier ids let addModifier find and replace the previous modifier instead of
     * stacking a new one each tick.
     */
    private static final ResourceLocation VESSEL_HEALTH = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_vessel_health");
    private static final ResourceLocation VESSEL_ARMOR = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_vessel_armor");
    private static final ResourceLocation VESSEL_DAMAGE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_vessel_damage");
    private static final ResourceLocation VESSEL_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_vessel_speed");
    private static final ResourceLocation DIVINITY_HEALTH = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_divinity_health");
    private static final ResourceLocation DIVINITY_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura","heros_divinity_speed");

    private final Kind kind;

    public SpecialConstellationSkill(Kind k) {
        super(SkillType.INTRINSIC);
        this.kind = k;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", switch (kind) {
            case ENDLESS_MAELSTROM ->
                    "textures/skill/stigma/endless_maelstrom.png";
            case FRAGMENTED_MEGIDDO ->
                    "textures/skill/intrinsic/fragmented_megiddo.png";
            case HEROS_VESSEL ->
                    "textures/skill/intrinsic/heros_vessel.png";
            case DRAGON_HEART_ENGINE ->
                    "textures/skill/stigma/mid_tier.png";
            case HEROS_DIVINITY ->
                    "textures/skill/stigma/strongest.png";
        });
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance info, int modeNumber) {
        return 0.0;
    }

    @Override
    public int getMaxMastery() {
        // Hero's Divinity needs five times the mastery of the other kinds.
        return kind == Kind.HEROS_DIVINITY ? 5000 : 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return kind == Kind.HEROS_DIVINITY ? 2 : 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // For Divinity, mode 1 is Cleave and every other mode is Overdrive, matching how onPressed
        // dispatches.
        if (kind == Kind.HEROS_DIVINITY) return mode == 1 ? "heros_divinity.cleave" : "heros_divinity.emperors_overdrive";
        return switch (kind) {
            case ENDLESS_MAELSTROM ->
                    "endless_maelstrom.domain";
            case FRAGMENTED_MEGIDDO ->
                    "fragmented_megiddo.rain";
            case HEROS_VESSEL ->
                    "heros_vessel.vanguard";
            case DRAGON_HEART_ENGINE ->
                    "dragon_heart_engine.passive";
            case HEROS_DIVINITY ->
                    "heros_divinity.emperors_overdrive";
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Only Endless Maelstrom and Hero's Vessel can be switched on and off. The other kinds act
        // on key press or passively.
        return kind == Kind.ENDLESS_MAELSTROM || kind == Kind.HEROS_VESSEL;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed for every kind. onTick does the side and kind filtering.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (kind == Kind.HEROS_VESSEL && !entity.level().isClientSide()) {
            entity.level().playSound(null, entity.blockPosition(),
                    (SoundEvent) ModSounds.EMPEROR_OVERDRIVE_TOGGLE_1.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (kind == Kind.HEROS_VESSEL && !entity.level().isClientSide()) {
            entity.level().playSound(null, entity.blockPosition(),
                    (SoundEvent) ModSounds.EMPEROR_OVERDRIVE_TOGGLE_2.get(),
                    SoundSource.PLAYERS, 0.9f, 0.9f);
        }
        // Power 0 makes addModifier remove all four Vessel modifiers without adding new ones.
        // Unlike the sound, this runs on both sides.
        if (kind == Kind.HEROS_VESSEL) modifiers(entity, 0.0, VESSEL_HEALTH, VESSEL_ARMOR, VESSEL_DAMAGE, VESSEL_SPEED);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int modeNumber) {
        // Every ability below needs a server player: for the ring's owner, for messages and for
        // server particles.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (kind == Kind.FRAGMENTED_MEGIDDO) beginMegiddo(instance, player);
        else if (kind == Kind.HEROS_DIVINITY) {
            // Mode 1 fires Cleave. Mode 0 starts Overdrive, which Cleave needs.
            if (modeNumber == 1) cleave(instance, player);
            else beginOverdrive(instance, player);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        switch (kind) {
            case ENDLESS_MAELSTROM ->
                    tickMaelstrom(instance, player);
            case FRAGMENTED_MEGIDDO ->
                    clearStaleMegiddoTag(instance, player);
            case HEROS_VESSEL ->
                    tickVessel(instance, player);
            case DRAGON_HEART_ENGINE ->
                    tickDragonHeart(player);
            case HEROS_DIVINITY ->
                    tickDivinity(instance, player);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only Maelstrom holders dealing damage whose message id contains "water" apply 6 seconds
        // of nausea and fragility. Fragility has amplifier 2 when mastered, otherwise 0. The
        // method always returns true.
        if (kind == Kind.ENDLESS_MAELSTROM && isWater(source)) {
            int level = instance.isMastered(user) ? 2 : 0;
            target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 120, level));
        }
        return true;
    }

    /**
     * Runs once per second while toggled, hitting every enemy within 40 blocks. Example: 4
     * compression stacks, mastered, gives 20 magic damage, a drain of 0.0025·4·2 = 2% of maximum
     * magicules, and slowness amplifier min(4, 4/2) = 2.
     */
    private static void tickMaelstrom(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.isToggled() || player.tickCount % 20 != 0) return;
        boolean mastered = instance.isMastered(player);
        for (LivingEntity target : enemies(player, 40.0)) {
            CompoundTag data = target.getPersistentData();
            long now = player.level().getGameTime();
            // Clamps the stored count to 0..10, in case the value in persistent data is out of
            // range.
            int stack = Math.max(0, Math.min(10, data.getInt("JeremisMaelstromCompression")));
            // Although this runs every 20 ticks, a stack is added only if 40 ticks have passed
            // since the last one, so stacks grow at most one per two seconds. A target with no
            // stored time reads 0 and gains a stack on its first pulse.
            if (now - data.getLong("JeremisMaelstromCompressionSeen") >= 40 && stack < 10) {
                stack++;
                data.putLong("JeremisMaelstromCompressionSeen", now);
            }
            data.putInt("JeremisMaelstromCompression", stack);
            float amount = 10f * (mastered ? 2f : 1f);
            target.hurt(target.damageSources().magic(), amount);
            // A RuntimeException from the energy lookup or update is swallowed. The target still
            // gets slowed, and the loop goes on to the other enemies.
            try {
                IExistence ep = TensuraStorages.getExistenceFrom(target);
                double drain = EnergyHelper.getMaxMagicule(target) * 0.0025 * stack * (mastered ? 2.0 : 1.0);
                ep.setMagicule(Math.max(0.0, ep.getMagicule() - drain));
                ep.markDirty();
            } catch (RuntimeException ignored) {}
            // The 50-tick slowness outlasts the 20-tick pulse, so it stays on while a target
            // remains in range.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, Math.min(4, stack / 2)));
        }
        // The water colour makes ring draw falling-water particles around the whole 40-block
        // radius.
        ring(player.serverLevel(), player.position().add(0, 1, 0), 40.0, 0x54C3D7);
    }

    private static void beginMegiddo(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(0)) return;
        // Checks cooldown slot 0 and, through short-circuiting, charges magicules only when the
        // weather or dimension check passes.
        Level level = player.level();
        // Not usable in the overworld on a clear day
        boolean usable = !level.dimension().equals(Level.OVERWORLD)
                || !level.isDay()
                || level instanceof ServerLevel serverLevel && (serverLevel.isRaining() || serverLevel.isThundering());
        if (!usable || !NewSkillSupport.consumeMagicules(player, MEGIDDO_MAGICULE_COST)) return;
        // Clears any previous array before spawning, so pressing again replaces the old ring
        // instead of leaving its stands in the world.
        clearMegiddoArray(player.getUUID());
        List<ArmorStand> charges = spawnMegiddoArray(player, MEGIDDO_CHARGE_COUNT);
        // If no stand was added to the level, nothing is stored.
        if (charges.isEmpty()) return;
        MEGIDDO_ARRAYS.put(player.getUUID(), new MegiddoArray(player.level().dimension(), charges));
        instance.getOrCreateTag().putInt(TAG_CHARGES, charges.size());
        instance.markDirty();
        instance.addMasteryPoint(player);
    }

    /**
     * Called each server tick to drive every Megiddo array. Arrays are dropped without a cooldown
     * if the owner is gone, dead, in another dimension or no longer has the skill.
     * clearStaleMegiddoTag then resets the charge tag.
     */
    public static void tickServer(MinecraftServer server) {
        if (server == null) return;
        if (megiddoServer == null) {
            megiddoServer = server;
        } else if (megiddoServer != server) {
            for (MegiddoArray array : MEGIDDO_ARRAYS.values()) array.discard();
            MEGIDDO_ARRAYS.clear();
            megiddoServer = server;
        }
        Iterator<Map.Entry<UUID, MegiddoArray>> iterator = MEGIDDO_ARRAYS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MegiddoArray> arrayEntry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(arrayEntry.getKey());
            MegiddoArray array = arrayEntry.getValue();
            if (player == null || !player.isAlive() || !player.level().dimension().equals(array.dimension)) {
                array.discard();
                iterator.remove();
                continue;
            }
            var maybeInstance = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.FRAGMENTED_MEGIDDO.get());
            if (maybeInstance.isEmpty()) {
                array.discard();
                iterator.remove();
                continue;
            }
            ManasSkillInstance instance = maybeInstance.get();
            // Drops stands that were removed by other means before the ring is re-spaced.
            array.charges.removeIf(stand -> stand == null || stand.isRemoved());
            // Re-spreads the remaining stands evenly around the owner's current position, so the
            // ring follows the player and closes gaps left by fired charges.
            positionMegiddoRing(player, array.charges);
            if (array.charges.isEmpty()) {
                finishMegiddo(instance, player);
                iterator.remove();
                continue;
            }
            // The array's own stands are living entities. Without the visual-tag filter they would
            // be chosen as targets. The squared-distance check turns the inflated box into a
            // 30-block sphere, and sorting puts the nearest targets first.
            List<LivingEntity> targets = enemies(player, MEGIDDO_TARGET_RANGE).stream()
                    .filter(entity -> !(entity instanceof ArmorStand stand)
                            || !stand.getPersistentData().getBoolean("JeremisFragmentedMegiddoVisual"))
                    .filter(entity -> player.distanceToSqr(entity) <= MEGIDDO_TARGET_RANGE * MEGIDDO_TARGET_RANGE)
                    .sorted(Comparator.comparingDouble(player::distanceToSqr))
                    .toList();
            if (targets.isEmpty()) continue;
            Set<UUID> attackedThisTick = new HashSet<>();
            boolean fired = false;
            // Each target takes at most one charge per tick, nearest first. Example: 40 charges
            // and 3 enemies fire 3 beams and leave 37 for the next tick.
            for (LivingEntity target : targets) {
                if (array.charges.isEmpty()) break;
                if (!attackedThisTick.add(target.getUUID())) continue;
                // Takes from the front of the list. The next positionMegiddoRing call spreads out
                // the stands that remain.
                ArmorStand stand = array.charges.remove(0);
                // Adding back the 1.2 offset used at spawn makes the beam start from the ring
                // point.
                Vec3 from = stand.position().add(0, 1.2, 0);
                Vec3 toward = target.getEyePosition().subtract(from).normalize();
                orientMegiddoVisual(stand, toward);
                beam(player.serverLevel(), from, target.getEyePosition(), 0x54C3D7);
                // Clearing the hurt-immunity timer lets a hit land even if the target was damaged
                // moments before, including by the previous tick's charge.
                target.invulnerableTime = 0;
                target.hurt(TensuraDamageTypes.getEntityDamageSource(target.level(), TensuraDamageTypes.WATER_ELEMENTAL, player), MEGIDDO_WATER_DAMAGE);
                stand.discard();
                instance.addMasteryPoint(player);
                fired = true;
            }
            // The sound and tag update happen only on ticks that fired, so idle ticks don't mark
            // the instance dirty.
            if (fired) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.8f, 1.7f);
                instance.getOrCreateTag().putInt(TAG_CHARGES, array.charges.size());
                instance.markDirty();
            }
            if (array.charges.isEmpty()) {
                finishMegiddo(instance, player);
                iterator.remove();
            }
        }
    }

    public static void shutdown(MinecraftServer server) {
        // A shutdown from a server other than the one owning the map is ignored. A null server, or
        // no recorded owner, clears everything.
        if (server != null && megiddoServer != null && server != megiddoServer) return;
        for (MegiddoArray array : MEGIDDO_ARRAYS.values()) array.discard();
        MEGIDDO_ARRAYS.clear();
        megiddoServer = null;
    }

    /**
     * Spawns inert, invisible stands that show only the focus item on their heads. The visual and
     * owner tags mark them for the targeting filter. Only stands the level accepted are kept, so
     * the list can be shorter than count.
     */
    private static List<ArmorStand> spawnMegiddoArray(ServerPlayer owner, int count) {
        ServerLevel level = owner.serverLevel();
        List<ArmorStand> charges = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Vec3 center = megiddoPosition(owner, i, count);
            // Feet sit 1.2 blocks below the ring point. tickServer adds this back when firing.
            ArmorStand stand = new ArmorStand(level, center.x, center.y - 1.2, center.z);
            stand.setInvisible(true);
            stand.setNoGravity(true);
            stand.setInvulnerable(true);
            stand.setSilent(true);
            stand.noPhysics = true;
            stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GASTER_BLASTER_FOCUS.get()));
            orientMegiddoVisual(stand, owner.getEyePosition().subtract(center));
            stand.getPersistentData().putBoolean("JeremisFragmentedMegiddoVisual", true);
            stand.getPersistentData().putUUID("JeremisFragmentedMegiddoOwner", owner.getUUID());
            if (level.addFreshEntity(stand)) charges.add(stand);
        }
        return charges;
    }

    private static void positionMegiddoRing(ServerPlayer owner, List<ArmorStand> charges) {
        int total = charges.size();
        for (int i = 0; i < total; i++) {
            ArmorStand stand = charges.get(i);
            Vec3 pos = megiddoPosition(owner, i, total);
            stand.setPos(pos.x, pos.y - 1.2, pos.z);
            orientMegiddoVisual(stand, owner.getEyePosition().subtract(pos));
        }
    }

    /**
     * Spaces points evenly on a 5-block circle. Example: index 10 of 40 gives angle π/2, i.e. (x,
     * eyeY + 20, z + 5). Math.max avoids dividing by zero when count is 0.
     */
    private static Vec3 megiddoPosition(ServerPlayer owner, int index, int count) {
        double angle = Math.PI * 2.0 * index / Math.max(1, count);
        return new Vec3(
                owner.getX() + Math.cos(angle) * MEGIDDO_RING_RADIUS,
                owner.getEyeY() + MEGIDDO_HEIGHT_ABOVE_HEAD,
                owner.getZ() + Math.sin(angle) * MEGIDDO_RING_RADIUS);
    }

    /**
     * Converts a direction into the game's angles. Yaw 0 faces +z, so (0,0,1) gives yaw 0 and
     * (-1,0,0) gives yaw 90. Pitch is negated, so upward vectors get negative pitch. Setting the
     * previous-tick rotations too stops clients from interpolating from the old facing.
     */
    private static void orientMegiddoVisual(ArmorStand stand, Vec3 direction) {
        Vec3 normalized = direction.normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-normalized.x, normalized.z));
        float pitch = (float) -Math.toDegrees(Math.asin(normalized.y));
        stand.setYRot(yaw);
        stand.setXRot(pitch);
        stand.yRotO = yaw;
        stand.xRotO = pitch;
    }

    /**
     * Runs only when a volley empties the ring. It resets the charge count, puts mode 0 on a
     * cooldown of 15, and marks both the instance and the whole skill storage dirty for syncing.
     */
    private static void finishMegiddo(ManasSkillInstance instance, ServerPlayer player) {
        instance.getOrCreateTag().putInt(TAG_CHARGES, 0);
        instance.setCoolDown(15, 0);
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    private static void clearMegiddoArray(UUID owner) {
        MegiddoArray old = MEGIDDO_ARRAYS.remove(owner);
        if (old != null) old.discard();
    }

    /**
     * Zeroes a positive charge count when no array exists for the player. This covers arrays that
     * tickServer dropped, or that were lost with a server change, without calling finishMegiddo.
     */
    private static void clearStaleMegiddoTag(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.getOrCreateTag().getInt(TAG_CHARGES) <= 0 || MEGIDDO_ARRAYS.containsKey(player.getUUID())) return;
        instance.getOrCreateTag().putInt(TAG_CHARGES, 0);
        instance.markDirty();
    }

    /**
     * While toggled, costs 500 magicules and 500 aura each second. If either is short, the skill
     * is switched off with nothing spent. Modifiers are re-applied every tick: power 1 or 2 when
     * active, 0 when inactive, which removes them.
     */
    private static void tickVessel(ManasSkillInstance instance, ServerPlayer player) {
        boolean active = instance.isToggled();
        if (active && player.tickCount % 20 == 0) {
            IExistence ep = TensuraStorages.getExistenceFrom(player);
            if (ep.getMagicule() < 500 || ep.getAura() < 500) {
                instance.setToggled(false);
                instance.markDirty();
                active = false;
            } else {
                ep.setMagicule(ep.getMagicule() - 500);
                ep.setAura(ep.getAura() - 500);
                ep.markDirty();
            }
        }
        // Bonuses double at low health or after being hit by a stronger attacker
        boolean pressure = player.getHealth() < player.getMaxHealth() * 0.30F
                || player.getPersistentData().getLong(TAG_PRESSURE_UNTIL) > player.level().getGameTime();
        // Example: with 20 max health, falling below 6 gives power 2, i.e. +50% health, +24 armor,
        // +80% damage and +50% speed.
        double power = pressure ? 2.0 : 1.0;
        modifiers(player, active ? power : 0.0, VESSEL_HEALTH, VESSEL_ARMOR, VESSEL_DAMAGE, VESSEL_SPEED);
        // Makes every mob within 20 blocks target the Vessel holder.
        if (active) for (LivingEntity target : enemies(player, 20.0)) if (target instanceof Mob mob) mob.setTarget(player);
    }

    /**
     * Once per second, while the game still records a last attacker, restores 4% of maximum
     * magicules and aura, capped at the maximum. Example: a maximum of 10,000 and 9,800 current
     * gives 10,000, not 10,200.
     */
    private static void tickDragonHeart(ServerPlayer player) {
        if (player.tickCount % 20 != 0 || player.getLastHurtByMob() == null) return;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        ep.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), ep.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.04));
        ep.setAura(Math.min(EnergyHelper.getMaxAura(player), ep.getAura() + EnergyHelper.getMaxAura(player) * 0.04));
        ep.markDirty();
    }

    /**
     * The 15% health and speed bonus is permanent while the skill ticks; re-adding replaces it
     * each tick. Overdrive effects last 30 ticks and are refreshed every tick, so they hold for
     * the whole window and fade within 1.5 seconds after it. Amplifier 3 resistance is level IV,
     * an 80% reduction.
     */
    private static void tickDivinity(ManasSkillInstance instance, ServerPlayer player) {
        addModifier(player.getAttribute(Attributes.MAX_HEALTH), DIVINITY_HEALTH, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(player.getAttribute(Attributes.MOVEMENT_SPEED), DIVINITY_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        long until = player.getPersistentData().getLong(TAG_OVERDRIVE_UNTIL);
        boolean active = until > player.level().getGameTime();
        if (!active) return;
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 3, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 30, 4, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30, 3, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 30, 4, false, true));
        if (player.tickCount % 4 == 0) ring(player.serverLevel(), player.position().add(0, 1, 0), 2.2, 0x7B2CBF);
    }

    /**
     * Shares cooldown slot 0 with nothing else in this kind, and charges 500 magicules and 500
     * aura only if both are available. Duration is 15 or 25 seconds, stored as an absolute tick:
     * 300 or 500 ticks ahead.
     */
    private static void beginOverdrive(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(0)) return;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        if (ep.getMagicule() < 500 || ep.getAura() < 500) return;
        ep.setMagicule(ep.getMagicule() - 500);
        ep.setAura(ep.getAura() - 500);
        ep.markDirty();
        int duration = instance.isMastered(player) ? 25 : 15;
        player.getPersistentData().putLong(TAG_OVERDRIVE_UNTIL, player.level().getGameTime() + duration * 20L);
        instance.setCoolDown(300, 0);
        instance.addMasteryPoint(player);
        player.level().playSound(null, player.blockPosition(), (SoundEvent) ModSounds.EMPEROR_OVERDRIVE_ACTIVE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Spends all aura no matter how much, and scales damage with it. Example: 200,000 aura against
     * 500 max health gives min(1200, 120 + 200 + 100) = 420, applied as a magic hit and then a
     * player-attack hit.
     */
    private static void cleave(ManasSkillInstance instance, ServerPlayer player) {
        long now = player.level().getGameTime();
        if (player.getPersistentData().getLong(TAG_OVERDRIVE_UNTIL) <= now) {
            player.displayClientMessage(Component.literal("Cleave requires Emperor's Overdrive.").withStyle(ChatFormatting.RED), true);
            return;
        }
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        double aura = ep.getAura();
        ep.setAura(0);
        ep.markDirty();
        Vec3 start = player.position().add(0, 1, 0);
        Vec3 direction = player.getLookAngle().normalize();
        ServerLevel level = player.serverLevel();
        // Walks 30 one-block steps along the look direction. Each step draws a 5-block line of
        // particles along world x, alternating colours; neither is the water colour, so both use
        // end rod particles.
        for (int step = 1; step <= 30; step++) {
            Vec3 point = start.add(direction.scale(step));
            beam(level, point.add(-2.5, 0, 0), point.add(2.5, 0, 0), step % 2 == 0 ? 0xFFC928 : 0x7B2CBF);
            BlockPos center = BlockPos.containing(point);
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
                // Clears a 5x4x5 block area around each step without drops. Blocks with negative
                // destroy speed, which are unbreakable, and blocks with block entities are
                // skipped.
                if (level.getBlockState(pos).getDestroySpeed(level, pos) >= 0 && level.getBlockEntity(pos) == null) level.destroyBlock(pos, false, player);
            }
        }
        // The hit volume is the player's box stretched 30 blocks along the look direction and
        // grown by 3, so targets near the path are hit as well. Allies are excluded.
        AABB box = player.getBoundingBox().expandTowards(direction.scale(30)).inflate(3);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != player && !entity.isAlliedTo(player))) {
            float damage = (float) Math.min(1200, 120 + aura * 0.001 + target.getMaxHealth() * 0.20);
            target.hurt(target.damageSources().magic(), damage);
            target.hurt(target.damageSources().playerAttack(player), damage);
            // When mastered, surviving targets get a tick 400 ticks ahead stored under a no-heal
            // key in their persistent data.
            if (instance.isMastered(player) && target.isAlive()) target.getPersistentData().putLong("JeremisNoHealUntil", now + 400L);
        }
        // Cleave ends Overdrive at once and puts its own cooldown on slot 1, separate from
        // Overdrive's slot 0.
        player.getPersistentData().remove(TAG_OVERDRIVE_UNTIL);
        instance.setCoolDown(300, 1);
        instance.addMasteryPoint(player);
    }

    /**
     * Returns the damage to apply. Hero's Vessel only starts a 200-tick pressure window when hit
     * by a living attacker with higher maximum EP; it does not change the amount. Divinity holders
     * take 90% of magic-like damage, so 100 becomes 90.
     */
    public static float modifyIncomingDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!(victim instanceof ServerPlayer player)) return amount;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        var vessel = storage.getSkill((ManasSkill) ModSkills.HEROS_VESSEL.get());
        if (vessel.isPresent() && vessel.get().isToggled() && source.getEntity() instanceof LivingEntity attacker
                && EnergyHelper.getMaxEP(attacker) > EnergyHelper.getMaxEP(player)) {
            player.getPersistentData().putLong(TAG_PRESSURE_UNTIL, player.level().getGameTime() + 200L);
        }
        if (storage.getSkill((ManasSkill) ModSkills.HEROS_DIVINITY.get()).isPresent() && isMagic(source)) amount *= 0.90F;
        return amount;
    }

    /**
     * Heals 35% of missing health, at least 1, when a Dragon Heart holder kills something with
     * higher maximum EP. Example: 40 max and 10 current heals 10.5.
     */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (SkillAPI.getSkillsFrom(killer).getSkill((ManasSkill) ModSkills.DRAGON_HEART_ENGINE.get()).isEmpty()) return;
        if (EnergyHelper.getMaxEP(victim) <= EnergyHelper.getMaxEP(killer)) return;
        killer.heal(Math.max(1, (killer.getMaxHealth() - killer.getHealth()) * 0.35f));
    }

    /**
     * Searches the owner's bounding box grown by radius, so box corners reach past radius. It
     * leaves out the owner, dead entities, spectators and allies.
     */
    private static List<LivingEntity> enemies(LivingEntity owner, double radius) {
        return owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius),
                entity -> entity != owner && entity.isAlive() && !entity.isSpectator() && !entity.isAlliedTo(owner));
    }

    private static boolean isWater(DamageSource source) {
        // A case-insensitive substring test on the damage message id. A null source is never
        // water.
        return source != null && source.getMsgId().toLowerCase(Locale.ROOT).contains("water");
    }

    private static boolean isMagic(DamageSource source) {
        if (source == null) return false;
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        // Counts any damage id containing magic, elemental or spiritual. This includes the
        // water-elemental type Megiddo uses, if its id contains "elemental".
        return id.contains("magic") || id.contains("elemental") || id.contains("spiritual");
    }

    /**
     * Scales all four bonuses by power. Power 1 gives +25% health, +12 armor, +40% damage and +25%
     * speed, and 0 removes them.
     */
    private static void modifiers(LivingEntity entity, double power,
                                  ResourceLocation health, ResourceLocation armor, ResourceLocation damage, ResourceLocation speed) {
        addModifier(entity.getAttribute(Attributes.MAX_HEALTH), health, power * 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity.getAttribute(Attributes.ARMOR), armor, power * 12.0, AttributeModifier.Operation.ADD_VALUE);
        addModifier(entity.getAttribute(Attributes.ATTACK_DAMAGE), damage, power * 0.40, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), speed, power * 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Removing and then re-adding makes repeated per-tick calls replace the modifier, not stack it
     * or clash on the same id. An amount of zero leaves it removed, and entities without the
     * attribute are skipped.
     */
    private static void addModifier(AttributeInstance attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        if (attribute == null) return;
        if (attribute.getModifier(id) != null) attribute.removeModifier(id);
        if (amount != 0) attribute.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    // The water colour selects water particles, any other colour end rod particles
    private static void ring(ServerLevel level, Vec3 center, double radius, int color) {
        // Twenty evenly spaced particles at the centre's height, each sent singly with no spread
        // or speed.
        for (int i = 0; i < 20; i++) {
            double angle = Math.PI * 2 * i / 20;
            level.sendParticles(color == 0x54C3D7 ? ParticleTypes.FALLING_WATER : ParticleTypes.END_ROD,
                    center.x + Math.cos(angle) * radius, center.y, center.z + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }

    private static void beam(ServerLevel level, Vec3 from, Vec3 to, int color) {
        Vec3 delta = to.subtract(from);
        // About three particles per block, at least two segments, with both ends included.
        // Example: a 10-block beam has 30 segments and sends 31 particles.
        int points = Math.max(2, (int) Math.ceil(delta.length() * 3));
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.add(delta.scale((double) i / points));
            level.sendParticles(color == 0x54C3D7 ? ParticleTypes.FALLING_WATER : ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Holds one player's live ring. tickServer compares dimension with the owner's current
     * dimension and edits charges in place when firing.
     */
    private static final class MegiddoArray {
        final ResourceKey<Level> dimension;
        final List<ArmorStand> charges;

        MegiddoArray(ResourceKey<Level> dimension, List<ArmorStand> charges) {
            this.dimension = dimension;
            this.charges = charges;
        }

        /**
         * Removes the stands still in the level and empties the list, so a second call does
         * nothing.
         */
        void discard() {
            for (ArmorStand stand : charges) if (stand != null && !stand.isRemoved()) stand.discard();
            charges.clear();
        }
    }
}
