// Stand-in for Minecraft's AttributeSupplier, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

import java.util.HashMap;
import java.util.Map;

/** The base attribute values of an entity type. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return this.baseValues.keySet().stream().anyMatch(key -> key.value() == attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        for (Map.Entry<Holder<Attribute>, Double> entry : this.baseValues.entrySet()) {
            if (entry.getKey().value() == attribute.value()) return entry.getValue();
        }
        // An attribute the supplier does not name falls back to its default here; Minecraft's
        // getBaseValue throws IllegalArgumentException for it.
        return attribute.value().getDefaultValue();
    }

    public Map<Holder<Attribute>, Double> baseValues() {
        return this.baseValues;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return this.add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            this.baseValues.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(this.baseValues);
        }
    }
}
