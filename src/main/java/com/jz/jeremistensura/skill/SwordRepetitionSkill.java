/*
 * Sword Repetition is an extra skill, and this class also holds the static helpers that Sword
 * Perfection shares. Players earn it by sword swings counted in recordSwordUse, stored in a
 * "PlayerPersisted" subtag of the player's persistent data, counted at most once per game tick and
 * learned at 1000. While toggled, it doubles attack speed through one shared modifier and
 * multiplies direct sword hits by 1.5. It stands aside when Sword Perfection is owned, so the
 * bonuses never stack. recordSwordKill raises the mastery of whichever skill is owned, with
 * Repetition taking priority. isSword and updateAttackSpeed are the single points that decide
 * sword status and the modifier for both skills.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class SwordRepetitionSkill extends Skill {
    /**
     * Key of the compound nested in the player's persistent data that holds the counters below.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String USES = "JeremisSwordRepetitionUses";
    /**
     * Game time of the last counted swing, compared in recordSwordUse to drop repeats within the
     * same tick.
     */
    private static final String LAST_USE_TICK = "JeremisSwordRepetitionLastUseTick";
    /**
     * Swing count needed to learn the skill, and also the cap on the stored count.
     */
    private static final int REQUIRED_USES = 1_000;
    /**
     * Both skills use this one modifier id, so at most one attack-speed modifier from them exists
     * on an entity.
     */
    private static final ResourceLocation ATTACK_SPEED = id("sword_training_attack_speed");

    public SwordRepetitionSkill() {
        super(SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/extra/sword_repetition.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public int getMaxMastery() {
        return 500;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "sword_repetition.sword_enhancement";
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        updateAttackSpeed(entity, isSword(entity.getMainHandItem()));
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        updateAttackSpeed(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The modifier is removed before forgetting, so the skill leaves no bonus behind.
        updateAttackSpeed(entity, false);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Sword Perfection takes over the attack speed bonus when present
        boolean superseded = SkillAPI.getSkillsFrom(entity)
                .getSkill(ModSkills.SWORD_PERFECTION.get())
                .isPresent();
        // The modifier is kept only when Perfection is absent, the skill is toggled and a sword is
        // held; otherwise it is removed.
        updateAttackSpeed(
                entity,
                !superseded && instance.isToggled() && isSword(entity.getMainHandItem())
        );
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Hits are skipped when Sword Perfection is owned, because that skill applies its own
        // boost to the same hits.
        if (!instance.isToggled()
                || source.getEntity() != user
                || source.getDirectEntity() != user
                || !isSword(user.getMainHandItem())
                || SkillAPI.getSkillsFrom(user).getSkill(ModSkills.SWORD_PERFECTION.get()).isPresent()) {
            return true;
        }
        // Example: a hit of 8 becomes 12.
        amount.set(amount.get() * 1.5F);
        return true;
    }

    public static void recordSwordUse(ServerPlayer player) {
        // Swings are not counted with a non-sword in hand or when the skill is disabled in the
        // feature config.
        if (player == null
                || player.level().isClientSide()
                || !isSword(player.getMainHandItem())
                || !FeatureConfig.skillEnabled(ModSkills.SWORD_REPETITION.get())) {
            return;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Counting stops once either skill is owned, so the stored count freezes at its last
        // value.
        if (skills.getSkill(ModSkills.SWORD_REPETITION.get()).isPresent()
                || skills.getSkill(ModSkills.SWORD_PERFECTION.get()).isPresent()) {
            return;
        }
        CompoundTag data = persisted(player);
        long now = player.level().getGameTime();
        // Count at most one use per game tick
        if (data.getLong(LAST_USE_TICK) == now) {
            return;
        }
        data.putLong(LAST_USE_TICK, now);
        // The count is clamped at 1000; if learnSkill fails at that point, each later counted
        // swing retries it, because the count stays at 1000.
        int uses = Math.min(REQUIRED_USES, data.getInt(USES) + 1);
        data.putInt(USES, uses);
        // Progress milestones at 250, 500 and 750 are shown on the action bar, because the overlay
        // flag is true.
        if (uses == 250 || uses == 500 || uses == 750) {
            player.displayClientMessage(
                    Component.literal("Sword practice: " + uses + "/" + REQUIRED_USES)
                            .withStyle(ChatFormatting.AQUA),
                    true
            );
        }
        // The storage is marked dirty only when learning succeeds.
        if (uses >= REQUIRED_USES && skills.learnSkill(ModSkills.SWORD_REPETITION.get())) {
            skills.markDirty();
            player.sendSystemMessage(
                    Component.literal("One thousand sword swings have crystallized into the Extra Skill Sword Repetition.")
                            .withStyle(ChatFormatting.GOLD)
            );
        }
    }

    public static void recordSwordKill(ServerPlayer player, LivingEntity victim, DamageSource source) {
        // Only non-allied kills made directly by the player with a sword in the main hand advance
        // mastery.
        if (player == null
                || victim == null
                || source == null
                || source.getEntity() != player
                || source.getDirectEntity() != player
                || !isSword(player.getMainHandItem())
                || victim.isAlliedTo(player)) {
            return;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> repetition = skills.getSkill(ModSkills.SWORD_REPETITION.get());
        if (repetition.isPresent()) {
            // Mastery rises by 1 per kill, clamped to the skill's maximum of 500.
            repetition.get().setMastery(Math.min(repetition.get().getMaxMastery(), repetition.get().getMastery() + 1.0D));
            repetition.get().markDirty();
            // Once mastered, every further qualifying kill triggers an evolution check.
            if (repetition.get().isMastered(player)) {
                JeremisTensuraEvents.checkCustomEvolutionNow(player);
            }
            return;
        }
        // Perfection gains mastery only when Repetition is absent.
        skills.getSkill(ModSkills.SWORD_PERFECTION.get()).ifPresent(perfection -> {
            perfection.setMastery(Math.min(perfection.getMaxMastery(), perfection.getMastery() + 1.0D));
            perfection.markDirty();
        });
    }

    public static int swordUses(ServerPlayer player) {
        // The count is clamped to 1000 for display even if the stored value is higher.
        return player == null ? 0 : Math.min(REQUIRED_USES, persisted(player).getInt(USES));
    }

    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = persisted(player);
        // Clearing both keys restarts counting from zero, and the cleared last-use tick lets the
        // next swing count at once.
        data.remove(USES);
        data.remove(LAST_USE_TICK);
        updateAttackSpeed(player, false);
    }

    public static boolean isSword(ItemStack stack) {
        // The scythe is rejected first, so it never counts even if it carries the sword tag or is
        // a SwordItem.
        if (stack == null || stack.isEmpty() || stack.getItem() instanceof OceanGrimReaperScytheItem) {
            return false;
        }
        // Judicial weapons count only in their executioner's-sword form, whatever their tags.
        if (stack.getItem() instanceof JudicialWeaponItem judicial) {
            return judicial.kind() == JudicialWeaponItem.Kind.EXECUTIONERS_SWORD;
        }
        return stack.is(ItemTags.SWORDS) || stack.getItem() instanceof SwordItem;
    }

    /**
     * The method is idempotent: it adds the modifier only when absent and removes it only when
     * present, so calling it every tick is harmless. The modifier is transient and is not saved
     * with the entity. Example: ADD_MULTIPLIED_TOTAL with 1.0 doubles the final value, so 1.6
     * becomes 3.2.
     */
    static void updateAttackSpeed(LivingEntity entity, boolean active) {
        AttributeInstance attribute = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.getModifier(ATTACK_SPEED);
        if (!active) {
            if (existing != null) {
                attribute.removeModifier(ATTACK_SPEED);
            }
            return;
        }
        if (existing == null) {
            attribute.addTransientModifier(new AttributeModifier(
                    ATTACK_SPEED,
                    1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    /**
     * The subtag is created on first access; the returned tag is the stored one, so writes to it
     * persist on the player.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PLAYER_PERSISTED)) {
            root.put(PLAYER_PERSISTED, new CompoundTag());
        }
        return root.getCompound(PLAYER_PERSISTED);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
