// Stand-in for Minecraft's StatType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.stats;

public final class StatType<T> {
    private final String name;

    public StatType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
