/*
 * Routes game events into the mod's managers and skills. Architectury, Tensura and ManasCore
 * callbacks are registered in registerArchitecturyHooks, and NeoForge events reach the static
 * @SubscribeEvent handlers. Most handlers are ordered chains: each check may cancel the event,
 * change its amount, or consume it and return, so the order of calls decides which rule wins and
 * what later steps see. Many branches run only when PaidServiceManager.isActive holds for the
 * player or the server. Max aura and magicule changes queue one skill evolution check per player,
 * tracked in a shared UUID set tied to one server, which ends in the evolution methods at the
 * bottom.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.avatar.AvatarManager;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.rule.RuleDrafts;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.CosmicAuraSkill;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.InsideBarrierManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.SchematicUnlockManager;
import com.jz.jeremistensura.skill.ShatterCutManager;
import com.jz.jeremistensura.skill.SkillCopyRuleManager;
import com.jz.jeremistensura.skill.SpecialConstellationSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.skill.TemporalAccelerationManager;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.BountyScenarioManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.NpcStarStreamManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.NemesisStoryManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryAntiFarm;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryReloadListener;
import com.jz.jeremistensura.story.StoryTitleManager;
import com.jz.jeremistensura.util.PlunderProtectionHelper;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.LootEvent;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds only static handlers, static state and helpers; the private constructor below keeps it
 * from being instantiated.
 */
public final class JeremisTensuraEvents {
    /**
     * Name of the sub-compound inside the player's persistent data that holds this class's
     * one-time flags, currently only the guidebook flag.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Boolean key inside the PlayerPersisted compound; once it is true, login no longer hands out
     * a guidebook.
     */
    private static final String GUIDEBOOK_RECEIVED = "JeremisGuidebookReceived";
    private JeremisTensuraEvents() {
    }

    public static void registerArchitecturyHooks() {
        StoryEffectManager.init();
        // Only server players are checked. hero.get() is compared with Boolean.TRUE, so a null
        // value counts as a non-hero awakening. When CosmicAwakeningManager refuses, the awakening
        // is interrupted; any other entity passes untouched.
        TensuraEntityEvents.AWAKENING_EVENT.register((player, hero) ->
                player instanceof ServerPlayer playerEntity
                        && !CosmicAwakeningManager.allowBaseAwakening(playerEntity, Boolean.TRUE.equals(hero.get()))
                        ? EventResult.interruptFalse()
                        : EventResult.pass());

        // On a character reset, per-player stab, sword-adaption and sword-repetition tracking is
        // cleared at once. The Returner and domain resets are handed to the server executor. Stat
        // handling is queued for every race change, reset or not.
        RaceEvents.SET_RACE.register((previous, entity, next, temporary, reset, reason) -> {
            if (entity instanceof ServerPlayer player) {
                if (reset.get()) {
                    StabSkill.clearRuntimeTracking(player.getUUID());
                    SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
                    SwordRepetitionSkill.onCharacterReset(player);
                    if (player.getServer() != null) {
                        // These two resets go through server.execute on the server thread instead
                        // of running inline inside the race-change callback; without a server they
                        // are skipped.
                        player.getServer().execute(() -> {
                            ReturnerManager.onCharacterReset(player);
                            DomainManager.onCharacterReset(player);
                        });
                    }
                }
                if (player.getServer() != null) {
                    // Player-race modifiers are re-applied when the new race counts as a player
                    // race and removed otherwise, so a change away from a player race drops the
                    // bonus stats. The lambda reads the race when it runs, not when the callback
                    // fired.
                    player.getServer().execute(() -> {
                        if (PlayerRaceStats.isPlayerRace(player)) {
                            PlayerRaceStats.apply(player);
                        } else {
                            PlayerRaceStats.clearModifiers(player);
                        }
                    });
                }
            }
            return EventResult.pass();
        });

        // Filters out non-server players, client-side calls and no-op changes before looking at
        // which attribute changed. Double.compare treats two NaN values as equal and 0.0 and -0.0
        // as different, unlike ==.
        TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.register((entity, attribute, oldValue, newValue) -> {
            if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
            if (player.level().isClientSide() || Double.compare(oldValue, newValue) == 0) return EventResult.pass();
            var changed = attribute.getAttribute();
            if (changed.equals(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_AURA)
                    || changed.equals(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE)) {
                // Only max aura or magicule changes affect the EP thresholds of the evolution checks.
                queueSkillEvolutionCheckAfterEpUpdate(player);
            }
            return EventResult.pass();
        });

        // The checks run in a fixed order. Dokkaebi authorization comes first, so an unqualified
        // attacker is refused before any aura math. CosmicAuraSkill then adjusts the amounts, and
        // the stillness, domain and overflow vetoes follow. StoryEffectManager only sees hits that
        // survived every veto.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((entity, attacker, baseAmount, magicResistance, amount, resistanceBypassed) -> {
            if (entity instanceof NpcDokkaebiEntity dokkaebi
                    && !NpcDokkaebiManager.allowSpiritualDamage(dokkaebi, attacker, amount)) {
                return EventResult.interruptFalse();
            }
            CosmicAuraSkill.modifySpiritualDamage(entity, attacker, baseAmount, magicResistance, amount);
            if (AbyssalAuthorityManager.isAbsoluteStill(entity)) return EventResult.interruptFalse();
            if (DomainManager.blocksMarianaDamage(entity, attacker)) return EventResult.interruptFalse();
            // resistanceBypassed is tested for null and for emptiness before get() is called, so
            // an absent or empty bypass value never reaches the overflow check.
            if (resistanceBypassed != null && !resistanceBypassed.isEmpty()
                    && ReturnerManager.blockOtherworldOverflowDamage(entity, resistanceBypassed.get())) {
                return EventResult.interruptFalse();
            }
            StoryEffectManager.modifySpiritualDamage(entity, attacker, amount, resistanceBypassed);
            return EventResult.pass();
        });

        // Any forced movement of a living target under absolute stillness is refused; non-living
        // targets and every other case pass.
        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register((target, forcer, resistible, mutableMovement) ->
                target instanceof LivingEntity living && AbyssalAuthorityManager.isAbsoluteStill(living)
                        ? EventResult.interruptFalse()
                        : EventResult.pass());
        // The teleport passes only when neither the teleporter nor the attacker is inside Mariana,
        // neither is blocked by an Inside Barrier, and the teleporter is not absolutely still. A
        // non-living teleporter skips the stillness test through the instanceof short-circuit.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((teleporter, attacker, exit, teleportDirectly) ->
                !DomainManager.isInsideMariana(teleporter)
                        && !DomainManager.isInsideMariana(attacker)
                        && !InsideBarrierManager.blocksTeleport(teleporter)
                        && !InsideBarrierManager.blocksTeleport(attacker)
                        && (!(teleporter instanceof LivingEntity living)
                        || !AbyssalAuthorityManager.isAbsoluteStill(living))
                        ? EventResult.pass() : EventResult.interruptFalse());
        // Applies exactly the same conditions as instant transmission to travel between
        // dimensions.
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((teleporter, attacker, dimension) ->
                !DomainManager.isInsideMariana(teleporter)
                        && !DomainManager.isInsideMariana(attacker)
                        && !InsideBarrierManager.blocksTeleport(teleporter)
                        && !InsideBarrierManager.blocksTeleport(attacker)
                        && (!(teleporter instanceof LivingEntity living)
                        || !AbyssalAuthorityManager.isAbsoluteStill(living))
                        ? EventResult.pass() : EventResult.interruptFalse());


        // A plunder that selects the Returner skill, matched by registry name, is always refused,
        // and only a living plunderer gets the message. Otherwise the plunder is refused when any
        // protection on the victim applies, and passes in all other cases.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, alreadyPlundering, plunderingSkill) -> {
            var selected = plunderingSkill.get();
            if (selected != null && ModSkills.RETURNER.get().getRegistryName().equals(selected.getRegistryName())) {
                if (plunderer instanceof LivingEntity actor) {
                    actor.sendSystemMessage(Component.literal("Returner can't be copied or transferred.")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                }
                return EventResult.interruptFalse();
            }
            if (PlunderProtectionHelper.isAnyPlunderProtected(victim)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Only the vanilla ancient city chest table is changed; every other loot table returns
        // before any pool is added.
        LootEvent.MODIFY_LOOT_TABLE.register((lootId, context, builtin) -> {
            if (!lootId.location().equals(ResourceLocation.withDefaultNamespace("chests/ancient_city"))) return;
            // One extra pool rolls once but only fires on an 18% chance. Its weights are 1+1+1+1+4
            // = 8, so each disc is picked 1/8 of the time and nothing 4/8. Per chest, each disc
            // has 0.18 × 0.125 = 2.25% and any disc 9%.
            context.addPool(LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0f))
                    .when(LootItemRandomChanceCondition.randomChance(0.18f))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_FINAL_NIGHT_VAULT.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_THE_SKY_KNEELS.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_FINAL_RECORD.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME.get()).setWeight(1))
                    .add(EmptyLootItem.emptyItem().setWeight(4)));
        });
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        DisasterOfQuestionsSkill.handlePlayerAnswer(event.getPlayer(), event.getMessage());
        if (DomainManager.isInsideMariana(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.literal("Chat cannot reach Mariana.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        // A true result means the Inside Barrier code has already delivered the message, so the
        // public copy is cancelled.
        if (InsideBarrierManager.routeChat(event.getPlayer(), event.getMessage())) {
            event.setCanceled(true);
            return;
        }
        if (StarStreamManager.routeChannelChat(event.getPlayer(), event.getMessage())) {
            event.setCanceled(true);
            return;
        }
        // Read before the private-chat attempt. While any chat barrier exists, Nebula private chat
        // is skipped and the message is always decorated and sent publicly.
        boolean isolatedByBarrier = InsideBarrierManager.hasChatBarriers();
        if (PaidServiceManager.isActive(event.getPlayer())) {
            if (isolatedByBarrier || !NebulaManager.handlePrivateChat(event.getPlayer(), event.getMessage())) {
                // The story title decoration runs first and its result is passed to Nebula's
                // public decoration, so the Nebula formatting wraps the titled message.
                var titled = StoryTitleManager.decorateChat(event.getPlayer(), event.getMessage());
                event.setMessage(NebulaManager.decoratePublicChat(event.getPlayer(), titled));
            } else {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onReloadListeners(AddReloadListenerEvent event) {
        FeatureConfig.reload();
        StoryConfig.reload();
        ReturnerConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        NebulaConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        ReincarnationPoolInjector.inject();
        event.addListener(new StoryReloadListener());
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) return;
        String raw = event.getParseResults().getReader().getString();
        // Inside Mariana only chat-style commands are blocked; other commands go on to the later
        // checks.
        if (DomainManager.isInsideMariana(player) && isChatCommand(raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("Chat cannot reach Mariana.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
        } else if (InsideBarrierManager.blocksChatCommand(player, raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("That chat command cannot cross an Inside Barrier.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
        } else if (StarStreamManager.blocksWatcherCommand(player, raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("Star Stream viewers cannot use teleport or spectate commands.")
                    .withStyle(ChatFormatting.RED), true);
        } else if (DawnOfCreationManager.censorTensuraCommand(player, raw)) {
            event.setCanceled(true);
        } else if (PaidServiceManager.censorCommand(player, raw)) {
            event.setCanceled(true);
        } else if (PaidServiceManager.isActive(player)
                && ReturnByDeathManager.censorCommand(player, raw)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns false for null. Leading whitespace and one leading slash are removed, the first word
     * is lower-cased and one namespace prefix is stripped. Example: "  /minecraft:MSG Bob hi"
     * becomes "minecraft:msg", then "msg", and returns true. A root ending in a colon such as
     * "foo:" keeps its prefix, and an empty string gives root "" and false.
     */
    private static boolean isChatCommand(String raw) {
        if (raw == null) return false;
        String command = raw.stripLeading();
        if (command.startsWith("/")) command = command.substring(1);
        int separator = command.indexOf(' ');
        String root = (separator < 0 ? command : command.substring(0, separator))
                .toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        // Strips only when something follows the colon, so "minecraft:say" matches like "say"
        // while "say:" is kept as it is.
        if (namespace >= 0 && namespace + 1 < root.length()) root = root.substring(namespace + 1);
        return root.equals("msg") || root.equals("tell") || root.equals("w")
                || root.equals("whisper") || root.equals("r") || root.equals("reply")
                || root.equals("me") || root.equals("say") || root.equals("teammsg")
                || root.equals("tm");
    }

    /**
     * UUIDs of players whose evolution check is currently queued. A player appears at most once,
     * so repeated EP changes before the task runs produce one check.
     */
    private static final Set<java.util.UUID> PENDING_EP_EVOLUTION_CHECKS = ConcurrentHashMap.newKeySet();
    /**
     * The server the pending UUIDs belong to. When a different server instance queues a check, the
     * set is cleared first so entries from an earlier server are not treated as queued.
     */
    private static MinecraftServer pendingEvolutionServer;

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        InsideBarrierManager.onLogin(player);
        ReincarnationPoolInjector.inject();
        PaidServiceManager.onPlayerLogin(player);
        StarStreamManager.onLogin(player);
        WorldScenarioManager.restorePendingReturn(player);
        // The time-stop visual and the acceleration timeline are both cleared, so a login never
        // starts with a leftover frozen view or running timeline.
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLoginOrRespawn(player);
        DomainManager.onLoginOrRespawn(player);
        StoryManager.onLoginOrRespawn(player);
        ReturnerManager.onLoginOrRespawn(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        NebulaManager.onLogin(player);
        SubwayScenarioManager.onLoginOrRespawn(player);
        // Clears per-player UUID-keyed tracking in the scenario, menu, skill-copy and rule
        // systems, plus any unfinished scenario and rule drafts, so nothing from an earlier
        // session carries into this login.
        com.jz.jeremistensura.scenario.ScenarioManager.resetRuntimeTracking(player);
        ScenarioTensuraMenus.clearRuntimeTracking(player.getUUID());
        HubMenus.clearRuntimeTracking(player.getUUID());
        SkillCopyRuleManager.clearRuntimeTracking(player.getUUID());
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        // When the PlayerPersisted compound is missing, a new compound is made here; it only
        // becomes part of the player data when it is put back into root below.
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED)
                ? root.getCompound(PLAYER_PERSISTED)
                : new CompoundTag();
        // Nothing is given when the guidebook feature is off or the flag is already set, and the
        // flag is then left untouched.
        if (!FeatureConfig.guidebookEnabled() || persisted.getBoolean(GUIDEBOOK_RECEIVED)) {
            return;
        }
        ItemStack book = GuidebookItem.createStack();
        // Inventory.add returns false when the book does not fit, and the book is then dropped at
        // the player instead of being lost.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        // The flag is set even when the book was dropped. The put call attaches a newly created
        // compound, and is harmless when the compound already existed.
        persisted.putBoolean(GUIDEBOOK_RECEIVED, true);
        root.put(PLAYER_PERSISTED, persisted);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AbyssalAuthorityManager.onLogout(player);
        StarStreamManager.onLogout(player);
        InsideBarrierManager.onLogout(player);
        JudgementManager.onLogout(player);
        DokkaebiIntrinsicSkill.removeAllOwnedCages(player);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLogout(player);
        DomainManager.onLogout(player);
        StoryManager.onLogout(player);
        StoryConflictManager.onLogout(player);
        com.jz.jeremistensura.scenario.ScenarioManager.clearRuntimeTracking(player.getUUID());
        ScenarioTensuraMenus.clearRuntimeTracking(player.getUUID());
        HubMenus.clearRuntimeTracking(player.getUUID());
        SkillCopyRuleManager.clearRuntimeTracking(player.getUUID());
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        StabSkill.clearRuntimeTracking(player.getUUID());
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        WorldScenarioManager.restorePendingReturn(player);
        StarStreamManager.onRespawn(player);
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLoginOrRespawn(player);
        DomainManager.onLoginOrRespawn(player);
        StoryManager.onLoginOrRespawn(player);
        ReturnerManager.onLoginOrRespawn(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        NebulaManager.onRespawn(player);
        SubwayScenarioManager.onLoginOrRespawn(player);
        com.jz.jeremistensura.scenario.ScenarioManager.resetRuntimeTracking(player);
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        StabSkill.clearRuntimeTracking(player.getUUID());
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer cloned)) return;
        PlayerStoryData.copyAll(original, cloned);
        NebulaManager.copyPlayerData(original, cloned);
        com.jz.jeremistensura.scenario.ScenarioManager.clearRuntimeTracking(cloned.getUUID());
        RuleManager.clearRuntimeCache(original);
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // The passive-attack record is written before the subway check, so it is kept even when
        // that check then cancels the hit.
        SubwayScenarioManager.recordPassiveAttacked(event.getEntity(), event.getSource().getEntity());
        if (SubwayScenarioManager.onIncomingDamage(event.getEntity(), event.getSource().getEntity(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // A Dokkaebi NPC takes damage only from an attacker that NpcDokkaebiManager accepts from
        // the damage source; any other hit is cancelled before all later modifiers.
        if (event.getEntity() instanceof NpcDokkaebiEntity dokkaebi) {
            ServerPlayer authorized = NpcDokkaebiManager.qualifiedAttacker(event.getSource());
            if (authorized == null) {
                event.setCanceled(true);
                return;
            }
            NpcDokkaebiManager.onAuthorizedAttack(dokkaebi, authorized);
        }
        // The aura modifier runs before the fatal blessing check, so the blessing decides on the
        // modified amount.
        event.setAmount(CosmicAuraSkill.modifyOutgoingDamage(
                event.getEntity(), event.getSource(), event.getAmount()));
        // A fatal blessing that is consumed cancels the whole hit, so the constellation and later
        // modifiers never see it.
        if (event.getEntity() instanceof ServerPlayer blessed
                && StarStreamManager.consumeFatalBlessing(blessed, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        event.setAmount(SpecialConstellationSkill.modifyIncomingDamage(
                event.getEntity(), event.getSource(), event.getAmount()));
        // Direct hits dealt with His Sword in the main hand are cancelled.
        if (event.getSource().getEntity() instanceof ServerPlayer swordUser
                && event.getSource().getDirectEntity() == swordUser
                && swordUser.getMainHandItem().is(ModItems.HIS_SWORD.get())) {
            event.setAmount(0.0f);
            event.setCanceled(true);
            return;
        }
        // Null when the damage has no living causing entity, such as environmental damage; the
        // sentencing check receives that null as it is.
        LivingEntity courtAttacker = event.getSource().getEntity() instanceof LivingEntity attacker
                ? attacker : null;
        if (DeadlySentencingManager.blockDamage(event.getEntity(), courtAttacker)) {
            event.setCanceled(true);
            return;
        }
        // Everything below runs only on the logical server.
        if (event.getEntity().level().isClientSide()) return;
        if (ReturnerManager.blockOtherworldOverflowDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // protectMarianaVictim returning true ends this handler without a cancel here; the domain
        // code has already handled the event.
        if (DomainManager.protectMarianaVictim(event)) return;
        ShatterCutManager.applyResistanceBypass(event);
        if (AbyssalAuthorityManager.handleIncomingDamage(event)) return;
        // A tamed beast hitting its own owner is cancelled. If the beast was targeting the owner,
        // its target is cleared first so it stops attacking.
        if (event.getEntity() instanceof ServerPlayer beastOwner
                && event.getSource().getEntity() instanceof LivingEntity ownedBeast
                && BeastTamerSkill.ownedBy(ownedBeast, beastOwner)) {
            if (ownedBeast instanceof net.minecraft.world.entity.Mob mob
                    && mob.getTarget() == beastOwner) {
                mob.setTarget(null);
            }
            event.setCanceled(true);
            return;
        }
        if (com.jz.jeremistensura.scenario.GreenZoneScenarioManager
                .blockIncomingDamage(event.getEntity(), event.getSource().getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (ElectrificationTrainingManager.blockOutsideInterference(event)) return;
        event.setAmount(ElectrificationTrainingManager.applyBeatenByDwarfPenalty(
                event.getEntity(), event.getSource().getEntity(), event.getAmount()));
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            event.setAmount(ReturnerManager.modifyHolyWeaponDamage(attacker, event.getEntity(), event.getAmount()));
        }
        // Damage from a beast tagged with an owner UUID is doubled while that owner is online and
        // has Disaster of Floods; for example a 6.0 hit becomes 12.0. If the owner is offline or
        // the tag's server is missing, the amount is unchanged.
        if (event.getSource().getEntity() instanceof LivingEntity beast
                && beast.getPersistentData().hasUUID("JeremisBeastOwner")
                && beast.level().getServer() != null) {
            var owner = beast.level().getServer().getPlayerList()
                    .getPlayer(beast.getPersistentData().getUUID("JeremisBeastOwner"));
            if (owner != null && SkillAPI.getSkillsFrom(owner)
                    .getSkill(ModSkills.DISASTER_OF_FLOODS.get()).isPresent()) {
                event.setAmount(event.getAmount() * 2.0f);
            }
        }
        if (DomainManager.handleIncomingDamage(event)) return;
        if (DawnOfCreationManager.handleIncomingDamage(
                event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Same-constellation PvP is blocked here only when PaidServiceManager is active for the
        // target; the attack-time check in onAttackEntity passes true where this passes false.
        if (event.getEntity() instanceof ServerPlayer target
                && event.getSource().getEntity() instanceof ServerPlayer attacker
                && PaidServiceManager.isActive(target)
                && ConstellationRules.shouldBlockSameConstellationPvp(attacker, target, false)) {
            event.setCanceled(true);
            return;
        }
        // Damage to a frozen entity is queued by TemporalStasisManager instead of applied now, and
        // only while custom skills are enabled.
        if (com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.queueDamageIfFrozen(
                event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Return by Death can absorb a hit only for a server player with an active paid service.
        if (event.getEntity() instanceof ServerPlayer rbdTarget
                && PaidServiceManager.isActive(rbdTarget)
                && ReturnByDeathManager.handleIncomingDamage(
                event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Divine physical damage applies to any living attacker, but only while PaidServiceManager
        // is active for the server.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && event.getSource().getEntity() instanceof LivingEntity judgementAttacker) {
            event.setAmount(NpcIncarnationManager.applyDivinePhysicalDamage(
                    judgementAttacker, event.getEntity(), event.getAmount()));
        }
        event.setAmount(NebulaManager.modifyIncomingDamage(
                event.getEntity(), event.getSource().getEntity(), event.getAmount()));
        // Null unless the causing entity is a server player; the story, Nebula, life-steal, boss
        // and crime steps below depend on it.
        ServerPlayer storyAttacker = event.getSource().getEntity() instanceof ServerPlayer attacker
                ? attacker : null;
        // Story handling needs an active paid service for the attacker and a hit that
        // StoryAntiFarm accepts. The story damage modifier runs before the DAMAGE_DEALT event, so
        // the event value and the conflict record carry the modified amount.
        if (storyAttacker != null && PaidServiceManager.isActive(storyAttacker)
                && StoryAntiFarm.validDamage(
                storyAttacker, event.getEntity(), event.getSource().getMsgId())) {
            StoryManager.markCombat(storyAttacker);
            event.setAmount(StoryEffectManager.modifyDamage(
                    storyAttacker, event.getEntity(), event.getSource(), event.getAmount()));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.DAMAGE_DEALT, storyAttacker)
                    .target(event.getEntity()).source(event.getSource().getEntity())
                    .value(event.getAmount()).build());
            if (event.getEntity() instanceof ServerPlayer victimPlayer) {
                StoryConflictManager.onCombatDamage(storyAttacker, victimPlayer, event.getAmount());
            }
        }
        // Nebula records every hit by a player on another entity, whether or not the paid service
        // or anti-farm accept it; damage to oneself is excluded.
        if (storyAttacker != null && storyAttacker != event.getEntity()) {
            NebulaManager.recordDamage(storyAttacker, event.getEntity(), event.getAmount());
        }
        // A paid-service player victim is marked as damaged. PLAYER_DAMAGED is dispatched only
        // when StoryAntiFarm accepts the hit.
        if (event.getEntity() instanceof ServerPlayer storyTarget
                && PaidServiceManager.isActive(storyTarget)) {
            StoryManager.onDamaged(storyTarget);
            if (StoryAntiFarm.validDamageTaken(
                    storyTarget, event.getSource().getEntity(), event.getSource().getMsgId())) {
                StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                StoryEventType.PLAYER_DAMAGED, storyTarget)
                        .source(event.getSource().getEntity()).value(event.getAmount()).build());
            }
            if (event.getSource().getEntity() instanceof LivingEntity threat) {
                // Other players in the victim's level within 8 blocks count as protectors (64.0 is
                // 8 squared) when they are blocking or were the last to hurt the threat. Each
                // protector gets LastProtectedTick saved and a PLAYER_PROTECTED event whose unique
                // key is the protected player's UUID.
                for (ServerPlayer protector : storyTarget.serverLevel().players()) {
                    if (protector == storyTarget || protector.distanceToSqr(storyTarget) > 64.0D) {
                        continue;
                    }
                    if (!protector.isBlocking()
                            && threat.getLastHurtByMob() != protector) {
                        continue;
                    }
                    PlayerStoryData protectorData = PlayerStoryData.get(protector);
                    protectorData.setLongCounter(
                            "LastProtectedTick", protector.level().getGameTime());
                    protectorData.save();
                    StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                    StoryEventType.PLAYER_PROTECTED, protector)
                            .target(storyTarget).source(threat).value(event.getAmount())
                            .unique(storyTarget.getUUID().toString())
                            .contributor(storyTarget.getUUID()).build());
                }
            }
        } else if (event.getEntity() instanceof NpcIncarnationEntity protectedIncarnation
                && PaidServiceManager.isActive(protectedIncarnation.level().getServer())
                && event.getSource().getEntity() instanceof LivingEntity threat) {
            // Same protector rule for an NPC incarnation. Because this loop covers every online
            // player, the same-level test is explicit, and the 8-block and blocking-or-last-hurt
            // conditions are combined into one skip.
            for (ServerPlayer protector : protectedIncarnation.getServer()
                    .getPlayerList().getPlayers()) {
                if (protector.level() != protectedIncarnation.level()
                        || protector.distanceToSqr(protectedIncarnation) > 64.0D
                        || (!protector.isBlocking() && threat.getLastHurtByMob() != protector)) {
                    continue;
                }
                PlayerStoryData protectorData = PlayerStoryData.get(protector);
                protectorData.setLongCounter("LastProtectedTick", protector.level().getGameTime());
                protectorData.save();
                StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                StoryEventType.PLAYER_PROTECTED, protector)
                        .target(protectedIncarnation).source(threat).value(event.getAmount())
                        .unique(protectedIncarnation.getUUID().toString())
                        .contributor(protectedIncarnation.getUUID()).build());
            }
        }
        // ElectrificationTrainingManager may take over resolving the hit, which ends the handler
        // before the manifestation, life-steal, boss and crime steps.
        if (ElectrificationTrainingManager.resolveIncomingDamage(event)) return;
        // A manifestation that absorbs the damage cancels the hit, and life steal is then skipped.
        // Otherwise a paid player attacking another entity heals from the final amount.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ManifestationManager.applyIncomingDamage(
                event.getEntity(), event.getAmount(), event.getSource().getEntity())) {
            event.setCanceled(true);
        } else if (storyAttacker != null && storyAttacker != event.getEntity()
                && PaidServiceManager.isActive(storyAttacker)) {
            StoryEffectManager.applyLifeSteal(storyAttacker, event.getAmount());
        }
        // Channel boss damage counts only for hits that are still uncancelled and positive, with a
        // player as the causing entity.
        if (!event.isCanceled() && storyAttacker != null && event.getAmount() > 0.0f) {
            com.jz.jeremistensura.scenario.ScenarioManager.recordChannelBossDamage(
                    storyAttacker, event.getEntity(), event.getAmount());
        }
        // Crimes are recorded only for uncancelled positive hits from a living attacker, checked
        // before the Executioner's Sword exception.
        if (!event.isCanceled() && event.getAmount() > 0.0f
                && event.getSource().getEntity() instanceof LivingEntity judicialAttacker
                && !(judicialAttacker instanceof ServerPlayer sentencingCaster
                && sentencingCaster.getMainHandItem().getItem() instanceof JudicialWeaponItem sentenceWeapon
                && sentenceWeapon.kind() == JudicialWeaponItem.Kind.EXECUTIONERS_SWORD
                && DeadlySentencingManager.isMatchingSentence(sentencingCaster, event.getEntity()))) {
            // Hits that carry out a matching sentence with the Executioner's Sword are not recorded as crimes.
            DeadlySentencingManager.recordAttackCrime(judicialAttacker, event.getEntity());
        }
    }

    /**
     * LOWEST priority with receiveCanceled runs this after every normal listener and even for
     * cancelled events, but Judgement acts only on hits still uncancelled, with their final
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementIncomingDamageFinal(LivingIncomingDamageEvent event) {
        if (!event.isCanceled()) JudgementManager.handleIncomingDamage(event);
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity().getPersistentData().getLong("JeremisNoHealUntil")
                > event.getEntity().level().getGameTime()) {
            event.setCanceled(true);
            return;
        }
        // Abyssal authority may cancel the heal, and the domain modifiers below must not run on a
        // cancelled heal.
        AbyssalAuthorityManager.handleHeal(event);
        if (event.isCanceled()) return;
        DomainManager.modifyHealing(event);
        // For a paid-service player, the Returner penalties halve healing when healing is severed
        // or decree 0 is active. Both together still halve only once: a 4.0 heal becomes 2.0.
        // Electrification and story modifiers then apply in turn, and the healed event and Nebula
        // record use the final amount.
        if (event.getEntity() instanceof ServerPlayer player && PaidServiceManager.isActive(player)) {
            long now = player.level().getGameTime();
            boolean severed = player.getPersistentData().getLong("JeremisReturnerHealingReducedUntil") > now;
            boolean healingDecree = player.getPersistentData().getLong("JeremisReturnerDecreeUntil") > now
                    && player.getPersistentData().getInt("JeremisReturnerDecree") == 0;
            if (severed || healingDecree) event.setAmount(event.getAmount() * 0.5f);
            event.setAmount(ElectrificationSkill.modifyHealing(player, event.getAmount()));
            event.setAmount(StoryEffectManager.modifyHealing(player, event.getAmount()));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.PLAYER_HEALED, player)
                    .value(event.getAmount()).build());
            NebulaManager.recordHealing(player, event.getAmount());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementHealingFinal(LivingHealEvent event) {
        if (!event.isCanceled()) JudgementManager.handleHealing(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementDeathFinal(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (DeadlySentencingManager.isExecuting(event.getEntity())) {
            event.setCanceled(false);
            if (event.getSource().getEntity() instanceof ServerPlayer swordKiller) {
                SwordRepetitionSkill.recordSwordKill(swordKiller, event.getEntity(), event.getSource());
            }
            return;
        }
        if (event.isCanceled()) JudgementManager.onPreventedDeath(event.getEntity());
        else {
            JudgementManager.onDeath(event.getEntity());
            SubwayScenarioManager.onDeath(event.getEntity(), event.getSource().getEntity());
            if (event.getSource().getEntity() instanceof ServerPlayer swordKiller) {
                SwordRepetitionSkill.recordSwordKill(swordKiller, event.getEntity(), event.getSource());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (AbyssalAuthorityManager.isAbsoluteStill(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer athlete
                && PlayerRaceStats.hasMaximumKnockbackResistance(athlete)) {
            event.setCanceled(true);
            return;
        }
        if (DomainManager.handleKnockback(event)) {
            return;
        }
        // Freezing counts only while custom skills are enabled, and grasping only while
        // PaidServiceManager is active for the server.
        if ((com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.isFrozen(event.getEntity()))
                || (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ReturnByDeathManager.isGrasped(event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        event.getDrops().removeIf(entity -> SubwayScenarioManager.isSubwayFlag(entity.getItem()));
        if (DawnOfCreationManager.shouldSuppressDrops(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        if (ManifestationManager.isManifestation(event.getEntity())
                || com.jz.jeremistensura.scenario.ScenarioManager.isScenarioBoss(event.getEntity())
                || WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            event.getDrops().clear();
        }
        if (CosmicAwakeningManager.dropsFruit(event.getEntity())) {
            event.getDrops().add(new ItemEntity(event.getEntity().level(),
                    event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(),
                    new ItemStack(ModItems.FRUIT_OF_GOOD_AND_EVIL.get())));
        }
        // When Nebula war protection applies to a dead player, the drops are cleared and
        // cancelled. Otherwise only Holy Weapons soulbound to this player's UUID are removed from
        // the drop list.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (NebulaWarManager.protectDeathDrops(player)) {
                event.getDrops().clear();
                event.setCanceled(true);
                return;
            }
            event.getDrops().removeIf(drop -> ReturnerManager.isSoulboundHolyWeapon(
                    drop.getItem(), player.getUUID()));
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (SubwayScenarioManager.preventFlagToss(
                player, event.getEntity().getItem())) {
            event.setCanceled(true);
            return;
        }
        if (!ReturnerManager.isSoulboundHolyWeapon(event.getEntity().getItem(), player.getUUID())) return;
        event.setCanceled(true);
        player.displayClientMessage(Component.literal("God's Holy Weapon is soulbound.")
                .withStyle(ChatFormatting.GOLD), true);
    }

    @SubscribeEvent
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && NebulaWarManager.protectDeathDrops(player)) {
            event.setCanceled(true);
            return;
        }
        if (DawnOfCreationManager.shouldSuppressDrops(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (ManifestationManager.isManifestation(event.getEntity())
                || com.jz.jeremistensura.scenario.ScenarioManager.isScenarioBoss(event.getEntity())
                || WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // These two steps run before the client-side check, so they also fire on the client.
        if (event.getEntity() instanceof NpcDokkaebiEntity dokkaebi) {
            NpcDokkaebiManager.onDestroyed(dokkaebi);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer emperorKiller) {
            SpecialConstellationSkill.onKill(emperorKiller, event.getEntity());
        }
        if (event.getEntity().level().isClientSide()) return;
        // A subway king who is resurrected has the death cancelled before any other bookkeeping.
        if (event.getEntity() instanceof ServerPlayer subwayKing
                && SubwayScenarioManager.tryKingResurrection(subwayKing)) {
            event.setCanceled(true);
            return;
        }
        SchematicUnlockManager.onConstellationDefeated(event.getEntity(), event.getSource().getEntity());
        AbyssalAuthorityManager.handleDeath(event);
        // An avatar's death records only the cosmic kill and the avatar's own death handling; none
        // of the story, scenario or killer-reward steps below run for it.
        if (event.getEntity() instanceof AvatarEntity avatar) {
            recordCosmicKill(event);
            AvatarManager.onAvatarDeath(avatar, event.getSource());
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            DisasterOfQuestionsSkill.resetOnDeath(player);
            if (event.getSource().getEntity() instanceof LivingEntity killer) {
                CombatRecordSkill.recordDeath(player, killer);
            }
        }
        if (event.getEntity().getPersistentData().hasUUID("JeremisBeastOwner")) {
            // A tamed beast's death zeroes its EP and marks it so it grants no EP reward.
            IExistence beastExistence = TensuraStorages.getExistenceFrom(event.getEntity());
            beastExistence.setEP(0.0);
            beastExistence.markDirty();
            event.getEntity().getPersistentData().putBoolean("JeremisNoBeastEPReward", true);
        }
        // The electrification training and theatre dungeon managers can consume the death
        // entirely, skipping every later step.
        if (ElectrificationTrainingManager.handleDeath(event)) return;
        if (TheatreDungeonManager.handleDeath(event.getEntity())) return;
        ScenarioManager.onProtectedEntityDeath(event.getEntity());
        ReturnerManager.onEntityDeath(event.getEntity(), event.getSource().getEntity());
        if (event.getEntity() instanceof ConstellationManifestationEntity) {
            ManifestationManager.releaseExternalConstellationPresentation(event.getEntity());
        }
        // A death while frozen is intercepted only with custom skills enabled, and is cancelled
        // without a fatal-survival record.
        if (com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.interceptDeathWhileFrozen(
                event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // When Return by Death takes the death, the story and Nebula fatal survivals are recorded
        // and the death is cancelled.
        if (event.getEntity() instanceof ServerPlayer rbdPlayer
                && PaidServiceManager.isActive(rbdPlayer)
                && ReturnByDeathManager.handleDeath(
                event.getEntity(), event.getSource())) {
            if (event.getEntity() instanceof ServerPlayer survived) {
                StoryManager.recordFatalSurvival(
                        survived, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(survived);
            }
            event.setCanceled(true);
            return;
        }
        // Story-granted fatal survival also records a scenario fatal survival, which the Return by
        // Death branch above does not.
        if (event.getEntity() instanceof ServerPlayer storyPlayer && PaidServiceManager.isActive(storyPlayer)
                && StoryEffectManager.tryFatalSurvival(storyPlayer)) {
            StoryManager.recordFatalSurvival(storyPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(storyPlayer);
            event.setCanceled(true);
            com.jz.jeremistensura.scenario.ScenarioManager.recordFatalSurvival(storyPlayer);
            return;
        }
        // A consumed Regressor refusal reports the death to the world scenario and returns without
        // cancelling, so the death stands while every later bookkeeping step is skipped.
        if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.REGRESSOR.get())) {
            if (event.getEntity() instanceof ServerPlayer refusing
                    && PaidServiceManager.isActive(refusing)
                    && RegressorSkill.consumeRefusalDeath(refusing)) {
                WorldScenarioManager.onPlayerDeath(refusing);
                return;
            }
        }
        // A manifestation's unexpected death still gives out story fragments and story kill credit
        // before being cancelled.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ManifestationManager.handleUnexpectedDeath(event.getEntity())) {
            StoryFragmentManager.onDeath(event.getEntity(), event.getSource().getEntity());
            recordStoryKill(event);
            event.setCanceled(true);
            return;
        }
        // An NPC incarnation is not saved. Its death records cosmic and story kills, fragments and
        // the NPC death, and a player killer also gets Proof of Value credit; the generic steps
        // below are skipped.
        if (event.getEntity() instanceof NpcIncarnationEntity npcIncarnation) {
            recordCosmicKill(event);
            StoryFragmentManager.onDeath(npcIncarnation, event.getSource().getEntity());
            recordStoryKill(event);
            NpcIncarnationManager.onNpcDeath(npcIncarnation, event.getSource().getEntity());
            if (event.getSource().getEntity() instanceof ServerPlayer npcKiller) ProofOfValueManager.onKill(npcKiller, npcIncarnation);
            return;
        }
        // For a world-scenario boss, a paid-service player killer gets Reader and gambler fever
        // credit, each only when one of its two skills is enabled. The world scenario then handles
        // the boss death and the generic steps are skipped.
        if (WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            recordCosmicKill(event);
            recordStoryKill(event);
            if (event.getSource().getEntity() instanceof Player player
                    && player instanceof ServerPlayer serverPlayer
                    && PaidServiceManager.isActive(serverPlayer)) {
                if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.READER.get())
                        || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.THE_OLDEST_DREAM.get())) {
                    ReaderSkill.getReaderLike(player)
                            .ifPresent(reader -> ReaderSkill.recordKill(reader, event.getEntity()));
                }
                if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.RESTLESS_GAMBLER.get())
                        || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())) {
                    RestlessGamblerSkill.recordBossKillDuringFever(player);
                }
            }
            WorldScenarioManager.onEntityDeath(event.getEntity());
            return;
        }
        // Mirrors the world-scenario boss branch above for channel scenario bosses, ending with
        // the channel scenario's own boss-death hook instead.
        if (com.jz.jeremistensura.scenario.ScenarioManager.isScenarioBoss(event.getEntity())) {
            recordCosmicKill(event);
            recordStoryKill(event);
            if (event.getSource().getEntity() instanceof Player player
                    && player instanceof ServerPlayer serverPlayer
                    && PaidServiceManager.isActive(serverPlayer)) {
                if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.READER.get())
                        || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.THE_OLDEST_DREAM.get())) {
                    ReaderSkill.getReaderLike(player)
                            .ifPresent(reader -> ReaderSkill.recordKill(reader, event.getEntity()));
                }
                if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.RESTLESS_GAMBLER.get())
                        || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())) {
                    RestlessGamblerSkill.recordBossKillDuringFever(player);
                }
            }
            com.jz.jeremistensura.scenario.ScenarioManager.onScenarioBossDeath(event.getEntity());
            return;
        }
        // A projection can take the death for a paid-service player, recording the fatal survivals
        // and cancelling.
        if (event.getEntity() instanceof ServerPlayer dyingPlayer
                && PaidServiceManager.isActive(dyingPlayer)
                && ProjectionManager.interceptDeath(dyingPlayer)) {
            com.jz.jeremistensura.story.StoryManager.recordFatalSurvival(
                    dyingPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(dyingPlayer);
            event.setCanceled(true);
            return;
        }
        // While The Oldest Dream's world protest protects the entity, the death is cancelled and
        // health is set to 1.0. A player saved this way also gets scenario, story and Nebula fatal
        // survivals recorded.
        if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(ModSkills.THE_OLDEST_DREAM.get()) && PaidServiceManager.isActive(event.getEntity().level().getServer()) && event.getEntity().level() instanceof ServerLevel serverLevel
                && TheOldestDreamSkill.isWorldProtestProtecting(serverLevel, event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().setHealth(1.0f);
            if (event.getEntity() instanceof ServerPlayer protectedPlayer) {
                com.jz.jeremistensura.scenario.ScenarioManager.recordFatalSurvival(protectedPlayer);
                com.jz.jeremistensura.story.StoryManager.recordFatalSurvival(
                        protectedPlayer, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(protectedPlayer);
            }
            return;
        }
        // For paid-service players, three more protections are tried in order: final intervention,
        // then a death guard or chosen protection, then scenario revival insurance. The first one
        // that succeeds records the fatal survivals and cancels, so later ones are not consumed.
        if (event.getEntity() instanceof ServerPlayer player
                && PaidServiceManager.isActive(player)) {
            if (ManifestationManager.tryFinalIntervention(player)) {
                com.jz.jeremistensura.story.StoryManager.recordFatalSurvival(
                        player, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(player);
                event.setCanceled(true);
                return;
            }
            if (ConstellationCommand.consumeDeathGuard(player)
                    || com.jz.jeremistensura.scenario.ScenarioManager.tryChosenDeathProtection(player)) {
                com.jz.jeremistensura.story.StoryManager.recordFatalSurvival(
                        player, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(player);
                event.setCanceled(true);
                return;
            }
            // Revival insurance is consumed only while the player is in a channel scenario or
            // taking part in a world scenario.
            if ((com.jz.jeremistensura.scenario.ScenarioManager.hasActiveScenario(player)
                    || WorldScenarioManager.isActiveParticipant(player))
                    && com.jz.jeremistensura.scenario.ScenarioShop
                    .consumeScenarioRevivalInsurance(player)) {
                com.jz.jeremistensura.story.StoryManager.recordFatalSurvival(
                        player, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(player);
                event.setCanceled(true);
                return;
            }
        }
        // From here on the death is real. A Dokkaebi king challenge is resolved when a
        // paid-service player is killed by another player.
        if (event.getEntity() instanceof ServerPlayer defeatedKing
                && PaidServiceManager.isActive(defeatedKing)
                && event.getSource().getEntity() instanceof ServerPlayer killer) {
            DokkaebiRace.handleKingChallengeDeath(defeatedKing, killer);
        }
        // Every death that reaches this point records a cosmic kill for the responsible player, if
        // any.
        recordCosmicKill(event);
        // Star Stream player-kill credit excludes killing oneself.
        if (event.getEntity() instanceof ServerPlayer defeatedPlayer
                && event.getSource().getEntity() instanceof ServerPlayer killer
                && killer != defeatedPlayer) {
            StarStreamManager.recordPlayerKill(killer);
        }
        if (event.getEntity() instanceof ServerPlayer deadCosmicPlayer) {
            CosmicAwakeningManager.onActualDeath(deadCosmicPlayer);
            StarStreamManager.onActualDeath(deadCosmicPlayer);
            BountyScenarioManager.onActualDeath(
                    deadCosmicPlayer, event.getSource().getEntity());
        }
        if (event.getEntity() instanceof ServerPlayer warPlayer) {
            NebulaManager.onPlayerDeath(warPlayer);
        }
        // Story fragments drop only when Nebula war protection does not cover the dead player;
        // non-player entities always qualify.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())) {
            if (!(event.getEntity() instanceof ServerPlayer warDeath)
                    || !NebulaWarManager.protectDeathDrops(warDeath)) {
                StoryFragmentManager.onDeath(event.getEntity(), event.getSource().getEntity());
            }
            if (event.getEntity() instanceof ServerPlayer dead) {
                StoryManager.onActualDeath(dead);
                // LastKiller is written only when a player made the kill. After any other death,
                // the previous value stays, and recordStoryKill compares victims against it for
                // the last_killer flag.
                ServerPlayer storyKiller = event.getSource().getEntity() instanceof ServerPlayer killer
                        ? killer : null;
                if (storyKiller != null) {
                    PlayerStoryData deathData = PlayerStoryData.get(dead);
                    deathData.setStringCounter("LastKiller", storyKiller.getUUID().toString());
                    deathData.save();
                }
                StoryConflictManager.onDeath(dead, storyKiller);
                StoryEventDispatcher.fire(dead, StoryEventType.PLAYER_DIED);
            }
        }
        // The domain and rule cleanup runs for every real death, with no paid-service check.
        DomainManager.onDeath(event.getEntity(), event.getSource());
        RuleManager.onLivingDeath(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer actualDeath) {
            AvatarManager.onOwnerActualDeath(actualDeath);
            ReturnerManager.onActualDeath(actualDeath);
            if (PaidServiceManager.isActive(actualDeath)) {
                ProofOfValueManager.onActualDeath(actualDeath);
                WorldScenarioManager.onPlayerDeath(actualDeath);
                com.jz.jeremistensura.scenario.ScenarioManager.onPlayerDeath(
                        actualDeath, event.getSource().getEntity());
                NpcSponsorManager.onDeath(actualDeath);
            }
        }
        // A kill by a living killer is recorded as a crime unless it is part of a sentence
        // execution.
        if (!DeadlySentencingManager.isExecuting(event.getEntity())
                && event.getSource().getEntity() instanceof LivingEntity judicialKiller) {
            DeadlySentencingManager.recordKillCrime(judicialKiller, event.getEntity());
        }
        // Killer rewards go to the player who caused the death or, failing that, the entity's kill
        // credit; deaths with neither end here.
        Player player = responsiblePlayer(event);
        if (player == null) return;
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // When Divine Blessing is disabled, an empty Optional is used so the seed-kill count is
        // never touched.
        var divine = com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.DIVINE_BLESSING.get())
                ? skills.getSkill(ModSkills.DIVINE_BLESSING.get())
                : java.util.Optional.<ManasSkillInstance>empty();
        if (divine.isPresent() && TensuraStorages.getExistenceFrom(event.getEntity())
                .isDemonLordSeed()) {
            DivineBlessingSkill.recordDemonLordSeedKill(divine.get());
        }
        // Every reward below needs the killer to be a server player with an active paid service.
        if (player instanceof ServerPlayer killerPlayer
                && PaidServiceManager.isActive(killerPlayer)) {
            if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                    ModSkills.READER.get())
                    || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                    ModSkills.THE_OLDEST_DREAM.get())) {
                ReaderSkill.getReaderLike(player)
                        .ifPresent(reader -> ReaderSkill.recordKill(reader, event.getEntity()));
            }
            NebulaWarManager.recordKill(killerPlayer, event.getEntity());
            ProofOfValueManager.onKill(killerPlayer, event.getEntity());
            recordStoryKill(killerPlayer, event.getEntity());
            if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                    ModSkills.REGRESSOR.get())) {
                RegressorSkill.recordKill(killerPlayer, event.getEntity());
            }
            WorldScenarioManager.onKill(killerPlayer, event.getEntity());
            com.jz.jeremistensura.scenario.ScenarioManager.onKill(
                    killerPlayer, event.getEntity());
            NpcSponsorManager.onKill(killerPlayer, event.getEntity());
            NpcStarStreamManager.recordKill(killerPlayer, event.getEntity());
            ReturnByDeathManager.recordKill(killerPlayer, event.getEntity());
        }
    }

    /**
     * Turns a death event into story kill credit for the responsible player; non-server players
     * and deaths with no responsible player are ignored.
     */
    private static void recordStoryKill(LivingDeathEvent event) {
        Player responsible = responsiblePlayer(event);
        if (responsible instanceof ServerPlayer player) {
            recordStoryKill(player, event.getEntity());
        }
    }

    /**
     * Records the kill toward cosmic awakening for the responsible server player; a death without
     * one changes nothing.
     */
    private static void recordCosmicKill(LivingDeathEvent event) {
        Player responsible = responsiblePlayer(event);
        if (responsible instanceof ServerPlayer player) {
            CosmicAwakeningManager.recordEligibleKill(player, event.getEntity());
        }
    }

    /**
     * Needs an active paid service and a kill that StoryAntiFarm accepts. Players give
     * PLAYER_KILLED. Victims with at least 100 max health, or scenario bosses, give BOSS_KILLED,
     * so a 150-health mob counts as a boss and a 20-health one does not. Everything else gives
     * ENTITY_KILLED.
     */
    private static void recordStoryKill(ServerPlayer player, LivingEntity victim) {
        if (!PaidServiceManager.isActive(player) || !StoryAntiFarm.validKill(player, victim)) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        StoryEventType eventType = victim instanceof ServerPlayer
                ? StoryEventType.PLAYER_KILLED
                : victim.getMaxHealth() >= 100.0f
                || com.jz.jeremistensura.scenario.ScenarioManager.isScenarioBoss(victim)
                || WorldScenarioManager.isScenarioBoss(victim)
                ? StoryEventType.BOSS_KILLED : StoryEventType.ENTITY_KILLED;
        // The boss flag derived from the event type drives both the Nebula eligible-kill record
        // and the Nebula scenario kill count.
        boolean boss = eventType == StoryEventType.BOSS_KILLED;
        NebulaManager.onEligibleKill(player, victim, boss);
        NebulaScenarioManager.recordKill(player, boss);
        // The unique key is the victim's UUID for players and the entity type id otherwise, or ""
        // when the type has no key. last_killer is true when the victim is the player who last
        // killed this player, and skill_bearing when the victim has learned any skill.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(eventType, player)
                .target(victim).resource(type)
                .unique(victim instanceof ServerPlayer target
                        ? target.getUUID().toString()
                        : type == null ? "" : type.toString())
                .flag("last_killer", victim.getUUID().toString()
                        .equals(PlayerStoryData.get(player).stringCounter("LastKiller")))
                .flag("skill_bearing", !SkillAPI.getSkillsFrom(victim)
                        .getLearnedSkills().isEmpty())
                .flag("manifestation", ManifestationManager.isManifestation(victim))
                .build());
        NemesisStoryManager.recordKill(player, victim);
        StoryEffectManager.onKill(player);
    }

    /**
     * The causing entity of the damage source wins when it is a player. Otherwise the victim's
     * kill credit is used, which can credit a player whose damage led to the death; the result is
     * null when neither is a player.
     */
    private static Player responsiblePlayer(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof Player player) {
            return player;
        }
        LivingEntity killCredit = event.getEntity().getKillCredit();
        return killCredit instanceof Player player ? player : null;
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof ServerPlayer attacker
                && event.getTarget() instanceof LivingEntity target) {
            var heldItem = attacker.getMainHandItem();
            // A manifested judicial weapon the attacker is not authorized to hold cancels the
            // attack and makes DeadlySentencingManager reconcile the attacker's weapon.
            if (heldItem.getItem() instanceof JudicialWeaponItem judicialWeapon
                    && (DeadlySentencingManager.isManifestedWeapon(heldItem)
                    && !DeadlySentencingManager.isAuthorizedWeapon(
                    attacker, heldItem, judicialWeapon.kind()))) {
                event.setCanceled(true);
                DeadlySentencingManager.reconcileWeapon(attacker);
                return;
            }
            if (DeadlySentencingManager.isInCourt(attacker)
                    || DeadlySentencingManager.isInCourt(target)) {
                event.setCanceled(true);
                attacker.displayClientMessage(Component.literal(
                        "[JUDGEMAN] Violence is prohibited within this courtroom.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // An execution strike is handled entirely by DeadlySentencingManager, and the vanilla
            // attack is cancelled.
            if (DeadlySentencingManager.handleExecutionStrike(attacker, target)) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getEntity() instanceof ServerPlayer attacker
                && !ReturnerManager.mayUseHeldHolyWeapon(attacker)) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer attacker
                && event.getTarget() instanceof ServerPlayer target
                && PaidServiceManager.isActive(attacker)
                && ConstellationRules.shouldBlockSameConstellationPvp(attacker, target, true)) {
            event.setCanceled(true);
            return;
        }
        // Any entity frozen by temporal stasis cannot attack; unlike the damage and death paths,
        // this check does not look at the custom-skills setting.
        if (TemporalStasisManager.isFrozen(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && RuleManager.onAttack(player, event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        // Holders of Usurper cannot hit plunder-protected targets at all.
        if (event.getTarget() instanceof LivingEntity target) {
            SkillStorage skills = SkillAPI.getSkillsFrom(event.getEntity());
            if (PlunderProtectionHelper.isAnyPlunderProtected(target)
                    && skills.getSkill(UniqueSkills.USURPER.get()).isPresent()) {
                event.setCanceled(true);
                return;
            }
            if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                    ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                    && skills.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isPresent()) {
                SwordDivergentSilaDivineGeneralOfAdaptionSkill.recordAttackAttempt(event.getEntity(), target);
            }
            // Every uncancelled attack by a server player on a living target counts as a sword
            // use, whatever is held.
            if (event.getEntity() instanceof ServerPlayer swordUser) {
                SwordRepetitionSkill.recordSwordUse(swordUser);
            }
        }
    }
    @SubscribeEvent
    public static void onSwordLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            SwordRepetitionSkill.recordSwordUse(player);
        }
    }

    @SubscribeEvent
    public static void onLivingUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!PaidServiceManager.isActive(player)) return;
        if (!event.getItem().is(net.minecraft.world.item.Items.CHICKEN)) return;
        if (DokkaebiRace.currentStage(player) != DokkaebiRace.Stage.EGG) return;
        DokkaebiRace.recordRawChickenEaten(player);
    }

    @SubscribeEvent
    public static void onDomainDoorInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SubwayScenarioManager.interact(
                player, event.getTarget(), player.isShiftKeyDown())) {
            event.setCanceled(true);
            return;
        }
        if ((com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.RESTLESS_GAMBLER.get())
                || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()))
                && RestlessGamblerSkill.handleDomainDoorInteract(
                player, event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onReturnerBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SubwayScenarioManager.rightClickBlock(
                player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!NebulaProtectionManager.canInteract(player, event.getPos())
                || ReturnerManager.blockUnauthorizedChest(player, event.getPos())
                || ReturnerManager.suppressBedExplosion(player, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        InsideBarrierManager.trackLoadedVisual(event.getEntity());
        // A world-scenario boss may join only while it belongs to an active scenario.
        if (WorldScenarioManager.isScenarioBoss(event.getEntity())
                && !WorldScenarioManager.belongsToActiveScenario(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // A scenario-bound NPC incarnation joins only while its scenario is live. For GLOBAL scope
        // that means the world scenario; for REGIONAL scope the regional scenario, or any active
        // green zone. The orElseThrow relies on the isPresent check in the condition.
        if (event.getEntity() instanceof NpcIncarnationEntity npc
                && npc.scenarioId().isPresent()
                && (npc.scope() == NpcIncarnationData.ScenarioScope.GLOBAL
                || npc.scope() == NpcIncarnationData.ScenarioScope.REGIONAL)) {
            java.util.UUID scenarioId = npc.scenarioId().orElseThrow();
            boolean live = npc.scope() == NpcIncarnationData.ScenarioScope.GLOBAL
                    ? WorldScenarioManager.isActiveScenario(npc.getServer(), scenarioId)
                    : RegionalScenarioManager.isActiveScenario(npc.getServer(), scenarioId) || com.jz.jeremistensura.scenario.GreenZoneScenarioManager.isActive(npc.getServer());
            if (!live) {
                event.setCanceled(true);
                return;
            }
        }
        // Mobs in the world scenario arena dimension join only when the subway or world scenario
        // manager allows them.
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob
                && event.getEntity().level().dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)
                && !SubwayScenarioManager.allowScenarioArenaEntity(
                event.getEntity())
                && !WorldScenarioManager.allowScenarioArenaMob(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Avatars are tracked and skip all of the spawn filters in the else-if branches below.
        if (event.getEntity() instanceof AvatarEntity avatar) {
            AvatarManager.trackLoaded(avatar);
            DeadlySentencingManager.trackLoadedSentence(avatar);
        } else if (ReturnerManager.blockForeignMobSpawn(event.getEntity())
                || ReturnerManager.blockDuplicateDemonLord(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof NpcIncarnationEntity
                && !event.getEntity().level().dimension().equals(net.minecraft.world.level.Level.OVERWORLD)
                && !event.getEntity().getPersistentData()
                .getBoolean("JeremisTheatreDungeonBoss")
                && !SubwayScenarioManager.permitsSubwayNpc(
                (ServerLevel) event.getLevel())
                && !WorldScenarioManager.belongsToActiveGlobalScenario(
                event.getEntity())) {
            event.setCanceled(true);
        } else if (NebulaProtectionManager.blockHostileSpawn(event.getEntity())) {
            event.setCanceled(true);
        } else {
            if (event.getEntity() instanceof LivingEntity living) {
                DeadlySentencingManager.trackLoadedSentence(living);
            }
            NpcIncarnationManager.trackLoadedEntity(event.getEntity());
            NpcDokkaebiManager.trackLoaded(event.getEntity());
            RestlessGamblerSkill.trackLoadedTemporaryVisual(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        // Before the level tick resets old positions, so that a player's walk between ticks crosses the barrier.
        InsideBarrierManager.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every server tick in a fixed order. The reincarnation pool is refreshed every 20
        // ticks of overworld game time, once a second, passing the player-race game rule.
        // DeadlySentencingManager is given the server before its tick, and some managers tick only
        // while the paid service is active for the server.
        MinecraftServer server = event.getServer();
        boolean playerRaceEnabled = server.getGameRules().getBoolean(
                com.jz.jeremistensura.registry.ModGameRules.PLAYER_RACE_ENABLED);
        if (server.overworld().getGameTime() % 20L == 0L) {
            ReincarnationPoolInjector.inject(playerRaceEnabled);
        }
        PaidServiceManager.tick(server);
        StarStreamManager.tick(server);
        NpcStarStreamManager.tick(server);
        NpcDokkaebiManager.tick(server);
        BountyScenarioManager.tick(server);
        ElectrificationSkill.tickServer(server);
        TemporalStasisManager.tick(server);
        TemporalAccelerationManager.tick(server);
        JudgementManager.tick(server);
        SpecialConstellationSkill.tickServer(server);
        DeadlySentencingManager.setServer(server);
        DeadlySentencingManager.tick(server);
        AbyssalAuthorityManager.tickTrackedEntities(server);
        NebulaManager.tick(server);
        if (PaidServiceManager.isActive(server)) {
            WorldScenarioManager.tick(server);
            RegionalScenarioManager.tick(server);
            NpcIncarnationManager.tick(server);
        }
        ElectrificationTrainingManager.tick(server);
        TheatreDungeonManager.tick(server);
        SubwayScenarioManager.tick(server);
        com.jz.jeremistensura.scenario.GreenZoneScenarioManager.tick(server);
        if (PaidServiceManager.isActive(server)) {
            com.jz.jeremistensura.scenario.ProofOfValueManager.tick(server);
        }
        long gameTime = server.overworld().getGameTime();
        // Every 10 overworld ticks the gambler's temporary visuals are cleaned in each level, only
        // when one of the two gambler skills is enabled.
        if (gameTime % 10L == 0L && (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.RESTLESS_GAMBLER.get())
                || com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()))) {
            for (ServerLevel level : server.getAllLevels()) {
                RestlessGamblerSkill.cleanupTemporaryVisuals(level);
            }
        }
    }


    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        WorldScenarioManager.shutdown(server);
        RegionalScenarioManager.shutdown(server);
        InsideBarrierManager.shutdown(server);
        AbyssalAuthorityManager.shutdown(server);
        SpecialConstellationSkill.shutdown(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            com.jz.jeremistensura.starstream.StarStreamManager.onLogout(player);
        }
    }
    @SubscribeEvent
    public static void onPlayerTickPre(net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ReturnerManager.suppressOtherworldOverflow(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer domainPlayer) {
            DomainManager.tickPlayer(domainPlayer);
        }
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (player instanceof ServerPlayer returner) ReturnerManager.tick(returner);
        if (player instanceof ServerPlayer nebulaMember) NebulaManager.tickPlayer(nebulaMember);
        if (player instanceof ServerPlayer popupOwner) ScenarioTensuraMenus.tick(popupOwner);
        // Story ticking runs whether or not the paid service is active; story conflicts tick only
        // when it is.
        if (player instanceof ServerPlayer rulePlayer) {
            RuleManager.tickPlayer(rulePlayer);
            if (PaidServiceManager.isActive(rulePlayer)) {
                ReturnByDeathManager.tickPlayer(rulePlayer);
            }
            DawnOfCreationManager.tickPlayer(rulePlayer);
            OneForAllManager.tickPlayer(rulePlayer);
            if (PaidServiceManager.isActive(rulePlayer)) {
                StoryManager.tick(rulePlayer);
                StoryConflictManager.tick(rulePlayer);
            } else {
                StoryManager.tick(rulePlayer);
            }
        }
        if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isPresent()) {
            SwordDivergentSilaDivineGeneralOfAdaptionSkill.tickAttackAdaptationStatus(player);
        }
        if (player instanceof ServerPlayer projector
                && PaidServiceManager.isActive(projector)) {
            ProjectionManager.tick(projector);
        }
        // Once-per-second paid-service work: Regressor's sponsor skill lock when enabled, then the
        // regressor, scenario, observation, constellation and sponsor ticks.
        if (player instanceof ServerPlayer serverPlayer
                && player.tickCount % 20 == 0) {
            if (PaidServiceManager.isActive(serverPlayer)) {
                if (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                        ModSkills.REGRESSOR.get())) {
                    RegressorSkill.enforceSponsorNaturalSkillLock(serverPlayer);
                }
                RegressorCommand.tickPlayer(serverPlayer);
                com.jz.jeremistensura.scenario.ScenarioManager.tick(
                        serverPlayer);
                ObservationManager.tick(serverPlayer);
                ConstellationCommand.tick(serverPlayer);
                NpcSponsorManager.tick(serverPlayer);
            }
        }
        // Non-multiples of 20 return here, so everything below runs at most once per second per
        // player.
        if (player.tickCount % 20 != 0) return;
        if (player instanceof ServerPlayer statPlayer) {
            PlayerRaceStats.tick(statPlayer);
            TranscendenceManager.tick(statPlayer);
        }
        if (com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()
                && player instanceof ServerPlayer owner
                && PaidServiceManager.isActive(owner)) {
            enforceOldestDreamOwnership(player);
        }
        // Mobs are drawn to the player while any of the three mirage skills is both enabled and
        // toggled on.
        boolean active = (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.FALSE_MIRAGE.get())
                && hasToggled(player, ModSkills.FALSE_MIRAGE.get()))
                || (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.PRIDEFUL_MIRRAGE.get())
                && hasToggled(player, ModSkills.PRIDEFUL_MIRRAGE.get()))
                || (com.jz.jeremistensura.config.FeatureConfig.skillEnabled(
                ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get())
                && hasToggled(player, ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get()));
        if (active) {
            pullAttention(level, player, 24.0D);
        }
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        var judicialHeld = player.getMainHandItem();
        if (judicialHeld.getItem() instanceof JudicialWeaponItem judicialWeapon
                && (DeadlySentencingManager.isManifestedWeapon(judicialHeld)
                && !DeadlySentencingManager.isAuthorizedWeapon(
                player, judicialHeld, judicialWeapon.kind()))) {
            event.setCanceled(true);
            DeadlySentencingManager.reconcileWeapon(player);
            return;
        }
        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.level() instanceof ServerLevel judgementLevel
                && JudgementManager.protectsBlock(judgementLevel, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't break the Final Corridor.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (TheatreDungeonManager.isTheatreDimension(player.level())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't edit the Theatre Dungeon.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (SubwayScenarioManager.protectsBlock(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't break blocks during Main Scenario #4.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        com.jz.jeremistensura.scenario.GreenZoneScenarioManager.onBlockBroken(player, event.getPos());
        if (!NebulaProtectionManager.canModify(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("That block is protected by a Nebula HQ.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        } else if (ReturnerManager.isProtectedBoundaryBlock(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't break the Otherworld boundary.")
                    .withStyle(ChatFormatting.DARK_RED), true);
        } else {
            // Only breaks that pass every check harvest story fragments and fire BLOCK_DESTROYED
            // with the block's registry id.
            if (event.getState().is(ModBlocks.STORY_FRAGMENT.get())) {
                StoryFragmentManager.harvest(player, event.getPos());
            }
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.BLOCK_DESTROYED, player)
                    .resource(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock())).build());
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() != null
                && SubwayScenarioManager.blocksEntityGriefing(
                event.getEntity(), event.getEntity().level(), event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.level() instanceof ServerLevel judgementLevel
                && JudgementManager.protectsBlock(judgementLevel, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't edit the Final Corridor.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (TheatreDungeonManager.isTheatreDimension(player.level())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't edit the Theatre Dungeon.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (SubwayScenarioManager.protectsBlock(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't place blocks during Main Scenario #4.")
                    .withStyle(ChatFormatting.RED), true);
        } else if (!NebulaProtectionManager.canModify(player, event.getPos())) {
            event.setCanceled(true);
        } else if (ReturnerManager.isReturnerWorld(player.level()) && ReturnerManager
                .isForbiddenReturnerBlock(event.getPlacedBlock().getBlock())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("That block can't be placed in the Otherworld.")
                    .withStyle(ChatFormatting.DARK_RED), true);
        } else {
            // Only placements that pass every check can start a Dokkaebi summoning ritual and fire
            // BLOCK_PLACED.
            NpcDokkaebiManager.trySummoningRitual(player, event.getPos(), event.getPlacedBlock());
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.BLOCK_PLACED, player)
                    .resource(BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock())).build());
        }
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (SubwayScenarioManager.blocksEntityGriefing(
                event.getEntity(), event.getEntity().level(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().isClientSide()) return;
        if (TheatreDungeonManager.isTheatreDimension(event.getLevel())) {
            event.getAffectedBlocks().clear();
            return;
        }
        // The anyMatch pass skips the removeIf when no subway-protected position is affected.
        if (event.getLevel() instanceof ServerLevel subwayLevel
                && event.getAffectedBlocks().stream().anyMatch(pos ->
                SubwayScenarioManager.protectsBlock(subwayLevel, pos))) {
            event.getAffectedBlocks().removeIf(pos -> SubwayScenarioManager.protectsBlock(subwayLevel, pos));
        }
        if (event.getLevel() instanceof ServerLevel level) {
            com.jz.jeremistensura.scenario.GreenZoneScenarioManager.onExplosion(
                    level, event.getAffectedBlocks());
            event.getAffectedBlocks().removeIf(pos -> DeadlySentencingManager.protectsBlock(level, pos));
            event.getAffectedBlocks().removeIf(pos -> JudgementManager.protectsBlock(level, pos));
        }
        event.getAffectedBlocks().removeIf(
                pos -> !NebulaProtectionManager.canExplosionDestroy(event.getLevel(), pos));
    }
    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.ITEM_CRAFTED, player)
                .resource(id).unique(id == null ? "" : id.toString()).build());
    }

    /**
     * Coalesces EP-driven evolution checks: a null player or a missing server is ignored, and a
     * second change for an already queued UUID adds nothing. The task removes its entry before
     * checking, so any later change queues again. Removed players are skipped, and the Reader
     * check needs an active paid service.
     */
    private static void queueSkillEvolutionCheckAfterEpUpdate(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null) return;
        if (pendingEvolutionServer != server) {
            PENDING_EP_EVOLUTION_CHECKS.clear();
            pendingEvolutionServer = server;
        }
        if (!PENDING_EP_EVOLUTION_CHECKS.add(player.getUUID())) return;
        player.getServer().execute(() -> {
            PENDING_EP_EVOLUTION_CHECKS.remove(player.getUUID());
            if (!player.isRemoved() && com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()) {
                checkAdaptorEvolution(player);
                if (PaidServiceManager.isActive(player)) {
                    checkReaderEvolution(player);
                }
                checkCustomEvolutions(player);
            }
        });
    }

    /**
     * Acts only when the truly-unique storage names this player as The Oldest Dream's owner. A
     * missing skill is re-learned with the authorization flag set first. An existing one has
     * external timing edits repaired.
     */
    private static void enforceOldestDreamOwnership(Player player) {
        var unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
        if (unique == null) return;
        java.util.UUID owner = unique.getOwner(TheOldestDreamSkill.ID);
        if (owner == null || !owner.equals(player.getUUID())) return;
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        java.util.Optional<ManasSkillInstance> existing = skills.getSkill(ModSkills.THE_OLDEST_DREAM.get());
        if (existing.isEmpty()) {
            player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
            skills.learnSkill(ModSkills.THE_OLDEST_DREAM.get());
            skills.markDirty();
        } else {
            TheOldestDreamSkill.repairExternalTimingEdits(existing.get());
        }
    }

    /**
     * Survivor becomes Adaptor once it is mastered, unless Adaptor is already held. Survivor and
     * its resistances are removed only when learning Adaptor succeeded.
     */
    private static void checkAdaptorEvolution(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.ADAPTOR.get()).isPresent()) {
            return;
        }
        java.util.Optional<ManasSkillInstance> survivor = skills.getSkill(UniqueSkills.SURVIVOR.get());
        if (survivor.isPresent()
                && survivor.get().isMastered(player)
                && skills.learnSkill(ModSkills.ADAPTOR.get())) {
            AdaptorSkill.removeSurvivorAndResistances(player);
            player.sendSystemMessage(Component.literal("Survivor → Adaptor")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    /**
     * A mastered Observer can become Reader when the inventory holds at least 5 distinct enchanted
     * item types, counted by registry id, so two enchanted diamond swords count as one.
     */
    private static void checkReaderEvolution(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.READER.get()).isPresent()
                || skills.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent()) {
            return;
        }
        java.util.Optional<ManasSkillInstance> observer = skills.getSkill(UniqueSkills.OBSERVER.get());
        if (observer.isEmpty() || !observer.get().isMastered(player)) {
            return;
        }
        java.util.Set<String> enchantedTypes = new java.util.HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEnchanted()) {
                enchantedTypes.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        }
        int count = enchantedTypes.size();
        if (count < 5) return;
        // Each new highest count gives one 30% roll (nextInt(100) < 30). Example: 5 types roll
        // once; staying at 5 gives no roll; reaching 6 rolls again. The count is saved before
        // rolling, so a failed roll is not retried at the same count.
        int previousChecked = observer.get().getOrCreateTag().getInt("ReaderEvolutionCheckedCount");
        if (count <= previousChecked) return;
        observer.get().getOrCreateTag().putInt("ReaderEvolutionCheckedCount", count);
        observer.get().markDirty();

        if (player.getRandom().nextInt(100) < 30
                && skills.learnSkill(ModSkills.READER.get())) {
            skills.forgetSkill(UniqueSkills.OBSERVER.get());
            skills.markDirty();
            player.sendSystemMessage(Component.literal("Observer → Reader")
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Max EP and the true hero or demon lord flag are read once at the start. Each evolution needs
     * the mastered source and the missing target, plus its own thresholds. Lookups made later in
     * the method see the skills learned by earlier steps in the same call.
     */
    private static void checkCustomEvolutions(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double ep = EnergyHelper.getMaxEP(player);
        boolean heroOrDemon = existence.isTrueHero() || existence.isTrueDemonLord();

        java.util.Optional<ManasSkillInstance> falseMirage = skills.getSkill(ModSkills.FALSE_MIRAGE.get());
        if (skills.getSkill(ModSkills.PRIDEFUL_MIRRAGE.get()).isEmpty()
                && falseMirage.isPresent() && falseMirage.get().isMastered(player)) {
            evolve(player, ModSkills.FALSE_MIRAGE.get(), ModSkills.PRIDEFUL_MIRRAGE.get(),
                    "False Mirage evolved into Prideful Mirrage.");
        }

        java.util.Optional<ManasSkillInstance> swordRepetition = skills.getSkill(ModSkills.SWORD_REPETITION.get());
        if (skills.getSkill(ModSkills.SWORD_PERFECTION.get()).isEmpty()
                && swordRepetition.isPresent() && swordRepetition.get().isMastered(player)) {
            evolve(player, ModSkills.SWORD_REPETITION.get(), ModSkills.SWORD_PERFECTION.get(),
                    "Sword Repetition evolved into Sword Perfection.");
        }

        java.util.Optional<ManasSkillInstance> theWorld = skills.getSkill(ModSkills.THE_WORLD.get());
        if (skills.getSkill(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isEmpty()
                && theWorld.isPresent() && theWorld.get().isMastered(player)
                && ep >= 2_000_000.0D && heroOrDemon) {
            evolve(player, ModSkills.THE_WORLD.get(), ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(),
                    "The World evolved into Chronos, Lord of Stopped Time.");
        }
        java.util.Optional<ManasSkillInstance> chronos = skills.getSkill(
                ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get());
        if (skills.getSkill(ModSkills.THE_WORLD_OVER_HEAVEN.get()).isEmpty()
                && chronos.isPresent() && chronos.get().isMastered(player)
                && ep >= 8_000_000.0D) {
            evolve(player, ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(),
                    ModSkills.THE_WORLD_OVER_HEAVEN.get(),
                    "Chronos evolved into The World Over Heaven, King of Temporal Dominion.");
        }
        java.util.Optional<ManasSkillInstance> heavenlyAcceleration =
                skills.getSkill(ModSkills.HEAVENLY_ACCELERATION.get());
        if (skills.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isEmpty()
                && heavenlyAcceleration.isPresent() && heavenlyAcceleration.get().isMastered(player)
                && ep >= 2_000_000.0D && heroOrDemon) {
            evolve(player, ModSkills.HEAVENLY_ACCELERATION.get(),
                    ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                    "Heavenly Acceleration evolved into Made in Heaven, Lord of Acceleration.");
        }
        java.util.Optional<ManasSkillInstance> madeInHeaven =
                skills.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get());
        if (skills.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()).isEmpty()
                && madeInHeaven.isPresent() && madeInHeaven.get().isMastered(player)
                && ep >= 8_000_000.0D) {
            evolve(player, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                    ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get(),
                    "Made in Heaven evolved into New Heaven, King of Universal Acceleration.");
        }

        java.util.Optional<ManasSkillInstance> stab = skills.getSkill(ModSkills.STAB.get());
        if (skills.getSkill(ModSkills.WORLD_AFTER_THE_FALL.get()).isEmpty()
                && stab.isPresent() && stab.get().isMastered(player)
                && ep >= 1_500_000.0D
                && StabSkill.getWeakUses(stab.get()) >= 50
                && StabSkill.getWeakHits(stab.get()) >= 25
                && StabSkill.getNormalHits(stab.get()) >= 50
                && StabSkill.getKills(stab.get()) >= 100
                && StabSkill.getTwentyStacksReached(stab.get()) >= 20
                && StabSkill.getGlowHits(stab.get()) >= 50
                && StabSkill.getBossFinisherCount(stab.get()) >= 1) {
            evolve(player, ModSkills.STAB.get(), ModSkills.WORLD_AFTER_THE_FALL.get(),
                    "Stab evolved into The World After the Fall.");
        }
        java.util.Optional<ManasSkillInstance> beastTamer = skills.getSkill(ModSkills.BEAST_TAMER.get());
        if (skills.getSkill(ModSkills.DISASTER_OF_FLOODS.get()).isEmpty()
                && beastTamer.isPresent() && beastTamer.get().isMastered(player)
                && BeastTamerSkill.hasMillionEpBeast((ServerPlayer) player)
                && existence.getMagicule() >= 2_000_000.0D) {
            // The 2,000,000 magicule cost is subtracted before evolve runs, and evolve can still
            // return without learning Disaster of Floods.
            existence.setMagicule(existence.getMagicule() - 2_000_000.0D);
            existence.markDirty();
            evolve(player, ModSkills.BEAST_TAMER.get(), ModSkills.DISASTER_OF_FLOODS.get(),
                    "Beast Tamer evolved into Disaster of Floods.");
        }
        java.util.Optional<ManasSkillInstance> kitchen = skills.getSkill(ModSkills.EVIL_KITCHEN.get());
        if (skills.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isEmpty()
                && kitchen.isPresent() && kitchen.get().isMastered(player)
                && ep >= 1_500_000.0D
                && existence.isTrueDemonLord() && existence.getHumanKill() >= 1_000) {
            evolve(player, ModSkills.EVIL_KITCHEN.get(), ModSkills.SHRINE_OF_THE_FALLEN.get(),
                    "Evil Kitchen evolved into Shrine of the Fallen King.");
        }
        java.util.Optional<ManasSkillInstance> exchange = skills.getSkill(ModSkills.EQUIVALENT_EXCHANGE.get());
        if (skills.getSkill(ModSkills.JANUS_LORD_OF_EXCHANGE.get()).isEmpty()
                && exchange.isPresent() && exchange.get().isMastered(player)
                && ep >= 1_500_000.0D && heroOrDemon
                && EquivalentExchangeSkill.getDistinctExchangeCount(exchange.get()) >= 20) {
            evolve(player, ModSkills.EQUIVALENT_EXCHANGE.get(), ModSkills.JANUS_LORD_OF_EXCHANGE.get(),
                    "Equivalent Exchange evolved into Janus, Lord of Exchange.");
        }
        java.util.Optional<ManasSkillInstance> wheel = skills.getSkill(ModSkills.ADAPTOR.get());
        if (skills.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isEmpty()
                && wheel.isPresent() && wheel.get().isMastered(player)
                && ep >= 2_000_000.0D && existence.isTrueDemonLord()) {
            evolve(player, ModSkills.ADAPTOR.get(),
                    ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get(),
                    "Adaptor evolved into Sword Divergent Sila Divine General of Adaption.");
        }
        java.util.Optional<ManasSkillInstance> divine = skills.getSkill(ModSkills.DIVINE_BLESSING.get());
        if (skills.getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).isEmpty()
                && divine.isPresent() && divine.get().isMastered(player)
                && ep >= 2_000_000.0D && existence.isTrueHero()
                && DivineBlessingSkill.getDemonLordSeedKillCount(divine.get()) >= 20
                && DivineBlessingSkill.getFatalSurvivalCount(divine.get()) >= 50) {
            evolve(player, ModSkills.DIVINE_BLESSING.get(),
                    ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get(),
                    "Divine Blessing evolved into Od Laguna, Lord of Divine Protection.");
        }
        java.util.Optional<ManasSkillInstance> pride = skills.getSkill(ModSkills.PRIDEFUL_MIRRAGE.get());
        if (skills.getSkill(ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get()).isEmpty()
                && pride.isPresent() && pride.get().isMastered(player)
                && heroOrDemon && PridefulMirrageSkill.getNaturalTwentyCount(pride.get()) >= 3) {
            evolve(player, ModSkills.PRIDEFUL_MIRRAGE.get(), ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get(),
                    "Prideful Mirrage evolved into Sovereign of the False Crown.");
        }
        java.util.Optional<ManasSkillInstance> deadlySentencing =
                skills.getSkill(ModSkills.DEADLY_SENTENCING.get());
        // The 1.0E-3 tolerance lets a magicule pool of 1,999,999.9995 pass the 2,000,000 test. The
        // cost is taken only after Divine Law is learned, and it is clamped at 0.
        if (skills.getSkill(ModSkills.DIVINE_LAW.get()).isEmpty()
                && deadlySentencing.isPresent() && deadlySentencing.get().isMastered(player)
                && ep >= 2_500_000.0D
                && DeadlySentencingManager.guiltyVerdicts(serverPlayer) >= 25
                && DeadlySentencingManager.deathPenaltyTrials(serverPlayer) >= 5
                && DeadlySentencingManager.fulfilledExecutions(serverPlayer) >= 3
                && DeadlySentencingManager.deadlyClashWins(serverPlayer) >= 3
                && existence.getMagicule() + 1.0E-3D >= 2_000_000.0D) {
            double before = existence.getMagicule();
            if (skills.learnSkill(ModSkills.DIVINE_LAW.get())) {
                existence.setMagicule(Math.max(0.0D, before - 2_000_000.0D));
                existence.markDirty();
                skills.forgetSkill(ModSkills.DEADLY_SENTENCING.get().getRegistryName());
                skills.markDirty();
                player.sendSystemMessage(Component.literal(
                                "Deadly Sentencing → Judgement, Lord of Divine Law")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        java.util.Optional<ManasSkillInstance> judgement =
                skills.getSkill(ModSkills.JUDGEMENT.get());
        // Same pattern as Divine Law with a 2,500,000 threshold: the magicule is charged, clamped
        // at zero, only after Last Judgement is learned, and Judgement is then forgotten.
        if (skills.getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isEmpty()
                && judgement.isPresent() && judgement.get().isMastered(player)
                && ep >= 3_000_000.0D
                && JudgementManager.lethalPerfectDodges((ServerPlayer) player) >= 10
                && existence.getMagicule() + 1.0E-3D >= 2_500_000.0D) {
            double before = existence.getMagicule();
            if (skills.learnSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get())) {
                existence.setMagicule(Math.max(0.0D, before - 2_500_000.0D));
                existence.markDirty();
                skills.forgetSkill(ModSkills.JUDGEMENT.get().getRegistryName());
                skills.markDirty();
                player.sendSystemMessage(Component.literal(
                                "Judgement → Last Judgement, Lord of Consequence")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        java.util.Optional<ManasSkillInstance> rulebook = skills.getSkill(ModSkills.RULEBOOK.get());
        if (skills.getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()).isEmpty()
                && rulebook.isPresent() && rulebook.get().isMastered(player)
                && ep >= 2_000_000.0D && heroOrDemon
                && RuleManager.rulesApplied(rulebook.get()) >= 500
                && RuleManager.violationsPunished(rulebook.get()) >= 250
                && RuleManager.ruleKills(rulebook.get()) >= 50
                && RuleManager.maxSimultaneous(rulebook.get()) >= 5
                && RuleManager.cleanBattle(rulebook.get())) {
            evolve(player, ModSkills.RULEBOOK.get(), ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get(),
                    "Rulebook evolved into The Law, Lord of Commandments.");
        }
        java.util.Optional<ManasSkillInstance> gambler = skills.getSkill(ModSkills.RESTLESS_GAMBLER.get());
        if (skills.getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()).isEmpty()
                && gambler.isPresent() && gambler.get().isMastered(player)
                && ep >= 1_500_000.0D && heroOrDemon
                && RestlessGamblerSkill.getJackpotCount(gambler.get()) >= 10
                && RestlessGamblerSkill.survivedFatalInDomain(gambler.get())
                && RestlessGamblerSkill.killedBossDuringFever(gambler.get())) {
            evolve(player, ModSkills.RESTLESS_GAMBLER.get(),
                    ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get(),
                    "Restless Gambler evolved into Jackpot Fever, Lord of Fortune.");
        }

        java.util.Optional<ManasSkillInstance> oceanMemory = skills.getSkill(ModSkills.OCEAN_MEMORY.get());
        // True only when the player has a race and its id matches God of the Sea, Hadal; a player
        // with no race gives false.
        boolean hadalRace = RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.getRaceId()
                        .equals(ModRaces.GOD_OF_THE_SEA_HADAL.get().getRegistryName()))
                .orElse(false);
        if (skills.getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).isEmpty()
                && oceanMemory.isPresent() && oceanMemory.get().isMastered(player)
                && ep >= 5_000_000.0D && hadalRace) {
            evolve(player, ModSkills.OCEAN_MEMORY.get(), ModSkills.HADAL_LORD_OF_THE_ABYSS.get(),
                    "Ocean Memory evolved into Hadal, Lord of the Abyss.");
        }

        // The Oldest Dream needs a paid service, a mastered Reader, 30,000,000 max EP and none of
        // the four existence statuses. It also needs a truly-unique storage without the skill and
        // 10,000,000 magicule, which is deducted and the authorization flag set before learning.
        // If learning fails, the flag is removed and Reader is kept.
        java.util.Optional<ManasSkillInstance> reader = skills.getSkill(ModSkills.READER.get());
        if (player instanceof ServerPlayer oldDreamPlayer
                && PaidServiceManager.isActive(oldDreamPlayer)
                && skills.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isEmpty()
                && reader.isPresent() && reader.get().isMastered(player)
                && ep >= 30_000_000.0D
                && !existence.isDemonLordSeed() && !existence.isHeroEgg()
                && !existence.isTrueDemonLord() && !existence.isTrueHero()) {
            ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
            if (unique != null && !unique.hasSkill(TheOldestDreamSkill.ID)
                    && existence.getMagicule() >= 10_000_000.0D) {
                existence.setMagicule(existence.getMagicule() - 10_000_000.0D);
                existence.markDirty();
                player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
                if (skills.learnSkill(ModSkills.THE_OLDEST_DREAM.get())) {
                    skills.forgetSkill(ModSkills.READER.get());
                    skills.markDirty();
                    player.sendSystemMessage(Component.literal("Reader → The Oldest Dream")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                } else {
                    player.getPersistentData().remove("JeremisOldestDreamAuthorized");
                }
            }
        }
    }

    /**
     * Runs the same three evolution checks at once, without the queue or the per-server dedupe; a
     * null player or disabled custom skills does nothing.
     */
    public static void checkCustomEvolutionNow(ServerPlayer player) {
        if (player != null && com.jz.jeremistensura.config.FeatureConfig.customSkillsEnabled()) {
            checkAdaptorEvolution(player);
            if (PaidServiceManager.isActive(player)) {
                checkReaderEvolution(player);
            }
            checkCustomEvolutions(player);
        }
    }

    /**
     * Does nothing if the target is already held. The source is forgotten only after the target is
     * learned, so a failed learn leaves the source in place and sends no message.
     */
    private static void evolve(Player player, ManasSkill source, ManasSkill target, String message) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(target).isPresent()) {
            return;
        }
        if (skills.learnSkill(target)) {
            skills.forgetSkill(source.getRegistryName());
            skills.markDirty();
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * True only when the player has the skill and it is toggled on; a missing skill counts as off.
     */
    private static boolean hasToggled(Player player, ManasSkill skill) {
        java.util.Optional<ManasSkillInstance> maybeSkill = SkillAPI.getSkillsFrom(player).getSkill(skill);
        return maybeSkill.isPresent() && maybeSkill.get().isToggled();
    }

    /**
     * Targets living mobs with line of sight inside the player's box grown by radius in every
     * direction, a box rather than a sphere. Neutral mobs get persistent anger of 600 ticks, 30
     * seconds, renewed on each call. Mobs already targeting the player keep their target.
     */
    private static void pullAttention(ServerLevel level, Player player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area,
                candidate -> candidate.isAlive() && candidate.hasLineOfSight(player))) {
            if (mob instanceof NeutralMob neutral) {
                neutral.setPersistentAngerTarget(player.getUUID());
                neutral.setRemainingPersistentAngerTime(600);
            }
            if (mob.getTarget() != null && mob.getTarget() == player) {
                continue;
            }
            mob.setTarget(player);
        }
    }
}
