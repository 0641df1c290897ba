// Stand-in for Tensura's TensuraTags, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final TagKey<DamageType> BYPASS_BARRIER = tag("bypass_barrier");
        public static final TagKey<DamageType> IS_MAGIC_FIRE = tag("is_magic_fire");
        public static final TagKey<DamageType> IS_SPIRITUAL = tag("is_spiritual");

        private DamageTypes() {
        }

        private static TagKey<DamageType> tag(String path) {
            return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
        }
    }
}
