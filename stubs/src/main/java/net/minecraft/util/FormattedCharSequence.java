// Stand-in for Minecraft's FormattedCharSequence, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.util;

/** A line of styled text for drawing; nothing is drawn here. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String getString();
}
