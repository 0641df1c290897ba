// Stand-in for NeoForge's InputEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client keyboard input; the console host has no keyboard and never posts it. */
public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        /**
         * Lacks NeoForge's scan code and modifiers.
         */
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }
}
