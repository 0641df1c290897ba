// Stand-in for Tensura's ResistanceSkills, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class ResistanceSkills {
    private static final Predicate<DamageSource> WATER = source -> source.is(TensuraDamageTypes.WATER_ELEMENTAL);
    private static final Predicate<DamageSource> SPIRITUAL = source -> source instanceof TensuraDamageSource tensura && tensura.tensura$isSpiritual();
    private static final Predicate<DamageSource> PHYSICAL = source -> source.is(melee("player_attack")) || source.is(melee("mob_attack"));
    /** The entries below the first five are plain ones, named by the mod: they resist nothing here. */
    private static final Predicate<DamageSource> NONE = source -> false;

    public static final Supplier<ResistSkill> WATER_ATTACK_NULLIFICATION = SkillAPI.getSkillRegistry().tensura("water_attack_nullification",
            new ResistSkill(ResistSkill.ResistType.NULLIFICATION, WATER, null));
    public static final Supplier<ResistSkill> WATER_ATTACK_RESISTANCE = SkillAPI.getSkillRegistry().tensura("water_attack_resistance",
            new ResistSkill(ResistSkill.ResistType.RESISTANCE, WATER, WATER_ATTACK_NULLIFICATION));
    public static final Supplier<ResistSkill> SPIRITUAL_ATTACK_NULLIFICATION = SkillAPI.getSkillRegistry().tensura("spiritual_attack_nullification",
            new ResistSkill(ResistSkill.ResistType.NULLIFICATION, SPIRITUAL, null));
    public static final Supplier<ResistSkill> SPIRITUAL_ATTACK_RESISTANCE = SkillAPI.getSkillRegistry().tensura("spiritual_attack_resistance",
            new ResistSkill(ResistSkill.ResistType.RESISTANCE, SPIRITUAL, SPIRITUAL_ATTACK_NULLIFICATION));
    public static final Supplier<ResistSkill> PHYSICAL_ATTACK_RESISTANCE = SkillAPI.getSkillRegistry().tensura("physical_attack_resistance",
            new ResistSkill(ResistSkill.ResistType.RESISTANCE, PHYSICAL, null));

    public static final Supplier<ResistSkill> PHYSICAL_ATTACK_NULLIFICATION = nullification("physical_attack_nullification");
    public static final Supplier<ResistSkill> ABNORMAL_CONDITION_NULLIFICATION = nullification("abnormal_condition_nullification");
    public static final Supplier<ResistSkill> CORROSION_NULLIFICATION = nullification("corrosion_nullification");
    public static final Supplier<ResistSkill> CORROSION_RESISTANCE = resistance("corrosion_resistance", CORROSION_NULLIFICATION);
    public static final Supplier<ResistSkill> MAGIC_NULLIFICATION = nullification("magic_nullification");
    public static final Supplier<ResistSkill> MAGIC_RESISTANCE = resistance("magic_resistance", MAGIC_NULLIFICATION);
    public static final Supplier<ResistSkill> PAIN_NULLIFICATION = nullification("pain_nullification");
    public static final Supplier<ResistSkill> PAIN_RESISTANCE = resistance("pain_resistance", PAIN_NULLIFICATION);
    public static final Supplier<ResistSkill> PARALYSIS_NULLIFICATION = nullification("paralysis_nullification");
    public static final Supplier<ResistSkill> SPATIAL_ATTACK_NULLIFICATION = nullification("spatial_attack_nullification");
    public static final Supplier<ResistSkill> FLAME_ATTACK_RESISTANCE = resistance("flame_attack_resistance", null);
    public static final Supplier<ResistSkill> GRAVITY_ATTACK_RESISTANCE = resistance("gravity_attack_resistance", null);
    public static final Supplier<ResistSkill> HOLY_ATTACK_RESISTANCE = resistance("holy_attack_resistance", null);
    public static final Supplier<ResistSkill> POISON_RESISTANCE = resistance("poison_resistance", null);
    public static final Supplier<ResistSkill> THERMAL_FLUCTUATION_RESISTANCE = resistance("thermal_fluctuation_resistance", null);

    private ResistanceSkills() {
    }

    public static void init() {
    }

    private static Supplier<ResistSkill> nullification(String path) {
        return SkillAPI.getSkillRegistry().tensura(path, new ResistSkill(ResistSkill.ResistType.NULLIFICATION, NONE, null));
    }

    private static Supplier<ResistSkill> resistance(String path, Supplier<ResistSkill> nullification) {
        return SkillAPI.getSkillRegistry().tensura(path, new ResistSkill(ResistSkill.ResistType.RESISTANCE, NONE, nullification));
    }

    private static ResourceKey<DamageType> melee(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }
}
