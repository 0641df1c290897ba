// Stand-in for Minecraft's InputConstants, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_J = 74;
    public static final int KEY_S = 83;
    public static final int KEY_W = 87;
    public static final int PRESS = 1;
    public static final int CURSOR_NORMAL = 212993;
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }

    public record Key(int getValue) {
    }
}
