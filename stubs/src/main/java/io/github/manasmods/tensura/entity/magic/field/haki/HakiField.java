// Stand-in for Tensura's HakiField, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.field.haki;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A Haki aura around its owner. The skill keeps it alive by calling {@link #getHaki} every tick; left alone it
 * vanishes after a few ticks. Once a second it frightens the living entities in its radius whose EP is below its own.
 */
public class HakiField extends Projectile implements GeoEntity {
    public enum HakiVariant { DEMON_LORD, HERO, DRAGON }

    private static final int DEFAULT_LIFE = 5;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private double radius = 1.0;
    private double damage;
    private int life = DEFAULT_LIFE;
    private int sinceRefresh;
    private float effectSizeMultiplier = 1.0F;
    private double ep;
    private double epDifferenceMultiplier = 1.0;
    private int fearDuration = 20;

    public HakiField(EntityType<? extends HakiField> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** The owner's field of this skill (its entity id kept in the instance tag under {@code idKey}), made when missing. */
    public static HakiField getHaki(EntityType<? extends HakiField> type, String idKey, HakiVariant variant, double radius, double damage,
                                    int life, float effectSizeMultiplier, Vec3 position, LivingEntity owner,
                                    ManasSkillInstance instance, ManasSkill skill, int mode) {
        Level level = owner.level();
        Entity existing = level.getEntity(instance.getOrCreateTag().getInt(idKey));
        HakiField field = existing instanceof HakiField haki && !haki.isRemoved() && haki.getOwner() == owner ? haki : null;
        if (field == null) {
            field = type.create(level);
            if (field == null) return null;
            field.setOwner(owner);
            field.ep = EnergyHelper.getMaxEP(owner);
            field.setPos(position);
            level.addFreshEntity(field);
            instance.getOrCreateTag().putInt(idKey, field.getId());
            instance.markDirty();
        }
        field.radius = radius;
        field.damage = damage;
        field.life = life > 0 ? life : DEFAULT_LIFE;
        field.effectSizeMultiplier = effectSizeMultiplier;
        field.sinceRefresh = 0;
        field.setPos(position);
        return field;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        Entity owner = getOwner();
        if (owner == null || !owner.isAlive() || ++sinceRefresh > life) {
            discard();
            return;
        }
        setPos(owner.position());
        if (tickCount % 20 == 1) hitTarget(tickCount == 1);
    }

    protected void hitTarget(boolean firstHit) {
        AABB area = new AABB(getX() - radius, getY() - radius, getZ() - radius, getX() + radius, getY() + radius, getZ() + radius);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, area, this::canHitEntity)) {
            if (target.distanceToSqr(this) <= radius * radius) applyEffect(target, firstHit);
        }
    }

    public void applyEffect(LivingEntity target, boolean firstHit) {
        if (EnergyHelper.getMaxEP(target) >= ep * epDifferenceMultiplier) return;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR, fearDuration, 0), getOwner());
        if (damage > 0) target.hurt(damageSources().magic(), (float) damage);
    }

    public float getEffectSizeMultiplier() {
        return effectSizeMultiplier;
    }

    public float getSize() {
        return (float) radius;
    }

    public float getVisualSize() {
        return (float) radius;
    }

    public void setEp(double ep) {
        this.ep = ep;
    }

    public void setEpDifferenceMultiplier(double multiplier) {
        this.epDifferenceMultiplier = multiplier;
    }

    public void setFearDuration(int ticks) {
        this.fearDuration = ticks;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
