/*
 * Defines an ultimate tier of the inherited divine-blessing skill with four modes, selected by a
 * cycling mode index and dispatched on key press. Blessings are kept as a string list under
 * "DivineBlessingsActive" in the instance tag, and the archive, protection and damage paths all
 * read or feed that list. Damage taken on the server is classified into a blessing and passed to
 * the inherited grant logic before the parent damage handling runs. While a sword is held, the
 * tick handler keeps three combat effects applied on the server.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/**
 * Ultimate Skill: Od Laguna, Lord of Divine Protection.
 */
public class OdLagunaLordOfDivineProtectionSkill extends DivineBlessingSkill {

    /**
     * Mode indices double as cooldown slots: each use method passes its own constant to onCoolDown
     * and setCoolDown, so the four modes keep separate cooldowns.
     */
    public static final int MODE_BLESSING_ARCHIVE = 0;
    public static final int MODE_MIRACLE = 1;
    public static final int MODE_DIVINE_INSPIRATION = 2;
    public static final int MODE_DIVINE_PROTECTION = 3;

    public OdLagunaLordOfDivineProtectionSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "jeremis_tensura",
                "textures/skill/ultimate/od_laguna_lord_of_divine_protection.png"
        );
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 1_500_000;
    }

    @Override
    public int getMaxMastery() {
        return 5_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Steps forward whatever the reverse flag says, so with currentMode 3 the next mode is (3
        // + 1) % 4 = 0.
        return (currentMode + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> "od_laguna.divine_blessing_archive";
            case MODE_MIRACLE -> "od_laguna.miracle";
            case MODE_DIVINE_INSPIRATION -> "od_laguna.divine_inspiration";
            case MODE_DIVINE_PROTECTION -> "od_laguna.divine_protection";
            // Any index outside 0 to 3 takes the parent's id, while getMagiculeCost returns 0 for
            // the same indices.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLESSING_ARCHIVE -> 5_000;
            case MODE_MIRACLE -> 150_000;
            case MODE_DIVINE_INSPIRATION -> 200_000;
            case MODE_DIVINE_PROTECTION -> 100_000;
            default -> 0;
        };
    }

    @Override
    protected int maxBlessingSlots() {
        return 10;
    }

    @Override
    protected long blessingDuration() {
        return -1L;
    }

    @Override
    protected int inspirationSkillCount() {
        return 4;
    }

    @Override
    protected int inspirationDurationSeconds() {
        return 60;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent tick runs on both sides before the client returns, so any inherited per-tick
        // logic is not skipped.
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) {
            return;
        }

        ItemStack held = entity.getMainHandItem();
        // These three calls repeat on every server tick for as long as the main-hand item is a
        // SwordItem.
        if (held.getItem() instanceof SwordItem) {
            applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 120, 1);
            applyShortEffect(entity, MobEffects.DIG_SPEED, 120, 1);
            applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 120, 1);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Runs only on the server, since the early return above keeps clients out; unknown modes
        // do nothing.
        switch (mode) {
            case MODE_BLESSING_ARCHIVE -> useBlessingArchive(instance, entity);
            case MODE_MIRACLE -> useUltimateMiracle(instance, entity);
            case MODE_DIVINE_INSPIRATION -> useDivineInspiration(instance, entity);
            case MODE_DIVINE_PROTECTION -> useDivineProtection(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }

        // A null classification means the damage maps to no blessing, and nothing is granted.
        String blessing = classifyBlessingFromDamage(source);
        if (blessing != null) {
            tryGrantBlessing(instance, entity, blessing, true);
        }

        // The parent's result is returned unchanged, so a granted blessing does not alter how this
        // hit is handled.
        return super.onTakenDamage(instance, entity, source, amount);
    }

    @Override
    protected List<ManasSkill> uniqueSkillPool() {
        // Takes the inherited pool and removes the Divine Blessing skill entry, so the list this
        // class hands on never contains it.
        return super.uniqueSkillPool().stream()
            .filter(candidate -> candidate != ModSkills.DIVINE_BLESSING.get())
            .toList();
    }

    private void useBlessingArchive(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_BLESSING_ARCHIVE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        // Blessings are granted from the pool only when none are active yet. A non-empty archive
        // skips straight to mastery and cooldown.
        if (active.isEmpty()) {
            for (String blessing : BLESSING_POOL) {
                if (active.size() >= maxBlessingSlots()) {
                    break;
                }
                tryGrantBlessing(instance, entity, blessing, true);
            }
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(15, MODE_BLESSING_ARCHIVE);
    }

    private void useUltimateMiracle(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_MIRACLE)) {
            return;
        }

        // The effects are cleared after healing and before the new effects go on; in the other
        // order the clear would strip the four buffs just applied.
        entity.setHealth(entity.getMaxHealth());
        entity.removeAllEffects();
        applyShortEffect(entity, MobEffects.REGENERATION, 600, 2);
        applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 600, 1);
        applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 600, 1);
        applyShortEffect(entity, MobEffects.DAMAGE_RESISTANCE, 600, 1);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(300, MODE_MIRACLE);
        send(entity, "Od Laguna answered with a Miracle.", ChatFormatting.GOLD);
    }

    private void useDivineProtection(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_PROTECTION)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, "DivineBlessingsActive");
        // An empty list still sets a short cooldown of 20 instead of 180, so repeated presses with
        // nothing to elevate are throttled.
        if (active.isEmpty()) {
            send(entity, "No Blessing is available to elevate.", ChatFormatting.YELLOW);
            instance.setCoolDown(20, MODE_DIVINE_PROTECTION);
            return;
        }

        // Picks uniformly among active blessings. With three active, nextInt(3) gives 0, 1 or 2.
        String chosen = active.get(entity.getRandom().nextInt(active.size()));
        tag.putString("OdLagunaNullification", chosen);
        // The expiry is absolute game time: pressed at tick 5000, the nullification lasts until
        // tick 6200, 1200 ticks later, which is 60 seconds at the standard 20 ticks per second.
        tag.putLong("OdLagunaNullificationUntil", entity.level().getGameTime() + 1200L);
        instance.setCoolDown(180, MODE_DIVINE_PROTECTION);
        send(entity, "Divine Protection elevated " + pretty(chosen) + " into a Nullification.", ChatFormatting.LIGHT_PURPLE);
    }
}
