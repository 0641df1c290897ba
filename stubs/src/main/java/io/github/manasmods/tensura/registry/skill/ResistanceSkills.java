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

    private ResistanceSkills() {
    }

    public static void init() {
    }

    private static ResourceKey<DamageType> melee(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }
}
