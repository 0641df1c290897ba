// Stand-in for Minecraft's EquipmentSlot, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
