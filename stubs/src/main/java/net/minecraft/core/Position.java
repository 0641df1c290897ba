// Stand-in for Minecraft's Position, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
