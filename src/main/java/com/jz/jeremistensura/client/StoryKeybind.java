/*
 * Declares two key mappings in one mod category and registers them through the key-mapping event.
 * On each client tick their presses become hub requests sent to the server. register has to be
 * called on that event for the mappings to exist.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The Archive key (J), which opens the player hub, and the unbound admin hub key.
 */
public final class StoryKeybind {
    private static final String CATEGORY = "key.categories.jeremis_tensura";
    private static final KeyMapping OPEN_HUB = new KeyMapping("key.jeremis_tensura.open_hub", InputConstants.KEY_J, CATEGORY);
    /**
     * Created with the unknown key, so it has no default binding and does nothing until a player
     * binds it.
     */
    private static final KeyMapping OPEN_ADMIN = new KeyMapping("key.jeremis_tensura.open_admin", InputConstants.UNKNOWN.getValue(), CATEGORY);

    private StoryKeybind() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_HUB);
        event.register(OPEN_ADMIN);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // On ticks without a player, or while any screen is open, the click counters are not
        // drained and no request goes out.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // The loop drains every queued press, so two presses in one tick send two requests.
        while (OPEN_HUB.consumeClick()) {
            HubNetwork.requestPlayerHub();
        }
        while (OPEN_ADMIN.consumeClick()) {
            HubNetwork.requestAdminHub();
        }
    }
}
