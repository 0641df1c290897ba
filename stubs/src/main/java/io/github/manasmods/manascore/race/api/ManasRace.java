// Stand-in for ManasCore's ManasRace, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.api.ManasRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A race type held in the race registry, with the attribute modifiers it gives; per-entity state lives in {@link ManasRaceInstance}. */
public abstract class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD }

    private final Difficulty difficulty;
    private final Map<Holder<Attribute>, List<AttributeModifier>> modifiers = new LinkedHashMap<>();

    protected ManasRace(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** A modifier the race puts on its bearer while it is their race. */
    protected void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.computeIfAbsent(attribute, key -> new ArrayList<>()).add(new AttributeModifier(id, amount, operation));
    }

    public void applyAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, list) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) list.forEach(instance::addOrReplacePermanentModifier);
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, list) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) list.forEach(modifier -> instance.removeModifier(modifier.id()));
        });
    }

    /** Learns the race's intrinsic skills that the entity lacks. */
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            SkillAPI.getSkillsFrom(entity).learnSkill(skill.createDefaultInstance(), Component.literal("Racial skill"));
        }
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getKey(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.literal(id == null ? getClass().getSimpleName() : ManasRegistry.displayName(id));
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
    }

    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
    }

    public void onRaceEvolution(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
    }

    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
    }

    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
