// Stand-in for Minecraft's PlayerModel, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model;

public class PlayerModel {
}
