/*
 * Holds the static client handlers that JeremisTensura adds to the mod bus only on a physical
 * client. They cover entity layer definitions, one renderer for each custom entity type, two menu
 * screens, and client network setup.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModMenus;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class ClientInit {

    private ClientInit() {}

    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Connects InsideBarrierRenderer.LAYER to the factory that builds its model parts, so that
        // layer can be baked later.
        event.registerLayerDefinition(InsideBarrierRenderer.LAYER, InsideBarrierRenderer::createBodyLayer);
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each .get() resolves a registered entity type, and the renderer factory is paired with
        // it. The factory runs once per renderer construction, not per entity.
        event.registerEntityRenderer(ModEntities.CONSTELLATION_MANIFESTATION.get(), ConstellationManifestationRenderer::new);
        event.registerEntityRenderer(ModEntities.NPC_INCARNATION.get(), NpcIncarnationRenderer::new);
        event.registerEntityRenderer(ModEntities.NPC_DOKKAEBI.get(), NpcDokkaebiRenderer::new);
        event.registerEntityRenderer(ModEntities.DEMON_LORD.get(), DemonLordRenderer::new);
        event.registerEntityRenderer(ModEntities.INSIDE_BARRIER.get(), InsideBarrierRenderer::new);
        event.registerEntityRenderer(ModEntities.ABYSSAL_TENTACLE.get(), AbyssalTentacleRenderer::new);
        event.registerEntityRenderer(ModEntities.COSMIC_AURA_FIELD.get(), CosmicAuraRenderer::new);
        registerAvatarRenderer(event);
    }

    private static void registerAvatarRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // The avatar renderer is built by a lambda that passes the context straight to the
        // AvatarRenderer constructor.
        event.registerEntityRenderer(ModEntities.AVATAR.get(), context -> new AvatarRenderer(context));
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Both network inits are deferred to the main thread by enqueueWork and run in this order.
        event.enqueueWork(() -> {
            JudgementClient.initNetwork();
            MarianaChatClient.initNetwork();
        });
    }

    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Each factory builds a new screen for a menu type from the menu, the player inventory and
        // the title.
        event.register(ModMenus.TENSURA_LIST_MENU.get(), (menu, inventory, title) ->
                new TensuraListScreen(menu, inventory, title));
        event.register(ModMenus.SCENARIO_REWARD_MENU.get(), (menu, inventory, title) ->
                new ScenarioRewardScreen(menu, inventory, title));
    }
}
