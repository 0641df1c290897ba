/*
 * Unique skill that swaps abilities between the user and the entity returned by
 * NewSkillSupport.target. onPressed checks the cooldown, the target and plunder protection, builds
 * both movable lists before anything moves, and charges Magicules only when at least one side has
 * something to move. It then moves each list across and records the partner. The protected lord
 * hook, false here, widens reach, lowers cost and cooldown, and lets Ultimate skills move for
 * subclasses that override it. Distinct partner UUIDs are kept in the instance tag for
 * getDistinctExchangeCount.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.util.PlunderProtectionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Equivalent Exchange: swaps the complete compatible ability sets of the user and the looked-at entity (both lose
 * theirs). Exchange skills, protected, temporary, Domain and (below Janus) Ultimate abilities never move.
 */
public class EquivalentExchangeSkill extends Skill {
    /**
     * ListTag of partner UUID strings, each added only once.
     */
    private static final String TAG_PARTNERS = "JeremisExchangePartners";

    public EquivalentExchangeSkill() {
        this(SkillType.UNIQUE);
    }

    /**
     * Lets a subclass choose another skill type.
     */
    protected EquivalentExchangeSkill(SkillType type) {
        super(type);
    }

    /** Janus's wider authority: longer reach, cheaper and faster, and Ultimate abilities move too. */
    protected boolean lord() {
        return false;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/equivalent_exchange.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 200_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "equivalent_exchange.exchange";
    }

    public static int getDistinctExchangeCount(ManasSkillInstance instance) {
        // A null instance counts as zero partners.
        return instance == null ? 0 : instance.getOrCreateTag().getList(TAG_PARTNERS, Tag.TAG_STRING).size();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(0)) return;
        // Reach is 8, or 16 when lord returns true.
        LivingEntity target = NewSkillSupport.target(player, lord() ? 16.0D : 8.0D);
        if (target == null) {
            NewSkillSupport.send(player, "Look at the entity to exchange with.", ChatFormatting.RED);
            return;
        }
        // Only the target is checked for plunder protection.
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            NewSkillSupport.send(player, "Those powers cannot be exchanged.", ChatFormatting.RED);
            return;
        }
        // Both lists are built before either move. Building theirs after mine had moved would
        // include the skills the target had just received and send them straight back.
        List<ManasSkillInstance> mine = movable(player, target);
        List<ManasSkillInstance> theirs = movable(target, player);
        // Nothing is charged or put on cooldown when neither side has anything movable; a
        // one-sided exchange still goes ahead.
        if (mine.isEmpty() && theirs.isEmpty()) {
            NewSkillSupport.send(player, "Neither side holds an exchangeable ability.", ChatFormatting.GRAY);
            return;
        }
        // 100,000 MP, or 50,000 when lord returns true.
        if (!NewSkillSupport.consumeMagicules(player, lord() ? 50_000.0D : 100_000.0D)) {
            NewSkillSupport.send(player, "Not enough Magicules. Exchange costs " + (lord() ? "50,000" : "100,000") + " MP.", ChatFormatting.RED);
            return;
        }
        move(mine, player, target);
        move(theirs, target, player);
        instance.setCoolDown(lord() ? 30 : 60, 0);
        ListTag partners = instance.getOrCreateTag().getList(TAG_PARTNERS, Tag.TAG_STRING);
        StringTag partner = StringTag.valueOf(target.getUUID().toString());
        // A repeat partner is not added again, so the list counts distinct UUIDs.
        if (!partners.contains(partner)) partners.add(partner);
        instance.getOrCreateTag().put(TAG_PARTNERS, partners);
        // Each exchange gives one mastery point toward the cap of 500.
        instance.addMasteryPoint(player);
        instance.markDirty();
        NewSkillSupport.send(player, "Exchanged " + mine.size() + " for " + theirs.size() + " abilities with "
                + target.getName().getString() + ".", ChatFormatting.GOLD);
        // Reaching mastery triggers an immediate evolution check.
        if (instance.isMastered(player)) JeremisTensuraEvents.checkCustomEvolutionNow(player);
    }

    private List<ManasSkillInstance> movable(LivingEntity owner, LivingEntity receiver) {
        SkillStorage other = SkillAPI.getSkillsFrom(receiver);
        List<ManasSkillInstance> list = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            ResourceLocation id = skill.getSkillId();
            // Skipped: temporary instances, any EquivalentExchangeSkill including subclasses,
            // skills that TheOldestDreamSkill protects, the disaster_of_questions path, any path
            // ending in _domain, skills the receiver already holds (so the receiver never gets a
            // second copy), and Ultimate skills unless lord returns true.
            if (skill.isTemporarySkill() || skill.getSkill() instanceof EquivalentExchangeSkill
                    || TheOldestDreamSkill.isProtectedSkill(id) || id.getPath().equals("disaster_of_questions")
                    || id.getPath().endsWith("_domain") || other.getSkill(skill.getSkill()).isPresent()
                    || !lord() && skill.getSkill() instanceof Skill tensura && tensura.getType() == SkillType.ULTIMATE) continue;
            list.add(skill);
        }
        return list;
    }

    private static void move(List<ManasSkillInstance> skills, LivingEntity from, LivingEntity to) {
        SkillStorage source = SkillAPI.getSkillsFrom(from);
        SkillStorage target = SkillAPI.getSkillsFrom(to);
        for (ManasSkillInstance skill : skills) {
            // The copy is taken before forgetSkill removes the original, and the loop walks the
            // prebuilt list rather than the storage it changes.
            ManasSkillInstance moved = skill.copy();
            source.forgetSkill(skill.getSkill());
            target.learnSkill(moved, Component.literal("Equivalent Exchange"));
        }
        // Both storages are marked dirty once, after all moves.
        source.markDirty();
        target.markDirty();
    }
}
