// Stand-in for GeckoLib's Color, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.util;

public class Color {
}
