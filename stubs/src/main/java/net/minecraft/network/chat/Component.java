// Stand-in for Minecraft's Component, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.chat;

public interface Component {
}
