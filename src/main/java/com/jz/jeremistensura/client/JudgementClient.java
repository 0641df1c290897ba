/*
 * Handles the client half of a timed key-press challenge and of a title cutscene. Two
 * server-to-client receivers either fill shared static state (serial, expected key, deadline) or
 * show a title. A key listener reads that state and sends back one answer per challenge.
 * initNetwork has to run before any of these payloads arrive.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import dev.architectury.networking.NetworkManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of Judgement: shows the W/A/S/D prompt of a QTE and answers with the GLFW key code pressed
 * (expected and pressed keys are {@link InputConstants#KEY_W}, {@code KEY_A}, {@code KEY_S}, {@code KEY_D}),
 * and shows the Final Corridor cutscene text.
 */
public final class JudgementClient {
    /**
     * Guards initNetwork so the receivers and the key listener are registered only once, even if
     * it is called again.
     */
    private static boolean initialized;
    /**
     * Serial of the pending challenge; -1 means none is pending, and onKey ignores every key while
     * it holds -1.
     */
    private static int serial = -1;
    private static int expectedKey;
    private static long deadline;

    private JudgementClient() {
    }

    public static void initNetwork() {
        if (initialized) {
            return;
        }
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementQteStart.TYPE,
                HubNetwork.JudgementQteStart.CODEC, (payload, context) -> context.queue(() -> {
                    serial = payload.serial();
                    expectedKey = payload.expectedKey();
                    // Ticks are converted at 50 ms each, so a 40-tick challenge gives a 2000 ms
                    // wall-clock window.
                    deadline = System.currentTimeMillis() + payload.durationTicks() * 50L;
                    Minecraft.getInstance().gui.setOverlayMessage(Component.literal("JUDGEMENT — press "
                            + keyName(expectedKey) + "!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
                }));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HubNetwork.JudgementCutsceneVisual.TYPE,
                HubNetwork.JudgementCutsceneVisual.CODEC, (payload, context) -> context.queue(() -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    // Fade in and fade out take 5 ticks each, and the stay time fills the rest of
                    // the duration but never drops below 10. A 60-tick cutscene stays 50, while a
                    // 15-tick one still stays 10.
                    minecraft.gui.setTimes(5, Math.max(10, payload.durationTicks() - 10), 5);
                    minecraft.gui.setTitle(Component.literal(payload.text()).withStyle(ChatFormatting.GOLD));
                }));
        NeoForge.EVENT_BUS.addListener(JudgementClient::onKey);
    }

    private static void onKey(InputEvent.Key event) {
        if (serial < 0 || event.getAction() != InputConstants.PRESS) {
            return;
        }
        int key = event.getKey();
        if (key != InputConstants.KEY_W && key != InputConstants.KEY_A && key != InputConstants.KEY_S
                && key != InputConstants.KEY_D) {
            return;
        }
        int answered = serial;
        // The serial is cleared before the deadline check, so only the first W/A/S/D press counts.
        // A late press still ends the challenge, but nothing is sent.
        serial = -1;
        if (System.currentTimeMillis() <= deadline) {
            // The pressed key is sent as is and is not compared with expectedKey here, so the
            // receiver of the answer decides whether it is right.
            HubNetwork.answerJudgementQte(answered, key);
        }
    }

    private static String keyName(int key) {
        return key == InputConstants.KEY_W ? "W" : key == InputConstants.KEY_A ? "A"
                : key == InputConstants.KEY_S ? "S" : key == InputConstants.KEY_D ? "D" : "?";
    }
}
