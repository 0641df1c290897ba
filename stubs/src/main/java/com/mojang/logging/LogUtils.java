// Stand-in for Mojang Logging's LogUtils, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.logging;

public class LogUtils {
}
