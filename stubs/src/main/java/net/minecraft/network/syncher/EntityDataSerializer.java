// Stand-in for Minecraft's EntityDataSerializer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.syncher;

/**
 * Holds no read or write logic, unlike Minecraft's.
 */
public final class EntityDataSerializer<T> {
}
