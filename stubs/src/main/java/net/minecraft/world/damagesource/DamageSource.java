// Stand-in for Minecraft's DamageSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** A hit: its type (tags from the type itself or from data files), the entity that caused it and the entity that dealt it directly. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() {
        return this.type;
    }

    public DamageType type() {
        return this.type.value();
    }

    public String getMsgId() {
        return this.type().msgId();
    }

    public Entity getEntity() {
        return this.causingEntity;
    }

    public Entity getDirectEntity() {
        return this.directEntity;
    }

    public boolean isDirect() {
        return this.causingEntity == this.directEntity;
    }

    public boolean is(TagKey<DamageType> tag) {
        return this.type().tags().contains(tag) || this.type.is(tag);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return this.type.is(key);
    }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getDisplayName().getString();
        Entity killer = this.causingEntity != null ? this.causingEntity : this.directEntity;
        return Component.literal(killer == null ? name + " died (" + this.getMsgId() + ")"
                : name + " was slain by " + killer.getDisplayName().getString() + " (" + this.getMsgId() + ")");
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.getMsgId() + ")";
    }
}
