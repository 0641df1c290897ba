// Stand-in for Tensura's TensuraDamageTypes, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Tensura's damage type keys and the damage sources built from them. */
public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> MAGIC_GENERIC = key("magic_generic");
    public static final ResourceKey<DamageType> SOUL_SCATTER = key("soul_scatter");
    public static final ResourceKey<DamageType> WATER_ELEMENTAL = key("water_elemental");

    private TensuraDamageTypes() {
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return new Source(level.damageSources().source(type, attacker), attacker);
    }

    /** A damage source that carries the ability behind it. */
    public static class Source extends DamageSource {
        private ManasSkillInstance ability;
        private int mode;

        public Source(DamageSource base, Entity attacker) {
            super(base.typeHolder(), attacker, attacker);
        }

        public void setAbility(ManasSkillInstance ability, int mode) {
            this.ability = ability;
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        @Override
        public ManasSkillInstance tensura$getAbilityInstance() {
            return ability;
        }
    }
}
