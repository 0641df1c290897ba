// Stand-in for Minecraft's Style, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** Immutable text style: a colour, formats (bold, italic...) and a click event; unset parts inherit from the parent. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class), null);
    private final TextColor color;
    private final Set<ChatFormatting> formats;
    private final ClickEvent clickEvent;

    private Style(TextColor color, Set<ChatFormatting> formats, ClickEvent clickEvent) {
        this.color = color;
        this.formats = formats;
        this.clickEvent = clickEvent;
    }

    public Style withColor(TextColor c) {
        return new Style(c, formats, clickEvent);
    }

    public Style withColor(ChatFormatting f) {
        return withColor(f == null ? null : TextColor.fromLegacyFormat(f));
    }

    public Style withBold(Boolean bold) {
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        // False and null both just drop BOLD here, so applyTo still takes a parent's bold; in the
        // real Style only null inherits.
        if (Boolean.TRUE.equals(bold)) next.add(ChatFormatting.BOLD);
        else next.remove(ChatFormatting.BOLD);
        return new Style(color, next, clickEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, formats, e);
    }

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f.isColor()) return withColor(f);
        Set<ChatFormatting> next = EnumSet.of(f);
        next.addAll(formats);
        return new Style(color, next, clickEvent);
    }

    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }

    /** This style with the unset parts taken from the parent. */
    public Style applyTo(Style parent) {
        Set<ChatFormatting> merged = EnumSet.noneOf(ChatFormatting.class);
        merged.addAll(parent.formats);
        merged.addAll(formats);
        return new Style(color != null ? color : parent.color, merged, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && s.formats.equals(formats) && Objects.equals(s.clickEvent, clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, formats, clickEvent);
    }
}
