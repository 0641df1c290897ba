// Stand-in for Minecraft's AttributeModifier, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation id) {
        return this.id.equals(id);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", this.id.toString());
        tag.putDouble("amount", this.amount);
        // Writes the enum constant name, such as ADD_VALUE, unlike Minecraft, whose codec writes
        // the lower-case name add_value.
        tag.putString("operation", this.operation.name());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        try {
            return new AttributeModifier(id, tag.getDouble("amount"), Operation.valueOf(tag.getString("operation")));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
