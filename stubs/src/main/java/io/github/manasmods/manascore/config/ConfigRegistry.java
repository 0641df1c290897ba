// Stand-in for ManasCore's ConfigRegistry, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.config;

public class ConfigRegistry {
}
