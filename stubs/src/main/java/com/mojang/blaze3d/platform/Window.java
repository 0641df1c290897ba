// Stand-in for Minecraft's Window, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.blaze3d.platform;

/** The game window: a fixed 854x480 at GUI scale 2 here, since nothing is shown. */
public class Window {
    public long getWindow() {
        return 0L;
    }

    public int getScreenWidth() {
        return 854;
    }

    public int getScreenHeight() {
        return 480;
    }

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
