/*
 * Hides incoming chat on the client while the server has sent a muted flag of true. initNetwork
 * registers a receiver for HubNetwork.MarianaChatState only once, and that receiver stores the
 * flag on the client thread through context.queue. onChatReceived reads the flag for every chat
 * event.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

@EventBusSubscriber(modid = "jeremis_tensura", value = Dist.CLIENT)
public final class MarianaChatClient {
    private static boolean initialized;
    private static boolean muted;

    private MarianaChatClient() {
    }

    public static void initNetwork() {
        if (initialized) {
            return;
        }
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C,
                HubNetwork.MarianaChatState.TYPE,
                HubNetwork.MarianaChatState.CODEC,
                (payload, context) -> context.queue(() -> muted = payload.muted()));
    }

    @SubscribeEvent
    public static void onChatReceived(ClientChatReceivedEvent event) {
        if (!muted) {
            return;
        }
        // Overlay system messages still show; all other chat is cancelled.
        if (event instanceof ClientChatReceivedEvent.System system && system.isOverlay()) {
            return;
        }
        event.setCanceled(true);
    }
}
