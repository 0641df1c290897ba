// Stand-in for Tensura's WaterJailEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.magic.barrier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** A water barrier cast by an entity; it follows its caster when told to. */
public class WaterJailEntity extends BarrierEntity {
    public static final EntityType<WaterJailEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "water_jail"),
            EntityType.Builder.<WaterJailEntity>of(WaterJailEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).build("tensura:water_jail"));
    private boolean followOwner;

    public static void init() {
    }

    public WaterJailEntity(EntityType<? extends WaterJailEntity> type, Level level) {
        super(type, level);
    }

    public WaterJailEntity(Level level, LivingEntity caster) {
        this(TYPE, level);
        setOwner(caster);
        setPos(caster.position());
    }

    public void setFollowOwner(boolean followOwner) {
        this.followOwner = followOwner;
    }

    @Override
    public void tick() {
        if (followOwner && getOwner() != null && !level().isClientSide()) setPos(getOwner().position());
        super.tick();
    }
}
