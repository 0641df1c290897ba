// Stand-in for Minecraft's StructureTemplate, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
