package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.monster.GreaterDaemonEntity;
import io.github.manasmods.tensura.entity.monster.LesserDaemonEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class ReturnerManager {
    private static final ResourceLocation MASTERY_MODIFIER = id("returner_otherworld_mastery");
    private static final ResourceLocation LEARNING_MODIFIER = id("returner_otherworld_learning");
    private static final ResourceLocation MAGIC_REGEN_MODIFIER = id("returner_otherworld_magic_regen");
    private static final ResourceLocation AURA_REGEN_MODIFIER =
            id("returner_otherworld_aura_regen");
    private static final Map<UUID, Integer> NEARBY_POPULATION = new HashMap<>();
    private static final Map<UUID, Set<Long>> REPAIRED_BOUNDARY_SEGMENTS = new HashMap<>();

    private enum DemonTier {
        LOWER,
        GREATER,
        ARCH
    }

    private static boolean trackGeneral(ServerPlayer player, String general) {
        if (!List.of("Ash", "Silence", "Chains").contains(general)) {
            return false;
        }
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() || data.generalDefeated(general)) {
            return false;
        }
        String current = player.getPersistentData()
                .getString("JeremisTrackedReturnerGeneral");
        if (general.equals(current)) {
            player.getPersistentData().remove("JeremisTrackedReturnerGeneral");
        } else {
            player.getPersistentData().putString("JeremisTrackedReturnerGeneral", general);
        }
        openDashboard(player);
        return true;
    }

    private static void tickGeneralTracker(ServerPlayer player, ReturnerData data) {
        if (player.tickCount % 20 != 0) {
            return;
        }
        String general = player.getPersistentData()
                .getString("JeremisTrackedReturnerGeneral");
        if (general.isBlank()) {
            return;
        }
        if (data.generalDefeated(general)) {
            player.getPersistentData().remove("JeremisTrackedReturnerGeneral");
            return;
        }
        BlockPos point = generalPoint(data, general);
        int dx = point.getX() - player.blockPosition().getX();
        int dz = point.getZ() - player.blockPosition().getZ();
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        player.displayClientMessage(Component.literal(
                        "General of " + general + " • " + distance + "m • "
                                + (dz < 0 ? "N" : "S") + Math.abs(dz) + " "
                                + (dx < 0 ? "W" : "E") + Math.abs(dx))
                .withStyle(ChatFormatting.RED), true);
    }

    private static BlockPos generalPoint(ReturnerData data, String general) {
        return switch (general) {
            case "Silence" -> new BlockPos(
                    data.cellX() - 360, 65, data.cellZ() + 120);
            case "Chains" -> new BlockPos(
                    data.cellX() + 80, 65, data.cellZ() - 380);
            default -> new BlockPos(data.cellX() + 300, 65, data.cellZ() + 250);
        };
    }

    private static LivingEntity createNative(ServerLevel level, DemonTier tier) {
        Object entity = switch (tier) {
            case LOWER -> MonsterEntityTypes.LESSER_DAEMON.get().create(level);
            case GREATER -> MonsterEntityTypes.GREATER_DAEMON.get().create(level);
            case ARCH -> MonsterEntityTypes.ARCH_DAEMON.get().create(level);
        };
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void configureDemon(LivingEntity entity, ServerPlayer owner, DemonTier tier) {
        double ep;
        double hp;
        double shp;
        double mp;
        double aura;
        double damage;
        double armor;
        double speed;
        double knockback;
        switch (tier) {
            case LOWER -> {
                ep = random(owner, 15000, 40000);
                hp = 80;
                shp = 120;
                mp = 40000;
                aura = 15000;
                damage = 8;
                armor = 8;
                speed = 0.26;
                knockback = 0;
            }
            case GREATER -> {
                ep = random(owner, 150000, 350000);
                hp = 350;
                shp = 700;
                mp = 500000;
                aura = 200000;
                damage = 25;
                armor = 20;
                speed = 0.29;
                knockback = 0.25;
            }
            default -> {
                ep = random(owner, 750000, 1500000);
                hp = 1500;
                shp = 3000;
                mp = 2000000;
                aura = 1000000;
                damage = 70;
                armor = 35;
                speed = 0.31;
                knockback = 0.75;
            }
        }
        setAttribute(entity, Attributes.MAX_HEALTH, hp);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, shp);
        setAttribute(entity, Attributes.ATTACK_DAMAGE, damage);
        setAttribute(entity, Attributes.ARMOR, armor);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, speed);
        setAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, knockback);
        entity.setHealth(entity.getMaxHealth());
        CompoundTag marker = entity.getPersistentData();
        marker.putUUID("JeremisReturnerOwner", owner.getUUID());
        marker.putString("JeremisReturnerTier", tier.name());
        marker.putBoolean("JeremisReturnerLegitimate", true);
        marker.putLong("JeremisReturnerSpawnTick", entity.level().getGameTime());
        try {
            EnergyHelper.setBaseMaxEP(entity, ep);
            EnergyHelper.setMaxMagicule(entity, mp);
            EnergyHelper.setMaxAura(entity, aura);
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setEP(ep);
            existence.setMagicule(mp);
            existence.setAura(aura);
            existence.setSpiritualHealth(shp);
            existence.setSpiritualForm(true);
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
        entity.setCustomName(Component.literal(switch (tier) {
                    case LOWER -> "Lower Demon";
                    case GREATER -> "Greater Demon";
                    case ARCH -> "Arch Demon";
                })
                .withStyle(tier == DemonTier.ARCH
                        ? ChatFormatting.DARK_RED : ChatFormatting.RED));
    }

    public static void spawnBossReinforcements(
            DemonLordEntity boss, ServerPlayer owner, int lower, int greater) {
        ReturnerData data = ReturnerData.get(owner);
        if (!data.activeCampaign() || boss.level() != owner.level()
                || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        for (int i = 0; i < lower; i++) {
            spawnDemon(level, owner, data, DemonTier.LOWER,
                    boss.position().add(
                            owner.getRandom().nextInt(17) - 8, 0,
                            owner.getRandom().nextInt(17) - 8));
        }
        for (int i = 0; i < greater; i++) {
            spawnDemon(level, owner, data, DemonTier.GREATER,
                    boss.position().add(
                            owner.getRandom().nextInt(21) - 10, 0,
                            owner.getRandom().nextInt(21) - 10));
        }
    }

    public static void spawnBossArchShade(DemonLordEntity boss, ServerPlayer owner) {
        ReturnerData data = ReturnerData.get(owner);
        if (!data.activeCampaign() || boss.level() != owner.level()
                || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity shade = spawnDemon(level, owner, data, DemonTier.ARCH,
                boss.position().add(
                        owner.getRandom().nextInt(17) - 8, 0,
                        owner.getRandom().nextInt(17) - 8));
        if (shade != null) {
            shade.getPersistentData().putBoolean("JeremisReturnerShade", true);
            shade.setCustomName(Component.literal("Corrupted Arch Demon Shade")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    public static void empowerBossDemons(DemonLordEntity boss, ServerPlayer owner) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        for (Mob demon : level.getEntitiesOfClass(Mob.class,
                boss.getBoundingBox().inflate(100),
                candidate -> candidate != boss
                        && owns(candidate, owner.getUUID()))) {
            demon.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST, 45, 0, false, false));
            demon.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, 45, 0, false, false));
            demon.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, 45, 0, false, false));
            demon.setTarget(owner);
        }
    }

    public static void destroyNormalBossDemons(
            DemonLordEntity boss, ServerPlayer owner) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        for (Mob demon : level.getEntitiesOfClass(Mob.class,
                boss.getBoundingBox().inflate(100),
                candidate -> candidate != boss
                        && owns(candidate, owner.getUUID())
                        && candidate.getPersistentData()
                        .getString("JeremisReturnerGeneral").isBlank())) {
            demon.discard();
        }
    }

    public static void witherHeroSummons(
            DemonLordEntity boss, ServerPlayer owner) {
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        for (Mob summon : level.getEntitiesOfClass(Mob.class,
                boss.getBoundingBox().inflate(100),
                candidate -> candidate instanceof OwnableEntity ownable
                        && owner.getUUID().equals(ownable.getOwnerUUID()))) {
            summon.hurt(level.damageSources().magic(),
                    Math.max(1, summon.getMaxHealth() * 0.1F));
        }
    }

    public static String copyEligibleBossAbility(
            DemonLordEntity boss, ServerPlayer owner) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        for (ManasSkillInstance learned :
                SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !isIllegalVaultAbility(id)) {
                candidates.add(learned);
            }
        }
        if (candidates.isEmpty()) {
            return "none";
        }
        ManasSkillInstance chosen = candidates.get(owner.getRandom()
                .nextInt(candidates.size()));
        SkillStorage bossSkills = SkillAPI.getSkillsFrom(boss);
        try {
            ManasSkillInstance copy = chosen.copy();
            copy.getOrCreateTag().putBoolean("JeremisReturnerBossCopy", true);
            if (!learnSkillFree(boss, bossSkills, copy,
                    Component.literal("End of the Hero copied an eligible authority"))) {
                return "none";
            }
            bossSkills.markDirty();
            boss.getPersistentData().putString(
                    "JeremisReturnerCopiedAbility",
                    chosen.getSkillId() == null
                            ? "" : chosen.getSkillId().toString());
            return chosen.getDisplayName().getString();
        } catch (RuntimeException ignored) {
            return "none";
        }
    }

    private static void enforceCell(ServerPlayer player, ReturnerData data) {
        int radius = ReturnerConfig.cellRadius();
        double dx = player.getX() - data.cellX();
        double dz = player.getZ() - data.cellZ();
        if (Math.abs(dx) <= radius - 1.0
                && Math.abs(dz) <= radius - 1.0) {
            return;
        }
        double x = data.cellX() + Math.max(-radius + 2.0, Math.min(radius - 2.0, dx));
        double z = data.cellZ() + Math.max(-radius + 2.0, Math.min(radius - 2.0, dz));
        player.teleportTo(x, Math.max(65, player.getY()), z);
        player.displayClientMessage(
                Component.literal("The wall of your private Otherworld rejects passage.")
                        .withStyle(ChatFormatting.DARK_RED), true);
    }

    private static void repairBoundaryNear(ServerPlayer player, ReturnerData data) {
        if (!ReturnerConfig.physicalBoundaryEnabled()
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        int radius = ReturnerConfig.cellRadius();
        int px = player.blockPosition().getX();
        int pz = player.blockPosition().getZ();
        int west = data.cellX() - radius;
        int east = data.cellX() + radius;
        int north = data.cellZ() - radius;
        int south = data.cellZ() + radius;
        int py = player.blockPosition().getY();
        if (Math.abs(px - west) <= 48) {
            buildWallStrip(level, player.getUUID(), west, pz, py, true);
        }
        if (Math.abs(px - east) <= 48) {
            buildWallStrip(level, player.getUUID(), east, pz, py, true);
        }
        if (Math.abs(pz - north) <= 48) {
            buildWallStrip(level, player.getUUID(), px, north, py, false);
        }
        if (Math.abs(pz - south) <= 48) {
            buildWallStrip(level, player.getUUID(), px, south, py, false);
        }
    }

    private static void buildWallStrip(
            ServerLevel level, UUID owner, int fixed, int around, int aroundY, boolean xFixed) {
        int segment = Math.floorDiv(around, 32);
        int vertical = Math.floorDiv(aroundY, 32);
        // Packs wall axis, wall coordinate, horizontal segment and vertical band into one cache key
        long key = (xFixed ? 1L << 63 : 0L)
                ^ ((long) (fixed & 0x3FFFFFF) << 37)
                ^ ((long) (segment & 0x1FFFFF) << 16)
                ^ (vertical & 0xFFFF);
        Set<Long> repaired = REPAIRED_BOUNDARY_SEGMENTS.computeIfAbsent(
                owner, ignored -> new HashSet<>());
        if (!repaired.add(key)) {
            return;
        }
        if (repaired.size() > 512) {
            repaired.clear();
        }
        int minY = Math.max(level.getMinBuildHeight(), aroundY - 24);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, aroundY + 24);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int thickness = -1; thickness <= 1; thickness++) {
            for (int offset = -20; offset <= 20; offset++) {
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(xFixed ? fixed + thickness : around + offset,
                            y,
                            xFixed ? around + offset : fixed + thickness);
                    if (level.hasChunkAt(cursor)
                            && !level.getBlockState(cursor).is(Blocks.BEDROCK)) {
                        level.setBlock(cursor, Blocks.BEDROCK.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    private static void tickNearbyReturnerMobs(
            ServerLevel level, ServerPlayer owner, ReturnerData data) {
        AABB area = owner.getBoundingBox().inflate(144, 96, 144);
        long now = level.getGameTime();
        int population = 0;
        double aggroSq = 64 * 64;
        double deaggroSq = 88 * 88;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area,
                candidate -> owns(candidate, owner.getUUID()))) {
            if (!mob.isAlive()) {
                continue;
            }
            if (!(mob instanceof DemonLordEntity)) {
                population++;
            }
            // Mobs stay passive until the stored tick, then regain their AI
            long until = mob.getPersistentData().getLong("JeremisReturnerPassiveUntil");
            if (until > 0) {
                if (now < until) {
                    mob.setTarget(null);
                    continue;
                }
                mob.setNoAi(false);
                mob.getPersistentData().remove("JeremisReturnerPassiveUntil");
            }
            LivingEntity target = mob.getTarget();
            if (target instanceof DemonLordEntity
                    || (target != null && owns(target, owner.getUUID()))) {
                mob.setTarget(null);
                target = null;
            }
            double distance = mob.distanceToSqr(owner);
            if (!(mob instanceof DemonLordEntity)) {
                if (distance <= aggroSq && target == null) {
                    mob.setTarget(owner);
                } else if (distance > deaggroSq && target == owner) {
                    mob.setTarget(null);
                }
            }
            String authority = mob.getPersistentData().getString("JeremisReturnerGeneral");
            if (authority.isBlank()) {
                continue;
            }
            if (authority.equals("Ash") && now % 60L == 0L && distance <= 40 * 40) {
                owner.igniteForSeconds(4);
            } else if (authority.equals("Silence") && distance <= 28 * 28) {
                try {
                    owner.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.SILENCE),
                            45, 0, false, false));
                } catch (RuntimeException ignored) {
                }
            } else if (authority.equals("Chains") && distance <= 32 * 32) {
                owner.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 45, 2, false, false));
                owner.addEffect(new MobEffectInstance(
                        MobEffects.DIG_SLOWDOWN, 45, 1, false, false));
                owner.getPersistentData().putLong("JeremisReturnerChainedUntil", now + 45L);
            }
        }
        NEARBY_POPULATION.put(owner.getUUID(), population);
    }

    private static void applyBlessing(ServerPlayer player) {
        int resistance = Math.max(0, ReturnerConfig.resistanceAmplifier());
        boolean suppressRegeneration = false;
        if (player.level() instanceof ServerLevel level) {
            List<DemonLordEntity> bosses = level.getEntitiesOfClass(
                    DemonLordEntity.class,
                    player.getBoundingBox().inflate(100),
                    boss -> boss.ownedBy(player) && boss.isAlive());
            if (!bosses.isEmpty()) {
                resistance = 0;
                suppressRegeneration = bosses.getFirst().getHealth()
                        / bosses.getFirst().getMaxHealth() <= 0.30F;
            }
        }
        player.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE, 45, resistance, false, false));
        if (!suppressRegeneration) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                    45, Math.max(0, ReturnerConfig.regenerationAmplifier()), false, false));
        } else {
            player.removeEffect(MobEffects.REGENERATION);
        }
        ManasSkillInstance returner = getReturner(player).orElse(null);
        double mastery = returner != null && returner.isMastered(player)
                ? ReturnerConfig.masteredMasteryMultiplier()
                : ReturnerConfig.masteryMultiplier();
        applyModifier(player, TensuraAttributes.ABILITY_MASTERY_GAIN,
                MASTERY_MODIFIER, Math.max(0, mastery - 1));
        applyModifier(player, TensuraAttributes.ABILITY_LEARNING_GAIN,
                LEARNING_MODIFIER, Math.max(0, ReturnerConfig.resistanceMultiplier() - 1));
        double magicRegen = player.getPersistentData()
                .getLong("JeremisReturnerMpSuppressedUntil")
                > player.level().getGameTime() ? -1 : Math.max(0,
                        ReturnerConfig.energyRegenMultiplier() - 1);
        applyModifier(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                MAGIC_REGEN_MODIFIER, magicRegen);
        applyModifier(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                AURA_REGEN_MODIFIER, Math.max(0, ReturnerConfig.auraRegenMultiplier() - 1));
    }

    private static void removeBlessingModifiers(ServerPlayer player) {
        removeModifier(player, TensuraAttributes.ABILITY_MASTERY_GAIN, MASTERY_MODIFIER);
        removeModifier(player, TensuraAttributes.ABILITY_LEARNING_GAIN, LEARNING_MODIFIER);
        removeModifier(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                MAGIC_REGEN_MODIFIER);
        removeModifier(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                AURA_REGEN_MODIFIER);
    }

}
