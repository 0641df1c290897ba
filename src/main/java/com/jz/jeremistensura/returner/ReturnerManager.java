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
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.AABB;
import com.jz.jeremistensura.registry.ModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import java.util.Collections;
import java.util.Optional;
import java.util.Random;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.Slot;
import com.jz.jeremistensura.registry.ModBlocks;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import com.jz.jeremistensura.registry.ModEntities;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.monster.GreaterDaemonEntity;
import io.github.manasmods.tensura.entity.monster.LesserDaemonEntity;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import net.minecraft.world.entity.OwnableEntity;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.ReturnerSkill;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ReturnerManager {

    /**
     * Key of the single dimension that holds every player's cell. Cells are separated by
     * coordinates, not by dimension, so isReturnerWorld only compares against this key and cell
     * checks such as isInOwnCell do the rest.
     */
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));
    /**
     * Entity types in this tag are the only ones askQuestion accepts as answerers. The tag is
     * checked after the owner marker and before the silence and nullification checks.
     */
    public static final TagKey<EntityType<?>> CAN_ANSWER_QUESTIONS = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "can_answer_returner_questions"));
    /**
     * Items in this tag are refused by allowedInSubspace, so they can never be deposited into the
     * persistent subspace.
     */
    public static final TagKey<Item> NO_RETURNER_STORAGE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "no_returner_storage"));
    /**
     * Persistent-data key holding the owning player's UUID on spawned mobs, chests and Demon
     * Lords. owns, blockForeignMobSpawn, blockUnauthorizedChest and isOwnedDemonLord all read this
     * same key.
     */
    public static final String OWNER_TAG = "JeremisReturnerOwner";
    /**
     * Key holding the spawn tier (a DemonTier name or WILDLIFE). onEntityDeath upper-cases it to
     * count kills per tier and to pick the mastery reward.
     */
    public static final String TIER_TAG = "JeremisReturnerTier";
    /**
     * Flag set on every mob this class spawns. blockForeignMobSpawn rejects any mob in the
     * Returner world that lacks it or lacks an owner, so the flag must be written before
     * addFreshEntity.
     */
    public static final String LEGITIMATE_TAG = "JeremisReturnerLegitimate";
    /**
     * Fixed ids of the four attribute modifiers that applyBlessing adds and
     * removeBlessingModifiers takes away. Because the ids are stable, applyModifier finds and
     * replaces its own modifier instead of stacking copies every second.
     */
    private static final ResourceLocation MASTERY_MODIFIER = id("returner_otherworld_mastery");
    private static final ResourceLocation LEARNING_MODIFIER = id("returner_otherworld_learning");
    private static final ResourceLocation MAGIC_REGEN_MODIFIER = id("returner_otherworld_magic_regen");
    private static final ResourceLocation AURA_REGEN_MODIFIER = id("returner_otherworld_aura_regen");
    /**
     * Key on an administrator's own persistent data naming the player whose cell they entered.
     * hasWorldAccess lets them stay only while they are inside the cell coordinates stored next to
     * it.
     */
    private static final String ADMIN_OWNER = "JeremisReturnerAdminCellOwner";
    /**
     * Set once a Return hold has fully charged. It stops holdReturn from reopening the
     * confirmation on every later tick of the same hold, and is cleared on cancel, on a new
     * activation, at the start of a new hold and by commandReturn.
     */
    private static final String RETURN_CHANNEL = "ReturnChannelReady";
    /**
     * Custom-data keys that markHolyWeapon stamps on the weapon item: the owning player, a
     * per-journey weapon UUID, the holy marker, and whether this copy is a timed summon that
     * tickSummonedWeapon removes.
     */
    private static final String HOLY_WEAPON_OWNER = "JeremisReturnerHolyWeaponOwner";
    private static final String HOLY_WEAPON_ID = "JeremisReturnerHolyWeaponUUID";
    private static final String HOLY_WEAPON_MARKER = "JeremisReturnerHolyWeapon";
    private static final String SUMMONED_WEAPON_MARKER = "JeremisReturnerSummoned";
    /**
     * ReturnerData keys that keep each owner to one Demon Lord: its UUID, whether one has been
     * spawned, a short pending window while a spawn is in flight, and the tick when the next
     * duplicate sweep is due.
     */
    private static final String DEMON_LORD_UUID = "JeremisReturnerDemonLordUUID";
    private static final String DEMON_LORD_SPAWNED = "JeremisReturnerDemonLordSpawned";
    private static final String DEMON_LORD_PENDING_UNTIL = "JeremisReturnerDemonLordPendingUntil";
    private static final String DEMON_LORD_NEXT_RECONCILE = "JeremisReturnerDemonLordNextReconcile";
    /**
     * EP recorded at the Demon Lord kill. restoreSealContents never raises EP above it, and
     * clampEpToDemonLordDefeat cuts EP back down to it.
     */
    private static final String DEMON_LORD_DEFEAT_EP = "DemonLordDefeatEP";
    /**
     * Number of broken seals at which a returned player becomes Disaster of Questions. Both
     * breakSeal and tickReturned test against it.
     */
    private static final int RETURNER_DISASTER_SEAL_MILESTONE = 20;
    /**
     * One-time flag recording that the Disaster of Questions skill was granted with its initial
     * seals, so tickReturned does not grant it again on every tick.
     */
    private static final String DISASTER_INITIAL_GRANT = "DisasterQuestionsInitialGrant0814";

    /**
     * Game-tick deadline written by abandonReturner, 40 ticks ahead. onCharacterReset ignores
     * resets until it passes, so the release itself cannot set off a second release.
     */
    private static final String RESET_RELEASE_GUARD = "JeremisReturnerResetReleaseGuardUntil";
    /**
     * Game-tick deadline written during Return, 200 ticks ahead. onCharacterReset does nothing
     * while it lies in the future, so stripping abilities inside the Return transaction is not
     * handled as a reset.
     */
    private static final String INTERNAL_RETURN_GUARD = "JeremisReturnerInternalReturnGuardUntil";
    private static final int ACTIVE_POPULATION_RADIUS = 12 * 12;
    /**
     * Hysteresis for mob aggro: owned mobs within 64 blocks take the owner as target, but they
     * only drop the owner beyond 88 blocks. The gap keeps a mob near the edge from switching
     * target back and forth.
     */
    private static final int ACTIVE_AGGRO_RADIUS = 64;
    private static final int ACTIVE_DEAGGRO_RADIUS = 88;
    /**
     * Upper bound on new mobs per maintainDemonPopulation call, even when the population is far
     * below the cap.
     */
    private static final int MAX_AMBIENT_SPAWNS_PER_PASS = 3;
    /**
     * Last known count of each owner's live mobs near them. tickNearbyReturnerMobs replaces it
     * every second and maintainDemonPopulation raises it by what it spawned. An absent entry (read
     * as -1) forces a fresh count.
     */
    private static final Map<UUID, Integer> NEARBY_POPULATION = new HashMap<>();
    /**
     * Per-owner keys of the wall segments buildWallStrip has already rebuilt, so the same 32-block
     * segment is not rewritten every 100 ticks.
     */
    private static final Map<UUID, Set<Long>> REPAIRED_BOUNDARY_SEGMENTS = new HashMap<>();
    /**
     * Keys of chunks already stripped of forbidden blocks. The set is not per owner, because every
     * cell lives in the same dimension.
     */
    private static final Set<Long> SANITIZED_RETURNER_CHUNKS = new HashSet<>();
    /**
     * Server instance the static caches belong to. When a different instance appears,
     * ensureRuntimeServer clears all three caches before any of them is used.
     */
    private static MinecraftServer activeRuntimeServer;

    /**
     * Native demon strength tiers. createNative maps each tier to a daemon entity type,
     * configureDemon to its stats, and maintainDemonPopulation rolls between them by configured
     * weight.
     */
    private enum DemonTier { LOWER, GREATER, ARCH }

    private ReturnerManager() {}

    /**
     * Entry point when the Returner skill is learned. Players already past NONE are left alone.
     * Without an active paid service the offer is deferred as PendingPaidServiceOffer, which tick
     * turns into the offer once the service is active; otherwise the phase becomes OFFERED and the
     * menu opens.
     */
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

    /**
     * Removing the skill releases the whole Returner state through abandonReturner, with
     * removeSkill false because the skill is already gone. A player still in phase NONE has
     * nothing to release.
     */
    public static void onForget(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return;
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() == ReturnerData.Phase.NONE) return;
        abandonReturner(player, data, false, "Returner was removed. Its campaign, forced teleport and sealed state have been released.");
    }

    /**
     * Builds the accept/reject menu. The action strings of its entries come back through
     * handleGuiAction as returner|accept and returner|reject.
     */
    private static void openOffer(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Accept the Summoning", "Preserves race and EP, but erases ordinary abilities and carried inventory.", "returner|accept", "minecraft:ender_eye"));
        entries.add(new TensuraListMenu.Entry("Reject Returner", "Forget the Skill and keep your current progression.", "returner|reject", "minecraft:barrier"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner — Otherworld Choice", "Your ender chest survives. Everything carried and every ordinary ability will be erased.", "offer", entries);
    }

    /**
     * Routes menu actions of the form returner|verb|argument. Anything not starting with returner
     * returns false. Example: "returner|gift|mod:skill" splits into three parts, and p[2] is
     * parsed as the skill id passed to selectDivineGift.
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty fields, so "returner|track|" still has three parts. A
        // null action becomes an empty array and is rejected by the length check.
        String[] p = action == null ? new String[0] : action.split("\\|", -1);
        if (p.length < 2 || !p[0].equals("returner")) return false;
        return switch (p[1]) {
            case "accept" -> accept(player);
            case "reject" -> reject(player);
            case "dashboard" -> { openDashboard(player); yield true; }
            case "vault" -> { openVault(player); yield true; }
            case "subspace" -> handleSubspaceAction(player, p);
            // Verbs that take an argument need a third field. A short action evaluates to false
            // without calling its handler.
            case "gift" -> p.length >= 3 && selectDivineGift(player, ResourceLocation.tryParse(p[2]));
            case "track" -> p.length >= 3 && trackGeneral(player, p[2]);
            case "replacement" -> p.length >= 3 && selectReplacementSkill(player, ResourceLocation.tryParse(p[2]));
            case "designate" -> designateHolyWeapon(player);
            case "return_confirm" -> { openReturnConfirmation(player); yield true; }
            case "return_execute" -> performReturn(player);
            // Cancelling drops the charged hold, so the next Return has to be held for the full
            // duration again before the confirmation reappears.
            case "return_cancel" -> { ReturnerData data = ReturnerData.get(player); data.tag().remove(RETURN_CHANNEL); data.save(); openDashboard(player); yield true; }
            default -> false;
        };
    }

    /**
     * Carries out the summoning, and only for an OFFERED player. It records the original position,
     * allocates a cell, resets campaign state, wipes inventory and abilities, grants a random
     * starter Unique, then builds the cell and a camp at a random ring offset and teleports the
     * player there. Returns true once the player has been moved.
     */
    private static boolean accept(ServerPlayer player) {
        if (!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) return fail(player, "Returner is disabled by this server.");
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() != ReturnerData.Phase.OFFERED) return false;
        ServerLevel otherworld = player.getServer().getLevel(RETURNER_WORLD);
        // Checked before anything is written, so a missing dimension leaves the player's data and
        // inventory untouched.
        if (otherworld == null) return fail(player, "The Returner dimension is unavailable. Verify the bundled datapack and restart the server.");

        // The stored original position and facing are read back by teleportToOriginal whenever the
        // player is sent home, whether by Return, release or lost access.
        data.tag().putString("OriginalDimension", player.level().dimension().location().toString());
        data.tag().putDouble("OriginalX", player.getX());
        data.tag().putDouble("OriginalY", player.getY());
        data.tag().putDouble("OriginalZ", player.getZ());
        data.tag().putFloat("OriginalYaw", player.getYRot());
        data.tag().putFloat("OriginalPitch", player.getXRot());
        // The cell allocated for this UUID gives the centre used by every later placement. Its
        // seed is kept in CellSeed, which tickLazyCampaignStructures uses to decide whether the
        // fortress gets an arch demon.
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(player.getServer()).allocate(player.getUUID());
        data.cell(cell.index(), cell.centerX(), cell.centerZ());
        data.tag().putLong("CellSeed", cell.seed());
        data.phase(ReturnerData.Phase.SUMMONED_HERO);
        data.bossDefeated(false);
        data.brokenSeals(0);
        // Clears any Demon Lord tracking left from an earlier journey, so spawnDemonLord starts
        // without a stale UUID, spawned flag or pending window.
        data.tag().remove(DEMON_LORD_UUID);
        data.tag().putBoolean(DEMON_LORD_SPAWNED, false);
        data.tag().remove(DEMON_LORD_PENDING_UNTIL);
        data.tag().remove(DEMON_LORD_NEXT_RECONCILE);
        data.tag().putBoolean("SponsorSuspended", false);
        data.save();

        // Both scenario managers get the same call they receive on a death, before the inventory
        // and abilities are wiped.
        ScenarioManager.onPlayerDeath(player);
        WorldScenarioManager.onPlayerDeath(player);
        // Any open menu is closed first, so no container view is left open over the inventory that
        // is about to be emptied.
        player.closeContainer();
        player.getInventory().clearContent();
        // Abilities are wiped before Returner is checked, and the starter Unique is granted only
        // after Returner is owned again.
        removeAllAbilitiesExceptReturner(player);
        ensureReturnerLearned(player);
        ResourceLocation starterUnique = grantRandomStarterUnique(player);
        // Marking the gift as chosen even when no Unique could be granted means tickCampaign never
        // freezes the player behind the Divine Gift menu after a normal accept.
        data.giftChosen(true);
        if (starterUnique != null) data.tag().putString("DivineGift", starterUnique.toString());
        data.tag().remove("DivineGiftChoices");
        data.save();

        prepareCell(otherworld, player, data, true);
        // The spawn ring runs from at least 32 blocks out, and the maximum is never below the
        // minimum. Example: configured 16 and 200 give min 32 and max 200, so the distance is 32
        // to 200 inclusive.
        int min = Math.max(32, ReturnerConfig.minimumSpawnRadius());
        int max = Math.max(min, ReturnerConfig.maximumSpawnRadius());
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
        double distance = min + player.getRandom().nextInt(max - min + 1);
        // Angle and distance give a point on that ring around the cell centre. Example: angle 0
        // and distance 100 place the camp 100 blocks east (+X) of the centre, with the same Z.
        int campX = data.cellX() + (int) Math.round(Math.cos(angle) * distance);
        int campZ = data.cellZ() + (int) Math.round(Math.sin(angle) * distance);
        prepareCamp(otherworld, player.getUUID(), campX, campZ);
        spawnCampWildlife(otherworld, player, data, campX, campZ);
        data.tag().putInt("CampX", campX);
        // Camp Y is fixed at 65, the height every structure here is built at, with its floor at y
        // 64.
        data.tag().putInt("CampY", 65);
        data.tag().putInt("CampZ", campZ);
        ReturnerWorldData.get(player.getServer()).setCamp(player.getUUID(), campX, campZ);
        data.tag().putBoolean("Established", true);
        data.save();

        // The teleport comes last, after all state has been saved, and the pitch is reset to
        // level.
        player.teleportTo(otherworld, campX + 0.5D, 65.0D, campZ + 0.5D, Set.of(), player.getYRot(), 0.0F);
        player.setHealth(player.getMaxHealth());
        player.sendSystemMessage(Component.literal("Main Scenario: Savior of the Otherworld has begun.").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Defeat the three Arch Demon generals, open the central citadel and slay its Demon Lord.").withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /**
     * Only valid from OFFERED. The phase goes back to NONE, runtime caches and stored offer data
     * are dropped, and the Returner skill is forgotten, leaving the player's progression as it
     * was.
     */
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

    /**
     * Collects every enabled Tensura Unique the player lacks, excluding Returner and vault-illegal
     * ids, shuffles the list and tries each in order until one is actually learned for free.
     * Returns that skill's id, or null when the list is empty or every learn failed.
     */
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
        // Fisher–Yates shuffle with the player's random source. With three candidates, i=2 swaps
        // with j in 0..2, then i=1 swaps with j in 0..1, so every order is equally likely.
        for (int i = candidates.size() - 1; i > 0; i--) {
            int j = player.getRandom().nextInt(i + 1);
            ManasSkill tmp = candidates.get(i); candidates.set(i, candidates.get(j)); candidates.set(j, tmp);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // A learn can fail for a given candidate, so the loop moves on to the next one instead of
        // giving up.
        for (ManasSkill chosen : candidates) {
            if (!learnSkillFree(player, storage, chosen, Component.literal("Returner starter Unique"))) continue;
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Starter Unique received: " + chosen.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
            return chosen.getRegistryName();
        }
        return null;
    }

    /**
     * Shows up to eight Unique choices stored under ReplacementUniqueChoices. randomUniqueChoices
     * reuses a saved draw, so reopening this menu shows the same hand instead of rerolling.
     */
    private static void openReplacementChoice(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ResourceLocation id : randomUniqueChoices(data, "ReplacementUniqueChoices", player.getRandom(), 8)) {
            // Ids whose skill no longer resolves in the registry are skipped rather than shown as
            // blank entries.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id); if (skill == null) continue;
            entries.add(new TensuraListMenu.Entry(skill.getName().getString(), id.toString(), "returner|replacement|" + id, "minecraft:nether_star"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Replacement Starter Unique", "Eight eligible Unique Skills were drawn randomly for this choice.", "replacement", entries);
    }

    /**
     * Accepts only an id that is an eligible Unique and was part of the stored draw, so the action
     * string can only pick from the hand that was actually shown. On success the skill is learned
     * free and the draw is consumed.
     */
    private static boolean selectReplacementSkill(ServerPlayer player, ResourceLocation id) {
        if (id == null || id.equals(ModSkills.RETURNER.get().getRegistryName()) || isIllegalVaultAbility(id)) return false;
        ReturnerData data = ReturnerData.get(player);
        if (!eligibleRandomUnique(id) || !wasDrawn(data, "ReplacementUniqueChoices", id)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (!(skill instanceof Skill tensura) || tensura.getType() != Skill.SkillType.UNIQUE) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (!learnSkillFree(player, storage, skill, Component.literal("Returner replacement Unique"))) return fail(player, "That replacement Unique Skill could not be learned.");
        storage.markDirty();
        // Removing the saved draw means the next replacement choice draws a fresh hand.
        data.tag().remove("ReplacementUniqueChoices");
        data.save();
        player.closeContainer();
        player.sendSystemMessage(Component.literal("Replacement starter Unique selected: " + skill.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Opens the Divine Gift draw only while the campaign is active and no gift has been taken.
     * tickCampaign reopens it every 80 ticks while the gift is still pending.
     */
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

    /**
     * Returns the saved draw under tag while any of its ids is still eligible. Saved ids that
     * became ineligible are dropped silently, and a new hand is drawn only when none remain. A new
     * draw collects every eligible Unique, sorts, shuffles, cuts it to maximum and saves it.
     */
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
        // Example: 30 eligible skills with maximum 8 keeps the first 8 after the shuffle; with
        // only 5 eligible, all 5 are kept and saved.
        if (pool.size() > maximum) pool = new ArrayList<>(pool.subList(0, maximum));
        ListTag encoded = new ListTag();
        for (ResourceLocation id : pool) encoded.add(StringTag.valueOf(id.toString()));
        data.tag().put(tag, encoded);
        data.save(); // the saved draw is reused when the menu is reopened
        return pool;
    }

    /**
     * True only when id appears, parsed, in the saved list under tag. An empty or missing list
     * always gives false.
     */
    private static boolean wasDrawn(ReturnerData data, String tag, ResourceLocation id) {
        ListTag drawn = data.tag().getList(tag, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < drawn.size(); i++) {
            if (id.equals(ResourceLocation.tryParse(drawn.getString(i)))) return true;
        }
        return false;
    }

    /**
     * The shared eligibility rule for random Unique draws: the id is not Returner, not
     * vault-illegal, enabled in config, and registered as a Tensura Skill of type UNIQUE. A null
     * id is rejected.
     */
    private static boolean eligibleRandomUnique(ResourceLocation id) {
        if (id == null || id.equals(ModSkills.RETURNER.get().getRegistryName()) || isIllegalVaultAbility(id)
                || !FeatureConfig.skillEnabled(id)) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.UNIQUE;
    }

    /**
     * Grants the chosen Unique at no cost, if the campaign is active, no gift has been taken yet,
     * and the id was in the saved draw. Success stores the gift id and lifts the slowness that
     * tickCampaign applies each tick while the gift is pending.
     */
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

    /**
     * Skill activation by mode: 0 opens the dashboard, 1 the paid subspace, 2 the Holy Weapon
     * (sneaking designates, otherwise shows status), 3 asks a question, 4 summons the weapon.
     * MODE_RETURN only clears the channel flag, since Return itself runs through holdReturn. While
     * OFFERED, every mode reopens the offer.
     */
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
            case ReturnerSkill.MODE_RETURN -> {
                // Clearing the ready flag when the mode is pressed means a new hold has to
                // complete before the confirmation opens again.
                data.tag().remove(RETURN_CHANNEL); data.save();
                if (!returnUnlocked(data)) fail(player, "Return can only be invoked after completing the Otherworld campaign.");
            }
        }
    }

    /**
     * Called while Return is held, with the number of ticks held so far. Returns false when Return
     * is locked and on the tick the hold completes, and true while the channel is still building.
     */
    public static boolean holdReturn(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            if (heldTicks == 0) {
                fail(player, "Your objective in this world remains unfinished.");
            }
            return false;
        }
        // At the start of a new hold, a leftover ready flag is cleared, so the confirmation always
        // needs a full hold.
        if (heldTicks == 0 && data.tag().getBoolean("ReturnChannelReady")) {
            data.tag().remove("ReturnChannelReady");
            data.save();
        }
        // The player is held in place on every tick of the channel.
        player.setDeltaMovement(Vec3.ZERO);
        if (heldTicks == 0) {
            player.displayClientMessage(Component.literal("Hold Return for five seconds...").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // Once heldTicks reaches the configured hold length the flag is set, so later ticks of the
        // same hold neither reopen the menu nor add mastery again. Example: with a 100-tick hold,
        // the confirmation opens on tick 100 only.
        if (heldTicks >= ReturnerConfig.returnHoldTicks() && !data.tag().getBoolean("ReturnChannelReady")) {
            data.tag().putBoolean("ReturnChannelReady", true);
            data.save();
            openReturnConfirmation(player);
            instance.addMasteryPoint(player, 10.0D);
            return false;
        }
        return true;
    }

    /**
     * Only a hold released part way through (more than zero ticks but short of the configured
     * length) reports an interruption; a completed hold stays silent.
     */
    public static void releaseReturn(ServerPlayer player, int heldTicks) {
        if (heldTicks > 0 && heldTicks < ReturnerConfig.returnHoldTicks()) {
            player.displayClientMessage(Component.literal("Return channel interrupted.").withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Shows the final choice. The execute entry routes to performReturn and the cancel entry drops
     * the charged flag. Nothing is shown while returnUnlocked is false.
     */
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

    /**
     * Carries out Return. It charges the configured magicules, snapshots the vault, caps EP,
     * switches to SEALED_RETURNER with zero broken seals, and hands off to
     * finishReturnTransaction. ReturnInProgress is saved before that hand-off, so onLoginOrRespawn
     * can finish a Return that was cut off part way.
     */
    private static boolean performReturn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!returnUnlocked(data)) {
            return false;
        }
        // consumeMagicules is free inside the player's own cell during the campaign, so the cost
        // applies only when Return is executed from outside that cell.
        if (!consumeMagicules(player, ReturnerConfig.returnCost())) {
            return false;
        }
        getReturner(player).ifPresent(instance -> instance.addMasteryPoint(player, 100.0D));
        // The snapshot is taken before EP is clamped and before any ability is removed, so the
        // vault records exactly what the player held at the end of the campaign.
        snapshotVault(player, data);
        // EP above the recorded Demon Lord defeat value is cut back to it before the player
        // leaves.
        clampEpToDemonLordDefeat(player, data);
        data.phase(ReturnerData.Phase.SEALED_RETURNER);
        clearRuntimeCaches(player.getUUID());
        data.brokenSeals(0);
        data.tag().remove("AnsweredEntities");
        data.tag().remove("ReturnChannelReady");
        data.tag().putBoolean("SponsorSuspended", false);
        data.tag().putBoolean("ReturnInProgress", true);
        // The reset guard is written here and again inside finishReturnTransaction. While it lies
        // in the future, onCharacterReset ignores resets; 200 ticks is ten seconds at the normal
        // 20 ticks per second.
        player.getPersistentData().putLong("JeremisReturnerInternalReturnGuardUntil", player.level().getGameTime() + 200L);
        data.save();
        finishReturnTransaction(player, data);
        player.sendSystemMessage(Component.literal("You returned as the Sealed Returner. Twenty seals cover the power recorded in your vault.").withStyle(ChatFormatting.DARK_PURPLE));
        player.sendSystemMessage(Component.literal("Your race, EP and Sponsor were preserved; Return did not perform a Character Reset.").withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * True only for an active campaign with the boss beaten. MainScenarioComplete or a numeric
     * DemonLordDefeatEP also count as completion, and either one backfills bossDefeated and
     * MainScenarioComplete, so any one of the three records unlocks Return.
     */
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

    /**
     * Command route to Return. It refuses when the feature is disabled or Return is locked, and
     * otherwise opens the confirmation with any old charge cleared.
     */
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

    /**
     * Second half of Return, which can run again after an interruption. It wipes the carried
     * inventory and the ender chest as configured, strips every ability except Returner, grants
     * Red Fire Cannon, clears ReturnInProgress and only then teleports home. A Return cut off
     * before the flag is cleared is completed in full at the next login.
     */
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

    /**
     * Serialises every learned ability except Returner and vault-illegal ids into the vault list,
     * and records the peak EP, completion time and title. When the kill left no DemonLordDefeatEP,
     * the current EP fills it, so the seal math always has a cap.
     */
    private static void snapshotVault(ServerPlayer player, ReturnerData data) {
        ListTag abilities = new ListTag();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !id.equals(ModSkills.RETURNER.get().getRegistryName()) && !isIllegalVaultAbility(id)) {
                try {
                    // Each ability is stored as its full instance NBT, so mastery and tags come
                    // back when a seal restores it.
                    abilities.add(learned.toNBT());
                } catch (RuntimeException ignored) {
                    // A malformed ability record must not block return.
                }
            }
        }
        data.vaultAbilities(abilities);
        // The peak uses the larger of the maximum EP and the stored EP.
        data.recordPeak(Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP()));
        data.tag().putLong("CampaignCompletedAt", player.level().getGameTime());
        data.tag().putString("VaultTitle", "Savior of the Otherworld");
        if (!data.tag().contains("DemonLordDefeatEP", Tag.TAG_ANY_NUMERIC)) {
            double fallback = Math.max(EnergyHelper.getMaxEP(player), TensuraStorages.getExistenceFrom(player).getEP());
            // Clamped at zero, so a negative reading can never become the cap.
            data.tag().putDouble("DemonLordDefeatEP", Math.max(0.0D, fallback));
        }
        data.save();
    }

    /**
     * Per-tick entry for each player, and the order matters. Overflow suppression and the deferred
     * paid-service offer run for everyone. Trespassers are expelled, a lost skill triggers a
     * release, NONE and OFFERED only clear caches, and disabled config strips bonuses and expels.
     * Only then do the campaign or returned branches run, with weapon binding every 10 ticks and
     * summon expiry every 5.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        ensureRuntimeServer(player.getServer());
        suppressOtherworldOverflow(player);
        ReturnerData data = ReturnerData.get(player);
        // A deferred offer from onLearn is shown as soon as the paid service is active, but only
        // if the player is still in phase NONE.
        if (data.tag().getBoolean("PendingPaidServiceOffer") && PaidServiceManager.isActive(player)
                && data.phase() == ReturnerData.Phase.NONE) {
            data.tag().remove("PendingPaidServiceOffer"); data.phase(ReturnerData.Phase.OFFERED); data.save(); openOffer(player);
        }
        // Anyone in the Returner world without access is sent to their recorded original position,
        // or to overworld spawn when none is stored, and nothing else runs that tick.
        if (isReturnerWorld(player.level()) && !hasWorldAccess(player, data)) {
            player.sendSystemMessage(Component.literal("This private Otherworld does not belong to you.").withStyle(ChatFormatting.RED));
            teleportToOriginal(player, data); return;
        }
        // A non-NONE phase without the skill means the skill was removed some other way, so the
        // state is released instead of running the campaign.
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

    /**
     * Compares server identity rather than equality, so a new server object in the same process
     * always starts with empty caches.
     */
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
            // Spiritual health is refilled only when insanity was present. The maximum is floored
            // at 1, so an attribute of 0 still refills to 1.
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
        // Matching is by substring of the lower-cased damage message id, so any source whose id
        // contains either word is cancelled, not only the two exact types.
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        if (!id.contains("magicule_poison") && !id.contains("insanity")) {
            return false;
        }
        suppressOtherworldOverflow(player);
        // Health below one is raised to exactly one, so a player already hit down by the blocked
        // source is not left dying.
        if (player.getHealth() < 1.0F) {
            player.setHealth(1.0F);
        }
        return true;
    }

    /**
     * Drops only the per-owner entries. SANITIZED_RETURNER_CHUNKS is keyed by chunk, not owner,
     * and is left alone.
     */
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
        // The starting index advances once per second and wraps at 25. Example: tickCount 460
        // gives 460/20 = 23, so indices 23, 24, 0, 1 and onward are tried in that order.
        int start = Math.floorMod(player.tickCount / 20, 25);
        for (int step = 0; step < 25; step++) {
            int index = (start + step) % 25;
            // Index to chunk offset: index 7 gives dx = 7%5-2 = 0 and dz = 7/5-2 = -1, the chunk
            // just north of the player.
            int chunkX = centerX + (index % 5) - 2;
            int chunkZ = centerZ + (index / 5) - 2;
            // The player's own chunk was already tried above, so it is skipped here.
            if (chunkX == centerX && chunkZ == centerZ) {
                continue;
            }
            if (sanitizeReturnerChunk(level, chunkX, chunkZ)) {
                return;
            }
        }
    }

    /**
     * Returns true only when it actually scanned a chunk. Already-done or unloaded chunks return
     * false, so the caller moves on to the next candidate.
     */
    private static boolean sanitizeReturnerChunk(ServerLevel level, int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (SANITIZED_RETURNER_CHUNKS.contains(key)) {
            return false;
        }
        // The probe sits at the chunk's middle at y 65. Example: chunk (3, -2) probes block (56,
        // 65, -24). An unloaded chunk is not recorded and will be tried again later.
        BlockPos probe = new BlockPos((chunkX << 4) + 8, 65, (chunkZ << 4) + 8);
        if (!level.hasChunkAt(probe)) {
            return false;
        }
        // The chunk is recorded before the scan, so it is never scanned twice, even if forbidden
        // blocks appear in it later.
        SANITIZED_RETURNER_CHUNKS.add(key);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        // Every block of the 16x16 column from minimum to maximum build height is checked. This is
        // the costly part, which is why only one chunk is done per call.
        for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) for (int y = minY; y < maxY; y++) {
            cursor.set(startX + localX, y, startZ + localZ);
            BlockState state = level.getBlockState(cursor);
            if (!state.isAir() && isForbiddenReturnerBlock(state.getBlock())) {
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        return true;
    }

    /**
     * Spawners, trial spawners and Tensura's labyrinth barrier are the blocks removed from the
     * Returner world. Any other block, including blocks from other namespaces, is allowed.
     */
    public static boolean isForbiddenReturnerBlock(Block block) {
        if (block == Blocks.SPAWNER || block == Blocks.TRIAL_SPAWNER) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && id.getNamespace().equals("tensura") && id.getPath().equals("labyrinth_barrier_block");
    }

    /**
     * Campaign heartbeat. Every tick it enforces restraint, the gift freeze, the dimension and the
     * cell bounds. Every 20 ticks it updates blessings and the EP peak, may promote the phase,
     * builds lazy structures, checks the citadel, sanitises chunks, controls mobs and updates
     * tracking. Wall repair runs every 100 ticks, and ambient spawns on the configured interval of
     * at least 40 ticks.
     */
    private static void tickCampaign(ServerPlayer player, ReturnerData data) {
        if (getReturner(player).isEmpty()) {
            abandonReturner(player, data, false, "Returner state was cleared because the Skill is no longer owned.");
            return;
        }
        if (player.tickCount % 20 == 0) {
            ensureCampaignHolyWeapon(player, data);
        }
        enforceTeleportRestriction(player);
        // Until a Divine Gift is chosen the player is frozen and nearly invulnerable (amplifier
        // 255). The gift menu reopens every 80 ticks unless a list menu is already open.
        if (!data.giftChosen()) {
            player.setDeltaMovement(Vec3.ZERO);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 255, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 255, false, false));
            if (player.tickCount % 80 == 0 && !(player.containerMenu instanceof TensuraListMenu)) {
                openDivineGift(player);
            }
        }

        // A campaign player outside the dimension is pulled back to the stored camp, and the rest
        // of the campaign logic waits until the next tick.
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
            // SAVIOR needs 100,000 EP, at least one Greater Demon kill and the library found on an
            // earlier pass. hadLibrary is read before this pass's discovery check, so a fresh
            // discovery counts one second later.
            if (ep >= 100000.0D && data.killed("GREATER") > 0 && hadLibrary) {
                data.phase(ReturnerData.Phase.SAVIOR);
            }
            tickLazyCampaignStructures((ServerLevel) player.level(), player, data);
            tryOpenCitadel(player, data);
            sanitizeReturnerChunksNear((ServerLevel) player.level(), player);
            tickNearbyReturnerMobs((ServerLevel) player.level(), player, data);
            tickGeneralTracker(player, data);
            // The library stands 400 blocks east of the centre; coming within 24 blocks of it
            // horizontally (576 = 24²) counts as discovery.
            if (!hadLibrary) {
                double libraryX = data.cellX() + 400.5D;
                double libraryZ = data.cellZ() + 0.5D;
                if (player.distanceToSqr(libraryX, player.getY(), libraryZ) <= 576.0D) {
                    data.tag().putBoolean("LibraryDiscovered", true);
                    player.sendSystemMessage(Component.literal("Sub-objective complete: Forgotten Magic Library discovered.").withStyle(ChatFormatting.AQUA));
                }
            }
            // Saves only when the peak, the phase or the library flag changed, avoiding a write
            // every second.
            if (previousPeak != data.peakEp() || previousPhase != data.phase() || hadLibrary != data.tag().getBoolean("LibraryDiscovered")) {
                data.save();
            }
        }
        if (player.tickCount % 100 == 0) {
            repairBoundaryNear(player, data);
        }

        // The interval is floored at 40 ticks. Example: a configured 20 becomes 40, so ambient
        // spawning runs every two seconds.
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
            // Falls back to the persistent owner marker when the entity itself reports no owner.
            if (ownerId == null && boss.getPersistentData().hasUUID("JeremisReturnerOwner")) {
                ownerId = boss.getPersistentData().getUUID("JeremisReturnerOwner");
            }
            if (ownerId == null) {
                return true;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            // An owner who is not online cannot be checked, so the boss is allowed through.
            if (owner == null) {
                return false;
            }
            ReturnerData data = ReturnerData.get(owner);
            if (!data.activeCampaign() || data.bossDefeated()) {
                return true;
            }
            // The first boss seen while nothing is recorded becomes the recorded one, and the next
            // reconcile is scheduled 100 ticks ahead.
            if (!data.tag().hasUUID("JeremisReturnerDemonLordUUID")) {
                data.tag().putUUID("JeremisReturnerDemonLordUUID", boss.getUUID());
                data.tag().putBoolean("JeremisReturnerDemonLordSpawned", true);
                data.tag().putLong("JeremisReturnerDemonLordNextReconcile", level.getGameTime() + 100L);
                data.save();
                return false;
            }
            UUID expected = data.tag().getUUID("JeremisReturnerDemonLordUUID");
            // Any boss other than the recorded one is blocked, which keeps each owner to one Demon
            // Lord.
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
        // Returns true (block) for any mob in the Returner world lacking the legitimacy flag or an
        // owner UUID. Non-mob entities, client levels and other dimensions are never blocked, so
        // the markers must be set before addFreshEntity, as configureDemon and spawnWildlife do.
        if (entity != null && !entity.level().isClientSide() && isReturnerWorld(entity.level())
                && entity instanceof Mob) {
            CompoundTag marker = entity.getPersistentData();
            // A Returner mob needs both the legitimacy marker and an owner.
            return !marker.getBoolean("JeremisReturnerLegitimate") || !marker.hasUUID("JeremisReturnerOwner");
        }
        return false;
    }

    /**
     * While chained (the Chains general sets the timer) or under decree value 1, the position is
     * snapshotted every tick. A jump of more than 12 blocks since the last tick (144 = 12²) snaps
     * the player back. Without either effect the snapshot is dropped.
     */
    private static void enforceTeleportRestriction(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        long now = player.level().getGameTime();
        boolean chains = root.getLong("JeremisReturnerChainedUntil") > now;
        boolean decree = root.getLong("JeremisReturnerDecreeUntil") > now && root.getInt("JeremisReturnerDecree") == 1;
        if (!chains && !decree) { root.remove("JeremisReturnerRestrictionPosition"); return; }
        CompoundTag saved = root.getCompound("JeremisReturnerRestrictionPosition");
        if (!saved.isEmpty()) {
            double dx = player.getX()-saved.getDouble("X"), dy=player.getY()-saved.getDouble("Y"), dz=player.getZ()-saved.getDouble("Z");
            // Example: moving from (0, 65, 0) to (10, 65, 10) in one tick gives 100+0+100 = 200 >
            // 144, so the player is put back and the snapshot is kept.
            if (dx*dx+dy*dy+dz*dz>144){ player.teleportTo(saved.getDouble("X"),saved.getDouble("Y"),saved.getDouble("Z")); player.displayClientMessage(Component.literal("Spatial movement is sealed by "+(decree?"the Demon King's Decree.":"the General of Chains.")).withStyle(ChatFormatting.DARK_RED), true); return; }
        }
        CompoundTag position = new CompoundTag(); position.putDouble("X",player.getX()); position.putDouble("Y",player.getY()); position.putDouble("Z",player.getZ()); root.put("JeremisReturnerRestrictionPosition",position);
    }

    /**
     * From the seal milestone on, the phase and the displayed title are rewritten on every tick.
     * The skill is granted once, guarded by the flag, and the four buffs (45 ticks each) are
     * applied only on the tick the phase actually changes.
     */
    private static void tickReturned(ServerPlayer player, ReturnerData data) {
        removeBlessingModifiers(player);
        if (data.brokenSeals() >= RETURNER_DISASTER_SEAL_MILESTONE) {
            boolean wasDisasterOfQuestions = data.phase() == ReturnerData.Phase.DISASTER_OF_QUESTIONS;
            data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
            data.tag().putString("DisplayedReturnerTitle","Disaster of Questions");
            if (!data.tag().getBoolean("DisasterQuestionsInitialGrant0814")) { ensureDisasterOfQuestionsLearned(player,10); data.tag().putBoolean("DisasterQuestionsInitialGrant0814",true); }
            if (!wasDisasterOfQuestions) {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 45, 1, false, false));
            }
            data.save();
        }
    }

    /**
     * Recovery at login or respawn. An interrupted Return is completed first. A lost skill
     * releases the state. An active campaign gets its Holy Weapon back, its cell flags refreshed
     * and a camp ensured, and the player is teleported to the camp.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        ensureRuntimeServer(player.getServer());
        ReturnerData data = ReturnerData.get(player);
        if (data.tag().getBoolean("ReturnInProgress")) {
            finishReturnTransaction(player, data);
            player.sendSystemMessage(Component.literal("An interrupted Return transaction was completed safely.").withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        if (data.phase()!=ReturnerData.Phase.NONE && getReturner(player).isEmpty()) {
            abandonReturner(player,data,false,"Returner state was cleared because the Skill is no longer owned."); return;
        }
        if (data.activeCampaign()) {
            ensureCampaignHolyWeapon(player,data);
            ServerLevel world = player.getServer().getLevel(RETURNER_WORLD);
            if (world == null) return;
            prepareCell(world,player,data,false);
            // Data saved without a camp falls back to a camp 850 blocks east of the centre at y
            // 65. That camp is built and saved once.
            int campX = data.tag().contains("CampX") ? data.tag().getInt("CampX") : data.cellX() + 850;
            int campY = data.tag().contains("CampY") ? data.tag().getInt("CampY") : 65;
            int campZ = data.tag().contains("CampZ") ? data.tag().getInt("CampZ") : data.cellZ();
            if (!data.tag().contains("CampX")) {
                prepareCamp(world,player.getUUID(),campX,campZ); data.tag().putInt("CampX",campX); data.tag().putInt("CampY",campY); data.tag().putInt("CampZ",campZ); data.save();
            }
            ReturnerWorldData.get(player.getServer()).setCamp(player.getUUID(),campX,campZ);
            final int teleportX = campX, teleportY = campY, teleportZ = campZ;
            // The teleport is deferred to a later server task instead of running inside the login
            // or respawn handling.
            player.getServer().execute(() -> player.teleportTo(world, teleportX + 0.5, teleportY, teleportZ + 0.5, Set.of(), player.getYRot(), 0.0F));
        }
    }

    /**
     * Ignored during a Return and inside either guard window. A player with no Returner state and
     * no skill instead rolls for the hidden offer. Anyone else is released completely, and the
     * skill is removed if owned.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player==null || player.level().isClientSide()) return;
        long now=player.level().getGameTime();
        ReturnerData data=ReturnerData.get(player);
        if (data.tag().getBoolean("ReturnInProgress") || player.getPersistentData().getLong("JeremisReturnerInternalReturnGuardUntil")>=now || player.getPersistentData().getLong("JeremisReturnerResetReleaseGuardUntil")>=now) return;
        boolean owned=getReturner(player).isPresent();
        if (data.phase()==ReturnerData.Phase.NONE && !owned) { onQualifyingReincarnation(player); ScenarioManager.resetRuntimeTracking(player); return; }
        abandonReturner(player,data,owned,"Character reset released Returner. You will no longer be forced into the Otherworld.");
        ScenarioManager.resetRuntimeTracking(player);
    }

    /**
     * Hidden offer roll. Each qualifying reincarnation increments HiddenOfferCycle and records
     * whether that cycle was selected; selection grants the Returner skill for free. The chance is
     * clamped to 0..1, so 0.25 selects about a quarter of cycles and values above 1 always select.
     */
    public static void onQualifyingReincarnation(ServerPlayer player) {
        if ((!FeatureConfig.returnerEnabled() || !ReturnerConfig.enabled()) || !ReturnerConfig.hiddenScenarioEnabled()) return;
        ReturnerData data=ReturnerData.get(player);
        if (data.phase()!=ReturnerData.Phase.NONE || getReturner(player).isPresent()) return;
        long cycle=data.tag().getLong("HiddenOfferCycle")+1L; data.tag().putLong("HiddenOfferCycle",cycle);
        boolean selected=player.getRandom().nextDouble()<Math.max(0.0,Math.min(1.0,ReturnerConfig.hiddenOfferChance()));
        data.tag().putBoolean("HiddenOfferCycle_"+cycle,selected); data.save();
        if (!selected) return;
        data.tag().putBoolean("HiddenOffer",true); data.save();
        player.sendSystemMessage(Component.literal("Hidden Scenario discovered: A world without a Savior is calling your name.").withStyle(ChatFormatting.DARK_PURPLE));
        SkillStorage storage=SkillAPI.getSkillsFrom(player); learnSkillFree(player,storage,ModSkills.RETURNER.get(),Component.literal("Hidden Returner offer")); storage.markDirty();
    }

    /**
     * Only returned players with seal reset enabled are affected. Disaster of Questions keeps at
     * least 20 seals and its abilities. Everyone else loses every vault ability again, drops to
     * zero broken seals, may forget answered targets, and has EP reset to the configured return
     * value.
     */
    public static void onActualDeath(ServerPlayer player) {
        ReturnerData data=ReturnerData.get(player); if (!data.returned() || !ReturnerConfig.resetSealsOnDeath()) return;
        if (data.phase()==ReturnerData.Phase.DISASTER_OF_QUESTIONS) {
            // Disaster of Questions death is a soft reset only: keep every seal, Answer and vault ability.
            data.brokenSeals(Math.max(RETURNER_DISASTER_SEAL_MILESTONE,data.brokenSeals()));
            // The summon deadline is cleared, so tickSummonedWeapon has nothing left to expire
            // after death.
            data.tag().remove("SummonedWeaponUntil");
            data.save();
            // Mode 3 (Ask Question) is put on a cooldown of 30, so a question cannot be asked
            // right after respawning.
            getReturner(player).ifPresent(skill -> skill.setCoolDown(30, 3));
            clampEpToDemonLordDefeat(player, data);
            return;
        }
        removeVaultAbilities(player,data); data.brokenSeals(0); data.phase(ReturnerData.Phase.SEALED_RETURNER); if (ReturnerConfig.clearAnsweredTargetsOnDeath()) data.answeredEntities(new ListTag()); data.tag().remove("SummonedWeaponUntil"); data.save();
        getReturner(player).ifPresent(skill->skill.setCoolDown(30,3)); resetExistence(player,ReturnerConfig.returnResetEp());
        player.sendSystemMessage(Component.literal("Death restored all twenty seals. The Demon Lord's shadow closes over your recovered power.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static void onEntityDeath(LivingEntity victim, Entity source) {
        // The killer is the direct source when that is a player, otherwise the victim's kill
        // credit when that is a player, otherwise null.
        ServerPlayer killer=source instanceof ServerPlayer player ? player : victim.getKillCredit() instanceof ServerPlayer killerPlayer ? killerPlayer : null;
        // A Demon Lord only completes the campaign for the player it belongs to. A Demon Lord
        // death never falls through to the ordinary kill bookkeeping below.
        if (victim instanceof DemonLordEntity boss) { if (killer!=null && boss.ownedBy(killer)) completeBoss(killer,boss); return; }
        CompoundTag victimData=victim.getPersistentData();
        // Only legitimate Returner mobs whose recorded owner is the killer count; kills of
        // anything else, or of another player's mobs, give nothing.
        if (!victimData.getBoolean("JeremisReturnerLegitimate") || !victimData.hasUUID("JeremisReturnerOwner")) return;
        if (killer==null || !killer.getUUID().equals(victimData.getUUID("JeremisReturnerOwner"))) return;
        ReturnerData data=ReturnerData.get(killer); if (!data.activeCampaign()) return;
        String tier=victimData.getString("JeremisReturnerTier").toUpperCase(Locale.ROOT); if(!tier.isBlank()) data.addKill(tier);
        String general=victimData.getString("JeremisReturnerGeneral");
        // A general counts once. The third claimed seal tries to open the citadel immediately
        // instead of waiting for the next campaign pass.
        if (!general.isBlank() && !data.generalDefeated(general)) { data.generalDefeated(general,true); killer.sendSystemMessage(Component.literal("Citadel Seal claimed from the General of "+general+" ("+data.generalsDefeated()+"/3).").withStyle(ChatFormatting.GOLD)); getReturner(killer).ifPresent(skill->skill.addMasteryPoint(killer,50D)); if(data.generalsDefeated()>=3) tryOpenCitadel(killer,data); }
        double enemyEp=safeEp(victim); double current=TensuraStorages.getExistenceFrom(killer).getEP();
        // Bonus EP is enemyEp × (multiplier − 1), limited to the gap below the soft cap. Example:
        // multiplier 1.5, enemy 40,000, player 90,000, cap 100,000 gives min(10,000, 20,000) =
        // 10,000. A multiplier at or below 1 gives nothing, and no bonus is paid once the boss is
        // beaten.
        if(!data.bossDefeated() && current<ReturnerConfig.epSoftCap() && enemyEp>0D){ double bonus=Math.max(1.0,ReturnerConfig.ordinaryEpMultiplier())-1.0; bonus=Math.min(ReturnerConfig.epSoftCap()-current,enemyEp*bonus); if(bonus>0D){ IExistence existence=TensuraStorages.getExistenceFrom(killer); existence.setEP(existence.getEP()+bonus); existence.markDirty(); } }
        getReturner(killer).ifPresent(skill->skill.addMasteryPoint(killer,tier.equals("ARCH")?10D:tier.equals("GREATER")?4D:1D)); data.save();
    }

    /**
     * Marks the campaign won, clears Demon Lord tracking, records DemonLordDefeatEP from the
     * current EP, places a beacon under the boss and pacifies the owner's mobs nearby. A repeated
     * call after the win does nothing.
     */
    private static void completeBoss(ServerPlayer player, DemonLordEntity boss) {
        ReturnerData data=ReturnerData.get(player); if(!data.activeCampaign() || data.bossDefeated()) return; data.bossDefeated(true); data.tag().putBoolean("MainScenarioComplete",true); data.tag().remove("JeremisReturnerDemonLordUUID"); data.tag().putBoolean("JeremisReturnerDemonLordSpawned",false); data.tag().remove("JeremisReturnerDemonLordPendingUntil"); data.tag().remove("JeremisReturnerDemonLordNextReconcile"); data.tag().putString("VaultTitle","Savior of the Otherworld");
        double defeatEp=Math.max(EnergyHelper.getMaxEP(player),TensuraStorages.getExistenceFrom(player).getEP());
        data.tag().putDouble("DemonLordDefeatEP",Math.max(0D,defeatEp)); data.recordPeak(defeatEp);
        data.save();
        getReturner(player).ifPresent(skill->skill.addMasteryPoint(player,200D));
        // The beacon replaces the block just below the boss's feet.
        ServerLevel level=(ServerLevel)boss.level(); level.setBlock(BlockPos.containing(boss.position()).below(),Blocks.BEACON.defaultBlockState(),2);
        // Owned mobs within 100 blocks lose their target and AI and get a passive deadline 600
        // ticks ahead; tickNearbyReturnerMobs turns their AI back on once it passes.
        AABB cleanup=boss.getBoundingBox().inflate(100D); for(Mob mob:level.getEntitiesOfClass(Mob.class,cleanup,e->owns(e,player.getUUID()))){mob.setTarget(null);mob.setNoAi(true);mob.getPersistentData().putLong("JeremisReturnerPassiveUntil",level.getGameTime()+600L);} player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(player.getGameProfile().getName()+" defeated the Demon Lord of the Ashen World and completed Savior of the Otherworld!").withStyle(ChatFormatting.DARK_PURPLE),false); player.sendSystemMessage(Component.literal("Return is now available. Hold the Return mode for five seconds when ready.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Status menu. Campaign players see the objective checks, trackers for undefeated generals,
     * Return when unlocked and the Subspace. Returned players see broken seals, the vault and the
     * Subspace.
     */
    private static void openDashboard(ServerPlayer player) {
        ReturnerData data=ReturnerData.get(player); List<TensuraListMenu.Entry> entries=new ArrayList<>();
        entries.add(info("Phase",pretty(data.phase().name()))); entries.add(info("Peak EP",format(data.peakEp())));
        if(data.activeCampaign()) {
            entries.add(info("Cell",data.cellX()+", "+data.cellZ()+" • radius "+ReturnerConfig.cellRadius()));entries.add(info("Establish in Otherworld",check(data.tag().getBoolean("Established"))));entries.add(info("Reach 100,000 EP",check(data.peakEp()>=100000D)));entries.add(info("Defeat a Greater Demon",check(data.killed("GREATER")>0)));entries.add(info("Discover a Magic Library",check(data.tag().getBoolean("LibraryDiscovered"))));entries.add(info("Arch Demon Generals",data.generalsDefeated()+"/3"));
            // Each undefeated general gets a tracker entry showing its horizontal distance from
            // the player; clicking it sends returner|track|Name, which toggles the action-bar
            // tracker.
            for(String general:List.of("Ash","Silence","Chains")) if(!data.generalDefeated(general)){BlockPos point=generalPoint(data,general);int distance=(int)Math.round(Math.sqrt(player.distanceToSqr(point.getX()+0.5,player.getY(),point.getZ()+0.5)));entries.add(new TensuraListMenu.Entry("Track General of "+general,point.getX()+", "+point.getZ()+" • about "+distance+" blocks away","returner|track|"+general,"minecraft:recovery_compass"));}
            entries.add(info("Citadel Barrier",check(data.tag().getBoolean("CitadelOpen"))));entries.add(info("Demon Lord",check(data.bossDefeated())));
            if(returnUnlocked(data)) entries.add(new TensuraListMenu.Entry("Return to the Original World","Open the final confirmation without using the five-second Skill channel.","returner|return_confirm","minecraft:recovery_compass"));
            entries.add(new TensuraListMenu.Entry("Subspace","Open persistent campaign storage.","returner|subspace|open","minecraft:ender_chest"));
        } else if(data.returned()) {
            entries.add(info("Broken Seals",data.brokenSeals()+"/"+ReturnerConfig.startingSeals()));
            entries.add(new TensuraListMenu.Entry("Returner Vault","Inspect recorded peak, abilities and Holy Weapon.","returner|vault","minecraft:ender_eye"));
            entries.add(new TensuraListMenu.Entry("Subspace","Open persistent campaign storage.","returner|subspace|open","minecraft:ender_chest"));
        }
        TensuraListMenu.open(player,TensuraListMenu.Kind.RETURNER,"Returner Status",data.activeCampaign()?"Savior of the Otherworld":"The sealed vault remembers every answer.","status",entries);
    }

    /**
     * Command helpers: status and vault open their menus, and cell prints the allocated cell's
     * index, centre and radius, refusing only phase NONE.
     */
    public static void commandStatus(ServerPlayer player){openDashboard(player);} public static void commandVault(ServerPlayer player){openVault(player);} public static void commandCell(ServerPlayer player){ReturnerData data=ReturnerData.get(player);if(data.phase()==ReturnerData.Phase.NONE){fail(player,"No Returner cell has been allocated.");return;} player.sendSystemMessage(Component.literal("Returner cell #"+data.cellIndex()+": center "+data.cellX()+", "+data.cellZ()+"; bounds ±"+ReturnerConfig.cellRadius()+".").withStyle(ChatFormatting.LIGHT_PURPLE));}
    /**
     * Teleports an administrator into another player's cell, 30 blocks south of its centre at y
     * 72. The cell is recorded on the administrator, and hasWorldAccess uses that record to let
     * them stay inside its bounds.
     */
    public static boolean adminEnter(ServerPlayer administrator, ServerPlayer owner){ReturnerData data=ReturnerData.get(owner);if(data.phase()==ReturnerData.Phase.NONE||data.phase()==ReturnerData.Phase.OFFERED)return fail(administrator,"That player has no allocated Returner cell.");ServerLevel world=administrator.getServer().getLevel(RETURNER_WORLD);if(world==null)return fail(administrator,"The Returner dimension is unavailable.");CompoundTag root=administrator.getPersistentData();root.putUUID("JeremisReturnerAdminCellOwner",owner.getUUID());root.putInt("JeremisReturnerAdminCellX",data.cellX());root.putInt("JeremisReturnerAdminCellZ",data.cellZ());administrator.teleportTo(world,data.cellX()+0.5,72,data.cellZ()+30.5,Set.of(),administrator.getYRot(),administrator.getXRot());return true;}
    /**
     * Clears the admin cell record and sends the administrator to overworld spawn, one block above
     * it.
     */
    public static boolean adminLeave(ServerPlayer administrator){administrator.getPersistentData().remove("JeremisReturnerAdminCellOwner");administrator.getPersistentData().remove("JeremisReturnerAdminCellX");administrator.getPersistentData().remove("JeremisReturnerAdminCellZ");ServerLevel level=administrator.getServer().overworld();BlockPos spawn=level.getSharedSpawnPos();administrator.teleportTo(level,spawn.getX()+0.5,spawn.getY()+1,spawn.getZ()+0.5,Set.of(),administrator.getYRot(),administrator.getXRot());return true;}
    /**
     * Discards every entity owned by the target inside the cell except the target, forgets the
     * Demon Lord and forces every structure to rebuild. The Demon Lord is spawned again if the
     * citadel was open and the boss not yet beaten.
     */
    public static boolean adminRegenerateCell(ServerPlayer target){ReturnerData data=ReturnerData.get(target);if(data.phase()==ReturnerData.Phase.NONE||data.phase()==ReturnerData.Phase.OFFERED)return false;ServerLevel level=target.getServer().getLevel(RETURNER_WORLD);if(level==null)return false;int radius=ReturnerConfig.cellRadius();AABB cleanup=new AABB(data.cellX()-radius,level.getMinBuildHeight(),data.cellZ()-radius,data.cellX()+radius,level.getMaxBuildHeight(),data.cellZ()+radius);for(Entity entity:level.getEntitiesOfClass(Entity.class,cleanup,e->e!=target&&owns(e,target.getUUID())))entity.discard();data.tag().remove("JeremisReturnerDemonLordUUID");data.tag().putBoolean("JeremisReturnerDemonLordSpawned",false);data.tag().remove("JeremisReturnerDemonLordPendingUntil");data.tag().remove("JeremisReturnerDemonLordNextReconcile");data.generated(false);data.save();prepareCell(level,target,data,true);if(data.tag().getBoolean("CitadelOpen")&&!data.bossDefeated())spawnDemonLord(level,target,data);return true;}
    /**
     * Phase names match the enum case-insensitively. An unknown name makes valueOf throw, which is
     * caught and returns false without saving.
     */
    public static boolean adminSetPhase(ServerPlayer target,String raw){try{ReturnerData data=ReturnerData.get(target);data.phase(ReturnerData.Phase.valueOf(raw.toUpperCase(Locale.ROOT)));data.save();ensureReturnerLearned(target);return true;}catch(IllegalArgumentException ignored){return false;}}
    /**
     * The same reset a returned player gets on death, except that answered targets are always
     * cleared here.
     */
    public static boolean adminResetSeals(ServerPlayer target){ReturnerData data=ReturnerData.get(target);if(!data.returned())return false;removeVaultAbilities(target,data);data.brokenSeals(0);data.phase(ReturnerData.Phase.SEALED_RETURNER);data.answeredEntities(new ListTag());data.save();resetExistence(target,ReturnerConfig.returnResetEp());return true;}

    /**
     * Forces the citadel open and loads the arena. An owned boss already loaded is kept, and the
     * reconcile also discards extras. Otherwise tracking is cleared, so spawnDemonLord is not held
     * back by a stale spawned flag or pending window.
     */
    public static boolean adminSpawnDemonLord(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        ServerLevel level = target.getServer().getLevel(RETURNER_WORLD);
        if (level == null || !data.activeCampaign()) return false;
        data.tag().putBoolean("CitadelOpen", true);
        ensureFinalArenaLoaded(level, data.cellX(), data.cellZ());
        DemonLordEntity existing = reconcileLoadedDemonLords(level, target, data);
        if (existing != null) return true;
        data.tag().remove("JeremisReturnerDemonLordUUID");
        data.tag().putBoolean("JeremisReturnerDemonLordSpawned", false);
        data.tag().remove("JeremisReturnerDemonLordPendingUntil");
        data.tag().remove("JeremisReturnerDemonLordNextReconcile");
        data.save();
        return spawnDemonLord(level, target, data) != null;
    }

    /**
     * Sets one objective by name; unknown names return false without saving. Except for citadel,
     * boss and return, each success re-checks whether the citadel can now open.
     */
    public static boolean adminCompleteObjective(ServerPlayer target, String objective) {
        ReturnerData data = ReturnerData.get(target);
        switch (objective.toLowerCase(Locale.ROOT)) {
            case "establish", "established" -> data.tag().putBoolean("Established", true);
            case "ep", "reach_100k" -> {
                // Raises both the recorded peak and the stored EP to exactly 100,000.
                data.recordPeak(100_000.0);
                TensuraStorages.getExistenceFrom(target).setEP(100_000.0);
            }
            case "greater", "greater_demon" -> data.tag().putInt("Kills_GREATER", Math.max(1, data.killed("GREATER")));
            case "library" -> data.tag().putBoolean("LibraryDiscovered", true);
            case "ash" -> data.generalDefeated("Ash", true);
            case "silence" -> data.generalDefeated("Silence", true);
            case "chains" -> data.generalDefeated("Chains", true);
            case "citadel" -> {
                data.generalDefeated("Ash", true);
                data.generalDefeated("Silence", true);
                data.generalDefeated("Chains", true);
                openCitadel(target, data);
            }
            case "boss" -> data.bossDefeated(true);
            // Sets MainScenarioComplete, which returnUnlocked accepts in place of the boss flag.
            case "return" -> data.tag().putBoolean("MainScenarioComplete", true);
            default -> {
                return false;
            }
        }
        data.save();
        if (!"citadel".equalsIgnoreCase(objective) && !"boss".equalsIgnoreCase(objective) && !"return".equalsIgnoreCase(objective)) tryOpenCitadel(target, data);
        return true;
    }

    /**
     * Satisfies every citadel prerequisite and opens the citadel directly; the Demon Lord still
     * has to be defeated for Return to unlock.
     */
    public static boolean adminCompleteAllObjectives(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        if (!data.activeCampaign()) return false;
        data.tag().putBoolean("Established", true);
        // The peak is only raised, never lowered, when it already exceeds 100,000.
        data.recordPeak(Math.max(100_000.0, data.peakEp()));
        data.tag().putInt("Kills_GREATER", Math.max(1, data.killed("GREATER")));
        data.tag().putBoolean("LibraryDiscovered", true);
        data.generalDefeated("Ash", true);
        data.generalDefeated("Silence", true);
        data.generalDefeated("Chains", true);
        data.save();
        openCitadel(target, data);
        return true;
    }

    /**
     * Rebuilds the vault list, keeping only records that parse, name a registered, vault-legal
     * skill, and are the first of their id. Returns how many survived. Example: [A, A, unreadable,
     * B] becomes [A, B] and returns 2.
     */
    public static int adminRepairVault(ServerPlayer target) {
        ReturnerData data = ReturnerData.get(target);
        ListTag original = data.vaultAbilities(), repaired = new ListTag();
        Set<ResourceLocation> seen = new HashSet<>();
        for (int i = 0; i < original.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(original.getCompound(i));
                ResourceLocation id = saved.getSkillId();
                if (id != null && !isIllegalVaultAbility(id) && SkillAPI.getSkillRegistry().get(id) != null && seen.add(id)) repaired.add(saved.toNBT());
            } catch (RuntimeException ignored) {
            }
        }
        data.vaultAbilities(repaired);
        data.save();
        return repaired.size();
    }

    /**
     * Vault abilities show their names and mastery only once Returner itself is mastered. Before
     * that, each appears as a sealed category derived from its id path, and unreadable records are
     * left out.
     */
    private static void openVault(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Recorded Peak EP", format(data.peakEp())));
        entries.add(info("Vault Abilities", Integer.toString(data.vaultAbilities().size())));
        entries.add(info("Divine Gift", data.tag().getString("DivineGift").isBlank() ? "None" : data.tag().getString("DivineGift")));
        entries.add(info("Holy Weapon", data.hasHolyWeapon() ? "Designated and soulbound" : "None"));
        entries.add(info("Boss Completion", data.bossDefeated() ? "Demon Lord defeated" : "Incomplete"));
        entries.add(info("Title", data.tag().getString("VaultTitle").isBlank() ? "None" : data.tag().getString("VaultTitle")));
        boolean reveal = getReturner(player).map(instance -> instance.isMastered(player)).orElse(false);
        ListTag abilities = data.vaultAbilities();
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                if (reveal) entries.add(info(saved.getDisplayName().getString(), "Mastery " + format(saved.getMastery())));
                else entries.add(info("Sealed Ability: ???", sealedCategory(saved)));
            } catch (RuntimeException ignored) {
            }
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner Vault", "Permanent record; contents are restored by answered questions and broken seals.", "vault", entries);
    }

    /**
     * Holy Weapon status menu. The designate entry is offered only while no weapon is recorded,
     * and it routes to designateHolyWeapon.
     */
    private static void openHolyWeaponStatus(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(info("Designation", data.hasHolyWeapon() ? "Complete" : "Sneak-activate while holding a weapon"));
        entries.add(info("Campaign Damage", format(ReturnerConfig.holyWeaponDamageMultiplier()) + "x damage plus holy and flame engravings"));
        entries.add(info("Summoning", "Unlocks after " + ReturnerConfig.requiredBrokenSealsForWeapon() + " seals; improves at full unseal"));
        if (!data.hasHolyWeapon()) entries.add(new TensuraListMenu.Entry("Designate Held Weapon", "Costs " + format(ReturnerConfig.holyWeaponCost()) + " MP and may only be done once.", "returner|designate", "minecraft:netherite_sword"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Holy Weapon", "One soulbound weapon per Returner journey.", "weapon", entries);
    }

    /**
     * Display-only entry. Its noop action splits into a single part, so handleGuiAction rejects it
     * and clicking does nothing.
     */
    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "");
    }

    /**
     * Opens the subspace without charge or cooldown. No instance is passed, so the capacity shown
     * is the unmastered slot count.
     */
    public static void openPersistentSubspace(ServerPlayer player) {
        openSubspace(player, null, true);
    }

    /**
     * When not prepaid, requires the Returner instance, checks the mode 1 cooldown, charges the
     * configured MP and starts the cooldown. Stored entries are listed in slot order; stacks that
     * fail to parse are hidden but keep occupying their slot.
     */
    private static void openSubspace(ServerPlayer player, ManasSkillInstance instance, boolean alreadyPaid) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() && !data.returned()) {
            fail(player, "Subspace is unavailable outside Returner progression.");
            return;
        }
        if (!alreadyPaid) {
            if (instance == null) {
                fail(player, "Returner's Subspace requires its owning skill instance.");
                return;
            }
            if (instance.onCoolDown(1)) {
                fail(player, "Subspace is still stabilizing.");
                return;
            }
            if (!consumeMagicules(player, ReturnerConfig.subspaceCost())) return;
            instance.setCoolDown(ReturnerConfig.subspaceCooldown(), 1);
            instance.markDirty();
        }
        // Capacity depends on the Returner instance, so an unmastered or missing instance gives
        // the smaller slot count.
        boolean mastered = instance != null && instance.isMastered(player);
        int capacity = mastered ? ReturnerConfig.masteredSubspaceSlots() : ReturnerConfig.subspaceSlots();
        ListTag stored = data.subspace();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Deposit Held Stack", "Stores the main-hand stack in the first free slot.", "returner|subspace|deposit", "minecraft:hopper"));
        List<CompoundTag> ordered = new ArrayList<>();
        for (int i = 0; i < stored.size(); i++) ordered.add(stored.getCompound(i));
        ordered.sort(Comparator.comparingInt(value -> value.getInt("Slot")));
        for (CompoundTag entry : ordered) {
            ItemStack stack = readStack(player, entry.getCompound("Stack"));
            if (stack.isEmpty()) continue;
            ResourceLocation icon = BuiltInRegistries.ITEM.getKey(stack.getItem());
            entries.add(new TensuraListMenu.Entry("Slot " + (entry.getInt("Slot") + 1) + ": " + stack.getHoverName().getString(), "x" + stack.getCount() + " • click to withdraw", "returner|subspace|withdraw|" + entry.getInt("Slot"), icon == null ? "" : icon.toString()));
        }
        // The header counts stored records against capacity, including records whose stack no
        // longer parses.
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "Returner Subspace", stored.size() + "/" + capacity + " slots • survives death, Return and seal resets", "subspace", entries);
    }

    /**
     * open, or no sub-verb at all, is charged like a skill use. deposit and withdraw refresh the
     * menu with alreadyPaid true, so the refresh itself is free. A non-numeric withdraw slot
     * returns false.
     */
    private static boolean handleSubspaceAction(ServerPlayer player, String[] p) {
        ManasSkillInstance instance = getReturner(player).orElse(null);
        if (p.length < 3 || p[2].equals("open")) {
            openSubspace(player, instance, false);
            return true;
        }
        if (p[2].equals("deposit")) {
            boolean result = depositSubspace(player, instance);
            if (result) openSubspace(player, instance, true);
            return result;
        }
        if (p[2].equals("withdraw") && p.length >= 4) {
            try {
                boolean result = withdrawSubspace(player, Integer.parseInt(p[3]));
                if (result) openSubspace(player, instance, true);
                return result;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Stores the whole main-hand stack in the lowest free slot index below capacity. Example:
     * capacity 9 with slots 0, 1 and 3 used places it in slot 2.
     */
    private static boolean depositSubspace(ServerPlayer player, ManasSkillInstance instance) {
        ReturnerData data = ReturnerData.get(player);
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return fail(player, "Hold a stack in your main hand first.");
        if (!allowedInSubspace(held)) return fail(player, "That item is forbidden in Returner's subspace.");
        int capacity = instance != null && instance.isMastered(player) ? ReturnerConfig.masteredSubspaceSlots() : ReturnerConfig.subspaceSlots();
        ListTag stored = data.subspace();
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < stored.size(); i++) used.add(stored.getCompound(i).getInt("Slot"));
        int slot = -1;
        for (int i = 0; i < capacity; i++) if (!used.contains(i)) {
            slot = i;
            break;
        }
        if (slot < 0) return fail(player, "Subspace is full.");
        CompoundTag entry = new CompoundTag();
        entry.putInt("Slot", slot);
        try {
            // The stack is serialised before the hand is cleared, so a failed save leaves the item
            // in the player's hand.
            Tag serialized = held.copy().save(player.registryAccess());
            if (!(serialized instanceof CompoundTag stackTag)) return fail(player, "That stack could not be serialized.");
            entry.put("Stack", stackTag.copy());
        } catch (RuntimeException exception) {
            return fail(player, "That stack could not be serialized.");
        }
        stored.add(entry);
        data.subspace(stored);
        data.save();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return true;
    }

    /**
     * Finds the record by its stored Slot value, not its list position. The record is removed and
     * saved before the stack is handed over, and the stack is dropped at the player's feet when
     * the inventory is full.
     */
    private static boolean withdrawSubspace(ServerPlayer player, int slot) {
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.getCompound(i);
            if (entry.getInt("Slot") != slot) continue;
            ItemStack stack = readStack(player, entry.getCompound("Stack"));
            // An unreadable record stays where it is and the call fails with a message.
            if (stack.isEmpty()) return fail(player, "That subspace entry is invalid.");
            stored.remove(i);
            data.subspace(stored);
            data.save();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            return true;
        }
        return fail(player, "That subspace slot is empty.");
    }

    /**
     * Refuses empty stacks, the guidebook, tagged items, shulker boxes, and any stack whose custom
     * data marks it temporary, scenario-bound, administrator-only or a summoned Holy Weapon copy.
     */
    private static boolean allowedInSubspace(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() == ModItems.GUIDEBOOK.get() || stack.is(NO_RETURNER_STORAGE)) return false;
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ShulkerBoxBlock) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !tag.getBoolean("JeremisTemporary") && !tag.getBoolean("JeremisScenarioItem") && !tag.getBoolean("JeremisAdministrator") && !tag.getBoolean("JeremisReturnerSummoned");
    }


    /**
     * Parsing works on a copy of the tag, and any failure yields an empty stack, which every
     * caller treats as invalid.
     */
    private static ItemStack readStack(ServerPlayer player, CompoundTag tag) {
        try {
            return ItemStack.parseOptional(player.registryAccess(), tag.copy());
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * One-time binding during the campaign. The main-hand item must be damageable. After the MP
     * cost it is stamped with its owner and a fresh weapon UUID, made unbreakable and repaired,
     * and a one-item copy is saved as the vault record.
     */
    private static boolean designateHolyWeapon(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) return fail(player, "A Holy Weapon may only be designated during the Otherworld campaign.");
        if (data.weaponDesignated() || data.hasHolyWeapon()) return fail(player, "This journey already has a designated Holy Weapon.");
        ItemStack stack = player.getMainHandItem();
        // getMaxDamage greater than zero is the whole test, so any damageable weapon or tool
        // qualifies.
        if (stack.isEmpty() || stack.getMaxDamage() <= 0) return fail(player, "Hold a damageable weapon or tool in your main hand.");
        if (!consumeMagicules(player, ReturnerConfig.holyWeaponCost())) return false;
        UUID weaponId = UUID.randomUUID();
        data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        markHolyWeapon(stack, player.getUUID(), weaponId, false);
        stack.setDamageValue(0);
        try {
            Tag serialized = stack.copyWithCount(1).save(player.registryAccess());
            if (!(serialized instanceof CompoundTag compound)) return fail(player, "That weapon could not be bound.");
            data.holyWeapon(compound.copy());
        } catch (RuntimeException exception) {
            return fail(player, "That weapon could not be bound.");
        }
        data.weaponDesignated(true);
        data.save();
        getReturner(player).ifPresent(instance -> instance.addMasteryPoint(player, 25.0));
        player.sendSystemMessage(Component.literal(stack.getHoverName().getString() + " became your Holy Weapon. It is soulbound and carries holy and black-flame engravings.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Writes the four holy-weapon keys into the stack's custom data and makes it unbreakable.
     * summoned true marks a temporary copy, which tickSummonedWeapon clears and the subspace
     * refuses.
     */
    private static void markHolyWeapon(ItemStack stack, java.util.UUID owner, java.util.UUID weaponId, boolean summoned) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putUUID("JeremisReturnerHolyWeaponOwner", owner);
        tag.putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        tag.putBoolean("JeremisReturnerHolyWeapon", true);
        tag.putBoolean("JeremisReturnerSummoned", summoned);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
    }

    /**
     * After Return, with enough seals broken, recreates the vaulted weapon as a summoned copy for
     * a limited time. At full seals (broken count at least the starting count), duration and
     * cooldown switch to the full-seal values and 10% of maximum aura is restored.
     */
    private static boolean summonHolyWeapon(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || data.brokenSeals() < ReturnerConfig.requiredBrokenSealsForWeapon()) return fail(player, "Summon Holy Weapon unlocks after " + ReturnerConfig.requiredBrokenSealsForWeapon() + " seals are broken.");
        if (!data.hasHolyWeapon()) return fail(player, "No Holy Weapon was recorded in the vault.");
        long now = player.level().getGameTime();
        if (instance.onCoolDown(4)) return fail(player, "Holy Weapon summoning is on cooldown.");
        if (!consumeMagicules(player, ReturnerConfig.summonWeaponCost())) return false;
        ItemStack weapon = readStack(player, data.holyWeapon());
        if (weapon.isEmpty()) return fail(player, "The vaulted Holy Weapon could not be restored.");
        // The per-journey weapon UUID is reused when present, so the summoned copy matches the
        // designated one.
        java.util.UUID weaponId = data.tag().hasUUID("JeremisReturnerHolyWeaponUUID") ? data.tag().getUUID("JeremisReturnerHolyWeaponUUID") : java.util.UUID.randomUUID();
        data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
        markHolyWeapon(weapon, player.getUUID(), weaponId, true);
        weapon.setDamageValue(0);
        // The copy goes into an empty main hand, otherwise into the inventory, otherwise it is
        // dropped at the player's feet.
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        else if (!player.getInventory().add(weapon)) player.drop(weapon, false);
        boolean full = data.brokenSeals() >= ReturnerConfig.startingSeals();
        int duration = full ? ReturnerConfig.fullSealWeaponDuration() : ReturnerConfig.summonWeaponDuration();
        int cooldown = full ? ReturnerConfig.fullSealWeaponCooldown() : ReturnerConfig.summonWeaponCooldown();
        // The configured duration is multiplied by 20 to give ticks. Example: 60 sets the deadline
        // 1,200 ticks from now.
        data.tag().putLong("SummonedWeaponUntil", now + duration * 20L);
        instance.setCoolDown(cooldown, 4);
        instance.markDirty();
        if (full) try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double maximum = player.getAttributeValue(TensuraAttributes.MAX_AURA);
            // Example: maximum aura 50,000 and current 48,000 gives min(50,000, 48,000 + 5,000) =
            // 50,000.
            existence.setAura(Math.min(maximum, existence.getAura() + maximum * 0.10));
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
        data.save();
        instance.addMasteryPoint(player, 5.0);
        return true;
    }

    /**
     * Once the deadline has passed, every inventory stack flagged as summoned is removed, and the
     * deadline is cleared so the sweep runs only once.
     */
    private static void tickSummonedWeapon(ServerPlayer player, ReturnerData data) {
        long until = data.tag().getLong("SummonedWeaponUntil");
        if (until <= 0L || player.level().getGameTime() < until) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.getBoolean("JeremisReturnerSummoned")) player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        data.tag().remove("SummonedWeaponUntil");
        data.save();
        player.displayClientMessage(Component.literal("The summoned Holy Weapon returned to the vault.").withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Applies only to an owner wielding their own Holy Weapon, during the campaign or while a
     * summon is live. The target is ignited for four seconds, loses 10% of the hit (25% at full
     * seals) from spiritual health, and the attacker heals 2% of the hit, at least 0.5. Example:
     * 20 damage, multiplier 2, not full: 2 spiritual damage, 0.5 healed, 40 returned.
     */
    public static float modifyHolyWeaponDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        ItemStack stack = attacker.getMainHandItem();
        CompoundTag itemTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!itemTag.getBoolean("JeremisReturnerHolyWeapon")
                || !itemTag.hasUUID("JeremisReturnerHolyWeaponOwner")
                || !attacker.getUUID().equals(itemTag.getUUID("JeremisReturnerHolyWeaponOwner"))) {
            return amount;
        }
        ReturnerData data = ReturnerData.get(attacker);
        // The summon counts as live through the deadline tick itself (>=).
        boolean summoned = data.tag().getLong("SummonedWeaponUntil") >= attacker.level().getGameTime();
        if (!data.activeCampaign() && !summoned) {
            return amount;
        }
        // The owner's Holy Weapon burns the target and deals additional spiritual damage.
        target.igniteForSeconds(4.0F);
        try {
            IExistence targetEp = TensuraStorages.getExistenceFrom(target);
            double spiritualFraction = data.brokenSeals() >= ReturnerConfig.startingSeals() ? 0.25 : 0.1;
            double spiritualDamage = amount * spiritualFraction;
            targetEp.setSpiritualHealth(Math.max(0.0, targetEp.getSpiritualHealth() - spiritualDamage));
            targetEp.markDirty();
            attacker.heal(Math.max(0.5F, amount * 0.02F));
        } catch (RuntimeException failure) {
            // Targets without an existence storage skip the spiritual damage and healing.
        }
        getReturner(attacker).ifPresent(returner -> returner.addMasteryPoint(attacker, 0.5));
        // The multiplier is floored at 1, so a configured value below 1 never weakens the hit.
        return amount * (float) Math.max(1.0, ReturnerConfig.holyWeaponDamageMultiplier());
    }

    /**
     * Identifies a God's Holy Weapon bound to the supplied owner.
     */
    public static boolean isSoulboundHolyWeapon(ItemStack stack, UUID owner) {
        if (stack == null || stack.isEmpty() || owner == null) { return false; }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getBoolean("JeremisReturnerHolyWeapon")
                && tag.hasUUID("JeremisReturnerHolyWeaponOwner")
                && owner.equals(tag.getUUID("JeremisReturnerHolyWeaponOwner"));
    }

    /**
     * Returns whether the player may use the held item; a Holy Weapon rejects everyone except its owner.
     */
    public static boolean mayUseHeldHolyWeapon(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Stacks without the holy marker or without a recorded owner are always usable.
        if (!tag.getBoolean("JeremisReturnerHolyWeapon") || !tag.hasUUID("JeremisReturnerHolyWeaponOwner")) {
            return true;
        }
        if (player.getUUID().equals(tag.getUUID("JeremisReturnerHolyWeaponOwner"))) { return true; }
        player.displayClientMessage(Component.literal("God's Holy Weapon rejects everyone except its Returner.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * If a weapon is designated but no inventory stack carries its weapon UUID, a fresh copy is
     * rebuilt from the vault record. A missing weapon UUID is generated and saved first. With a
     * full inventory, a reminder is sent once per 100 ticks and the restore is retried on the next
     * call.
     */
    private static void ensureCampaignHolyWeapon(ServerPlayer player, ReturnerData data) {
        if (!data.activeCampaign() || !data.hasHolyWeapon()) { return; }
        UUID weaponId = data.tag().hasUUID("JeremisReturnerHolyWeaponUUID")
                ? data.tag().getUUID("JeremisReturnerHolyWeaponUUID") : UUID.randomUUID();
        if (!data.tag().hasUUID("JeremisReturnerHolyWeaponUUID")) {
            data.tag().putUUID("JeremisReturnerHolyWeaponUUID", weaponId);
            data.save();
        }
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            ItemStack candidate = player.getInventory().getItem(index);
            CompoundTag tag = candidate.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Only the inventory is searched, so a weapon left in a container elsewhere counts as
            // missing and a new copy is made.
            if (tag.hasUUID("JeremisReturnerHolyWeaponUUID") && weaponId.equals(tag.getUUID("JeremisReturnerHolyWeaponUUID"))) {
                return;
            }
        }
        ItemStack restored = readStack(player, data.holyWeapon());
        if (restored.isEmpty()) { return; }
        markHolyWeapon(restored, player.getUUID(), weaponId, false);
        restored.setDamageValue(0);
        if (!player.getInventory().add(restored)) {
            if (player.tickCount % 100 == 0) {
                player.sendSystemMessage(Component.literal(
                        "Make one inventory slot available so your soulbound Holy Weapon can return.")
                        .withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        data.save();
    }

    /**
     * Maintains soulbinding: repairs its durability and returns it to the backpack from any ordinary open menu.
     * Player-inventory slots remain unrestricted.
     */
    private static void enforceHolyWeaponBinding(ServerPlayer player, ReturnerData data) {
        UUID owner = player.getUUID();
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            ItemStack stack = player.getInventory().getItem(index);
            if (isSoulboundHolyWeapon(stack, owner)) { stack.setDamageValue(0); }
        }
        // With only the player's own inventory open there is nothing to rescue.
        if (player.containerMenu == player.inventoryMenu) { return; }
        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            // Slots backed by the player's own inventory are skipped; only foreign container slots
            // are emptied.
            if (!isSoulboundHolyWeapon(stack, owner) || slot.container == player.getInventory()) { continue; }
            ItemStack rescued = stack.copy();
            slot.set(ItemStack.EMPTY);
            if (player.getInventory().add(rescued)) {
                player.displayClientMessage(Component.literal(
                        "God's Holy Weapon cannot remain in an ordinary container.")
                        .withStyle(ChatFormatting.GOLD), true);
            } else {
                // When the weapon cannot fit, it is put back into the container slot and the
                // player is told to make space.
                slot.set(rescued);
                player.displayClientMessage(Component.literal(
                        "Make inventory space before removing your soulbound Holy Weapon.")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Breaks one seal by questioning an entity in the line of sight. The checks run in order:
     * returned with fewer than 20 broken, answers enabled, mode 3 ready, a target found, not
     * Returner-owned, in the answer tag, not blocked, not answered yet this cycle. Only then is MP
     * charged, the answer recorded, the cooldown set and the seal broken.
     */
    private static void askQuestion(ManasSkillInstance instance, ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || data.brokenSeals() >= 20) {
            fail(player, "There are no remaining seals that a question can break.");
            return;
        }
        if (!ReturnerConfig.automaticAnswers()) {
            fail(player, "Automatic Returner answers are disabled by this server's returner.toml.");
            return;
        }
        if (instance.onCoolDown(3)) { fail(player, "Ask Question is on cooldown."); return; }
        LivingEntity target = findQuestionTarget(player, ReturnerConfig.questionRange());
        if (target == null) {
            fail(player, "No eligible answering entity is in sight.");
            return;
        }
        // Entities owned by a Returner cannot release seals.
        if (target.getPersistentData().hasUUID("JeremisReturnerOwner")) {
            fail(player, "Owned and summoned entities cannot release a Returnee Seal.");
            return;
        }
        if (!target.getType().is(CAN_ANSWER_QUESTIONS)) {
            fail(player, "That entity cannot answer Returner's questions.");
            return;
        }
        if (questionBlocked(target)) {
            fail(player, "Silence or complete abnormal-and-spiritual nullification prevents an answer.");
            return;
        }
        ListTag answered = data.answeredEntities();
        for (int index = 0; index < answered.size(); index++) {
            // Answers are keyed by the entity's UUID string, so the same individual can answer
            // only once until the answered list is cleared.
            if (target.getUUID().toString().equals(answered.getCompound(index).getString("UUID"))) {
                fail(player, "This existence has already answered during the current cycle.");
                return;
            }
        }
        // The cost is charged only after every refusal check has passed.
        if (!consumeMagicules(player, ReturnerConfig.questionCost())) { return; }

        CompoundTag record = new CompoundTag();
        record.putString("UUID", target.getUUID().toString());
        record.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        answered.add(record);
        data.answeredEntities(answered);
        int cooldown = instance.isMastered(player)
                ? ReturnerConfig.masteredQuestionCooldown() : ReturnerConfig.questionCooldown();
        instance.setCoolDown(cooldown, 3);
        instance.markDirty();
        data.save();

        String exchange = automaticAnswer(player, target);
        player.sendSystemMessage(Component.literal(exchange).withStyle(ChatFormatting.AQUA));
        // A player who answers is shown the same exchange, after a notice.
        if (target instanceof ServerPlayer answering) {
            answering.sendSystemMessage(Component.literal(
                    "An unknown authority compels you to answer the Returner's question.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            answering.sendSystemMessage(Component.literal(exchange).withStyle(ChatFormatting.AQUA));
        }
        breakSeal(player, 1);
        instance.addMasteryPoint(player, 8.0);
    }

    /**
     * Picks the nearest living entity whose centre lies ahead of the eye, within range, and within
     * max(1.25, its width) of the look ray. Example: with range 16, a target 10 ahead and 1 off
     * the line beats one 12 ahead; a target 3 off the line is ignored unless it is wider than 3.
     */
    private static LivingEntity findQuestionTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The search box is the player's box stretched along the look vector by range and grown by
        // 1.5 on every side.
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        LivingEntity best = null;
        double bestDistance = range + 1.0;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, search,
                entity -> entity != player && entity.isAlive())) {
            Vec3 relative = candidate.getBoundingBox().getCenter().subtract(eye);
            double projection = relative.dot(look);
            if (projection < 0 || projection > range) { continue; }
            // Perpendicular distance from the ray: the part of relative that is not along look.
            double offLine = relative.subtract(look.scale(projection)).length();
            if (!(offLine > Math.max(1.25, candidate.getBbWidth())) && projection < bestDistance) {
                best = candidate;
                bestDistance = projection;
            }
        }
        return best;
    }

    /**
     * Blocks the answer when configured Silence is on the target. When the config requires both,
     * the answer is also blocked if the target owns both abnormal-condition and spiritual-attack
     * nullification; with that config off, nullifications never block.
     */
    private static boolean questionBlocked(LivingEntity target) {
        try {
            if (ReturnerConfig.silenceBlocksAnswer()
                    && target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE))) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // A damaged mobEffect registry reference must be treated as permissive rather than crashing.
        }
        if (!ReturnerConfig.requiresBothNullificationsToResist()) { return false; }
        SkillStorage skills = SkillAPI.getSkillsFrom(target);
        boolean abnormal = skills.getSkill(ResourceLocation.fromNamespaceAndPath("tensura",
                "abnormal_condition_nullification")).isPresent();
        boolean spiritual = skills.getSkill(ResourceLocation.fromNamespaceAndPath("tensura",
                "spiritual_attack_nullification")).isPresent();
        return abnormal && spiritual;
    }

    /**
     * The question and the answer share one random index, so every question is paired with its
     * matching answer. The two lines are joined by a newline.
     */
    private static String automaticAnswer(ServerPlayer returner, LivingEntity target) {
        String name = target.getDisplayName().getString();
        String[] questions = {
                "Do you believe this world deserves to survive?",
                "What makes a person human?",
                "Do you know where I returned from?",
                "Can a hero become a disaster?",
                "Do you fear the person standing before you?",
                "What do you think exists beyond this world?"
        };
        String[] answers = {
                "A world deserves tomorrow while someone still chooses to protect it.",
                "Perhaps it is the ability to choose, even when every choice hurts.",
                "No—but something in your eyes remembers a place this world never knew.",
                "Yes. A title cannot decide what power makes of its bearer.",
                "I fear what you survived more than the person before me.",
                "Another beginning, or another question waiting for an answer."
        };
        int index = returner.getRandom().nextInt(questions.length);
        return "<" + returner.getDisplayName().getString() + "> " + questions[index]
                + "\n<" + name + "> " + answers[index];
    }

    /**
     * Raises broken seals by amount, capped at max(20, starting seals), and each newly broken seal
     * restores EP and abilities once. Crossing 15 maxes Red Fire Cannon; crossing 20 makes the
     * player Disaster of Questions. Returns false when nothing changed. Example: 14 broken plus 2
     * with max 20 gives two restorations, 16 broken, and the 15 milestone fires.
     */
    public static boolean breakSeal(ServerPlayer player, int amount) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned() || amount <= 0) { return false; }
        int maximum = Math.max(20, ReturnerConfig.startingSeals());
        int previous = data.brokenSeals();
        int next = Math.min(maximum, previous + amount);
        if (next <= previous) { return false; }
        for (int seal = previous; seal < next; seal++) { restoreSealContents(player, data); }
        data.brokenSeals(next);
        boolean mastered = getReturner(player).map(instance -> instance.isMastered(player)).orElse(false);
        // With Returner mastered, every fifth broken seal also grants 200 ticks of regeneration.
        if (mastered && next % 5 == 0) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1, false, false));
        }

        if (previous < 15 && next >= 15) {
            // The fifteenth seal grants Red Fire Cannon at maximum mastery.
            ensureRedFireCannonLearned(player);
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RED_FIRE_CANNON.get()).ifPresent(redFire -> {
                redFire.setMastery(redFire.getMaxMastery());
                redFire.markDirty();
            });
            player.sendSystemMessage(Component.literal(
                    "Fifteen Returnee Seals have broken. Red Fire Cannon reached maximum mastery.")
                    .withStyle(ChatFormatting.RED));
        }

        // Milestones compare previous with next, so jumping past 20 in a single call still fires
        // once and never again.
        if (previous < RETURNER_DISASTER_SEAL_MILESTONE && next >= RETURNER_DISASTER_SEAL_MILESTONE) {
            data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
            clampEpToDemonLordDefeat(player, data);
            ensureDisasterOfQuestionsLearned(player, 10);
            data.tag().putBoolean("DisasterQuestionsInitialGrant0814", true);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1, false, false));
        }

        data.save();
        player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                1.0F, 1.25F);
        player.sendSystemMessage(Component.literal("A Returnee Seal has been released. Broken: " + next
                + "/" + maximum + " • Remaining: " + (maximum - next) + ".")
                .withStyle(next >= maximum ? ChatFormatting.DARK_PURPLE : ChatFormatting.LIGHT_PURPLE));
        if (previous < RETURNER_DISASTER_SEAL_MILESTONE && next >= RETURNER_DISASTER_SEAL_MILESTONE) {
            player.sendSystemMessage(Component.literal(
                    "Twenty Returnee Seals have been broken. The Disaster of Questions has awakened with ten seals already released.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return true;
    }

    /**
     * One seal's worth of power. Max EP and stored EP each grow by cap × sealEpPercent, and
     * neither exceeds the Demon Lord defeat EP. Then up to abilitiesPerSeal vault abilities the
     * player lacks are relearned in random order, each at its stored mastery. Example: cap 200,000
     * at 5%, max 50,000, stored 45,000 becomes max 60,000, stored 55,000.
     */
    private static void restoreSealContents(ServerPlayer player, ReturnerData data) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double cap = demonLordDefeatEp(data);
        double restored = cap * ReturnerConfig.sealEpPercent();
        // The current maximum is first clamped into 0..cap, so a maximum already above the cap is
        // pulled down to it.
        double currentMaximum = Math.min(cap, Math.max(0.0, EnergyHelper.getMaxEP(player)));
        double newMaximum = Math.min(cap, currentMaximum + restored);
        try {
            EnergyHelper.setBaseMaxEP(player, newMaximum);
        } catch (RuntimeException ignored) {
            // The stored EP below is still clamped to the new maximum.
        }
        existence.setEP(Math.min(newMaximum, existence.getEP() + restored));
        existence.markDirty();

        // Releasing a seal clears magicule poisoning.
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));

        List<ManasSkillInstance> candidates = new ArrayList<>();
        ListTag abilities = data.vaultAbilities();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                // Only records the player lacks, with finite non-negative mastery and a
                // vault-legal id, become candidates.
                if (saved.getSkillId() != null && storage.getSkill(saved.getSkillId()).isEmpty()
                        && Double.isFinite(saved.getMastery()) && saved.getMastery() >= 0
                        && !isIllegalVaultAbility(saved.getSkillId())) {
                    candidates.add(saved);
                }
            } catch (RuntimeException ignored) {
                // A malformed record should not compromise later intact records.
            }
        }
        // A java.util.Random seeded from the player's random source makes the shuffle follow the
        // player's RNG.
        Collections.shuffle(candidates, new Random(player.getRandom().nextLong()));
        int granted = 0;
        for (ManasSkillInstance saved : candidates) {
            if (granted >= ReturnerConfig.abilitiesPerSeal()) { break; }
            ManasSkillInstance copy = saved.copy();
            // The copy keeps the stored mastery.
            if (learnSkillFree(player, storage, copy, Component.literal("Returner seal broken"))) {
                // Only successful learns count toward abilitiesPerSeal, so a failed candidate lets
                // the next one try.
                granted++;
            }
        }
        storage.markDirty();
        getReturner(player).ifPresent(returner -> returner.addMasteryPoint(player, 12.0));
    }

    /**
     * Forgets every skill id listed in the vault. Matching is by id alone, so a listed skill is
     * forgotten however it was regained.
     */
    private static void removeVaultAbilities(ServerPlayer player, ReturnerData data) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ListTag abilities = data.vaultAbilities();
        for (int i = 0; i < abilities.size(); i++) {
            try {
                ManasSkillInstance saved = ManasSkillInstance.fromNBT(abilities.getCompound(i));
                if (saved.getSkillId() != null) {
                    storage.forgetSkill(saved.getSkillId(),
                            Component.literal("Returner death restored all seals"));
                }
            } catch (RuntimeException ignored) {
                // Malformed records are skipped.
            }
        }
        storage.markDirty();
    }

    /**
     * Books work only for their owner inside their own cell during the campaign. The pool is the
     * pinned ability, or else the configured pool for the book's kind, minus ids that do not
     * resolve. After shuffling, the first ability the player lacks is learned and tagged as
     * book-learned; otherwise the first unmastered one gains mastery; if all are mastered, a
     * knowledge fragment is given.
     */
    public static boolean useInstructionBook(ServerPlayer player, ReturnerInstructionItem.Kind kind, ItemStack book) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() || !isInOwnCell(player, data)) {
            return fail(player, "Otherworld instruction books only answer their Returner inside the owner's cell.");
        }
        // A book pinned to one ability teaches only that; otherwise the configured pool for its kind is used.
        CompoundTag bookTag = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String listed = bookTag.getString("JeremisReturnerInstructionAbility");
        List<String> rawPool = !listed.isBlank() ? List.of(listed)
                : kind == ReturnerInstructionItem.Kind.MAGIC ? ReturnerConfig.magicBookPool()
                : ReturnerConfig.battlewillBookPool();
        List<ManasSkill> pool = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String raw : rawPool) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null) { pool.add(skill); }
        }
        if (pool.isEmpty()) { return fail(player, "No valid instruction IDs are configured for this book type."); }
        Collections.shuffle(pool, new Random(player.getRandom().nextLong()));
        for (ManasSkill ability : pool) {
            Optional<ManasSkillInstance> existing = storage.getSkill(ability);
            if (existing.isEmpty()) {
                if (!learnSkillFree(player, storage, ability, Component.literal("Returner instruction book"))) {
                    continue;
                }
                storage.getSkill(ability).ifPresent(learned -> {
                    learned.getOrCreateTag().putBoolean("JeremisReturnerBookLearned", true);
                    learned.markDirty();
                });
                storage.markDirty();
                // Learning from a magic book also satisfies the library objective.
                if (kind == ReturnerInstructionItem.Kind.MAGIC) { data.tag().putBoolean("LibraryDiscovered", true); }
                data.save();
                getReturner(player).ifPresent(returner -> returner.addMasteryPoint(player, 3.0));
                player.sendSystemMessage(Component.literal("The manual taught "
                        + ability.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
                return true;
            }
            ManasSkillInstance learned = existing.get();
            if (!learned.isMastered(player)) {
                // A repeat read adds 5% of max mastery (6.25% with Returner mastered), at least 1.
                // Example: max mastery 1,000 gives 50 or 62.5 points.
                double duplicateRate = getReturner(player).map(returner -> returner.isMastered(player))
                        .orElse(false) ? 0.0625 : 0.05;
                learned.addMasteryPoint(player, Math.max(1.0, learned.getMaxMastery() * duplicateRate));
                return true;
            }
        }
        // If every pool ability is already mastered, the book yields a knowledge fragment instead.
        ItemStack fragment = new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get());
        if (!player.getInventory().add(fragment)) { player.drop(fragment, false); }
        return true;
    }

    /**
     * Needs an active or returned Returner and the skill. Sneaking with fragments needs at least
     * five in survival, removes four of them in this method and gives a book of random kind with a
     * rolled ability; creative pays nothing. Plain use adds 10 Returner mastery and does not
     * shrink the stack here.
     */
    public static boolean consumeKnowledgeFragment(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() && !data.returned()) {
            return false;
        }
        Optional<ManasSkillInstance> returner = getReturner(player);
        if (returner.isEmpty()) {
            return false;
        }
        // The main hand is used when it holds a fragment, otherwise the off hand.
        ItemStack held = player.getMainHandItem().getItem() == ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()
                ? player.getMainHandItem()
                : player.getOffhandItem();
        if (player.isShiftKeyDown() && held.getItem() == ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()) {
            if (!player.getAbilities().instabuild && held.getCount() < 5) {
                return fail(player, "Five Otherworld Knowledge Fragments are required to reroll an instruction book.");
            }
            if (!player.getAbilities().instabuild) {
                held.shrink(4);
            }
            ItemStack rerolled = new ItemStack(player.getRandom().nextBoolean()
                    ? ModItems.RETURNER_MAGIC_BOOK.get()
                    : ModItems.RETURNER_BATTLEWILL_MANUAL.get());
            rerolled = assignInstruction(rerolled, rerolled.getItem() == ModItems.RETURNER_MAGIC_BOOK.get()
                    ? ReturnerInstructionItem.Kind.MAGIC : ReturnerInstructionItem.Kind.BATTLEWILL, player.getRandom());
            if (!player.getInventory().add(rerolled)) {
                player.drop(rerolled, false);
            }
            returner.get().addMasteryPoint(player, 15.0D);
            player.displayClientMessage(Component.literal("Five fragments reformed into a fresh Otherworld instruction book.")
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        returner.get().addMasteryPoint(player, 10.0D);
        player.displayClientMessage(Component.literal("Otherworld knowledge became Returner mastery.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    /**
     * With force, all seven built flags are cleared, so every structure is rebuilt when its area
     * next becomes ready. Building is deferred to tickLazyCampaignStructures, which is called here
     * only if the owner is already in the Returner world.
     */
    public static void prepareCell(ServerLevel level, ServerPlayer owner, ReturnerData data, boolean force) {
        if (!ReturnerConfig.structuresEnabled()) {
            return;
        }
        if (force) {
            for (String key : List.of("ReturnerCitadelBuilt", "ReturnerLibraryBuilt", "ReturnerBattlewillBuilt",
                    "ReturnerFortressBuilt", "ReturnerGeneralAshBuilt", "ReturnerGeneralSilenceBuilt",
                    "ReturnerGeneralChainsBuilt")) {
                data.tag().remove(key);
            }
        }
        data.generated(true);
        data.save();
        if (isReturnerWorld(owner.level())) {
            tickLazyCampaignStructures(level, owner, data);
        }
    }

    /**
     * Places each structure the first time its owner is close and its corner chunks are loaded,
     * then marks it built: the citadel at the centre, the library 400 east, the battlewill hall
     * 400 west, the fortress 450 south, and the three general keeps. With the citadel open and the
     * boss alive, its gate is cleared and spawnDemonLord is called whenever the owner is within
     * 256 blocks.
     */
    private static void tickLazyCampaignStructures(ServerLevel level, ServerPlayer owner, ReturnerData data) {
        if (!ReturnerConfig.structuresEnabled() || !data.activeCampaign()) {
            return;
        }
        int cx = data.cellX(), cz = data.cellZ();
        boolean changed = false;
        if (!data.tag().getBoolean("ReturnerCitadelBuilt")
                && structureAreaReady(level, owner, cx, cz, 18, 224.0D)) {
            placeCitadel(level, owner.getUUID(), cx, cz);
            data.tag().putBoolean("ReturnerCitadelBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerLibraryBuilt")
                && structureAreaReady(level, owner, cx + 400, cz, 12, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx + 400, cz, "Magic Library",
                    Blocks.BOOKSHELF.defaultBlockState(), true);
            // Each structure's guardian spawns with the build. A failed spawn leaves the structure
            // without it, since nameDemon ignores null, and it is not retried because the built
            // flag is still set.
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx + 400.5D, 65.0D, cz + 10.5D)), "Greater Demon Librarian");
            data.tag().putBoolean("ReturnerLibraryBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerBattlewillBuilt")
                && structureAreaReady(level, owner, cx - 400, cz, 12, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx - 400, cz, "Battlewill Hall",
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), false);
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx - 400.5D, 65.0D, cz + 10.5D)), "Armored Greater Demon Instructor");
            data.tag().putBoolean("ReturnerBattlewillBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerFortressBuilt")
                && structureAreaReady(level, owner, cx, cz + 450, 14, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx, cz + 450, "Demon Fortress",
                    Blocks.NETHER_BRICKS.defaultBlockState(), false);
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx - 6.5D, 65.0D, cz + 450.5D)), "Greater Demon Fortress Commander");
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx + 6.5D, 65.0D, cz + 450.5D)), "Greater Demon Fortress Guard");
            // Roughly one in four cells also gets an arch demon at the fortress.
            if ((data.tag().getLong("CellSeed") & 3L) == 0L) {
                nameDemon(spawnDemon(level, owner, data, DemonTier.ARCH,
                        new Vec3(cx + 0.5D, 65.0D, cz + 462.5D)), "Roaming Arch Demon Commander");
            }
            data.tag().putBoolean("ReturnerFortressBuilt", true);
            changed = true;
        }
        // Counting the built flags before and after lets keeps, which set their own flags, mark
        // the data as changed.
        int generalFlagsBefore = (data.tag().getBoolean("ReturnerGeneralAshBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralSilenceBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralChainsBuilt") ? 1 : 0);
        ensureGeneralStructure(level, owner, data, "Ash", cx + 300, cz + 250);
        ensureGeneralStructure(level, owner, data, "Silence", cx - 360, cz + 120);
        ensureGeneralStructure(level, owner, data, "Chains", cx + 80, cz - 380);
        int generalFlagsAfter = (data.tag().getBoolean("ReturnerGeneralAshBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralSilenceBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralChainsBuilt") ? 1 : 0);
        changed |= generalFlagsAfter != generalFlagsBefore;
        if (data.tag().getBoolean("CitadelOpen") && !data.bossDefeated()
                && data.tag().getBoolean("ReturnerCitadelBuilt")
                && structureAreaReady(level, owner, cx, cz, 18, 256.0D)) {
            openCitadelBlocks(level, data);
            spawnDemonLord(level, owner, data);
        }
        if (changed) {
            data.save();
        }
    }

    /**
     * Builds a general's keep and spawns its Arch Demon once. The built flag is written after both
     * calls, even when the spawn was skipped.
     */
    private static void ensureGeneralStructure(ServerLevel level, ServerPlayer owner, ReturnerData data,
            String name, int x, int z) {
        String key = "ReturnerGeneral" + name + "Built";
        if (data.tag().getBoolean(key) || !structureAreaReady(level, owner, x, z, 12, 192.0D)) {
            return;
        }
        placeKeep(level, owner.getUUID(), x, z, name);
        spawnGeneral(level, owner, x, z, name, data);
        data.tag().putBoolean(key, true);
    }

    // True when the owner is within range and all four corner chunks of the area are loaded.
    private static boolean structureAreaReady(ServerLevel level, ServerPlayer owner, int x, int z,
            int radius, double activationRange) {
        double dx = owner.getX() - (x + 0.5D);
        double dz = owner.getZ() - (z + 0.5D);
        // Example: range 192 with the owner 150 east and 100 south gives 22,500 + 10,000 = 32,500,
        // which is within 36,864, so the chunk checks run.
        if (dx * dx + dz * dz > activationRange * activationRange) {
            return false;
        }
        return level.hasChunkAt(new BlockPos(x - radius, 65, z - radius))
                && level.hasChunkAt(new BlockPos(x + radius, 65, z - radius))
                && level.hasChunkAt(new BlockPos(x - radius, 65, z + radius))
                && level.hasChunkAt(new BlockPos(x + radius, 65, z + radius));
    }

    /**
     * Gives a visible dark-red name; Mob instances are also made persistent, so they do not
     * despawn.
     */
    private static void nameDemon(LivingEntity demon, String name) {
        if (demon == null) {
            return;
        }
        demon.setCustomName(Component.literal(name).withStyle(ChatFormatting.DARK_RED));
        demon.setCustomNameVisible(true);
        if (demon instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * A 13x13 floor (radius 6) of charred soul rock, cleared up to y 80, with crimson plank rows
     * three blocks north and south, a central campfire and three owned chests with plain loot.
     */
    private static void prepareCamp(ServerLevel level, UUID owner, int x, int z) {
        clearAndFloor(level, x, z, 6, ModBlocks.CHARRED_SOUL_ROCK.get().defaultBlockState());
        for (int dx = -3; dx <= 3; dx++) {
            level.setBlock(new BlockPos(x + dx, 65, z - 3), Blocks.CRIMSON_PLANKS.defaultBlockState(), 2);
            level.setBlock(new BlockPos(x + dx, 65, z + 3), Blocks.CRIMSON_PLANKS.defaultBlockState(), 2);
        }
        level.setBlock(new BlockPos(x, 65, z), Blocks.CAMPFIRE.defaultBlockState(), 2);
        placeOwnedChest(level, owner, new BlockPos(x + 3, 65, z), false, false);
        placeOwnedChest(level, owner, new BlockPos(x - 3, 65, z - 1), false, false);
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 3), false, false);
    }

    /**
     * A 15x15 walled room (walls at ±7, y 65 to 70) on a 17x17 cleared floor. The north wall has a
     * one-wide, four-high doorway, the library variant adds a bookshelf row, and three chests are
     * placed, the middle one with advanced loot.
     */
    private static void placeStructure(ServerLevel level, UUID owner, int x, int z, String name,
            BlockState wall, boolean library) {
        clearAndFloor(level, x, z, 8, ModBlocks.CHARRED_SOUL_ROCK.get().defaultBlockState());
        for (int dx = -7; dx <= 7; dx++) {
            for (int y = 65; y <= 70; y++) {
                level.setBlock(new BlockPos(x + dx, y, z - 7), wall, 2);
                level.setBlock(new BlockPos(x + dx, y, z + 7), wall, 2);
            }
        }
        for (int dz = -7; dz <= 7; dz++) {
            for (int y = 65; y <= 70; y++) {
                level.setBlock(new BlockPos(x - 7, y, z + dz), wall, 2);
                level.setBlock(new BlockPos(x + 7, y, z + dz), wall, 2);
            }
        }
        for (int y = 65; y <= 68; y++) {
            level.setBlock(new BlockPos(x, y, z - 7), Blocks.AIR.defaultBlockState(), 2);
        }
        if (library) {
            for (int dx = -5; dx <= 5; dx += 2) {
                level.setBlock(new BlockPos(x + dx, 65, z + 4), Blocks.BOOKSHELF.defaultBlockState(), 2);
            }
        }
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 2), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z + 2), false, false);
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z + 2), false, false);
        BlockEntity blockEntity = level.getBlockEntity(new BlockPos(x, 65, z + 2));
        if (blockEntity != null) {
            blockEntity.setChanged();
        }
    }

    /**
     * Keep for a general: a 21x21 cleared demon stone floor and red nether brick walls at ±9 up to
     * y 72 with a north doorway. Of its four chests, one has arch-tier loot, two advanced and one
     * plain.
     */
    private static void placeKeep(ServerLevel level, UUID owner, int x, int z, String general) {
        clearAndFloor(level, x, z, 10, ModBlocks.DEMON_STONE.get().defaultBlockState());
        for (int d = -9; d <= 9; d++) {
            for (int y = 65; y <= 72; y++) {
                level.setBlock(new BlockPos(x + d, y, z - 9), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + d, y, z + 9), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x - 9, y, z + d), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + 9, y, z + d), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
            }
        }
        for (int y = 65; y <= 69; y++) {
            level.setBlock(new BlockPos(x, y, z - 9), Blocks.AIR.defaultBlockState(), 2);
        }
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z + 4), true, true);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z + 4), true, false);
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z - 4), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z - 4), false, false);
    }

    /**
     * Obsidian walls at ±15 up to y 78 around a central respawn anchor, with no doorway;
     * openCitadelBlocks cuts the gate later. Two chests have arch loot, two advanced and one
     * plain.
     */
    private static void placeCitadel(ServerLevel level, UUID owner, int x, int z) {
        clearAndFloor(level, x, z, 16, ModBlocks.DEMON_STONE.get().defaultBlockState());
        for (int d = -15; d <= 15; d++) {
            for (int y = 65; y <= 78; y++) {
                level.setBlock(new BlockPos(x + d, y, z - 15), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + d, y, z + 15), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x - 15, y, z + d), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + 15, y, z + d), Blocks.OBSIDIAN.defaultBlockState(), 2);
            }
        }
        level.setBlock(new BlockPos(x, 65, z), Blocks.RESPAWN_ANCHOR.defaultBlockState(), 2);
        placeOwnedChest(level, owner, new BlockPos(x + 6, 65, z + 6), true, true);
        placeOwnedChest(level, owner, new BlockPos(x - 6, 65, z + 6), true, true);
        placeOwnedChest(level, owner, new BlockPos(x + 6, 65, z - 6), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 6, 65, z - 6), true, false);
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 9), false, false);
    }

    /**
     * Lays the floor at y 64 and clears y 65 to 80 across a square of side 2·radius+1; blocks
     * above y 80 are left in place.
     */
    private static void clearAndFloor(ServerLevel level, int x, int z, int radius, BlockState floor) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                cursor.set(x + dx, 64, z + dz);
                level.setBlock(cursor, floor, 2);
                for (int y = 65; y <= 80; y++) {
                    cursor.set(x + dx, y, z + dz);
                    if (!level.getBlockState(cursor).isAir()) {
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    /**
     * Places a chest tagged with its owner and a Returner marker, empties it, and fills it from
     * one of three loot tables (arch, advanced, plain). Each roll is independent and places its
     * item in the slot counter's current position.
     */
    private static void placeOwnedChest(ServerLevel level, UUID owner, BlockPos pos,
            boolean advanced, boolean arch) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 2);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }
        blockEntity.getPersistentData().putUUID("JeremisReturnerOwner", owner);
        blockEntity.getPersistentData().putBoolean("JeremisReturnerChest", true);
        blockEntity.setChanged();
        if (!(blockEntity instanceof Container container)) {
            return;
        }
        container.clearContent();
        // Seeded from position and owner so each chest's loot is deterministic.
        RandomSource random = RandomSource.create(pos.asLong() ^ owner.getMostSignificantBits()
                ^ Long.rotateLeft(owner.getLeastSignificantBits(), 17));
        int slot = 0;
        if (arch) {
            if (random.nextFloat() < 0.45F) {
                // Arch chests may hold one or two instruction books of each kind.
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1 + random.nextInt(2), random));
            }
            if (random.nextFloat() < 0.35F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1 + random.nextInt(2), random));
            }
            if (random.nextFloat() < 0.035F) {
                container.setItem(slot++, new ItemStack(Items.NETHER_STAR));
            }
            if (random.nextFloat() < 0.22F) {
                container.setItem(slot++, new ItemStack(Items.NETHERITE_INGOT));
            }
            if (random.nextFloat() < 0.70F) {
                container.setItem(slot++, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get(), 2 + random.nextInt(3)));
            }
            if (random.nextFloat() < 0.55F) {
                container.setItem(slot, new ItemStack(Items.CRYING_OBSIDIAN, 1 + random.nextInt(3)));
            }
        } else if (advanced) {
            if (random.nextFloat() < 0.22F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1, random));
            }
            if (random.nextFloat() < 0.18F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1, random));
            }
            if (random.nextFloat() < 0.10F) {
                container.setItem(slot++, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()));
            }
            if (random.nextFloat() < 0.20F) {
                container.setItem(slot++, new ItemStack(Items.DIAMOND, 1 + random.nextInt(3)));
            }
            if (random.nextFloat() < 0.05F) {
                container.setItem(slot++, new ItemStack(Items.NETHERITE_SCRAP));
            }
            if (random.nextFloat() < 0.35F) {
                container.setItem(slot, new ItemStack(Items.GOLDEN_APPLE));
            }
        } else {
            if (random.nextFloat() < 0.12F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1, random));
            }
            if (random.nextFloat() < 0.06F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1, random));
            }
            if (random.nextFloat() < 0.48F) {
                container.setItem(slot++, new ItemStack(Items.COOKED_BEEF, 3 + random.nextInt(8)));
            }
            if (random.nextFloat() < 0.20F) {
                // Half the time a sword, otherwise one of four armour pieces at equal odds. An id
                // missing from the registry falls back to an iron sword.
                String s = random.nextBoolean() ? "low_magisteel_sword" : switch (random.nextInt(4)) {
                    case 0 -> "low_magisteel_helmet";
                    case 1 -> "low_magisteel_chestplate";
                    case 2 -> "low_magisteel_leggings";
                    default -> "low_magisteel_boots";
                };
                Item equipment = registeredItem(s);
                container.setItem(slot++, new ItemStack(equipment == Items.AIR ? Items.IRON_SWORD : equipment));
            }
            if (random.nextFloat() < 0.30F) {
                container.setItem(slot, new ItemStack(Items.AMETHYST_SHARD, 1 + random.nextInt(5)));
            }
        }
        // A 0.5% relic roll applies to every tier, using one of two Tensura items only when it is
        // registered.
        if (slot < container.getContainerSize() && random.nextFloat() < 0.005F) {
            Item relic = registeredItem(random.nextBoolean() ? "dead_end_rainbow" : "moonlight");
            if (relic != Items.AIR) {
                container.setItem(slot, new ItemStack(relic));
            }
        }
        blockEntity.setChanged();
    }

    /**
     * Looks up a Tensura item by path and returns air when it is not registered, which callers
     * check for.
     */
    private static Item registeredItem(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
    }

    /**
     * The count is floored at 1, and the book is pinned to one ability from its kind's pool.
     */
    private static ItemStack instructionBook(ReturnerInstructionItem.Kind kind, int count, RandomSource random) {
        ItemStack stack = new ItemStack(kind == ReturnerInstructionItem.Kind.MAGIC
                ? ModItems.RETURNER_MAGIC_BOOK.get()
                : ModItems.RETURNER_BATTLEWILL_MANUAL.get(), Math.max(1, count));
        return assignInstruction(stack, kind, random);
    }

    /**
     * Pins one randomly chosen configured ability into the book's custom data and names the book
     * after it. With no valid configured ids, the stack stays unpinned, and useInstructionBook
     * then uses the whole pool.
     */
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

    /**
     * True (deny) only for a Returner chest in the Returner world whose recorded owner differs
     * from the player; chests without an owner record are not blocked.
     */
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

    /**
     * Any bed in the Returner world is intercepted, with a message, whatever its position.
     */
    public static boolean suppressBedExplosion(ServerPlayer player, BlockPos pos) {
        if (isReturnerWorld(player.level()) && player.level().getBlockState(pos).is(BlockTags.BEDS)) {
            player.sendSystemMessage(Component.literal("Beds neither explode nor set a respawn point in the Returner world.")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        return false;
    }



    /**
     * Skips a defeated general, and one whose tagged entity already stands within 16 blocks.
     * Otherwise it creates an Arch Demon, marks it with the general's name, places it at the keep
     * centre and sets it targeting the owner.
     */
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

    /**
     * All five prerequisites must hold: established, a peak of 100,000 EP, a Greater Demon kill,
     * the library found and all three generals defeated.
     */
    private static boolean campaignPrerequisitesComplete(ReturnerData data) {
        return data.tag().getBoolean("Established")
                && data.peakEp() >= 100000.0
                && data.killed("GREATER") > 0
                && data.tag().getBoolean("LibraryDiscovered")
                && data.generalsDefeated() >= 3;
    }

    /**
     * Opens the citadel only during an active, unfinished campaign once every prerequisite holds;
     * it is called each campaign second and right after the third general falls.
     */
    private static void tryOpenCitadel(ServerPlayer player, ReturnerData data) {
        if (player != null && data.activeCampaign() && !data.bossDefeated() && campaignPrerequisitesComplete(data)) {
            openCitadel(player, data);
        }
    }

    /**
     * Can be repeated. It sets CitadelOpen, loads the arena chunks, builds the citadel if it never
     * was, clears the gate and asks for the Demon Lord. The message is sent only on the call that
     * first sets the flag.
     */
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

    /**
     * getChunkAt on the four corners 18 blocks out loads them, so the citadel and its gate can be
     * edited even when the player is far away.
     */
    private static void ensureFinalArenaLoaded(ServerLevel world, int x, int z) {
        world.getChunkAt(new BlockPos(x - 18, 65, z - 18));
        world.getChunkAt(new BlockPos(x + 18, 65, z - 18));
        world.getChunkAt(new BlockPos(x - 18, 65, z + 18));
        world.getChunkAt(new BlockPos(x + 18, 65, z + 18));
    }

    /**
     * Cuts a five-wide, six-high gate in the north wall (centre z − 15), skipping any position in
     * an unloaded chunk.
     */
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

    /**
     * Returns the owner's single Demon Lord, creating one only when needed. With a stored UUID it
     * returns the live boss (sweeping for duplicates when due) or, if none is loaded, reconciles
     * on schedule and returns null without spawning. Without a UUID it adopts any loaded owned
     * boss, then respects the spawned flag and a 40-tick pending window before creating one at the
     * cell centre.
     */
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
        // The pending window stops a second spawn during the next 40 ticks while this one is in
        // flight.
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
        // Boss strength scales with the player's peak EP, at least 100,000.
        boss.configure(player, Math.max(100_000.0, data.peakEp()));
        boss.moveTo(data.cellX() + 0.5, 65.0, data.cellZ() + 0.5, 180.0F, 0.0F);
        // On any failure the pending and reconcile markers are cleared, so a later call can try
        // again.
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

    /**
     * Finds every live owned Demon Lord in the cell (radius at least 96), keeps the stored one or
     * else the one nearest the centre, discards the rest, and records the kept one. Returns null
     * when none is loaded.
     */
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
                                // Squared horizontal distance to the centre; Y is ignored.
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

    /**
     * Owned when the entity's own owner or its persistent owner marker matches the player; null
     * inputs are never owned.
     */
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

    /**
     * The target population is the configured cap clamped into 24..72. Up to three new mobs per
     * pass fill the gap: one in five is wildlife, the rest roll a tier by configured weights.
     * Example: weights 6, 3, 1 give rolls 0–5 lower, 6–8 greater and 9 arch.
     */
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
        int perPass = Math.min(MAX_AMBIENT_SPAWNS_PER_PASS, missing);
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
        // The cached count rises by what was spawned, so the next pass does not overshoot before
        // tickNearbyReturnerMobs recounts.
        if (spawnedDemons > 0) {
            NEARBY_POPULATION.put(player.getUUID(), active + spawnedDemons);
        }
    }

    /**
     * Counts live legitimate mobs of this owner within 144 blocks horizontally and 96 vertically,
     * leaving out the Demon Lord.
     */
    private static int countNearbyPopulation(ServerLevel world, ServerPlayer player) {
        AABB nearby = player.getBoundingBox().inflate(144.0, 96.0, 144.0);
        return world.getEntitiesOfClass(LivingEntity.class, nearby,
                entity -> entity.isAlive() && !(entity instanceof DemonLordEntity)
                        && entity.getPersistentData().getBoolean("JeremisReturnerLegitimate") && owns(entity, player.getUUID())).size();
    }

    /**
     * Random placement uses a ring around the owner (32–104 for lower, 44–116 greater, 52–128
     * arch), clamped to the cell minus 8 blocks; safeSpawn then finds standing room. Mobs within
     * 64 blocks (4,096 = 64²) target the owner.
     */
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
            // Example: cell radius 256 gives a limit of 248, so a point 300 east of the centre is
            // pulled back to 248.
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

    /**
     * Three direwolves in a row east of the camp and three hell moths west of it, each at a fixed
     * offset.
     */
    private static void spawnCampWildlife(ServerLevel world, ServerPlayer owner, ReturnerData data, int x, int z) {
        for (int i = 0; i < 3; i++) {
            spawnWildlife(world, owner, data, "direwolf", new Vec3(x + 8 + i * 2, 65.0, z + 6));
            spawnWildlife(world, owner, data, "hell_moth", new Vec3(x - 8 - i * 2, 65.0, z - 6));
        }
    }

    /**
     * Creates a Tensura creature by id path, returning null when the type is not registered. It is
     * stamped as a legitimate WILDLIFE mob of the owner before joining the world, so
     * blockForeignMobSpawn lets it through.
     */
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
            // The random distance is 28 to 111 blocks from the owner.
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

    /**
     * Tries the requested column, then five random columns within 16 blocks. In each loaded column
     * it starts from the surface height, kept within ±12 of the requested Y, and scans ±18 around
     * it for two air blocks over a solid one where the entity does not collide. Returns null when
     * nothing fits.
     */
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
            // Example: requested Y 65 with surface 90 gives follow 77 and a scan range of 59 to
            // 95.
            int follow = Math.max(requestedY - 12, Math.min(requestedY + 12, heightmapY));
            int minY = Math.max(world.getMinBuildHeight() + 2, follow - 18);
            int maxY = Math.min(world.getMaxBuildHeight() - 3, follow + 18);
            // Search outward from the start height, alternating above and below.
            for (int offset = 0; offset <= maxY - minY; offset++) {
                // Offsets 0, 1, 2, 3, 4 visit follow, −1, +1, −2, +2.
                int y = (offset & 1) == 0 ? follow + offset / 2 : follow - (offset + 1) / 2;
                if (y < minY || y > maxY) {
                    continue;
                }
                BlockPos feet = new BlockPos(x, y, z);
                if (!world.getBlockState(feet).isAir() || !world.getBlockState(feet.above()).isAir()
                        || world.getBlockState(feet.below()).isAir()) {
                    continue;
                }
                // The entity is moved here only to test collision at the candidate; the caller
                // moves it again to the returned position.
                entity.moveTo(x + 0.5, y, z + 0.5);
                if (world.noCollision(entity)) {
                    return new Vec3(x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }

    /**
     * Toggles the action-bar tracker. Choosing the tracked general again turns it off, and
     * choosing another replaces it.
     */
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

    /**
     * Once a second shows the distance and compass offsets to the tracked general, with negative
     * dz as north and negative dx as west. Example: a general 300 east and 400 north of the player
     * shows 500m • N400 E300.
     */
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

    /**
     * Uses the same offsets as the keeps in tickLazyCampaignStructures; any name other than
     * Silence or Chains maps to Ash.
     */
    private static BlockPos generalPoint(ReturnerData data, String general) {
        return switch (general) {
            case "Silence" -> new BlockPos(
                    data.cellX() - 360, 65, data.cellZ() + 120);
            case "Chains" -> new BlockPos(
                    data.cellX() + 80, 65, data.cellZ() - 380);
            default -> new BlockPos(data.cellX() + 300, 65, data.cellZ() + 250);
        };
    }

    /**
     * Returns null when the created entity is missing or not living.
     */
    private static LivingEntity createNative(ServerLevel level, DemonTier tier) {
        Object entity = switch (tier) {
            case LOWER -> MonsterEntityTypes.LESSER_DAEMON.get().create(level);
            case GREATER -> MonsterEntityTypes.GREATER_DAEMON.get().create(level);
            case ARCH -> MonsterEntityTypes.ARCH_DAEMON.get().create(level);
        };
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Sets tier stats and ownership markers. EP is random within the tier's range (lower 15k–40k,
     * greater 150k–350k, arch 750k–1.5M). The energy setup is best-effort: an entity whose
     * existence storage throws keeps only its attributes and markers.
     */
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
        // Health is set after the maximum-health attribute, so the mob starts at full.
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

    /**
     * Adds demons near the boss at offsets up to ±8 (lower) or ±10 (greater), only while the
     * campaign is active and the boss and owner share a level.
     */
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

    /**
     * Spawns one Arch Demon near the boss under the same conditions, then tags and renames it as a
     * shade.
     */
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

    /**
     * Gives the owner's mobs within 100 blocks of the boss 45 ticks of strength, speed and
     * regeneration and points them at the owner.
     */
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

    /**
     * Discards owned mobs near the boss, except the boss itself and any general.
     */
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

    /**
     * Damages the player's own ownable entities near the boss by 10% of their maximum health, at
     * least 1.
     */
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

    /**
     * Copies one random vault-legal learned ability of the owner to the boss and tags the copy.
     * Returns its display name, or "none" when nothing could be copied.
     */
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

    /**
     * A player within one block of the border, or beyond it, is put back two blocks inside on that
     * axis, at y at least 65. Example: radius 256 and dx 300 give x = centre + 254.
     */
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

    /**
     * Rebuilds bedrock wall strips on whichever of the four border lines the player is within 48
     * blocks of; near a corner, two strips are built.
     */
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

    /**
     * Builds a three-thick, 41-long bedrock strip spanning ±24 in Y around the player on a fixed
     * border coordinate. Segments of 32 along the wall and 32 in Y are cached per owner, and the
     * cache is emptied once it exceeds 512 entries.
     */
    private static void buildWallStrip(
            ServerLevel level, UUID owner, int fixed, int around, int aroundY, boolean xFixed) {
        // floorDiv keeps negative coordinates in their own segment: around −5 gives segment −1,
        // not 0.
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

    /**
     * Once a second, for each owned live mob within 144 by 96 blocks: counts it unless it is the
     * Demon Lord, holds passive mobs, clears targets that are the Demon Lord or another owned mob,
     * aims mobs within 64 blocks and drops them beyond 88. General auras then apply: Ash ignites
     * every three seconds within 40, Silence within 28, and Chains within 32 slows and sets the
     * chained timer.
     */
    private static void tickNearbyReturnerMobs(
            ServerLevel level, ServerPlayer owner, ReturnerData data) {
        AABB area = owner.getBoundingBox().inflate(144, 96, 144);
        long now = level.getGameTime();
        int population = 0;
        double aggroSq = ACTIVE_AGGRO_RADIUS * ACTIVE_AGGRO_RADIUS;
        double deaggroSq = ACTIVE_DEAGGRO_RADIUS * ACTIVE_DEAGGRO_RADIUS;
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
            if (authority.equals("Ash") && owner.tickCount % 60 == 0 && distance <= 40 * 40) {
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
        // Replaces the cached population with this exact count.
        NEARBY_POPULATION.put(owner.getUUID(), population);
    }

    /**
     * Every second gives resistance and regeneration and sets the four attribute modifiers from
     * config as (multiplier − 1) total multipliers. With the owner's Demon Lord alive within 100
     * blocks, resistance drops to amplifier 0, and regeneration is removed once the boss is at or
     * below 30% health.
     */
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
        // A total multiplier of −1 scales magicule regeneration by zero while the suppression
        // timer runs.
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

    /**
     * Leaves an existing modifier alone when its amount is within 0.0001 of the new one; otherwise
     * replaces it. ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so 0.5 means
     * ×1.5.
     */
    private static void applyModifier(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount
    ) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001D) {
            return;
        }

        if (existing != null) {
            instance.removeModifier(id);
        }

        instance.addOrReplacePermanentModifier(new AttributeModifier(
                id,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    private static void resetExistence(ServerPlayer player) {
        resetExistence(player, 1000.0D);
    }

    /**
     * Sets base max EP and EP to the reset value (negative becomes zero), zeroes gained EP,
     * magicules and aura, refills spiritual health, and removes poison and insanity.
     */
    private static void resetExistence(ServerPlayer player, double resetEp) {
        double ep = Math.max(0.0D, resetEp);
        try {
            EnergyHelper.setBaseMaxEP(player, ep);
        } catch (RuntimeException ignored) {
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setEP(ep);
        existence.setGainedEP(0.0D);
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();

        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
    }

    /**
     * Ids are collected first and forgotten afterwards, so the learned list is not changed while
     * it is being iterated.
     */
    private static void removeAllAbilitiesExceptReturner(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && !id.equals(ModSkills.RETURNER.get().getRegistryName())) {
                remove.add(id);
            }
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Returner campaign reset"));
        }
        storage.markDirty();
    }

    /**
     * Like the method above, but also keeps the divine gift, ids allowed by an AllowLearned_ flag,
     * and anything learned from instruction books.
     */
    private static void removeAllAbilitiesExceptReturnerAndGift(ServerPlayer player, ReturnerData data) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        String gift = data.tag().getString("DivineGift");
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null
                    && !id.equals(ModSkills.RETURNER.get().getRegistryName())
                    && !id.toString().equals(gift)
                    && !data.tag().getBoolean("AllowLearned_" + id)
                    && !learned.getOrCreateTag().getBoolean("JeremisReturnerBookLearned")) {
                remove.add(id);
            }
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Returner protection"));
        }
        storage.markDirty();
    }

    /**
     * Full release. It sets a 40-tick reset guard, sends the player home from the Returner world,
     * drops caches, modifiers and the three campaign effects, deletes every key in the
     * ReturnerData tag, sets phase NONE and optionally forgets the skill. The teleport comes
     * before the wipe because it reads the stored original position.
     */
    private static void abandonReturner(ServerPlayer player, ReturnerData data, boolean removeSkill, String message) {
        if (player == null || data == null) {
            return;
        }

        long now = player.level().getGameTime();
        player.getPersistentData().putLong("JeremisReturnerResetReleaseGuardUntil", now + 40L);

        if (isReturnerWorld(player.level())) {
            teleportToOriginal(player, data);
        }

        clearRuntimeCaches(player.getUUID());
        removeBlessingModifiers(player);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        player.removeEffect(MobEffects.REGENERATION);

        // The keys are copied first, so removing them does not disturb the iteration.
        for (String key : new ArrayList<>(data.tag().getAllKeys())) {
            data.tag().remove(key);
        }
        data.phase(ReturnerData.Phase.NONE);
        data.save();

        if (removeSkill) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage.getSkill(ModSkills.RETURNER.get()).isPresent()) {
                storage.forgetSkill(
                        ModSkills.RETURNER.get().getRegistryName(),
                        Component.literal("Character reset released Returner")
                );
                storage.markDirty();
            }
        }
        if (message != null && !message.isBlank()) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Falls back to the peak EP when the recorded value is missing, zero, negative or not finite;
     * the result is never negative.
     */
    private static double demonLordDefeatEp(ReturnerData data) {
        double recorded = data.tag().getDouble("DemonLordDefeatEP");
        if (!Double.isFinite(recorded) || recorded <= 0.0D) {
            recorded = data.peakEp();
        }
        return Math.max(0.0D, recorded);
    }

    /**
     * Lowers both max EP and stored EP to the cap and never raises them. A cap of zero skips the
     * clamp entirely.
     */
    private static void clampEpToDemonLordDefeat(ServerPlayer player, ReturnerData data) {
        double cap = demonLordDefeatEp(data);
        if (cap <= 0.0D) {
            return;
        }
        try {
            double maximum = Math.min(Math.max(0.0D, EnergyHelper.getMaxEP(player)), cap);
            EnergyHelper.setBaseMaxEP(player, maximum);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setEP(Math.min(cap, existence.getEP()));
            existence.markDirty();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Grants Red Fire Cannon only when the skill is enabled and the player lacks it, with a
     * message.
     */
    private static void ensureRedFireCannonLearned(ServerPlayer player) {
        if (!FeatureConfig.skillEnabled(ModSkills.RED_FIRE_CANNON.get())) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.RED_FIRE_CANNON.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.RED_FIRE_CANNON.get(), Component.literal("Returner post-return grant"));
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Red Fire Cannon awakened after your Return.").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * initializeBrokenSeals runs even when the skill was already owned.
     */
    private static void ensureDisasterOfQuestionsLearned(ServerPlayer player, int initialSeals) {
        if (!FeatureConfig.skillEnabled(ModSkills.DISASTER_OF_QUESTIONS.get())) {
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.DISASTER_OF_QUESTIONS.get(), Component.literal("Twenty Returnee Seals broken"));
            storage.markDirty();
        }
        storage.getSkill(ModSkills.DISASTER_OF_QUESTIONS.get())
                .ifPresent(instance -> DisasterOfQuestionsSkill.initializeBrokenSeals(instance, player, initialSeals));
    }

    /**
     * Grants Returner for free only when it is missing.
     */
    private static void ensureReturnerLearned(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.RETURNER.get()).isEmpty()) {
            learnSkillFree(player, storage, ModSkills.RETURNER.get(), Component.literal("Returner campaign grant"));
            storage.markDirty();
        }
    }

    /**
     * Grants an ability without charging its learning cost.
     */
    private static boolean learnSkillFree(LivingEntity owner, SkillStorage storage, ManasSkill skill, MutableComponent reason) {
        // A null owner, storage or skill returns false without learning.
        if (owner == null || storage == null || skill == null) {
            return false;
        }
        return learnSkillFree(owner, storage, skill.createDefaultInstance(), reason);
    }

    private static boolean learnSkillFree(LivingEntity owner, SkillStorage storage, ManasSkillInstance instance, MutableComponent reason) {
        if (owner == null || storage == null || instance == null || reason == null) {
            return false;
        }
        // A temporary "NoMagiculeCost" tag and the instabuild flag waive the cost while learning.
        if (!Double.isFinite(instance.getMastery()) || instance.getMastery() < 0.0D) {
            return false;
        }
        // The flag is removed again after learning; if it was the tag's only entry, the tag is set
        // back to null.
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        boolean previousInfiniteMaterials = false;
        boolean playerBypass = owner instanceof ServerPlayer;
        // instabuild is restored in finally, so it reverts even when learnSkill throws.
        if (owner instanceof ServerPlayer player) {
            previousInfiniteMaterials = player.getAbilities().instabuild;
            player.getAbilities().instabuild = true;
        }
        boolean learned;
        try {
            learned = storage.learnSkill(instance, reason);
        } finally {
            if (playerBypass && owner instanceof ServerPlayer player) {
                player.getAbilities().instabuild = previousInfiniteMaterials;
            }
        }
        CompoundTag remaining = instance.getTag();
        if (remaining != null && remaining.contains("NoMagiculeCost")) {
            remaining.remove("NoMagiculeCost");
            if (remaining.isEmpty()) {
                instance.setTag(null);
            } else {
                instance.markDirty();
            }
        }
        return learned;
    }

    /**
     * Empty when the player does not own the Returner skill, which several callers treat as a
     * reason to release the state.
     */
    private static Optional<ManasSkillInstance> getReturner(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get());
    }

    /**
     * Free inside the player's own cell during the campaign, and free for non-positive amounts or
     * creative. Otherwise it fails with a message when MP is short, and subtracts the amount when
     * it is not.
     */
    private static boolean consumeMagicules(ServerPlayer player, double amount) {
        ReturnerData returner = ReturnerData.get(player);
        if (returner.activeCampaign() && isInOwnCell(player, returner)) {
            return true;
        }
        if (amount <= 0.0D || player.getAbilities().instabuild) {
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < amount) {
            return fail(player, "Returner requires " + format(amount) + " MP.");
        }
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    /**
     * Uses the saved dimension unless it is missing or is the Returner world itself, in which case
     * the overworld is used. Missing coordinates fall back to that level's spawn, and yaw and
     * pitch read as zero when absent.
     */
    private static void teleportToOriginal(ServerPlayer player, ReturnerData data) {
        ResourceLocation id = ResourceLocation.tryParse(data.tag().getString("OriginalDimension"));
        ServerLevel level = id == null
                ? null
                : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null || isReturnerWorld(level)) {
            level = player.getServer().overworld();
        }

        double x = data.tag().contains("OriginalX")
                ? data.tag().getDouble("OriginalX")
                : level.getSharedSpawnPos().getX() + 0.5D;
        double y = data.tag().contains("OriginalY")
                ? data.tag().getDouble("OriginalY")
                : level.getSharedSpawnPos().getY() + 1.0D;
        double z = data.tag().contains("OriginalZ")
                ? data.tag().getDouble("OriginalZ")
                : level.getSharedSpawnPos().getZ() + 0.5D;
        player.teleportTo(level, x, y, z, Set.of(),
                data.tag().getFloat("OriginalYaw"), data.tag().getFloat("OriginalPitch"));
    }

    /**
     * True for blocks on, or one block either side of, a border line, matching the three-thick
     * wall that buildWallStrip places. Example: radius 256 protects x offsets 255 to 257 while the
     * z offset is at most 257.
     */
    public static boolean isProtectedBoundaryBlock(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !ReturnerConfig.physicalBoundaryEnabled() || !isReturnerWorld(player.level())) {
            return false;
        }
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) {
            return false;
        }

        int radius = ReturnerConfig.cellRadius();
        int dx = Math.abs(pos.getX() - data.cellX());
        int dz = Math.abs(pos.getZ() - data.cellZ());
        boolean verticalEdge = Math.abs(dx - radius) <= 1 && dz <= radius + 1;
        boolean horizontalEdge = Math.abs(dz - radius) <= 1 && dx <= radius + 1;
        return verticalEdge || horizontalEdge;
    }

    /**
     * Always reports the cell centre at y 65, where the citadel stands; clicking the coordinates
     * suggests a /tp command.
     */
    public static int locateDemonLord(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) {
            player.sendSystemMessage(Component.literal("You do not have an active Returner Otherworld to locate.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        int x = data.cellX();
        int y = 65;
        int z = data.cellZ();
        long distance = Math.round(Math.sqrt(
                Math.pow(player.getX() - x, 2.0D) + Math.pow(player.getZ() - z, 2.0D)));
        Component coordinates = Component.literal("[" + x + ", " + y + ", " + z + "]")
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + x + " " + y + " " + z)));
        player.sendSystemMessage(Component.literal("The Demon Lord's citadel is at ")
                .append(coordinates)
                .append(Component.literal(" (" + distance + " blocks away).")));
        return 1;
    }

    public static boolean isReturnerWorld(Level level) {
        return level != null && level.dimension().equals(RETURNER_WORLD);
    }

    public static boolean sponsorBenefitsSuspended(ServerPlayer player) {
        return player != null && ReturnerData.get(player).tag().getBoolean("SponsorSuspended");
    }

    /**
     * Access is granted when config allows other players, when inside one's own cell during the
     * campaign, or to an administrator inside the recorded cell.
     */
    private static boolean hasWorldAccess(ServerPlayer player, ReturnerData ownData) {
        if (ReturnerConfig.otherPlayersAllowed()) {
            return true;
        }
        if (ownData.activeCampaign() && isInOwnCell(player, ownData)) {
            return true;
        }

        CompoundTag root = player.getPersistentData();
        if (!root.hasUUID("JeremisReturnerAdminCellOwner")) {
            return false;
        }

        int radius = ReturnerConfig.cellRadius();
        return Math.abs(player.getX() - root.getInt("JeremisReturnerAdminCellX")) <= radius
                && Math.abs(player.getZ() - root.getInt("JeremisReturnerAdminCellZ")) <= radius;
    }

    /**
     * Square bounds, inclusive: |dx| and |dz| may each reach the radius.
     */
    private static boolean isInOwnCell(ServerPlayer player, ReturnerData data) {
        if (!isReturnerWorld(player.level())) {
            return false;
        }
        int radius = ReturnerConfig.cellRadius();
        return Math.abs(player.getX() - data.cellX()) <= radius
                && Math.abs(player.getZ() - data.cellZ()) <= radius;
    }

    /**
     * True only when the persistent owner marker is present and equals the given UUID.
     */
    private static boolean owns(Entity entity, UUID owner) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID("JeremisReturnerOwner") && owner.equals(tag.getUUID("JeremisReturnerOwner"));
    }

    /**
     * Entities without a readable existence count as zero EP.
     */
    private static double safeEp(LivingEntity entity) {
        try {
            return Math.max(0.0D, TensuraStorages.getExistenceFrom(entity).getEP());
        } catch (RuntimeException ignored) {
            return 0.0D;
        }
    }

    /**
     * Uniform value from minimum up to, but not including, maximum.
     */
    private static double random(ServerPlayer player, double minimum, double maximum) {
        return minimum + player.getRandom().nextDouble() * (maximum - minimum);
    }

    /**
     * Entities without the attribute are left unchanged.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Matches on the path only, ignoring the namespace; null counts as illegal. The substring
     * checks catch any path containing god_, administrator, world_exclusive, sponsor_exclusive or
     * singular.
     */
    private static boolean isIllegalVaultAbility(ResourceLocation id) {
        if (id == null) {
            return true;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.equals("returner")
                || path.equals("regressor")
                || path.equals("the_oldest_dream")
                || path.equals("return_by_death")
                || path.equals("dawn_of_creation")
                || path.equals("one_for_all")
                || path.startsWith("stigma_")
                || path.contains("god_")
                || path.contains("administrator")
                || path.contains("world_exclusive")
                || path.contains("sponsor_exclusive")
                || path.contains("singular");
    }

    /**
     * The first match wins, in the order magic, battlewill, resistance; a path containing both
     * flame and resistance is Sealed Magic.
     */
    private static String sealedCategory(ManasSkillInstance saved) {
        ResourceLocation id = saved.getSkillId();
        if (id == null) {
            return "Stored ability";
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("magic") || path.contains("spell") || path.contains("flame")) {
            return "Sealed Magic";
        }
        if (path.contains("battlewill") || path.contains("haki") || path.contains("aura")
                || path.contains("intent") || path.contains("coating")) {
            return "Sealed Battlewill";
        }
        if (path.contains("resistance") || path.contains("nullification")) {
            return "Sealed Resistance";
        }
        return "Sealed Skill";
    }

    private static String check(boolean value) {
        return value ? "Complete" : "Incomplete";
    }

    /**
     * Example: SEALED_RETURNER becomes "Sealed returner".
     */
    private static String pretty(String value) {
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Examples: 1,234,567 gives 1.23M, 45,600 gives 45.6k, and 999 gives 999.
     */
    private static String format(double value) {
        if (value >= 1_000_000.0D) {
            return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0D);
        }
        if (value >= 1_000.0D) {
            return String.format(Locale.ROOT, "%.1fk", value / 1_000.0D);
        }
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * Always returns false, so callers can write return fail(...) in one step.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }
}
