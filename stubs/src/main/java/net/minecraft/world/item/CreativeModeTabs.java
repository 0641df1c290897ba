// Stand-in for Minecraft's CreativeModeTabs, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
