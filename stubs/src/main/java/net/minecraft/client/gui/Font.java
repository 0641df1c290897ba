// Stand-in for Minecraft's Font, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text metrics with a fixed 6-pixel glyph width; nothing is drawn. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return List.of();
    }
}
