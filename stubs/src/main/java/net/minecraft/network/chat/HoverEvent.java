// Stand-in for Minecraft's HoverEvent, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public Component getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public enum Action {
        SHOW_TEXT
    }
}
