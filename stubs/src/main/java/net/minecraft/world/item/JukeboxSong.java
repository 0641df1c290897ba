// Stand-in for Minecraft's JukeboxSong, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item;

public record JukeboxSong(String description, float lengthInSeconds) {
}
