// Stand-in for Minecraft's Axis, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.math;

public class Axis {
}
