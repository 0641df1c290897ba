/*
 * Runs a one-player combat trial in which a shrunken, heavily buffed NPC preset fights the player
 * who started it, with an ELECTRIFICATION skill grant as the reward. startAdmin spawns the NPC and
 * records a PERSONAL scenario; the link between the two lives in persistent-data UUID tags: the
 * player holds the NPC and scenario ids, and the NPC holds the student id. tick and the damage and
 * death event handlers watch health and spiritual-health thresholds and turn them into complete or
 * failTraining. Both first check ownsTrial, then update the stored scenario, discard the NPC and
 * clear the player's tags, so later calls for the same trial do nothing.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ElectrificationTrainingManager {
    /**
     * Story id written as the scenario's penalty id and checked by applyBeatenByDwarfPenalty; it
     * lives in the namespace that id() builds.
     */
    public static final ResourceLocation BEATEN_BY_A_DWARF = id("beaten_by_a_dwarf");
    private static final ResourceLocation MOONLIGHT = ResourceLocation.fromNamespaceAndPath("tensura", "moonlight");
    /**
     * Player-side key holding the spawned NPC's UUID; its presence marks an active trial, and
     * ownsTrial compares it with the NPC.
     */
    private static final String TAG_ENTITY = "JeremisElectrificationTrainingEntity";
    /**
     * Player-side key holding the scenario UUID that finishScenario looks up in the stored list.
     */
    private static final String TAG_SCENARIO = "JeremisElectrificationTrainingScenario";
    /**
     * NPC-side key holding the student's UUID, which lets the damage and death handlers find the
     * player from the NPC alone.
     */
    private static final String TAG_STUDENT = "JeremisKyrgiosStudent";

    private ElectrificationTrainingManager() { }

    /**
     * Needs permission level 2 on the source; returns 1 when a trial is started or resumed and 0
     * on any refusal.
     */
    public static int startAdmin(CommandSourceStack source, ServerPlayer target) {
        if (source == null || !source.hasPermission(2) || target == null) return 0;
        return startInternal(target);
    }

    /**
     * The checks run in order (paid service, scenario rules, config, skill already owned), and the
     * first one that fails stops the start; fail returns 0, so each refusal is a single line.
     */
    private static int startInternal(ServerPlayer player) {
        if (player == null || !PaidServiceManager.requireActive(player, "Electrification training")) return 0;
        if (!ScenarioRules.requireEnabled(player)) return 0;
        if (!FeatureConfig.electrificationTrainingEnabled()) return fail(player, "Kyrgios's Electrification training is disabled by server config.");
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ELECTRIFICATION.get()).isPresent()) {
            return fail(player, "You already possess Electrification.");
        }
        // A trial already on record is resumed when its NPC still lives: the NPC is pulled 3
        // blocks from the player and the inbox reopens. A dead or missing NPC only clears the
        // stale tags, and a fresh trial follows.
        if (player.getPersistentData().hasUUID(TAG_ENTITY)) {
            Entity existing = findEntity(player.getServer(), player.getPersistentData().getUUID(TAG_ENTITY));
            if (existing instanceof NpcIncarnationEntity npc && npc.isAlive()) {
                npc.teleportTo(player.getX() + 3.0D, player.getY(), player.getZ() + 3.0D);
                npc.setTarget(player);
                player.sendSystemMessage(Component.literal("Energy Training is already active.").withStyle(ChatFormatting.YELLOW));
                ScenarioTensuraMenus.openInbox(player);
                return 1;
            }
            clearMarkers(player);
        }
        ServerLevel level = player.serverLevel();
        // The id is made before the NPC so that the preset and the Scenario below share the same
        // scenario id.
        UUID scenarioId = UUID.randomUUID();
        NpcIncarnationEntity kyrgios = ModEntities.NPC_INCARNATION.get().create(level);
        if (kyrgios == null) return fail(player, "Kyrgios could not enter this world.");
        kyrgios.applyPreset(NpcIncarnationData.CustomPreset.KYRGIOS, WorldScenarioManager.Grade.S,
                NpcIncarnationData.ScenarioScope.PERSONAL, scenarioId);
        // The student tag is written before spawning, so the event handlers can resolve the owner
        // from the very first hit.
        kyrgios.getPersistentData().putUUID(TAG_STUDENT, player.getUUID());
        kyrgios.setPersistenceRequired();
        // Placed 4 blocks out on both x and z, turned by 180 degrees from the player's yaw.
        kyrgios.moveTo(player.getX() + 4.0D, player.getY(), player.getZ() + 4.0D, player.getYRot() + 180.0F, 0.0F);
        equipMoonlight(kyrgios);
        // When the add fails, the method returns before any scenario or player tag is written, so
        // no trial is left half-recorded.
        if (!level.addFreshEntity(kyrgios)) return fail(player, "Kyrgios could not find a safe training position.");
        // Stats and skills are applied only once the entity is in the level.
        initializeKyrgios(kyrgios, player);
        NpcIncarnationManager.track(kyrgios);

        Scenario scenario = new Scenario();
        scenario.id = scenarioId;
        scenario.incarnation = player.getUUID();
        scenario.sponsorSnapshot = "Kyrgios Rodgraim";
        scenario.rankSnapshot = "S-Grade Scenario";
        scenario.type = Scenario.Type.SKILL_TRIAL;
        scenario.objective = "defeat_kyrgios";
        scenario.target = "Reduce Kyrgios to 1,000 HP or 5,000 SHP";
        // amount 1.0 is the full goal; finishScenario later sets progress to 1.0 on completion and
        // 0.0 on failure or cancel.
        scenario.amount = 1.0D;
        scenario.progress = 0.0D;
        scenario.timeLimitTicks = 0L;
        scenario.createdGameTime = level.getGameTime();
        scenario.acceptedGameTime = scenario.createdGameTime;
        scenario.deadlineGameTime = 0L;
        scenario.difficulty = Scenario.Difficulty.S;
        scenario.status = Scenario.Status.ACTIVE;
        scenario.scope = Scenario.Scope.PERSONAL;
        scenario.rewardType = Scenario.RewardType.PERMANENT_ABILITY;
        scenario.rewardId = ModSkills.ELECTRIFICATION.get().getRegistryName().toString();
        scenario.penaltyType = Scenario.PenaltyType.DEBUFF;
        scenario.penaltyId = BEATEN_BY_A_DWARF.toString();
        scenario.trackedEntity = kyrgios.getUUID();
        scenario.customName = "energy_training";
        scenario.customTitle = "Sub Scenario – Energy Training";

        // The list is read, appended to and saved back whole. The player tags are written only
        // after that save, so ownsTrial cannot match until the scenario exists.
        List<Scenario> scenarios = ScenarioManager.scenarios(player);
        scenarios.add(scenario);
        ScenarioManager.save(player, scenarios);
        player.getPersistentData().putUUID(TAG_ENTITY, kyrgios.getUUID());
        player.getPersistentData().putUUID(TAG_SCENARIO, scenario.id);
        player.sendSystemMessage(Component.literal("Kyrgios Rodgraim: Survive my current, then prove you can conduct it.")
                .withStyle(ChatFormatting.AQUA));
        ScenarioTensuraMenus.queueScenarioOpen(player, scenario.shortId());
        return 1;
    }

    /**
     * Health and spiritual health are set to twice the completion thresholds checked in tick: 2000
     * HP against 1000, and 10,000 SHP against 5,000. The student therefore has to take away half
     * of either pool.
     */
    private static void initializeKyrgios(NpcIncarnationEntity kyrgios, ServerPlayer student) {
        setAttribute(kyrgios, Attributes.MAX_HEALTH, 2000.0D);
        setAttribute(kyrgios, Attributes.ATTACK_DAMAGE, 42.0D);
        setAttribute(kyrgios, Attributes.FOLLOW_RANGE, 96.0D);
        setAttribute(kyrgios, Attributes.SCALE, 0.25D);
        // Called after MAX_HEALTH is raised, because setHealth is capped at the current maximum.
        kyrgios.setHealth(2000.0F);
        // A RuntimeException from the energy storage is swallowed, and the spawn goes on with
        // whatever energy values the entity already has.
        try {
            EnergyHelper.setMaxMagicule(kyrgios, 2_000_000.0D);
            EnergyHelper.setMaxAura(kyrgios, 1_000_000.0D);
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(kyrgios);
            existence.setMagicule(2_000_000.0D);
            existence.setAura(1_000_000.0D);
            existence.setSpiritualHealth(10_000.0D);
            existence.markDirty();
        } catch (RuntimeException ignored) { }
        // Walks the whole skill registry and grants each id that
        // RegressorCommand.isResistanceAbility accepts.
        for (ResourceLocation skillId : SkillAPI.getSkillRegistry().getIds()) {
            if (RegressorCommand.isResistanceAbility(skillId)) kyrgios.grantScenarioSkill(skillId, "Kyrgios resistance");
        }
        // Electrification is granted, then toggled on at mastery 0 inside a guarded block; if the
        // instance is absent, the ifPresent body simply does nothing.
        kyrgios.grantScenarioSkill(ModSkills.ELECTRIFICATION.get().getRegistryName(), "Kyrgios training");
        try {
            SkillAPI.getSkillsFrom(kyrgios).getSkill(ModSkills.ELECTRIFICATION.get()).ifPresent(instance -> {
                instance.setMastery(0.0D);
                instance.onToggleOn(kyrgios);
                instance.setToggled(true);
                instance.markDirty();
            });
        } catch (RuntimeException ignored) { }
        kyrgios.setTarget(student);
    }

    /**
     * The weapon comes from the tensura namespace and is equipped only when that id is registered
     * and does not resolve to air.
     */
    private static void equipMoonlight(NpcIncarnationEntity kyrgios) {
        if (!BuiltInRegistries.ITEM.containsKey(MOONLIGHT)) return;
        Item item = BuiltInRegistries.ITEM.get(MOONLIGHT);
        if (item != Items.AIR) kyrgios.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
    }

    /**
     * Nothing happens without a server or an active paid service. If scenario rules are off, every
     * online player's trial is cancelled and its NPC discarded instead of being ticked.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !PaidServiceManager.isActive(server)) return;
        if (!ScenarioRules.enabled(server)) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) cancelDisabled(player, server);
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players that carry the entity tag take part; after complete or failTraining
            // clears it, the player is skipped from then on.
            if (!player.getPersistentData().hasUUID(TAG_ENTITY)) continue;
            Entity found = findEntity(server, player.getPersistentData().getUUID(TAG_ENTITY));
            // The NPC must be found in some level, be alive and still use the kyrgios preset;
            // otherwise the scenario is cancelled.
            if (!(found instanceof NpcIncarnationEntity kyrgios) || !kyrgios.isAlive()
                    || !"kyrgios".equals(kyrgios.customPresetId())) {
                cancelMissing(player);
                continue;
            }
            kyrgios.setTarget(player);
            // Compares squared distance with 128 squared, which is 16384, so no square root is
            // taken. The NPC is moved back next to the player when it is farther than 128 blocks
            // or in another level.
            if (kyrgios.level() != player.level() || kyrgios.distanceToSqr(player) > 128.0D * 128.0D) {
                kyrgios.teleportTo(player.getX() + 4.0D, player.getY(), player.getZ() + 4.0D);
            }
            io.github.manasmods.tensura.storage.ep.IExistence studentExistence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(player);
            // Failure is reached when the student is at or below 1 HP or 1 SHP, the same floor
            // that failTraining leaves them at.
            if (player.getHealth() <= 1.0F || studentExistence.getSpiritualHealth() <= 1.0D) {
                failTraining(player, kyrgios);
                continue;
            }
            double shp = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(kyrgios).getSpiritualHealth();
            // Completion at 1000 HP or 5000 SHP or below; for example, an NPC at 2000 HP and 4999
            // SHP completes even with full health.
            if (kyrgios.getHealth() <= 1000.0F || shp <= 5000.0D) complete(player, kyrgios);
        }
    }

    /**
     * Returns true only when it cancelled the event. DamageSource.getEntity is the entity that
     * caused the damage, so a projectile the student shot still counts as theirs, while sourceless
     * damage is cancelled. When the student is offline, getPlayer returns null and nothing is
     * blocked.
     */
    public static boolean blockOutsideInterference(LivingIncomingDamageEvent event) {
        if (event == null || event.getEntity().level().isClientSide()) return false;
        // Only the student may damage their Kyrgios while the student is online.
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer student = kyrgios.getServer() == null ? null
                    : kyrgios.getServer().getPlayerList().getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            if (student != null && event.getSource().getEntity() != student) {
                event.setCanceled(true);
                return true;
            }
        }
        return false;
    }

    /**
     * An event that is already cancelled, for example by blockOutsideInterference, is ignored.
     */
    public static boolean resolveIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getEntity().level().isClientSide()) return false;
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer student = kyrgios.getServer() == null ? null
                    : kyrgios.getServer().getPlayerList().getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            // A hit that would bring the NPC to 1000 HP or less is cancelled, health is pinned at
            // 1000, and the trial completes. Example: 1200 HP taking 250 would leave 950, so it
            // completes.
            if (student != null && kyrgios.getHealth() - event.getAmount() <= 1000.0F) {
                event.setCanceled(true);
                kyrgios.setHealth(1000.0F);
                complete(student, kyrgios);
                return true;
            }
        }
        // The second case covers a blow from the student's own NPC that would leave the student at
        // 0 or less, such as 6 HP taking 8. It is cancelled and becomes a failure instead of a
        // death.
        if (event.getEntity() instanceof ServerPlayer student
                && event.getSource().getEntity() instanceof NpcIncarnationEntity kyrgios
                && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)
                && kyrgios.getPersistentData().getUUID(TAG_STUDENT).equals(student.getUUID())
                && student.getHealth() - event.getAmount() <= 0.0F) {
            event.setCanceled(true);
            failTraining(student, kyrgios);
            return true;
        }
        return false;
    }

    /**
     * A tagged kyrgios-preset NPC never dies through this event: the death is cancelled whether or
     * not the student is online, and completion happens only when the student is online.
     */
    public static boolean handleDeath(LivingDeathEvent event) {
        if (event == null) return false;
        if (event.getEntity() instanceof NpcIncarnationEntity kyrgios && "kyrgios".equals(kyrgios.customPresetId())
                && kyrgios.getPersistentData().hasUUID(TAG_STUDENT)) {
            ServerPlayer student = kyrgios.getServer() == null ? null
                    : kyrgios.getServer().getPlayerList().getPlayer(kyrgios.getPersistentData().getUUID(TAG_STUDENT));
            if (student != null) complete(student, kyrgios);
            event.setCanceled(true);
            return true;
        }
        // A player killed by any kyrgios-preset NPC has the death cancelled; failTraining still
        // acts only when that NPC is the one linked to the player.
        if (event.getEntity() instanceof ServerPlayer student
                && event.getSource().getEntity() instanceof NpcIncarnationEntity kyrgios
                && "kyrgios".equals(kyrgios.customPresetId())) {
            failTraining(student, kyrgios);
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    /**
     * Returns true when it handled the hit itself. A hit is intercepted only when it would leave
     * the student at 1 SHP or below: with 30 SHP, a hit of 29 is clamped to 1 and fails the trial,
     * while a hit of 28 leaves 2 and passes through.
     */
    public static boolean interceptTrainingSpiritualDamage(LivingEntity attacker, LivingEntity target, double amount) {
        if (amount <= 0.0D || !(target instanceof ServerPlayer student)
                || !(attacker instanceof NpcIncarnationEntity kyrgios)
                || !"kyrgios".equals(kyrgios.customPresetId()) || !ownsTrial(student, kyrgios)) return false;
        io.github.manasmods.tensura.storage.ep.IExistence existence =
                io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(student);
        if (existence.getSpiritualHealth() - amount > 1.0D) return false;
        existence.setSpiritualHealth(1.0D);
        existence.markDirty();
        failTraining(student, kyrgios);
        return true;
    }

    /**
     * Multiplies damage by 1.5 when a different living attacker with a bounding-box height under
     * 1.0 hits a player who has completed the story; 10 damage becomes 15. Any other case returns
     * the amount unchanged.
     */
    public static float applyBeatenByDwarfPenalty(LivingEntity victim, Entity source, float amount) {
        if (!(victim instanceof ServerPlayer player) || !(source instanceof LivingEntity attacker)
                || attacker == victim || attacker.getBbHeight() >= 1.0F
                || !FeatureConfig.storiesEnabled() || !PaidServiceManager.isActive(player)) return amount;
        return PlayerStoryData.get(player).isCompleted(BEATEN_BY_A_DWARF) ? amount * 1.5F : amount;
    }

    private static void complete(ServerPlayer student, NpcIncarnationEntity kyrgios) {
        // The ownsTrial guard turns repeated calls, such as a tick and a damage event for the same
        // fight, into no-ops once the markers are cleared.
        if (!ownsTrial(student, kyrgios)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(student);
        java.util.Optional<ManasSkillInstance> existing = storage.getSkill(ModSkills.ELECTRIFICATION.get());
        // A copy of the skill the player already holds is kept: its remove time is set to -1 and
        // its mastery reset. Otherwise a default instance is learned.
        if (existing.isPresent()) {
            existing.get().setRemoveTime(-1);
            existing.get().setMastery(0.0D);
            existing.get().markDirty();
        } else {
            storage.learnSkill(ModSkills.ELECTRIFICATION.get().createDefaultInstance(),
                    Component.literal("Completed Kyrgios's Energy Training"));
        }
        storage.markDirty();
        // Must run before clearMarkers, because finishScenario finds the scenario through the
        // player's scenario tag.
        finishScenario(student, Scenario.Status.COMPLETED, 1.0D);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, student)
                .grade("s").text("scenario", "energy_training").build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SKILL_OBTAINED, student)
                .resource(ModSkills.ELECTRIFICATION.get().getRegistryName()).build());
        kyrgios.discard();
        clearMarkers(student);
        ScenarioTensuraMenus.queueResult(student, true, "Sub Scenario — Energy Training", "S",
                "Reduce Kyrgios to 1,000 HP or 5,000 SHP", "Complete",
                "Permanent Extra Skill: Electrification", "Be defeated by Kyrgios");
    }

    private static void failTraining(ServerPlayer student, NpcIncarnationEntity kyrgios) {
        // The student is left at 1 HP, and spiritual health is raised to at least 1; a SHP read
        // failure is swallowed, and the scenario is still marked FAILED.
        if (!ownsTrial(student, kyrgios)) return;
        student.setHealth(1.0F);
        try {
            io.github.manasmods.tensura.storage.ep.IExistence existence =
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(student);
            existence.setSpiritualHealth(Math.max(1.0D, existence.getSpiritualHealth()));
            existence.markDirty();
        } catch (RuntimeException ignored) { }
        finishScenario(student, Scenario.Status.FAILED, 0.0D);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, student)
                .grade("s").text("scenario", "energy_training").build());
        kyrgios.discard();
        clearMarkers(student);
        ScenarioTensuraMenus.queueResult(student, false, "Sub Scenario — Energy Training", "S",
                "Reduce Kyrgios to 1,000 HP or 5,000 SHP", "Failed", "Electrification not granted",
                "Kyrgios stopped the lethal hit");
        student.sendSystemMessage(Component.literal("Story unlocked: Beaten by a dwarf.").withStyle(ChatFormatting.RED));
    }

    /**
     * Only used when the NPC could not be found or no longer fits, so no entity is discarded here.
     */
    private static void cancelMissing(ServerPlayer student) {
        finishScenario(student, Scenario.Status.CANCELLED, 0.0D);
        clearMarkers(student);
        student.sendSystemMessage(Component.literal("Energy Training cancelled: Kyrgios could not be restored.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Discards whatever entity still carries the recorded UUID, in any level, before cancelling
     * the scenario.
     */
    private static void cancelDisabled(ServerPlayer student, MinecraftServer server) {
        if (student == null || !student.getPersistentData().hasUUID(TAG_ENTITY)) return;
        Entity found = findEntity(server, student.getPersistentData().getUUID(TAG_ENTITY));
        if (found != null) found.discard();
        finishScenario(student, Scenario.Status.CANCELLED, 0.0D);
        clearMarkers(student);
        student.sendSystemMessage(Component.literal("Energy Training was cancelled because scenarios were disabled.")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * A player without the scenario tag is left alone. Only the first scenario with a matching id
     * is updated, and the list is saved back even when no entry matched.
     */
    private static void finishScenario(ServerPlayer student, Scenario.Status status, double progress) {
        if (!student.getPersistentData().hasUUID(TAG_SCENARIO)) return;
        UUID id = student.getPersistentData().getUUID(TAG_SCENARIO);
        List<Scenario> scenarios = ScenarioManager.scenarios(student);
        for (Scenario scenario : scenarios) {
            if (scenario.id.equals(id)) {
                scenario.status = status;
                scenario.progress = progress;
                break;
            }
        }
        ScenarioManager.save(student, scenarios);
    }

    /**
     * True only when the player's entity tag equals this NPC's UUID; either argument being null
     * gives false.
     */
    private static boolean ownsTrial(ServerPlayer student, NpcIncarnationEntity kyrgios) {
        return student != null && kyrgios != null && student.getPersistentData().hasUUID(TAG_ENTITY)
                && student.getPersistentData().getUUID(TAG_ENTITY).equals(kyrgios.getUUID());
    }

    /**
     * Looks through every loaded level and returns the first entity with that UUID, or null.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Removing both tags ends the trial's link; ownsTrial and tick stop matching this player
     * afterwards.
     */
    private static void clearMarkers(ServerPlayer player) {
        player.getPersistentData().remove(TAG_ENTITY);
        player.getPersistentData().remove(TAG_SCENARIO);
    }

    /**
     * Attributes the entity lacks are skipped; only the base value changes, so modifiers still
     * apply on top.
     */
    private static void setAttribute(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Always returns 0, so callers can report a refusal and return the result in one statement.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
