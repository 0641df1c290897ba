/*
 * Carries the mouse position across a menu switch. remember stores the position in window pixels
 * and the screen it came from, and restoreIfPending puts the cursor back the first time a
 * different screen shows up.
 */
package com.jz.jeremistensura.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Keeps the mouse where it was when one server-driven menu replaces another. */
public final class GuiCursorKeeper {
    private static double pendingX;
    private static double pendingY;
    private static Screen source;

    private GuiCursorKeeper() {
    }

    public static void remember(Minecraft minecraft, Screen screen, double x, double y) {
        source = screen;
        // Converts GUI-scaled coordinates to window pixels: x 100 with a 480-wide scaled GUI on a
        // 1920-pixel window gives 400. The max with 1 guards against a zero width.
        pendingX = x * minecraft.getWindow().getScreenWidth() / Math.max(1, minecraft.getWindow().getGuiScaledWidth());
        pendingY = y * minecraft.getWindow().getScreenHeight() / Math.max(1, minecraft.getWindow().getGuiScaledHeight());
    }

    public static void restoreIfPending(Minecraft minecraft, Screen screen) {
        // Nothing is pending, or the screen shown is still the one recorded, so nothing happens.
        if (source == null || source == screen) {
            return;
        }
        // Clearing the source first means the restore happens once per remember.
        source = null;
        InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(), InputConstants.CURSOR_NORMAL, pendingX, pendingY);
    }
}
