// Stand-in for Minecraft's AttributeInstance, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One attribute of an entity: a base value and modifiers by id; getValue applies them in vanilla order. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new HashSet<>();

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() {
        return this.attribute;
    }

    public double getBaseValue() {
        return this.baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getValue() {
        double value = this.baseValue;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) value += modifier.amount();
        }
        double result = value;
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * modifier.amount();
        }
        for (AttributeModifier modifier : this.modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0D + modifier.amount();
        }
        return this.attribute.value().sanitizeValue(result);
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(this.modifiers.values());
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return this.modifiers.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return this.modifiers.containsKey(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (this.modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        this.modifiers.put(modifier.id(), modifier);
        this.permanent.remove(modifier.id());
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        this.addTransientModifier(modifier);
        this.permanent.add(modifier.id());
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        this.modifiers.put(modifier.id(), modifier);
        this.permanent.add(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        this.permanent.remove(id);
        return this.modifiers.remove(id) != null;
    }

    public void removeModifier(AttributeModifier modifier) {
        this.removeModifier(modifier.id());
    }

    public void removeModifiers() {
        this.modifiers.clear();
        this.permanent.clear();
    }

    public CompoundTag save() {
        // Unlike Minecraft's, the tag holds no attribute id, only the base value and the permanent
        // modifiers; transient modifiers are left out, as in Minecraft.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("base", this.baseValue);
        ListTag list = new ListTag();
        for (ResourceLocation id : this.permanent) list.add(this.modifiers.get(id).save());
        tag.put("modifiers", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.baseValue = tag.getDouble("base");
        this.removeModifiers();
        ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier modifier = AttributeModifier.load(list.getCompound(i));
            if (modifier != null) this.addOrReplacePermanentModifier(modifier);
        }
    }
}
