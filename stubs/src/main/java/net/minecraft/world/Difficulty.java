// Stand-in for Minecraft's Difficulty, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int getId() {
        return ordinal();
    }
}
