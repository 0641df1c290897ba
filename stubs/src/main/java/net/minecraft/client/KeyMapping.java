// Stand-in for Minecraft's KeyMapping, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client;

/** A key binding; the console host has no keyboard, so it is never pressed. */
public class KeyMapping {
    private final int keyCode;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }

    public boolean consumeClick() {
        return false;
    }
}
