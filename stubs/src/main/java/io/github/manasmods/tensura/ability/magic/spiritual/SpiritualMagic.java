// Stand-in for Tensura's SpiritualMagic, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.ability.magic.spiritual;

import io.github.manasmods.tensura.ability.magic.Magic;

public class SpiritualMagic extends Magic {
    public enum SpiritLevel {
        NONE(0), LESSER(1), MEDIUM(2), GREATER(3), LORD(4);

        private final int id;

        SpiritLevel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
