// Stand-in for Architectury's EventResult, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event;

public class EventResult {
}
