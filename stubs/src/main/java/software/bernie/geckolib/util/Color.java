// Stand-in for GeckoLib's Color, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.util;

public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public int argbInt() {
        return argb;
    }
}
