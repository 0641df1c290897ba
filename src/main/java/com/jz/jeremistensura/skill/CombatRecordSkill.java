/*
 * Counts deaths per killer, keyed both by the killer's UUID and by its entity type id, and turns
 * that count into a damage multiplier in both directions. recordDeath is a static entry point that
 * does nothing for players without this skill. factor reads the record back for the two damage
 * hooks, which act only on the server side.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stigma of Goryeo's First Sword: every death keeps a record of the killer (its UUID and its kind). Against a recorded
 * opponent the holder deals 10% more and takes 10% less damage per record, up to 50%.
 */
public final class CombatRecordSkill extends Skill {
    /**
     * Compound in the skill tag mapping a UUID string or entity type id to a death count.
     */
    private static final String TAG_RECORD = "JeremisCombatRecord";

    public CombatRecordSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/stigma/stigma_combat_record.png");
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
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "stigma_combat_record.record";
    }

    public static void recordDeath(ServerPlayer player, LivingEntity killer) {
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.STIGMA_COMBAT_RECORD.get()).ifPresent(instance -> {
            CompoundTag record = instance.getOrCreateTag().getCompound(TAG_RECORD);
            // Both counters rise by one, starting from 0 when the key is missing. A second death
            // to zombies leaves the zombie type count at 2 even if each zombie had a different
            // UUID.
            for (String key : new String[]{killer.getUUID().toString(), type(killer)}) record.putInt(key, record.getInt(key) + 1);
            // Put back explicitly so a record created fresh on the first death is stored in the
            // tag.
            instance.getOrCreateTag().put(TAG_RECORD, record);
            instance.addMasteryPoint(player);
            instance.markDirty();
            player.sendSystemMessage(Component.literal("Combat Record: "
                    + killer.getName().getString() + " is recorded.").withStyle(ChatFormatting.DARK_RED));
        });
    }

    private static String type(LivingEntity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    private static float factor(ManasSkillInstance instance, LivingEntity opponent) {
        CompoundTag record = instance.getOrCreateTag().getCompound(TAG_RECORD);
        // Uses the larger of the individual and type counts, not their sum, capped at 0.5. Three
        // records give 0.3; seven give 0.5.
        int count = Math.max(record.getInt(opponent.getUUID().toString()), record.getInt(type(opponent)));
        return Math.min(0.5F, count * 0.10F);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Outgoing damage is scaled by 1 + factor, so 10 becomes 13 with three records.
        if (!user.level().isClientSide()) amount.set(amount.get() * (1.0F + factor(instance, target)));
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Only damage with a living causing entity is reduced, by 1 − factor, so at the cap half
        // the damage gets through.
        if (!entity.level().isClientSide() && source.getEntity() instanceof LivingEntity attacker) {
            amount.set(amount.get() * (1.0F - factor(instance, attacker)));
        }
        return true;
    }
}
