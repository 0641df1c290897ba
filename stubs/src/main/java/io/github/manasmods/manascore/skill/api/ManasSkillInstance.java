// Stand-in for ManasCore's ManasSkillInstance, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** One entity's copy of a skill: mastery, cooldowns per mode (seconds), toggle, removal timer (ticks) and a free tag. */
public class ManasSkillInstance {
    private final ResourceLocation skillId;
    private final ManasSkill skill;
    private double mastery;
    private List<Integer> cooldowns = new ArrayList<>();
    private boolean toggled;
    private int removeTime = -1;
    private CompoundTag tag;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) {
        this(skill, skill.getRegistryName());
    }

    private ManasSkillInstance(ManasSkill skill, ResourceLocation skillId) {
        this.skill = skill;
        this.skillId = skillId;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skillId;
    }

    public MutableComponent getDisplayName() {
        return skill == null ? Component.literal(String.valueOf(skillId)) : skill.getName();
    }

    public int getModes() {
        return skill == null ? 1 : Math.max(1, skill.getModes(this));
    }

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public int getMaxMastery() {
        return skill == null ? 100 : skill.getMaxMastery();
    }

    public boolean isMastered(LivingEntity entity) {
        return mastery >= getMaxMastery();
    }

    public void addMasteryPoint(LivingEntity entity) {
        addMasteryPoint(entity, 1.0);
    }

    /** Adds mastery scaled by the owner's ability-mastery-gain attribute, up to the maximum. */
    public void addMasteryPoint(LivingEntity entity, double amount) {
        AttributeInstance gain = entity == null ? null : entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        double next = mastery + amount * (gain == null ? 1.0 : gain.getValue());
        if (mastery < 0) {
            Changeable<Double> changed = Changeable.of(next);
            if (!TensuraSkillEvents.SKILL_LEARNING.post(l -> l.learn(this, entity, false, 0.0, changed)) || changed.isEmpty()) return;
            next = changed.get();
        }
        setMastery(Math.min(getMaxMastery(), next));
    }

    private void ensureModes(int mode) {
        while (cooldowns.size() <= Math.max(mode, getModes() - 1)) cooldowns.add(0);
    }

    public int getCoolDown(int mode) {
        return mode < 0 || mode >= cooldowns.size() ? 0 : cooldowns.get(mode);
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    public void setCoolDown(int seconds, int mode) {
        if (mode < 0) return;
        ensureModes(mode);
        cooldowns.set(mode, Math.max(0, seconds));
        markDirty();
    }

    public void setCoolDowns(int seconds) {
        ensureModes(0);
        for (int mode = 0; mode < cooldowns.size(); mode++) cooldowns.set(mode, Math.max(0, seconds));
        markDirty();
    }

    public void decreaseCoolDown(int mode, int amount) {
        setCoolDown(getCoolDown(mode) - amount, mode);
    }

    public List<Integer> getCooldownList() {
        return cooldowns;
    }

    public void setCoolDownList(List<Integer> list) {
        cooldowns = new ArrayList<>(list);
        markDirty();
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public int getRemoveTime() {
        return removeTime;
    }

    public void setRemoveTime(int ticks) {
        this.removeTime = ticks;
        markDirty();
    }

    public boolean isTemporarySkill() {
        return removeTime > 0;
    }

    public boolean isSubInstance() {
        return false;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
        markDirty();
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public boolean canBeToggled(LivingEntity entity) {
        return skill != null && skill.canBeToggled(this, entity);
    }

    public boolean canTick(LivingEntity entity) {
        return skill != null && skill.canTick(this, entity);
    }

    public int getMaxHeldTime(LivingEntity entity) {
        return skill == null ? 0 : skill.getMaxHeldTime(this, entity);
    }

    public void onToggleOn(LivingEntity entity) {
        if (skill != null) skill.onToggleOn(this, entity);
    }

    public void onToggleOff(LivingEntity entity) {
        if (skill != null) skill.onToggleOff(this, entity);
    }

    public void onTick(LivingEntity entity) {
        if (skill != null) skill.onTick(this, entity);
    }

    public void onPressed(LivingEntity entity, int heldTicks, int mode) {
        if (skill != null) skill.onPressed(this, entity, heldTicks, mode);
    }

    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) {
        return skill != null && skill.onHeld(this, entity, heldTicks, mode);
    }

    public void onRelease(LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        if (skill != null) skill.onRelease(this, entity, heldTicks, mode, maxHeldTime);
    }

    public void onLearnSkill(LivingEntity entity) {
        if (skill != null) skill.onLearnSkill(this, entity);
    }

    public void onForgetSkill(LivingEntity entity) {
        if (skill != null) skill.onForgetSkill(this, entity);
    }

    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, float amount) {
        return skill == null || skill.onBeingDamaged(this, entity, source, amount);
    }

    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return skill == null || skill.onTakenDamage(this, entity, source, amount);
    }

    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return skill == null || skill.onDamageEntity(this, entity, target, source, amount);
    }

    public boolean onDeath(LivingEntity entity, DamageSource source) {
        return skill == null || skill.onDeath(this, entity, source);
    }

    public boolean onEffectAdded(LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        return skill == null || skill.onEffectAdded(this, entity, source, effect);
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        if (skillId != null) nbt.putString("skill", skillId.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("Cooldowns", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    /** Reads an instance written by {@link #toNBT()}; an unknown skill id gives an instance whose getSkill() is null. */
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        ManasSkillInstance instance = new ManasSkillInstance(skill, id);
        instance.mastery = nbt.getDouble("Mastery");
        for (int cooldown : nbt.getIntArray("Cooldowns")) instance.cooldowns.add(cooldown);
        instance.toggled = nbt.getBoolean("Toggled");
        instance.removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        if (nbt.contains("tag")) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }

    public ManasSkillInstance copy() {
        return fromNBT(toNBT());
    }
}
