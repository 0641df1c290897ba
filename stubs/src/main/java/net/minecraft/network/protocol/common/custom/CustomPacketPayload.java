// Stand-in for Minecraft's CustomPacketPayload, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
