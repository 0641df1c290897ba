/*
 * A unique skill that counts hits per damage message id in an archive compound kept in the skill
 * instance's tag. onTakenDamage either softens damage covered by an active adaptation or adds a
 * hit. Enough hits lead to adapt, which starts a timed adaptation, evicts the earliest-ending
 * active ones beyond archiveSlots and adds mastery. onTick runs on the server every 20 ticks,
 * forgets learned Resistance and Nullification skills and drops expired entries. Pressing in mode
 * 0 lists active adaptations in chat, and mode 1 opens a list menu whose clicks come back through
 * handleGui to delete entries.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Adaptor: repeated damage of one kind becomes a temporary adaptation (5 min) that softens it, kept in a limited
 * archive in the instance tag ({@code JeremisAdaptations}: damage id → Hits, Until); ordinary Resistances and
 * Nullifications are refused while it is owned. Mode 1 opens Adaptation Management (inspect, delete).
 */
public class AdaptorSkill extends Skill {
    /**
     * These are the mode indices; any mode other than 1 behaves as the adaptation mode in both
     * getModeId and onPressed.
     */
    public static final int MODE_ADAPTATION = 0;
    public static final int MODE_MANAGEMENT = 1;
    protected static final String TAG_ADAPTATIONS = "JeremisAdaptations";

    public AdaptorSkill() {
        this(SkillType.UNIQUE);
    }

    protected AdaptorSkill(SkillType type) {
        super(type);
    }

    /**
     * Sets how many adaptations may be active at once. adapt evicts entries until fewer than this
     * remain, and subclasses may override the value.
     */
    protected int archiveSlots() {
        return 3;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/adaptor.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return NewSkillSupport.cycle(entity, instance, currentMode, reverse, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == MODE_MANAGEMENT ? "adaptor.adaptation_management" : "adaptor.adaptation";
    }

    /** Survivor → Adaptor: Survivor and every ordinary Resistance and Nullification give way to adaptation. */
    public static void removeSurvivorAndResistances(Player player) {
        // Survivor is forgotten outright, then every resistance or nullification skill is
        // forgotten, and the storage is marked dirty once at the end.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.forgetSkill(UniqueSkills.SURVIVOR.get());
        removeResistances(storage);
        storage.markDirty();
    }

    private static boolean removeResistances(SkillStorage storage) {
        // Ids are collected first and forgotten afterwards, so the learned-skill collection is not
        // changed while it is being iterated. The method returns whether anything was removed.
        List<ResourceLocation> ids = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (RegressorCommand.isResistanceAbility(id) || RegressorCommand.isNullificationAbility(id)) ids.add(id);
        }
        for (ResourceLocation id : ids) storage.forgetSkill(id, Component.literal("Adaptation controls defensive growth"));
        return !ids.isEmpty();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on the server side only, once every 20 ticks of the entity's age.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (removeResistances(storage)) {
            storage.markDirty();
            NewSkillSupport.send(entity, "A Resistance dissolved into adaptation.", ChatFormatting.DARK_AQUA);
        }
        CompoundTag archive = instance.getOrCreateTag().getCompound(TAG_ADAPTATIONS);
        long now = entity.level().getGameTime();
        // The key set is copied before entries are removed from it. Entries with no Until hold
        // only a hit count and are kept.
        for (String key : List.copyOf(archive.getAllKeys())) {
            CompoundTag entry = archive.getCompound(key);
            if (entry.contains("Until") && entry.getLong("Until") <= now) archive.remove(key);
        }
        // getCompound returns a detached empty tag when the key is absent, so the archive is put
        // back to make sure its edits land in the instance tag.
        instance.getOrCreateTag().put(TAG_ADAPTATIONS, archive);
        instance.markDirty();
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || amount.get() <= 0.0F) return true;
        long now = entity.level().getGameTime();
        boolean mastered = instance.isMastered(entity);
        CompoundTag archive = instance.getOrCreateTag().getCompound(TAG_ADAPTATIONS);
        // Adaptations are keyed by the damage source's message id, so every source sharing that id
        // counts toward the same adaptation.
        String key = source.getMsgId();
        CompoundTag entry = archive.getCompound(key);
        // While an adaptation is active, damage is halved, or quartered once the skill is
        // mastered. For example, 8 damage becomes 4, or 2 when mastered. No hits are counted
        // during this time.
        if (entry.getLong("Until") > now) {
            amount.set(amount.get() * (mastered ? 0.25F : 0.5F));
        } else {
            entry.putInt("Hits", entry.getInt("Hits") + 1);
            // Each other hit adds one to Hits. The fifth hit, or the third once mastered, calls
            // adapt, which resets the count to 0.
            if (entry.getInt("Hits") >= (mastered ? 3 : 5)) adapt(instance, entity, archive, entry, key, now);
        }
        // The entry is written back because a first-time key gets a detached tag from getCompound.
        archive.put(key, entry);
        instance.getOrCreateTag().put(TAG_ADAPTATIONS, archive);
        instance.markDirty();
        return true;
    }

    private void adapt(ManasSkillInstance instance, LivingEntity entity, CompoundTag archive, CompoundTag entry, String key, long now) {
        List<String> active = new ArrayList<>();
        // Active adaptations are sorted by soonest expiry, and the earliest-ending ones are
        // removed until a slot is free; with 3 slots and 3 active, the one ending first is
        // dropped. The current key is never among them, since adapt is only reached when its Until
        // has passed.
        for (String other : archive.getAllKeys()) if (archive.getCompound(other).getLong("Until") > now) active.add(other);
        active.sort((a, b) -> Long.compare(archive.getCompound(a).getLong("Until"), archive.getCompound(b).getLong("Until")));
        while (active.size() >= archiveSlots()) archive.remove(active.removeFirst());
        entry.putInt("Hits", 0);
        // 6,000 ticks is five minutes at 20 ticks per second.
        entry.putLong("Until", now + 6_000L);
        entity.level().playSound(null, entity.blockPosition(), ModSounds.ADAPTATION_SPIN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        NewSkillSupport.send(entity, "Adapted to " + key + ".", ChatFormatting.DARK_AQUA);
        // Mastery is compared before and after the point is added, so the evolution check runs
        // only for players and only on the hit that first masters the skill.
        boolean before = instance.isMastered(entity);
        instance.addMasteryPoint(entity);
        if (!before && instance.isMastered(entity) && entity instanceof ServerPlayer player) {
            JeremisTensuraEvents.checkCustomEvolutionNow(player);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Presses from non-players, and presses for which NewSkillSupport.justSwitched returns
        // true, do nothing.
        if (!(entity instanceof ServerPlayer player) || NewSkillSupport.justSwitched(entity, instance)) return;
        if (mode == MODE_MANAGEMENT) {
            openManagement(player, instance);
            return;
        }
        CompoundTag archive = instance.getOrCreateTag().getCompound(TAG_ADAPTATIONS);
        long now = player.level().getGameTime();
        StringBuilder text = new StringBuilder("Adaptations:");
        for (String key : archive.getAllKeys()) {
            // Remaining seconds use integer division, so Until 12,000 at time 11,950 gives 2s.
            // Entries with no time left, including hit-only ones, are left out of the chat line.
            long left = (archive.getCompound(key).getLong("Until") - now) / 20L;
            if (left > 0) text.append(' ').append(key).append(" (").append(left).append("s)");
        }
        NewSkillSupport.send(player, text.toString(), ChatFormatting.DARK_AQUA);
    }

    private static void openManagement(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag archive = instance.getOrCreateTag().getCompound(TAG_ADAPTATIONS);
        long now = player.level().getGameTime();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String key : archive.getAllKeys()) {
            long left = (archive.getCompound(key).getLong("Until") - now) / 20L;
            // Unlike the chat list, the menu shows every archived key: active ones with the
            // seconds left, others with their hit count. The key itself is carried in the click
            // action.
            entries.add(new TensuraListMenu.Entry(key, left > 0 ? "Adapted, " + left + "s left. Click to delete."
                    : archive.getCompound(key).getInt("Hits") + " hits toward adaptation. Click to delete.",
                    "adaptor|delete|" + key, "minecraft:shield"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, "Adaptation Management", "Stored adaptations", entries);
    }

    /** Adaptation Management clicks: {@code adaptor|delete|<damage id>}. */
    public static boolean handleGui(ServerPlayer player, String action) {
        // Returns false for actions not in this format. Any delete action returns true, even when
        // neither skill is owned.
        if (!action.startsWith("adaptor|delete|")) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> found = storage.getSkill(ModSkills.ADAPTOR.get());
        // When Adaptor is not learned, the Sila skill's instance is used instead and read with the
        // same archive key.
        if (found.isEmpty()) found = storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        found.ifPresent(instance -> {
            CompoundTag archive = instance.getOrCreateTag().getCompound(TAG_ADAPTATIONS);
            // Everything after the prefix is taken as the damage id, so ids containing '|' still
            // match. The menu is reopened to show the updated list.
            archive.remove(action.substring("adaptor|delete|".length()));
            instance.getOrCreateTag().put(TAG_ADAPTATIONS, archive);
            instance.markDirty();
            openManagement(player, instance);
        });
        return true;
    }
}
