// Stand-in for Minecraft's RegistryFriendlyByteBuf, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
