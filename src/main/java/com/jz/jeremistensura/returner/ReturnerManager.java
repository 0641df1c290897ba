package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class ReturnerManager {

    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));
    public static final TagKey<EntityType<?>> CAN_ANSWER_QUESTIONS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "can_answer_returner_questions"));
    public static final TagKey<Item> NO_RETURNER_STORAGE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "no_returner_storage"));
    public static final String OWNER_TAG = "JeremisReturnerOwner";
    public static final String TIER_TAG = "JeremisReturnerTier";
    public static final String LEGITIMATE_TAG = "JeremisReturnerLegitimate";
    private static final ResourceLocation MASTERY_MODIFIER = id("returner_otherworld_mastery");
    private static final ResourceLocation LEARNING_MODIFIER = id("returner_otherworld_learning");
    private static final ResourceLocation MAGIC_REGEN_MODIFIER = id("returner_otherworld_magic_regen");
    private static final ResourceLocation AURA_REGEN_MODIFIER = id("returner_otherworld_aura_regen");
    private static final String ADMIN_OWNER = "JeremisReturnerAdminCellOwner";
    private static final String RETURN_CHANNEL = "ReturnChannelReady";
    private static final String HOLY_WEAPON_OWNER = "JeremisReturnerHolyWeaponOwner";
    private static final String HOLY_WEAPON_ID = "JeremisReturnerHolyWeaponUUID";
    private static final String HOLY_WEAPON_MARKER = "JeremisReturnerHolyWeapon";
    private static final String SUMMONED_WEAPON_MARKER = "JeremisReturnerSummoned";
    private static final String DEMON_LORD_UUID = "JeremisReturnerDemonLordUUID";
    private static final String DEMON_LORD_SPAWNED = "JeremisReturnerDemonLordSpawned";
    private static final String DEMON_LORD_PENDING_UNTIL = "JeremisReturnerDemonLordPendingUntil";
    private static final String DEMON_LORD_NEXT_RECONCILE = "JeremisReturnerDemonLordNextReconcile";
    private static final String DEMON_LORD_DEFEAT_EP = "DemonLordDefeatEP";
    private static final int RETURNER_DISASTER_SEAL_MILESTONE = 20;
    private static final String DISASTER_INITIAL_GRANT = "DisasterQuestionsInitialGrant0814";

    private static final String RESET_RELEASE_GUARD = "JeremisReturnerResetReleaseGuardUntil";
    private static final String INTERNAL_RETURN_GUARD = "JeremisReturnerInternalReturnGuardUntil";
    private static final int ACTIVE_POPULATION_RADIUS = 12 * 12;
    private static final int ACTIVE_AGGRO_RADIUS = 64;
    private static final int ACTIVE_DEAGGRO_RADIUS = 88;
    private static final int MAX_AMBIENT_SPAWNS_PER_PASS = 3;
    private static final Map<UUID, Integer> NEARBY_POPULATION = new HashMap<>();
    private static final Map<UUID, Set<Long>> REPAIRED_BOUNDARY_SEGMENTS = new HashMap<>();
    private static final Set<Long> SANITIZED_RETURNER_CHUNKS = new HashSet<>();
    private static MinecraftServer activeRuntimeServer;

    private enum DemonTier { LOWER, GREATER, ARCH }

    private ReturnerManager() {}

    public static void onLearn(ManasSkillInstance instance, ServerPlayer player) {
        if (player.level().isClientSide()) return;
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() != ReturnerData.Phase.NONE) return;
        if (!PaidServiceManager.isActive(player)) {
            data.tag().putBoolean("PendingPaidServiceOffer", true);
            data.save();
            return;
        }
        data.phase(ReturnerData.Phase.OFFERED);
        data.save();
        openOffer(player);
    }

    public static void onForget(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return;
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() == ReturnerData.Phase.NONE) return;
        abandonReturner(player, data, false, "Returner was removed. Its campaign, forced teleport and sealed state have been released.");
    }

    private static void openOffer(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Accept the Summoning", "Preserves race and EP, but erases ordinary abilities and carried inventory.", "returner|accept", "minecraft:ender_eye"));
        entries.add(new TensuraListMenu.Entry("Reject Returner", "Forget the Skill and keep your current progression.", "returner|reject", "minecraft:barrier"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner — Otherworld Choice", "Your ender chest survives. Everything carried and every ordinary ability will be erased.", "offer", entries);
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !p[0].equals("returner")) return false;
        return switch (p[1]) {
            case "accept" -> accept(player);
            case "reject" -> reject(player);
            case "dashboard" -> { openDashboard(player); yield true; }
            case "vault" -> { openVault(player); yield true; }
            case "subspace" -> handleSubspaceAction(player, p);
            case "gift" -> p.length >= 3 && selectDivineGift(player, ResourceLocation.tryParse(p[2]));
            case "track" -> p.length >= 3 && trackGeneral(player, p[2]);
            case "replacement" -> p.length >= 3 && selectReplacementSkill(player, ResourceLocation.tryParse(p[2]));
            case "designate" -> designateHolyWeapon(player);
            case "return_confirm" -> { openReturnConfirmation(player); yield true; }
            case "return_execute" -> performReturn(player);
            case "return_cancel" -> { ReturnerData data = ReturnerData.get(player); data.tag().remove(RETURN_CHANNEL); data.save(); openDashboard(player); yield true; }
            default -> false;
        };
    }

    private static boolean accept(ServerPlayer player) {
        if (!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) return fail(player, "Returner is disabled by this server.");
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() != ReturnerData.Phase.OFFERED) return false;
        ServerLevel otherworld = player.getServer().getLevel(RETURNER_WORLD);
        if (otherworld == null) return fail(player, "The Returner dimension is unavailable. Verify the bundled datapack and restart the server.");

        data.tag().putString("OriginalDimension", player.level().dimension().location().toString());
        data.tag().putDouble("OriginalX", player.getX());
        data.tag().putDouble("OriginalY", player.getY());
        data.tag().putDouble("OriginalZ", player.getZ());
        data.tag().putFloat("OriginalYaw", player.getYRot());
        data.tag().putFloat("OriginalPitch", player.getXRot());
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(player.getServer()).allocate(player.getUUID());
        data.cell(cell.index(), cell.centerX(), cell.centerZ());
        data.tag().putLong("CellSeed", cell.seed());
        data.phase(ReturnerData.Phase.SUMMONED_HERO);
        data.bossDefeated(false);
        data.brokenSeals(0);
        data.tag().remove(DEMON_LORD_UUID);
        data.tag().putBoolean(DEMON_LORD_SPAWNED, false);
        data.tag().remove(DEMON_LORD_PENDING_UNTIL);
        data.tag().remove(DEMON_LORD_NEXT_RECONCILE);
        data.tag().putBoolean("SponsorSuspended", false);
        data.save();

        ScenarioManager.onPlayerDeath(player);
        WorldScenarioManager.onPlayerDeath(player);
        player.closeContainer();
        player.getInventory().clearContent();
        removeAllAbilitiesExceptReturner(player);
        ensureReturnerLearned(player);
        ResourceLocation starterUnique = grantRandomStarterUnique(player);
        data.giftChosen(true);
        if (starterUnique != null) data.tag().putString("DivineGift", starterUnique.toString());
        data.tag().remove("DivineGiftChoices");
        data.save();

        prepareCell(otherworld, player, data, true);
        int min = Math.max(32, ReturnerConfig.minimumSpawnRadius());
        int max = Math.max(min, ReturnerConfig.maximumSpawnRadius());
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = min + player.getRandom().nextInt(max - min + 1);
        int campX = data.cellX() + (int) Math.round(Math.cos(angle) * distance);
        int campZ = data.cellZ() + (int) Math.round(Math.sin(angle) * distance);
        prepareCamp(otherworld, player.getUUID(), campX, campZ);
        spawnCampWildlife(otherworld, player, data, campX, campZ);
        data.tag().putInt("CampX", campX);
        data.tag().putInt("CampY", 65);
        data.tag().putInt("CampZ", campZ);
        ReturnerWorldData.get(player.getServer()).setCamp(player.getUUID(), campX, campZ);
        data.tag().putBoolean("Established", true);
        data.save();

        player.teleportTo(otherworld, campX + 0.5D, 65.0D, campZ + 0.5D, Set.of(), player.getYRot(), 0.0F);
        player.setHealth(player.getMaxHealth());
        player.sendSystemMessage(Component.literal("Main Scenario: Savior of the Otherworld has begun.").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Defeat the three Arch Demon generals, open the central citadel and slay its Demon Lord.").withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    private static boolean reject(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() != ReturnerData.Phase.OFFERED) return false;
        data.phase(ReturnerData.Phase.NONE);
        clearRuntimeCaches(player.getUUID());
        data.tag().remove("HiddenOffer");
        data.tag().remove("ReplacementUniqueChoices");
        data.save();
        SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.RETURNER.get().getRegistryName(), Component.literal("Returner rejected"));
        player.sendSystemMessage(Component.literal("You rejected the summoning. Your current life remains unchanged.").withStyle(ChatFormatting.GRAY));
        player.closeContainer();
        return true;
    }

    private static ResourceLocation grantRandomStarterUnique(ServerPlayer player) {
        List<ManasSkill> candidates = new ArrayList<>();
        for (ResourceLocation skillId : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE
                    && !skillId.equals(ModSkills.RETURNER.get().getRegistryName())
                    && !isIllegalVaultAbility(skillId)
                    && FeatureConfig.skillEnabled(skillId)
                    && SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) {
                candidates.add(skill);
            }
        }
        if (candidates.isEmpty()) return null;
        for (int i = candidates.size() - 1; i > 0; i--) {
            int j = player.getRandom().nextInt(i + 1);
            ManasSkill tmp = candidates.get(i); candidates.set(i, candidates.get(j)); candidates.set(j, tmp);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkill chosen : candidates) {
            if (!learnSkillFree(player, storage, chosen, Component.literal("Returner starter Unique"))) continue;
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Starter Unique received: " + chosen.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
            return chosen.getRegistryName();
        }
        return null;
    }

    private static void openReplacementChoice(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ResourceLocation id : randomUniqueChoices(data, "ReplacementUniqueChoices", player.getRandom(), 8)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id); if (skill == null) continue;
            entries.add(new TensuraListMenu.Entry(skill.getName().getString(), id.toString(), "returner|replacement|" + id, "minecraft:nether_star"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Replacement Starter Unique", "Eight eligible Unique Skills were drawn randomly for this choice.", "replacement", entries);
    }

    private static boolean selectReplacementSkill(ServerPlayer player, ResourceLocation id) {
        if (id == null || id.equals(ModSkills.RETURNER.get().getRegistryName()) || isIllegalVaultAbility(id)) return false;
        ReturnerData data = ReturnerData.get(player);
        if (!eligibleRandomUnique(id) || !wasDrawn(data, "ReplacementUniqueChoices", id)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (!(skill instanceof Skill tensura) || tensura.getType() != Skill.SkillType.UNIQUE) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (!learnSkillFree(player, storage, skill, Component.literal("Returner replacement Unique"))) return fail(player, "That replacement Unique Skill could not be learned.");
        storage.markDirty();
        data.tag().remove("ReplacementUniqueChoices");
        data.save();
        player.closeContainer();
        player.sendSystemMessage(Component.literal("Replacement starter Unique selected: " + skill.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
        return true;
    }

    private static void openDivineGift(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() || data.giftChosen()) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ResourceLocation id : randomUniqueChoices(data, "DivineGiftChoices", player.getRandom(), 8)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id); if (skill == null) continue;
            entries.add(new TensuraListMenu.Entry(skill.getName().getString(), id.toString(), "returner|gift|" + id, "minecraft:nether_star"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Divine Gift", "Eight eligible Unique Skills were drawn randomly. Choose one; this hand will not reroll when reopened.", "gift", entries);
    }

    private static List<ResourceLocation> randomUniqueChoices(ReturnerData data, String tag, RandomSource random, int maximum) {
        List<ResourceLocation> saved = new ArrayList<>();
        ListTag existing = data.tag().getList(tag, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < existing.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(existing.getString(i));
            if (eligibleRandomUnique(id)) saved.add(id);
        }
        if (!saved.isEmpty()) return saved;

        List<ResourceLocation> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) if (eligibleRandomUnique(id)) pool.add(id);
        // Sort first so the shuffle does not depend on registry iteration order.
        pool.sort(Comparator.comparing(ResourceLocation::toString));
        for (int i = pool.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1); ResourceLocation tmp = pool.get(i); pool.set(i, pool.get(j)); pool.set(j, tmp);
        }
        if (pool.size() > maximum) pool = new ArrayList<>(pool.subList(0, maximum));
        ListTag encoded = new ListTag();
        for (ResourceLocation id : pool) encoded.add(StringTag.valueOf(id.toString()));
        data.tag().put(tag, encoded);
        data.save(); // the saved draw is reused when the menu is reopened
        return pool;
    }

    private static boolean wasDrawn(ReturnerData data, String tag, ResourceLocation id) {
        ListTag drawn = data.tag().getList(tag, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < drawn.size(); i++) {
            if (id.equals(ResourceLocation.tryParse(drawn.getString(i)))) return true;
        }
        return false;
    }

    private static boolean eligibleRandomUnique(ResourceLocation id) {
        if (id == null || id.equals(ModSkills.RETURNER.get().getRegistryName()) || isIllegalVaultAbility(id)
                || !FeatureConfig.skillEnabled(id)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE;
    }

    private static boolean selectDivineGift(ServerPlayer player, ResourceLocation id) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() || data.giftChosen() || id == null) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (!(skill instanceof Skill tensura) || tensura.getType() != Skill.SkillType.UNIQUE
                || isIllegalVaultAbility(id) || !eligibleRandomUnique(id)
                || !wasDrawn(data, "DivineGiftChoices", id)) return fail(player, "That ability is not an eligible divine gift.");
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (!learnSkillFree(player, storage, skill, Component.literal("Returner divine gift"))) return fail(player, "The divine gift could not be granted.");
        storage.markDirty();
        data.giftChosen(true);
        data.tag().putString("DivineGift", id.toString());
        data.save();
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.closeContainer();
        player.sendSystemMessage(Component.literal("The Otherworld bestowed " + skill.getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static void activate(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) { fail(player, "Returner is disabled by this server."); return; }
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() == ReturnerData.Phase.OFFERED) { openOffer(player); return; }
        switch (mode) {
            case 0 -> openDashboard(player);
            case 1 -> openSubspace(player, instance, false);
            case 2 -> {
                if (player.isShiftKeyDown()) designateHolyWeapon(player);
                else openHolyWeaponStatus(player);
            }
            case 3 -> askQuestion(instance, player);
            case 4 -> summonHolyWeapon(instance, player);
            case 5 -> {
                data.tag().remove(RETURN_CHANNEL); data.save();
                if (!returnUnlocked(data)) fail(player, "Return can only be invoked after completing the Otherworld campaign.");
            }
        }
    }

}
