// Stand-in for Minecraft's SoundEvent, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.sounds;

public class SoundEvent {
}
