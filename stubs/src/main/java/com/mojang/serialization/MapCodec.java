// Stand-in for Mojang Serialization's MapCodec, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.serialization;

public class MapCodec {
}
