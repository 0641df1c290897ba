// Stand-in for Minecraft's SoundEvents, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.sounds;

public class SoundEvents {
}
