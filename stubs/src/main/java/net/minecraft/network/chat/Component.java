// Stand-in for Minecraft's Component, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own content, a style and appended siblings; getString() is the plain text of all of it. */
public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    MutableComponent plainCopy();

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }
}
