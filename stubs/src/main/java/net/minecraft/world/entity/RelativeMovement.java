// Stand-in for Minecraft's RelativeMovement, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
