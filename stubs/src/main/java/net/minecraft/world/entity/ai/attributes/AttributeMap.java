// Stand-in for Minecraft's AttributeMap, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's attributes, by attribute value (so a registry holder and a deferred holder meet); an attribute that the type's supplier does not name is created on first use at its default. */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        supplier.baseValues().keySet().forEach(this::getInstance);
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        if (attribute == null) return null;
        // An attribute that the supplier does not name gets an instance at its default here,
        // unlike Minecraft, where getInstance returns null for it.
        return this.instances.computeIfAbsent(attribute.value(), key -> new AttributeInstance(attribute, this.supplier.getBaseValue(attribute)));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return this.instances.containsKey(attribute.value()) || this.supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        return this.getInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return this.getInstance(attribute).getBaseValue();
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        // Every instance is returned here; Minecraft returns only those whose attribute is
        // client-syncable.
        return this.instances.values();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        this.instances.forEach((attribute, instance) -> {
            ResourceLocation id = BuiltInRegistries.ATTRIBUTE.getKey(attribute);
            if (id == null) return;
            CompoundTag tag = instance.save();
            tag.putString("id", id.toString());
            list.add(tag);
        });
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(holder -> this.getInstance(holder).load(tag));
        }
    }
}
