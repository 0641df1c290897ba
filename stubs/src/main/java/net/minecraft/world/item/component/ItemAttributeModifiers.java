// Stand-in for Minecraft's ItemAttributeModifiers, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.item.component;

/** The bonuses a held weapon gives: attack damage and attack speed. */
public record ItemAttributeModifiers(double attackDamage, double attackSpeed) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(0.0D, 0.0D);
}
