/*
 * One class serves every Stigma Kind: each instance holds a Kind, and the icon, mode id, cooldown,
 * passive hooks and active effect all switch on it. A press on the server runs use, and only when
 * use reports success does it start the Kind's cooldown and add a mastery point. Marking Kinds
 * store an expiry time and the owner's UUID in the target's persistent data, which onDamageEntity
 * later reads to raise that owner's damage. Soul Tithe drains Magicules both on hits and on press,
 * and Heaven Defying Body is the only Kind that ticks.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * The Stigmas that NPC Sponsors grant (NpcSponsorManager): one active power per Kind, a few with a passive side.
 * Sponsor abilities cost no EP or Magicules to acquire.
 */
public final class ConstellationStigmaSkill extends Skill {
    /**
     * Each constant's lowercased name forms its mode id and chat name, so renaming one changes
     * those strings.
     */
    public enum Kind {
        INDUSTRIAL_REPLICATION, AUTHORITY_OF_THE_UNDERWORLD, FLAMES_OF_JUDGMENT, ABYSSAL_DRAGON_FLAME,
        DIVINE_RADIANCE, UNRESTRAINED_HEAVEN, SOUL_TITHE, TREASURY_BENEATH_THE_NIGHT, CELESTIAL_ANNOTATION,
        RECORDED_WEAKNESS, STORM_CROWN, THUNDEROUS_DECREE, BROKEN_SHACKLES, HEAVEN_DEFYING_BODY
    }

    /**
     * Persistent-data keys on the marked target: the game time the mark ends and the UUID string
     * of whoever set it. A later mark from anyone overwrites both.
     */
    private static final String MARK_UNTIL = "JeremisStigmaMarkUntil";
    private static final String MARK_OWNER = "JeremisStigmaMarkOwner";

    private final Kind kind;

    public ConstellationStigmaSkill(Kind kind) {
        super(SkillType.INTRINSIC);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    private String path() {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Four Kinds use the strongest icon; all others share mid_tier.
        boolean strongest = kind == Kind.DIVINE_RADIANCE || kind == Kind.ABYSSAL_DRAGON_FLAME
                || kind == Kind.HEAVEN_DEFYING_BODY || kind == Kind.UNRESTRAINED_HEAVEN;
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/skill/stigma/" + (strongest ? "strongest" : "mid_tier") + ".png");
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
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only Heaven Defying Body ticks, which is why onTick does not check kind.
        return kind == Kind.HEAVEN_DEFYING_BODY;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "stigma_" + path() + "." + path();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs once every 20 of the entity's own ticks. Resistance lasts 40 so it does not lapse
        // between refreshes, and the health modifier is passed the same name and 0.20 each time.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) return;
        NewSkillSupport.modifier(entity, Attributes.MAX_HEALTH, "stigma_heaven_defying_body", 0.20D);
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false, true));
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // For Heaven Defying Body, the max-health modifier under the same name is set to 0.0
        // before the parent's handling runs.
        if (kind == Kind.HEAVEN_DEFYING_BODY) NewSkillSupport.modifier(entity, Attributes.MAX_HEALTH, "stigma_heaven_defying_body", 0.0D);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Damage whose causing entity is not the user is left unchanged.
        if (user.level().isClientSide() || source.getEntity() != user) return true;
        if (kind == Kind.SOUL_TITHE) {
            // Each qualifying hit moves up to 1% of the target's max Magicules to the user.
            tithe(user, target, 0.01D);
        } else if ((kind == Kind.RECORDED_WEAKNESS || kind == Kind.CELESTIAL_ANNOTATION)
                && target.getPersistentData().getLong(MARK_UNTIL) > user.level().getGameTime()
                && user.getUUID().toString().equals(target.getPersistentData().getString(MARK_OWNER))) {
            // The mark counts only while unexpired and only for the player who set it. Recorded
            // Weakness then multiplies damage by 1.25 and Celestial Annotation by 1.15, so 20
            // becomes 25 or 23.
            amount.set(amount.get() * (kind == Kind.RECORDED_WEAKNESS ? 1.25F : 1.15F));
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The cooldown starts only after use succeeds, so a refused use (no target, daytime,
        // unstackable item) can be retried at once.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(0)) return;
        if (!use(instance, player)) return;
        instance.setCoolDown(cooldown(), 0);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private static void tithe(LivingEntity user, LivingEntity target, double fraction) {
        IExistence victim = TensuraStorages.getExistenceFrom(target);
        // The drain is capped by what the victim holds, and the gain by the user's max, with any
        // excess lost. At 5% of a 10000 max the drain is 500, but a victim holding 200 loses only
        // 200.
        double tithe = Math.min(victim.getMagicule(), EnergyHelper.getMaxMagicule(target) * fraction);
        victim.setMagicule(victim.getMagicule() - tithe);
        victim.markDirty();
        IExistence own = TensuraStorages.getExistenceFrom(user);
        own.setMagicule(Math.min(EnergyHelper.getMaxMagicule(user), own.getMagicule() + tithe));
        own.markDirty();
    }

    private int cooldown() {
        return switch (kind) {
            case INDUSTRIAL_REPLICATION, TREASURY_BENEATH_THE_NIGHT -> 300;
            case UNRESTRAINED_HEAVEN, DIVINE_RADIANCE, AUTHORITY_OF_THE_UNDERWORLD, BROKEN_SHACKLES -> 90;
            default -> 30;
        };
    }

    private boolean use(ManasSkillInstance instance, ServerPlayer player) {
        long now = player.level().getGameTime();
        switch (kind) {
            case INDUSTRIAL_REPLICATION -> {
                ItemStack held = player.getMainHandItem();
                // Refuses empty hands and items with a max stack of 1. The copy keeps the held
                // count, and it is dropped at the player when add reports failure.
                if (held.isEmpty() || held.getMaxStackSize() <= 1) {
                    NewSkillSupport.send(player, "Hold a stackable item to replicate.", ChatFormatting.RED);
                    return false;
                }
                ItemStack copy = held.copy();
                if (!player.getInventory().add(copy)) player.drop(copy, false);
            }
            case AUTHORITY_OF_THE_UNDERWORLD -> {
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 10.0D)) {
                    enemy.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 2));
                }
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
            }
            // These four Kinds share one path: find a target within 24 blocks, then let strike
            // choose the effect by Kind.
            case FLAMES_OF_JUDGMENT, THUNDEROUS_DECREE, CELESTIAL_ANNOTATION, RECORDED_WEAKNESS -> {
                LivingEntity target = NewSkillSupport.target(player, 24.0D);
                if (target == null) {
                    NewSkillSupport.send(player, "Look at a target.", ChatFormatting.RED);
                    return false;
                }
                strike(instance, player, target, now);
            }
            case ABYSSAL_DRAGON_FLAME -> {
                // The particle line is drawn even when nothing is hit, and the use still counts as
                // a success.
                NewSkillSupport.lineParticles(player, 20.0D, ParticleTypes.SOUL_FIRE_FLAME);
                LivingEntity target = NewSkillSupport.target(player, 20.0D);
                if (target != null) {
                    target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, 0), target.getMaxHealth() * 0.20F);
                    target.setRemainingFireTicks(200);
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 2));
                }
            }
            case DIVINE_RADIANCE -> {
                player.heal(player.getMaxHealth() * 0.30F);
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 16.0D)) {
                    enemy.addEffect(new MobEffectInstance(MobEffects.GLOWING, 400, 0));
                    enemy.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
                }
            }
            case UNRESTRAINED_HEAVEN -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 1));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 1));
                player.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 2));
            }
            case SOUL_TITHE -> {
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 12.0D)) tithe(player, enemy, 0.05D);
            }
            case TREASURY_BENEATH_THE_NIGHT -> {
                // Refused in daytime. At night it restores 10% of max Magicules and Aura each,
                // clamped to max, so 9500 of 10000 becomes 10000.
                if (player.level().isDay()) {
                    NewSkillSupport.send(player, "The treasury opens only at night.", ChatFormatting.RED);
                    return false;
                }
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.10D));
                existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.10D));
                existence.markDirty();
                player.addEffect(new MobEffectInstance(MobEffects.LUCK, 6000, 1));
            }
            case STORM_CROWN -> {
                for (LivingEntity enemy : NewSkillSupport.enemies(player, 8.0D)) {
                    enemy.hurt(player.damageSources().lightningBolt(), 12.0F);
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                }
            }
            case BROKEN_SHACKLES -> {
                // Effects are copied to a list first so that removing them does not change the
                // collection being iterated.
                for (MobEffectInstance effect : player.getActiveEffects().stream().toList()) {
                    if (!effect.getEffect().value().isBeneficial()) player.removeEffect(effect.getEffect());
                }
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 2));
            }
            case HEAVEN_DEFYING_BODY -> {
                player.heal(player.getMaxHealth() * 0.15F);
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 2));
            }
        }
        // Reached by every Kind that did not return false. The name shown is the Kind with spaces,
        // for example storm crown.
        NewSkillSupport.send(player, "Stigma: " + path().replace('_', ' '), ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    private void strike(ManasSkillInstance instance, ServerPlayer player, LivingEntity target, long now) {
        switch (kind) {
            case FLAMES_OF_JUDGMENT -> {
                target.setRemainingFireTicks(200);
                target.hurt(createSource(instance, player, TensuraDamageTypes.MAGIC_GENERIC, 0), target.getMaxHealth() * 0.10F);
            }
            case THUNDEROUS_DECREE -> {
                // Deals 20 plus 5% of max health, so a 200-HP target takes 30.
                target.hurt(player.damageSources().lightningBolt(), 20.0F + target.getMaxHealth() * 0.05F);
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
            }
            default -> {
                // Marks last 600 ticks from now, matching the Glowing duration. Recorded Weakness
                // also reports the target's rounded health, max health and max EP to the user.
                target.getPersistentData().putLong(MARK_UNTIL, now + 600L);
                target.getPersistentData().putString(MARK_OWNER, player.getUUID().toString());
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
                if (kind == Kind.RECORDED_WEAKNESS) {
                    player.sendSystemMessage(Component.literal(target.getName().getString() + ": " + Math.round(target.getHealth())
                            + "/" + Math.round(target.getMaxHealth()) + " HP, " + Math.round(EnergyHelper.getMaxEP(target)) + " EP")
                            .withStyle(ChatFormatting.GOLD));
                }
            }
        }
    }
}
