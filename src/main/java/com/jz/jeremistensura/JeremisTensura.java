/*
 * Starts the mod: the loader builds this class with the mod event bus. The constructor reads every
 * config file first, then sets up game rules, registries, network and the skill, scenario and
 * domain managers in a fixed order. It then adds listeners to the mod bus, and the client ones
 * only on a physical client. Last, it registers the event and command classes on the NeoForge game
 * bus. Common setup runs the reincarnation-pool injection a second time, together with the
 * entity-selector filters and the Shatter Cut copy protection.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.client.ClientInit;
import com.jz.jeremistensura.client.StoryKeybind;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.DokkaebiCommand;
import com.jz.jeremistensura.command.EntitySelectorFilters;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.command.NebulaCommand;
import com.jz.jeremistensura.command.NpcSponsorCommand;
import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.command.ReturnerCommand;
import com.jz.jeremistensura.command.StoryCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModBlockEntities;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.InsideBarrierManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.ShatterCutManager;
import com.jz.jeremistensura.skill.SkillCopyRuleManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Jeremi's Tensura 主入口。
 *
 * <p>本类只负责配置加载、注册表与各子系统的初始化顺序，以及事件/命令类的注册。
 */
@Mod(JeremisTensura.MODID)
public final class JeremisTensura {

    public static final String MODID = "jeremis_tensura";

    /**
     * NeoForge calls this once while loading mods and passes in this mod's own event bus.
     * Everything below runs during that one call, in source order.
     */
    public JeremisTensura(IEventBus modEventBus) {
        // All config loads come before every registry and manager init below. Any of those later
        // calls that reads a config value therefore sees what was loaded from disk.
        // initSkillGuards runs right after FeatureConfig.load, before the other configs are read.
        FeatureConfig.load();
        FeatureConfig.initSkillGuards();
        HostingConfig.load();
        ConstellationItemWhitelist.load();
        DomainConfig.load();
        StoryConfig.load();
        ReturnerConfig.load();
        PlayerRaceConfig.load();
        RegressorConfig.load();
        NebulaConfig.load();
        OneForAllConfig.load();
        StarStreamConfig.load();
        WorldScenarioRewardConfig.load();
        ModGameRules.init();

        // The calls that take modEventBus get the mod bus to hook into. The others, such as
        // PaidServiceManager and the managers, take no bus and are called once in this order.
        ModSkills.init(modEventBus);
        PaidServiceManager.init();
        ModBlocks.init(modEventBus);
        ModBlockEntities.init(modEventBus);
        ModRaces.init(modEventBus);
        ModItems.init(modEventBus);
        ModMenus.init(modEventBus);
        ModSounds.init(modEventBus);
        ModEntities.init(modEventBus);
        ModEffects.init(modEventBus);
        HubNetwork.init();
        ScenarioManager.init();
        SubwayScenarioManager.init();
        RuleManager.init();
        ReturnByDeathManager.init();
        DawnOfCreationManager.init();
        JudgementManager.init();
        DeadlySentencingManager.init();
        AbyssalAuthorityManager.init();
        InsideBarrierManager.init();
        OneForAllManager.init();
        SkillCopyRuleManager.init();
        DomainManager.init();
        ProjectionManager.init();
        // The reincarnation pool is injected here during construction and again inside
        // onCommonSetup's enqueued work, so inject() runs twice per launch.
        ReincarnationPoolInjector.inject();

        // The listener's event type comes from the method's parameter, FMLCommonSetupEvent.
        modEventBus.addListener(JeremisTensura::onCommonSetup);

        JeremisTensuraEvents.registerArchitecturyHooks();

        // The method references to client-only classes are added only when the physical side is
        // the client. A dedicated server therefore never adds these listeners.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(ClientInit::onClientSetup);
            modEventBus.addListener(ClientInit::onRegisterMenuScreens);
            modEventBus.addListener(ClientInit::onRegisterLayerDefinitions);
            modEventBus.addListener(ClientInit::onRegisterRenderers);
            modEventBus.addListener(StoryKeybind::register);
            // Registering a Class object subscribes its static @SubscribeEvent methods to the game
            // bus; it does not register an instance.
            NeoForge.EVENT_BUS.register(StoryKeybind.class);
        }

        // These go on the NeoForge game bus, not the mod bus. Command classes registered here get
        // game-bus events such as command registration through their static handlers.
        NeoForge.EVENT_BUS.register(JeremisTensuraEvents.class);
        NeoForge.EVENT_BUS.register(ReaderCommand.class);
        NeoForge.EVENT_BUS.register(RegressorCommand.class);
        NeoForge.EVENT_BUS.register(ConstellationCommand.class);
        NeoForge.EVENT_BUS.register(NpcSponsorCommand.class);
        NeoForge.EVENT_BUS.register(JeremisCommand.class);
        NeoForge.EVENT_BUS.register(DokkaebiCommand.class);
        NeoForge.EVENT_BUS.register(StoryCommand.class);
        NeoForge.EVENT_BUS.register(ReturnerCommand.class);
        NeoForge.EVENT_BUS.register(NebulaCommand.class);
    }

    /**
     * enqueueWork defers the lambda to the main thread after the setup event's parallel dispatch.
     * The three steps inside run in order: injection, then selector filters, then copy protection.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ReincarnationPoolInjector.inject();
            EntitySelectorFilters.register();
            ShatterCutManager.installCopyProtection();
        });
    }
}
