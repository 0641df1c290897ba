// Stand-in for Minecraft's ConstantValue, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.storage.loot.providers.number;

public record ConstantValue(float value) implements NumberProvider {
    public static ConstantValue exactly(float value) {
        return new ConstantValue(value);
    }
}
