// Stand-in for ManasCore's SkillStorage, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.api.EntityStorage;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The skills of one living entity. Ticks them (cooldowns each second, removal timers, onTick, the held skill),
 * hands damage and death to them, and runs the key actions (press, hold, release, toggle) the host sends.
 */
public class SkillStorage extends EntityStorage<LivingEntity> implements Skills {
    private static final Map<UUID, SkillStorage> STORAGES = newMap();
    private static final Map<UUID, Held> HELD = new HashMap<>();
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private int ticks;

    private record Held(ResourceLocation id, int mode, int[] ticks) {
    }

    public static SkillStorage of(LivingEntity entity) {
        return of(STORAGES, entity, SkillStorage::new);
    }

    /** The storage of an entity if it ever had one (in this session or in its saved data). */
    public static Optional<SkillStorage> existing(LivingEntity entity) {
        if (STORAGES.containsKey(entity.getUUID()) || entity.getPersistentData().contains("ManasCoreSkills")) return Optional.of(of(entity));
        return Optional.empty();
    }

    /** Stops the skill the player is holding without releasing it. */
    public static void removeTickingSkill(LivingEntity entity) {
        HELD.remove(entity.getUUID());
    }

    @Override
    protected String key() {
        return "ManasCoreSkills";
    }

    @Override
    protected void load(CompoundTag tag) {
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance.getSkill() != null) skills.put(instance.getSkillId(), instance);
        }
    }

    @Override
    protected void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) {
            list.add(instance.toNBT());
            instance.resetDirty();
        }
        tag.put("skills", list);
    }

    @Override
    public List<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return getSkill(skill == null ? null : skill.getRegistryName());
    }

    @Override
    public boolean learnSkill(ManasSkill skill) {
        return skill != null && learnSkill(skill.createDefaultInstance());
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, Component.literal("Learned"));
    }

    @Override
    public boolean learnSkill(ManasSkillInstance instance, Component reason) {
        if (instance == null || instance.getSkill() == null || skills.containsKey(instance.getSkillId())) return false;
        Changeable<MutableComponent> why = Changeable.of(reason.copy());
        if (!SkillEvents.UNLOCK_SKILL.post(l -> l.unlock(instance, owner, why))) return false;
        skills.put(instance.getSkillId(), instance);
        instance.onLearnSkill(owner);
        markDirty();
        return true;
    }

    @Override
    public boolean forgetSkill(ResourceLocation id) {
        return forgetSkill(id, Component.literal("Forgotten"));
    }

    @Override
    public boolean forgetSkill(ResourceLocation id, Component reason) {
        ManasSkillInstance instance = id == null ? null : skills.get(id);
        if (instance == null) return false;
        Changeable<MutableComponent> why = Changeable.of(reason.copy());
        if (!SkillEvents.REMOVE_SKILL.post(l -> l.remove(instance, owner, why))) return false;
        skills.remove(id);
        Held held = HELD.get(owner.getUUID());
        if (held != null && held.id().equals(id)) HELD.remove(owner.getUUID());
        if (instance.isToggled()) instance.onToggleOff(owner);
        instance.onForgetSkill(owner);
        markDirty();
        return true;
    }

    @Override
    public boolean forgetSkill(ManasSkill skill) {
        return skill != null && forgetSkill(skill.getRegistryName());
    }

    @Override
    public boolean forgetSkill(ManasSkill skill, Component reason) {
        return skill != null && forgetSkill(skill.getRegistryName(), reason);
    }

    @Override
    public void updateSkill(ManasSkillInstance instance) {
        if (instance != null && skills.containsKey(instance.getSkillId())) {
            skills.put(instance.getSkillId(), instance);
            markDirty();
        }
    }

    /** One server tick of the owner: removal timers, cooldowns once a second, ticking skills and the held skill. */
    public void tick() {
        ticks++;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (instance.getRemoveTime() > 0) {
                instance.setRemoveTime(instance.getRemoveTime() - 1);
                if (instance.getRemoveTime() == 0) {
                    forgetSkill(instance.getSkillId(), Component.literal("Temporary skill expired"));
                    continue;
                }
            }
            if (ticks % 20 == 0) tickCooldowns(instance);
            if (instance.canTick(owner) && SkillEvents.SKILL_PRE_TICK.post(l -> l.tick(instance, owner))) {
                instance.onTick(owner);
                SkillEvents.SKILL_POST_TICK.forEach(l -> l.tick(instance, owner));
            }
        }
        tickHeld();
        if (skills.values().stream().anyMatch(ManasSkillInstance::isDirty)) markDirty();
    }

    private void tickCooldowns(ManasSkillInstance instance) {
        List<Integer> cooldowns = instance.getCooldownList();
        for (int mode = 0; mode < cooldowns.size(); mode++) {
            int previous = cooldowns.get(mode);
            if (previous <= 0) continue;
            int currentMode = mode;
            Changeable<Integer> next = Changeable.of(previous - 1);
            if (SkillEvents.SKILL_UPDATE_COOLDOWN.post(l -> l.update(instance, owner, currentMode, previous, next)) && next.isPresent()) {
                instance.setCoolDown(next.get(), mode);
            }
        }
    }

    private void tickHeld() {
        Held held = HELD.get(owner.getUUID());
        if (held == null) return;
        ManasSkillInstance instance = skills.get(held.id());
        if (instance == null) {
            HELD.remove(owner.getUUID());
            return;
        }
        int heldTicks = ++held.ticks()[0];
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        boolean keep = SkillEvents.ACTIVATE_SKILL.post(l -> l.activate(selected, owner, heldTicks, held.mode()))
                && instance.onHeld(owner, heldTicks, held.mode());
        int max = instance.getMaxHeldTime(owner);
        if (!keep || max > 0 && heldTicks >= max) {
            HELD.remove(owner.getUUID());
            if (keep || instance.getSkill().shouldTriggerReleaseOnHeldInterrupt(instance, owner, heldTicks, held.mode())) {
                instance.onRelease(owner, heldTicks, held.mode(), max);
            }
        }
    }

    /** Key down on a learned skill: checks cooldown and activation cost, calls onPressed and starts holding it. */
    public boolean press(ResourceLocation id, int mode) {
        ManasSkillInstance instance = skills.get(id);
        if (instance == null) return fail("You have not learned " + id + ".");
        if (mode < 0 || mode >= instance.getModes()) return fail("Mode " + mode + " does not exist for " + instance.getDisplayName().getString() + ".");
        if (instance.onCoolDown(mode) && !instance.getSkill().canIgnoreCoolDown(instance, owner, mode)) {
            return fail(instance.getDisplayName().getString() + " is on cooldown (" + instance.getCoolDown(mode) + "s).");
        }
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        if (!SkillEvents.ACTIVATE_SKILL.post(l -> l.activate(selected, owner, 0, mode))) return false;
        if (!instance.getSkill().consumeActivation(instance, owner, mode)) return false;
        HELD.put(owner.getUUID(), new Held(id, mode, new int[1]));
        instance.onPressed(owner, 0, mode);
        markDirty();
        return true;
    }

    /** Key up: releases the held skill; false when it is not held. */
    public boolean release(ResourceLocation id) {
        Held held = HELD.get(owner.getUUID());
        ManasSkillInstance instance = skills.get(id);
        if (held == null || !held.id().equals(id) || instance == null) return false;
        HELD.remove(owner.getUUID());
        instance.onRelease(owner, held.ticks()[0], held.mode(), instance.getMaxHeldTime(owner));
        markDirty();
        return true;
    }

    /** The toggle key: switches a toggleable skill on or off. */
    public boolean toggle(ResourceLocation id) {
        ManasSkillInstance instance = skills.get(id);
        if (instance == null) return fail("You have not learned " + id + ".");
        if (!instance.canBeToggled(owner) && !instance.isToggled()) return fail(instance.getDisplayName().getString() + " cannot be toggled.");
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        if (!SkillEvents.TOGGLE_SKILL.post(l -> l.toggle(selected, owner))) return false;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.onToggleOn(owner);
        else instance.onToggleOff(owner);
        markDirty();
        return true;
    }

    private boolean fail(String message) {
        if (owner instanceof ServerPlayer player) player.displayClientMessage(Component.literal(message), true);
        return false;
    }

    /** Lets the skills see damage: false cancels it; the amount may be changed. */
    public static boolean onIncomingDamage(LivingEntity victim, DamageSource source, Changeable<Float> amount) {
        Optional<SkillStorage> victimSkills = existing(victim);
        if (victimSkills.isPresent()) {
            for (ManasSkillInstance instance : victimSkills.get().getLearnedSkills()) {
                if (!instance.onBeingDamaged(victim, source, amount.get())) return false;
            }
        }
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            Optional<SkillStorage> attackerSkills = existing(attacker);
            if (attackerSkills.isPresent()) {
                for (ManasSkillInstance instance : attackerSkills.get().getLearnedSkills()) {
                    if (!instance.onDamageEntity(attacker, victim, source, amount)) return false;
                }
            }
        }
        return true;
    }

    /** The victim's skills see the damage left after every other handler (resistances): false cancels it. */
    public static boolean onTakenDamage(LivingEntity victim, DamageSource source, Changeable<Float> amount) {
        Optional<SkillStorage> victimSkills = existing(victim);
        if (victimSkills.isEmpty()) return true;
        if (!SkillEvents.SKILL_DAMAGE_PRE_CALCULATION.post(l -> l.calculate(victimSkills.get(), victim, source, amount))) return false;
        for (ManasSkillInstance instance : victimSkills.get().getLearnedSkills()) {
            if (!instance.onTakenDamage(victim, source, amount)) return false;
        }
        return true;
    }

    /** False when a skill refuses the death. */
    public static boolean onDeath(LivingEntity entity, DamageSource source) {
        Optional<SkillStorage> storage = existing(entity);
        if (storage.isEmpty()) return true;
        for (ManasSkillInstance instance : storage.get().getLearnedSkills()) {
            if (!instance.onDeath(entity, source)) return false;
        }
        return true;
    }
}
