// Stand-in for Brigadier's Suggestion, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.Objects;

/** Text that replaces a range of the typed line. */
public class Suggestion {
    /**
     * Keeps no tooltip, so equals, hashCode and toString use only range and text, where
     * Brigadier's Suggestion also includes its tooltip.
     */
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        StringBuilder b = new StringBuilder();
        if (wider.getStart() < range.getStart()) b.append(command, wider.getStart(), range.getStart());
        b.append(text);
        if (wider.getEnd() > range.getEnd()) b.append(command, range.getEnd(), wider.getEnd());
        return new Suggestion(wider, b.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text);
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
