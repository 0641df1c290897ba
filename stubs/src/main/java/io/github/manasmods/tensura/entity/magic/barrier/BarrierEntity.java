// Stand-in for Tensura's BarrierEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A magic barrier around its position: it has health that damage wears down, lives {@code life} ticks,
 * and every {@code tickEachHit} ticks deals its damage to the living entities inside it (not its owner).
 */
public class BarrierEntity extends Projectile {
    public BarrierPart[] parts = new BarrierPart[0];
    private float health = 100.0F;
    private float damage;
    private float secondaryDamage;
    private int tickEachHit = 20;
    private int life = -1;
    private int age;
    private float size = 1.0F;
    private float visualSize = 1.0F;
    private float height;

    public BarrierEntity(EntityType<? extends BarrierEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        age++;
        if (health <= 0.0F || life >= 0 && age >= life) {
            discard();
            return;
        }
        if (damage > 0.0F && tickEachHit > 0 && age % tickEachHit == 0) {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBarrierBox(), this::canHitEntity)) {
                target.hurt(damageSources().magic(), damage);
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || level().isClientSide()) return false;
        health -= amount;
        return true;
    }

    protected AABB getBarrierBox() {
        return new AABB(getX() - size, getY(), getZ() - size, getX() + size, getY() + Math.max(height, size * 2), getZ() + size);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && target != this;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public void setSecondaryDamage(float secondaryDamage) {
        this.secondaryDamage = secondaryDamage;
    }

    public void setTickEachHit(int tickEachHit) {
        this.tickEachHit = tickEachHit;
    }

    public void setLife(int life) {
        this.life = life;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getVisualSize() {
        return visualSize;
    }

    public void setVisualSize(float visualSize) {
        this.visualSize = visualSize;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
