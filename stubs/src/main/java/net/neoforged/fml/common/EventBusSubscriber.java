// Stand-in for NeoForge's EventBusSubscriber, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
