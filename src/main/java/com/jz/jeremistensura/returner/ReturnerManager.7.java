package com.jz.jeremistensura.returner;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.registry.ModEntities;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    private static final Map<UUID, Integer> NEARBY_POPULATION = new HashMap<>();


    private enum DemonTier { LOWER, GREATER, ARCH }


    private static ItemStack assignInstruction(ItemStack stack, ReturnerInstructionItem.Kind kind, RandomSource random) {
        List<String> configured = kind == ReturnerInstructionItem.Kind.MAGIC
                ? ReturnerConfig.magicBookPool()
                : ReturnerConfig.battlewillBookPool();
        List<ResourceLocation> pool = new ArrayList<>();
        for (String raw : configured) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && SkillAPI.getSkillRegistry().get(id) != null) {
                pool.add(id);
            }
        }
        if (pool.isEmpty()) {
            return stack;
        }
        ResourceLocation selected = pool.get(random.nextInt(pool.size()));
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.putString("JeremisReturnerInstructionAbility", selected.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));

        ManasSkill ability = SkillAPI.getSkillRegistry().get(selected);
        if (ability != null) {
            String prefix = kind == ReturnerInstructionItem.Kind.MAGIC
                    ? "Magic Instruction: " : "Battlewill Manual: ";
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(prefix + ability.getName().getString()).withStyle(ChatFormatting.AQUA));
        }
        return stack;
    }

    public static boolean blockUnauthorizedChest(ServerPlayer player, BlockPos pos) {
        if (!isReturnerWorld(player.level())) {
            return false;
        }
        BlockEntity entity = player.level().getBlockEntity(pos);
        if (entity == null || !entity.getPersistentData().getBoolean("JeremisReturnerChest")) {
            return false;
        }
        if (entity.getPersistentData().hasUUID("JeremisReturnerOwner")
                && !entity.getPersistentData().getUUID("JeremisReturnerOwner").equals(player.getUUID())) {
            player.sendSystemMessage(Component.literal("That Otherworld chest is bound to another Returner.")
                    .withStyle(ChatFormatting.RED));
            return true;
        }
        return false;
    }

    public static boolean suppressBedExplosion(ServerPlayer player, BlockPos pos) {
        if (isReturnerWorld(player.level()) && player.level().getBlockState(pos).is(BlockTags.BEDS)) {
            player.sendSystemMessage(Component.literal("Beds neither explode nor set a respawn point in the Returner world.")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        return false;
    }



    private static void spawnGeneral(ServerLevel level, ServerPlayer player, int x, int z, String general, ReturnerData data) {
        if (data.generalDefeated(general)) {
            return;
        }
        AABB area = new AABB(x - 16, 60.0, z - 16, x + 16, 90.0, z + 16);
        if (!level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> general.equals(entity.getPersistentData().getString("JeremisReturnerGeneral"))).isEmpty()) {
            return;
        }
        LivingEntity boss = createNative(level, DemonTier.ARCH);
        if (boss == null) {
            return;
        }
        configureDemon(boss, player, DemonTier.ARCH);
        boss.getPersistentData().putString("JeremisReturnerGeneral", general);
        boss.setCustomName(Component.literal("Arch Demon General of " + general).withStyle(ChatFormatting.DARK_RED));
        boss.setCustomNameVisible(true);
        boss.moveTo(x + 0.5, 65.0, z + 0.5, player.getRandom().nextFloat() * 360.0F, 0.0F);
        if (boss instanceof Mob mob) {
            mob.setPersistenceRequired();
            mob.setTarget(player);
        }
        level.addFreshEntity(boss);
    }

    private static boolean campaignPrerequisitesComplete(ReturnerData data) {
        return data.tag().getBoolean("Established")
                && data.peakEp() >= 100000.0
                && data.killed("GREATER") > 0
                && data.tag().getBoolean("LibraryDiscovered")
                && data.generalsDefeated() >= 3;
    }

    private static void tryOpenCitadel(ServerPlayer player, ReturnerData data) {
        if (player != null && data.activeCampaign() && !data.bossDefeated() && campaignPrerequisitesComplete(data)) {
            openCitadel(player, data);
        }
    }

    private static void openCitadel(ServerPlayer player, ReturnerData data) {
        ServerLevel world = player.getServer().getLevel(RETURNER_WORLD);
        if (world == null || data.bossDefeated()) {
            return;
        }
        boolean cinematicNotification = !data.tag().getBoolean("CitadelOpen");
        if (cinematicNotification) {
            data.tag().putBoolean("CitadelOpen", true);
        }
        ensureFinalArenaLoaded(world, data.cellX(), data.cellZ());
        if (!data.tag().getBoolean("ReturnerCitadelBuilt")) {
            placeCitadel(world, player.getUUID(), data.cellX(), data.cellZ());
            data.tag().putBoolean("ReturnerCitadelBuilt", true);
        }
        openCitadelBlocks(world, data);
        spawnDemonLord(world, player, data);
        data.save();
        if (cinematicNotification) {
            player.sendSystemMessage(Component.literal("All Returner objectives are complete. The central barrier has opened and the Demon Lord has appeared.")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private static void ensureFinalArenaLoaded(ServerLevel world, int x, int z) {
        world.getChunkAt(new BlockPos(x - 18, 65, z - 18));
        world.getChunkAt(new BlockPos(x + 18, 65, z - 18));
        world.getChunkAt(new BlockPos(x - 18, 65, z + 18));
        world.getChunkAt(new BlockPos(x + 18, 65, z + 18));
    }

    private static void openCitadelBlocks(ServerLevel world, ReturnerData data) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = 65; y <= 70; y++) {
                pos.set(data.cellX() + dx, y, data.cellZ() - 15);
                if (world.hasChunkAt(pos)) {
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    public static DemonLordEntity spawnDemonLord(ServerLevel world, ServerPlayer player, ReturnerData data) {
        if (world == null || player == null || data == null || data.bossDefeated()) {
            return null;
        }
        long now = world.getGameTime();
        boolean dueReconcile = data.tag().getLong("JeremisReturnerDemonLordNextReconcile") <= now;
        if (data.tag().hasUUID("JeremisReturnerDemonLordUUID")) {
            UUID storedUuid = data.tag().getUUID("JeremisReturnerDemonLordUUID");
            Entity existing = world.getEntity(storedUuid);
            if (existing instanceof DemonLordEntity boss && boss.isAlive() && isOwnedDemonLord(boss, player.getUUID())) {
                if (!dueReconcile) {
                    return boss;
                }
                DemonLordEntity canonical = reconcileLoadedDemonLords(world, player, data);
                return canonical != null ? canonical : boss;
            }
            if (dueReconcile) {
                DemonLordEntity canonical = reconcileLoadedDemonLords(world, player, data);
                data.tag().putLong("JeremisReturnerDemonLordNextReconcile", now + 100L);
                data.save();
                if (canonical != null) {
                    return canonical;
                }
            }
            return null;
        }
        DemonLordEntity loaded = reconcileLoadedDemonLords(world, player, data);
        if (loaded != null) {
            return loaded;
        }
        if (data.tag().getBoolean("JeremisReturnerDemonLordSpawned")) {
            return null;
        }
        if (data.tag().getLong("JeremisReturnerDemonLordPendingUntil") > now) {
            return null;
        }
        data.tag().putLong("JeremisReturnerDemonLordPendingUntil", now + 40L);
        data.save();
        DemonLordEntity boss = ModEntities.DEMON_LORD.get().create(world);
        if (boss == null) {
            data.tag().remove("JeremisReturnerDemonLordPendingUntil");
            data.tag().remove("JeremisReturnerDemonLordNextReconcile");
            data.save();
            return null;
        }
        boss.configure(player, Math.max(100_000.0, data.peakEp()));
        boss.moveTo(data.cellX() + 0.5, 65.0, data.cellZ() + 0.5, 180.0F, 0.0F);
        if (!world.addFreshEntity(boss)) {
            data.tag().remove("JeremisReturnerDemonLordPendingUntil");
            data.tag().remove("JeremisReturnerDemonLordNextReconcile");
            data.save();
            return null;
        }
        data.tag().putUUID("JeremisReturnerDemonLordUUID", boss.getUUID());
        data.tag().putBoolean("JeremisReturnerDemonLordSpawned", true);
        data.tag().remove("JeremisReturnerDemonLordPendingUntil");
        data.tag().putLong("JeremisReturnerDemonLordNextReconcile", now + 100L);
        data.save();
        player.sendSystemMessage(Component.literal("Demon Lord of the Ashen World: Every hero sent here became a corpse beneath my throne.")
                .withStyle(ChatFormatting.DARK_RED));
        return boss;
    }

    private static DemonLordEntity reconcileLoadedDemonLords(ServerLevel world, ServerPlayer player, ReturnerData data) {
        int radius = Math.max(96, ReturnerConfig.cellRadius());
        AABB cell = new AABB(data.cellX() - radius, world.getMinBuildHeight(), data.cellZ() - radius,
                data.cellX() + radius, world.getMaxBuildHeight(), data.cellZ() + radius);
        UUID playerId = player.getUUID();
        List<DemonLordEntity> bosses = world.getEntitiesOfClass(DemonLordEntity.class, cell,
                boss -> boss.isAlive() && isOwnedDemonLord(boss, playerId));
        if (bosses.isEmpty()) {
            return null;
        }
        UUID storedUuid = data.tag().hasUUID("JeremisReturnerDemonLordUUID")
                ? data.tag().getUUID("JeremisReturnerDemonLordUUID")
                : null;
        DemonLordEntity canonical = null;
        if (storedUuid != null) {
            for (DemonLordEntity boss : bosses) {
                if (storedUuid.equals(boss.getUUID())) {
                    canonical = boss;
                    break;
                }
            }
        }
        // Without a stored match, keep the boss nearest the cell centre; ties are broken by UUID.
        if (canonical == null) {
            double targetX = data.cellX() + 0.5;
            double targetZ = data.cellZ() + 0.5;
            canonical = bosses.stream()
                    .min(Comparator
                            .comparingDouble((DemonLordEntity boss) -> {
                                double dx = boss.getX() - targetX;
                                double dz = boss.getZ() - targetZ;
                                return dx * dx + dz * dz;
                            })
                            .thenComparing(boss -> boss.getUUID().toString()))
                    .orElse(bosses.getFirst());
        }
        for (DemonLordEntity boss : bosses) {
            if (boss != canonical) {
                boss.discard();
            }
        }
        data.tag().putUUID("JeremisReturnerDemonLordUUID", canonical.getUUID());
        data.tag().putBoolean("JeremisReturnerDemonLordSpawned", true);
        data.tag().remove("JeremisReturnerDemonLordPendingUntil");
        data.tag().putLong("JeremisReturnerDemonLordNextReconcile", world.getGameTime() + 100L);
        data.save();
        return canonical;
    }

    private static boolean isOwnedDemonLord(DemonLordEntity boss, UUID playerId) {
        if (boss == null || playerId == null) {
            return false;
        }
        if (playerId.equals(boss.owner())) {
            return true;
        }
        CompoundTag marker = boss.getPersistentData();
        return marker.hasUUID("JeremisReturnerOwner")
                && playerId.equals(marker.getUUID("JeremisReturnerOwner"));
    }

    private static void maintainDemonPopulation(ServerLevel world, ServerPlayer player, ReturnerData data) {
        int cap = Math.max(24, ReturnerConfig.demonPopulationCap());
        int absoluteCap = Math.min(72, cap);
        int active = NEARBY_POPULATION.getOrDefault(player.getUUID(), -1);
        if (active < 0) {
            active = countNearbyPopulation(world, player);
        }
        int missing = absoluteCap - active;
        if (missing <= 0) {
            return;
        }
        int perPass = Math.min(3, missing);
        int totalWeight = Math.max(1, ReturnerConfig.lowerWeight() + ReturnerConfig.greaterWeight() + ReturnerConfig.archWeight());
        int spawnedDemons = 0;
        for (int i = 0; i < perPass; i++) {
            LivingEntity spawned;
            if (player.getRandom().nextInt(5) == 0) {
                spawned = spawnWildlife(world, player, data, player.getRandom().nextBoolean() ? "direwolf" : "hell_moth", null);
            } else {
                int roll = player.getRandom().nextInt(totalWeight);
                DemonTier tier = roll < ReturnerConfig.lowerWeight() ? DemonTier.LOWER
                        : roll < ReturnerConfig.lowerWeight() + ReturnerConfig.greaterWeight() ? DemonTier.GREATER
                        : DemonTier.ARCH;
                spawned = spawnDemon(world, player, data, tier, null);
            }
            if (spawned != null) {
                spawnedDemons++;
            }
        }
        if (spawnedDemons > 0) {
            NEARBY_POPULATION.put(player.getUUID(), active + spawnedDemons);
        }
    }

    private static int countNearbyPopulation(ServerLevel world, ServerPlayer player) {
        AABB nearby = player.getBoundingBox().inflate(144.0, 96.0, 144.0);
        return world.getEntitiesOfClass(LivingEntity.class, nearby,
                entity -> entity.isAlive() && !(entity instanceof DemonLordEntity)
                        && entity.getPersistentData().getBoolean("JeremisReturnerLegitimate") && owns(entity, player.getUUID())).size();
    }

    private static LivingEntity spawnDemon(ServerLevel world, ServerPlayer owner, ReturnerData data, DemonTier tier, Vec3 force) {
        LivingEntity demon = createNative(world, tier);
        if (demon == null) {
            return null;
        }
        configureDemon(demon, owner, tier);
        Vec3 position = force;
        if (position == null) {
            int min = tier == DemonTier.ARCH ? 52 : tier == DemonTier.GREATER ? 44 : 32;
            int max = tier == DemonTier.ARCH ? 128 : tier == DemonTier.GREATER ? 116 : 104;
            double angle = owner.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = min + owner.getRandom().nextInt(max - min + 1);
            double x = owner.getX() + Math.cos(angle) * distance;
            double z = owner.getZ() + Math.sin(angle) * distance;
            int cellLimit = Math.max(32, ReturnerConfig.cellRadius() - 8);
            x = Math.max(data.cellX() - cellLimit, Math.min(data.cellX() + cellLimit, x));
            z = Math.max(data.cellZ() - cellLimit, Math.min(data.cellZ() + cellLimit, z));
            position = new Vec3(x, owner.getY(), z);
        }
        position = safeSpawn(world, demon, position, owner.getRandom());
        if (position == null) {
            return null;
        }
        demon.moveTo(position.x, position.y, position.z, owner.getRandom().nextFloat() * 360.0F, 0.0F);
        if (demon instanceof Mob mob && mob.distanceToSqr(owner) <= 1024.0 * 4.0) mob.setTarget(owner);
        return world.addFreshEntity(demon) ? demon : null;
    }

    private static void spawnCampWildlife(ServerLevel world, ServerPlayer owner, ReturnerData data, int x, int z) {
        for (int i = 0; i < 3; i++) {
            spawnWildlife(world, owner, data, "direwolf", new Vec3(x + 8 + i * 2, 65.0, z + 6));
            spawnWildlife(world, owner, data, "hell_moth", new Vec3(x - 8 - i * 2, 65.0, z - 6));
        }
    }

    private static LivingEntity spawnWildlife(ServerLevel world, ServerPlayer owner, ReturnerData data, String suffix, Vec3 force) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", suffix);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return null;
        }
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(id).create(world);
        if (!(created instanceof LivingEntity living)) {
            return null;
        }
        CompoundTag tag = living.getPersistentData();
        tag.putUUID("JeremisReturnerOwner", owner.getUUID());
        tag.putString("JeremisReturnerTier", "WILDLIFE");
        tag.putBoolean("JeremisReturnerLegitimate", true);
        tag.putLong("JeremisReturnerSpawnTick", world.getGameTime());
        setAttribute(living, Attributes.MAX_HEALTH, suffix.equals("hell_moth") ? 16.0 : 24.0);
        setAttribute(living, Attributes.ATTACK_DAMAGE, suffix.equals("hell_moth") ? 2.0 : 4.0);
        living.setHealth(living.getMaxHealth());
        Vec3 position = force;
        if (position == null) {
            double angle = owner.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = 28 + owner.getRandom().nextInt(84);
            position = new Vec3(owner.getX() + Math.cos(angle) * distance, owner.getY(), owner.getZ() + Math.sin(angle) * distance);
        }
        position = safeSpawn(world, living, position, owner.getRandom());
        if (position == null) {
            return null;
        }
        living.moveTo(position.x, position.y, position.z, owner.getRandom().nextFloat() * 360.0F, 0.0F);
        if (living instanceof Mob mob && mob.distanceToSqr(owner) <= 1024.0 * 4.0) {
            mob.setTarget(owner);
        }
        return world.addFreshEntity(living) ? living : null;
    }

    private static Vec3 safeSpawn(ServerLevel world, LivingEntity entity, Vec3 requested, RandomSource random) {
        int centerX = (int) Math.floor(requested.x);
        int centerZ = (int) Math.floor(requested.z);
        int requestedY = Math.max(world.getMinBuildHeight() + 2,
                Math.min(world.getMaxBuildHeight() - 3, (int) Math.floor(requested.y)));
        for (int attempt = 0; attempt < 6; attempt++) {
            int x = centerX + (attempt == 0 ? 0 : random.nextInt(33) - 16);
            int z = centerZ + (attempt == 0 ? 0 : random.nextInt(33) - 16);
            BlockPos probe = new BlockPos(x, requestedY, z);
            if (!world.hasChunkAt(probe)) {
                continue;
            }
            int heightmapY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int follow = Math.max(requestedY - 12, Math.min(requestedY + 12, heightmapY));
            int minY = Math.max(world.getMinBuildHeight() + 2, follow - 18);
            int maxY = Math.min(world.getMaxBuildHeight() - 3, follow + 18);
            // Search outward from the start height, alternating above and below.
            for (int offset = 0; offset <= maxY - minY; offset++) {
                int y = (offset & 1) == 0 ? follow + offset / 2 : follow - (offset + 1) / 2;
                if (y < minY || y > maxY) {
                    continue;
                }
                BlockPos feet = new BlockPos(x, y, z);
                if (!world.getBlockState(feet).isAir() || !world.getBlockState(feet.above()).isAir()
                        || world.getBlockState(feet.below()).isAir()) {
                    continue;
                }
                entity.moveTo(x + 0.5, y, z + 0.5);
                if (world.noCollision(entity)) {
                    return new Vec3(x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }

}
