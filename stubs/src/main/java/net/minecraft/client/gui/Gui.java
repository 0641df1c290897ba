// Stand-in for Minecraft's Gui, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game overlay (action bar, titles); nothing is drawn. */
public class Gui {
    public void setOverlayMessage(Component message, boolean animateColor) {
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
    }

    public void setTitle(Component title) {
    }
}
