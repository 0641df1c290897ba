// Stand-in for Minecraft's FormattedCharSequence, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.util;

public interface FormattedCharSequence {
}
