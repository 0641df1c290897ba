// Stand-in for Minecraft's EntityDataAccessor, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
