// Stand-in for Minecraft's SoundSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
