package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ReturnerManager {
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));
    private static final Map<UUID, Integer> NEARBY_POPULATION = new HashMap<>();
    private static final Map<UUID, Set<Long>> REPAIRED_BOUNDARY_SEGMENTS = new HashMap<>();
    private static final Set<Long> SANITIZED_RETURNER_CHUNKS = new HashSet<>();
    private static MinecraftServer activeRuntimeServer;

    public static boolean holdReturn(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            if (heldTicks == 0) {
                fail(player, "Your objective in this world remains unfinished.");
            }
            return false;
        }
        if (heldTicks == 0 && data.tag().getBoolean("ReturnChannelReady")) {
            data.tag().remove("ReturnChannelReady");
            data.save();
        }
        player.setDeltaMovement(Vec3.ZERO);
        if (heldTicks == 0) {
            player.displayClientMessage(Component.literal("Hold Return for five seconds...").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        if (heldTicks >= ReturnerConfig.returnHoldTicks() && !data.tag().getBoolean("ReturnChannelReady")) {
            data.tag().putBoolean("ReturnChannelReady", true);
            data.save();
            openReturnConfirmation(player);
            instance.addMasteryPoint(player, 10.0D);
            return false;
        }
        return true;
    }

    public static void releaseReturn(ServerPlayer player, int heldTicks) {
        if (heldTicks > 0 && heldTicks < ReturnerConfig.returnHoldTicks()) {
            player.displayClientMessage(Component.literal("Return channel interrupted.").withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void openReturnConfirmation(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            return;
        }
        List<TensuraListMenu.Entry> entries = List.of(
                new TensuraListMenu.Entry("Return to the Original World", "Store the vault and accept twenty seals.", "returner|return_execute", "minecraft:recovery_compass"),
                new TensuraListMenu.Entry("Remain in the Otherworld", "Close this confirmation without returning.", "returner|return_cancel", "minecraft:clock"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Return — Final Confirmation",
                "Outside inventory will be destroyed; the subspace, Holy Weapon and Returner vault survive.", "return", entries);
    }

    private static boolean performReturn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            return false;
        }
        if (!consumeMagicules(player, ReturnerConfig.returnCost())) {
            return false;
        }
        getReturner(player).ifPresent(instance -> instance.addMasteryPoint(player, 100.0D));
        snapshotVault(player, data);
        clampEpToDemonLordDefeat(player, data);
        data.phase(ReturnerData.Phase.SEALED_RETURNER);
        clearRuntimeCaches(player.getUUID());
        data.brokenSeals(0);
        data.tag().remove("AnsweredEntities");
        data.tag().remove("ReturnChannelReady");
        data.tag().putBoolean("SponsorSuspended", false);
        data.tag().putBoolean("ReturnInProgress", true);
        player.getPersistentData().putLong("JeremisReturnerInternalReturnGuardUntil", player.level().getGameTime() + 200L);
        data.save();
        finishReturnTransaction(player, data);
        player.sendSystemMessage(Component.literal("You returned as the Sealed Returner. Twenty seals cover the power recorded in your vault.").withStyle(ChatFormatting.DARK_PURPLE));
        player.sendSystemMessage(Component.literal("Your race, EP and Sponsor were preserved; Return did not perform a Character Reset.").withStyle(ChatFormatting.GRAY));
        return true;
    }

    private static boolean returnUnlocked(ReturnerData data) {
        if (data == null || !data.activeCampaign()) {
            return false;
        }
        if (data.bossDefeated()) {
            return true;
        }
        // Completion may be recorded without the boss flag; bring the flags in line.
        boolean completed = data.tag().getBoolean("MainScenarioComplete")
                || data.tag().contains("DemonLordDefeatEP", Tag.TAG_ANY_NUMERIC);
        if (completed) {
            data.bossDefeated(true);
            data.tag().putBoolean("MainScenarioComplete", true);
            data.save();
        }
        return completed;
    }

    public static boolean commandReturn(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) {
            return fail(player, "Returner is disabled by this server.");
        }
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            return fail(player, "Defeat the Demon Lord and finish the Returner mission before returning.");
        }
        // A fresh command deliberately starts a fresh confirmation; an old Hold Return
        // charge cannot silently skip this final warning checkpoint.
        data.tag().remove("ReturnChannelReady");
        data.save();
        openReturnConfirmation(player);
        return true;
    }

    private static void finishReturnTransaction(ServerPlayer player, ReturnerData data) {
        player.getPersistentData().putLong("JeremisReturnerInternalReturnGuardUntil", player.level().getGameTime() + 200L);
        player.closeContainer();
        if (ReturnerConfig.wipeExternalInventory()) {
            player.getInventory().clearContent();
        }
        if (!ReturnerConfig.preserveEnderChest()) {
            player.getEnderChestInventory().clearContent();
        }
        removeAllAbilitiesExceptReturner(player);
        ensureReturnerLearned(player);
        ensureRedFireCannonLearned(player);
        data.tag().remove("ReturnInProgress");
        data.save();
        teleportToOriginal(player, data);
    }

    private static void snapshotVault(ServerPlayer player, ReturnerData data) {
        ListTag abilities = new ListTag();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !id.equals(ModSkills.RETURNER.get().getRegistryName()) && !isIllegalVaultAbility(id)) {
                try {
                    abilities.add(learned.toNBT());
                } catch (RuntimeException ignored) {
                    // A malformed ability record must not block return.
                }
            }
        }
        data.vaultAbilities(abilities);
        data.recordPeak(Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP()));
        data.tag().putLong("CampaignCompletedAt", player.level().getGameTime());
        data.tag().putString("VaultTitle", "Savior of the Otherworld");
        if (!data.tag().contains("DemonLordDefeatEP", Tag.TAG_ANY_NUMERIC)) {
            double fallback = Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP());
            data.tag().putDouble("DemonLordDefeatEP", Math.max(0.0D, fallback));
        }
        data.save();
    }

    public static void tick(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        suppressOtherworldOverflow(player);
        ReturnerData data = ReturnerData.get(player);
        if (data.tag().getBoolean("PendingPaidServiceOffer") && PaidServiceManager.isActive(player)
                && data.phase() == ReturnerData.Phase.NONE) {
            data.tag().remove("PendingPaidServiceOffer"); data.phase(ReturnerData.Phase.OFFERED); data.save(); openOffer(player);
        }
        if (isReturnerWorld(player.level()) && !hasWorldAccess(player, data)) {
            player.sendSystemMessage(Component.literal("This private Otherworld does not belong to you.").withStyle(ChatFormatting.RED));
            teleportToOriginal(player, data); return;
        }
        if (data.phase() != ReturnerData.Phase.NONE && getReturner(player).isEmpty()) {
            abandonReturner(player, data, false, "Returner state was cleared because the Skill is no longer owned.");
            return;
        }
        if (data.phase() == ReturnerData.Phase.NONE || data.phase() == ReturnerData.Phase.OFFERED) {
            clearRuntimeCaches(player.getUUID());
            return;
        }
        if (!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) {
            removeBlessingModifiers(player);
            if (isReturnerWorld(player.level())) {
                teleportToOriginal(player, data);
            }
            return;
        }
        if (data.activeCampaign()) {
            tickCampaign(player, data);
        } else if (data.returned()) {
            clearRuntimeCaches(player.getUUID());
            tickReturned(player, data);
        }
        if (player.tickCount % 10 == 0) {
            enforceHolyWeaponBinding(player, data);
        }
        if (player.tickCount % 5 == 0) {
            tickSummonedWeapon(player, data);
        }
    }

    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server != null && activeRuntimeServer != server) {
            NEARBY_POPULATION.clear();
            REPAIRED_BOUNDARY_SEGMENTS.clear();
            SANITIZED_RETURNER_CHUNKS.clear();
            activeRuntimeServer = server;
        }
    }

    /**
     * Inside the Returner world, clamps magicules to the current maximum and strips
     * magicule poisoning and insanity, restoring spiritual health when insanity was present.
     */
    public static void suppressOtherworldOverflow(ServerPlayer player) {
        if (player == null || !isReturnerWorld(player.level())) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean changed = false;
        double maxMagicules = Math.max(0.0D, EnergyHelper.getMaxMagicule(player));
        if (existence.getMagicule() > maxMagicules) {
            existence.setMagicule(maxMagicules);
            changed = true;
        }

        Holder<MobEffect> poison = TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON);
        Holder<MobEffect> insanity = TensuraMobEffects.getReference(TensuraMobEffects.INSANITY);
        if (player.hasEffect(poison)) {
            player.removeEffect(poison);
        }
        if (player.hasEffect(insanity)) {
            player.removeEffect(insanity);
            double maxSpiritualHealth = Math.max(1.0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            if (existence.getSpiritualHealth() < maxSpiritualHealth) {
                existence.setSpiritualHealth(maxSpiritualHealth);
                changed = true;
            }
        }
        if (changed) {
            existence.markDirty();
        }
    }

    /**
     * Blocks magicule poison and insanity damage in the Returner world and keeps
     * the player at no less than one health.
     */
    public static boolean blockOtherworldOverflowDamage(LivingEntity victim, DamageSource source) {
        if (!(victim instanceof ServerPlayer player) || source == null || !isReturnerWorld(player.level())) {
            return false;
        }
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        if (!id.contains("magicule_poison") && !id.contains("insanity")) {
            return false;
        }
        suppressOtherworldOverflow(player);
        if (player.getHealth() < 1.0F) {
            player.setHealth(1.0F);
        }
        return true;
    }

    private static void clearRuntimeCaches(UUID owner) {
        NEARBY_POPULATION.remove(owner);
        REPAIRED_BOUNDARY_SEGMENTS.remove(owner);
    }

    /**
     * Sanitizes at most one loaded, not yet sanitized chunk per call: the player's
     * own chunk first, then the surrounding 5x5 area from a rotating start index.
     */
    private static void sanitizeReturnerChunksNear(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null || !isReturnerWorld(level)) {
            return;
        }
        int centerX = player.chunkPosition().x;
        int centerZ = player.chunkPosition().z;
        if (sanitizeReturnerChunk(level, centerX, centerZ)) {
            return;
        }
        int start = Math.floorMod(player.tickCount / 20, 25);
        for (int step = 0; step < 25; step++) {
            int index = (start + step) % 25;
            int chunkX = centerX + (index % 5) - 2;
            int chunkZ = centerZ + (index / 5) - 2;
            if (chunkX == centerX && chunkZ == centerZ) {
                continue;
            }
            if (sanitizeReturnerChunk(level, chunkX, chunkZ)) {
                return;
            }
        }
    }

    private static boolean sanitizeReturnerChunk(ServerLevel level, int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (SANITIZED_RETURNER_CHUNKS.contains(key)) {
            return false;
        }
        BlockPos probe = new BlockPos((chunkX << 4) + 8, 65, (chunkZ << 4) + 8);
        if (!level.hasChunkAt(probe)) {
            return false;
        }
        SANITIZED_RETURNER_CHUNKS.add(key);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) for (int y = minY; y < maxY; y++) {
            cursor.set(startX + localX, y, startZ + localZ);
            BlockState state = level.getBlockState(cursor);
            if (!state.isAir() && isForbiddenReturnerBlock(state.getBlock())) {
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        return true;
    }

    public static boolean isForbiddenReturnerBlock(Block block) {
        if (block == Blocks.SPAWNER || block == Blocks.TRIAL_SPAWNER) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && id.getNamespace().equals("tensura") && id.getPath().equals("labyrinth_barrier_block");
    }

    private static void tickCampaign(ServerPlayer player, ReturnerData data) {
        if (getReturner(player).isEmpty()) {
            abandonReturner(player, data, false, "Returner state was cleared because the Skill is no longer owned.");
            return;
        }
        if (player.tickCount % 20 == 0) {
            ensureCampaignHolyWeapon(player, data);
        }
        enforceTeleportRestriction(player);
        if (!data.giftChosen()) {
            player.setDeltaMovement(Vec3.ZERO);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 255, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 255, false, false));
            if (player.tickCount % 80 == 0 && !(player.containerMenu instanceof TensuraListMenu)) {
                openDivineGift(player);
            }
        }

        if (!isReturnerWorld(player.level())) {
            ServerLevel world = player.getServer().getLevel(ReturnerManager.RETURNER_WORLD);
            if (world != null) {
                player.teleportTo(world, data.tag().getInt("CampX") + 0.5D, 65.0D, data.tag().getInt("CampZ") + 0.5D, Set.of(), player.getYRot(), player.getXRot());
            }
            return;
        }

        enforceCell(player, data);
        if (player.tickCount % 20 == 0) {
            applyBlessing(player);
            double previousPeak = data.peakEp();
            ReturnerData.Phase previousPhase = data.phase();
            boolean hadLibrary = data.tag().getBoolean("LibraryDiscovered");
            // Use the larger of the maximum EP and the stored EP.
            double ep = Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP());
            data.recordPeak(ep);
            if (ep >= 100000.0D && data.killed("GREATER") > 0 && hadLibrary) {
                data.phase(ReturnerData.Phase.SAVIOR);
            }
            tickLazyCampaignStructures((ServerLevel) player.level(), player, data);
            tryOpenCitadel(player, data);
            sanitizeReturnerChunksNear((ServerLevel) player.level(), player);
            tickNearbyReturnerMobs((ServerLevel) player.level(), player, data);
            tickGeneralTracker(player, data);
            if (!hadLibrary) {
                double libraryX = data.cellX() + 400.5D;
                double libraryZ = data.cellZ() + 0.5D;
                if (player.distanceToSqr(libraryX, player.getY(), libraryZ) <= 576.0D) {
                    data.tag().putBoolean("LibraryDiscovered", true);
                    player.sendSystemMessage(Component.literal("Sub-objective complete: Forgotten Magic Library discovered.").withStyle(ChatFormatting.AQUA));
                }
            }
            if (previousPeak != data.peakEp() || previousPhase != data.phase() || hadLibrary != data.tag().getBoolean("LibraryDiscovered")) {
                data.save();
            }
        }
        if (player.tickCount % 100 == 0) {
            repairBoundaryNear(player, data);
        }

        if (ReturnerConfig.nativeDemonSpawnsEnabled() && player.tickCount % Math.max(40, ReturnerConfig.spawnIntervalTicks()) == 0) {
            maintainDemonPopulation((ServerLevel) player.level(), player, data);
        }
    }

    /**
     * Returns true when a Demon Lord in the Returner world is to be blocked: it has
     * no owner, its owner's campaign is not active or already won, or another Demon
     * Lord is already recorded for that owner.
     */
    public static boolean blockDuplicateDemonLord(Entity entity) {
        if (entity instanceof DemonLordEntity boss && entity.level() instanceof ServerLevel level
                && isReturnerWorld(level)) {
            UUID ownerId = boss.owner();
            if (ownerId == null && boss.getPersistentData().hasUUID("JeremisReturnerOwner")) {
                ownerId = boss.getPersistentData().getUUID("JeremisReturnerOwner");
            }
            if (ownerId == null) {
                return true;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) {
                return false;
            }
            ReturnerData data = ReturnerData.get(owner);
            if (!data.activeCampaign() || data.bossDefeated()) {
                return true;
            }
            if (!data.tag().hasUUID("JeremisReturnerDemonLordUUID")) {
                data.tag().putUUID("JeremisReturnerDemonLordUUID", boss.getUUID());
                data.tag().putBoolean("JeremisReturnerDemonLordSpawned", true);
                data.tag().putLong("JeremisReturnerDemonLordNextReconcile", level.getGameTime() + 100L);
                data.save();
                return false;
            }
            UUID expected = data.tag().getUUID("JeremisReturnerDemonLordUUID");
            if (!expected.equals(boss.getUUID())) {
                return true;
            }
            data.tag().putBoolean("JeremisReturnerDemonLordSpawned", true);
            data.save();
            return false;
        }
        return false;
    }

    public static boolean blockForeignMobSpawn(Entity entity) {
        if (entity != null && !entity.level().isClientSide() && isReturnerWorld(entity.level())
                && entity instanceof Mob) {
            CompoundTag marker = entity.getPersistentData();
            // A Returner mob needs both the legitimacy marker and an owner.
            return !marker.getBoolean("JeremisReturnerLegitimate") || !marker.hasUUID("JeremisReturnerOwner");
        }
        return false;
    }
}
