// Stand-in for Minecraft's Clearable, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world;

/** Something whose contents can be emptied, such as a container's block entity. */
public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}
