// Stand-in for Minecraft's DamageSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.damagesource;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraTags;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A hit: its type (tags from the type itself or from data files), the entity that caused it and the entity that dealt it directly;
 * with what Tensura's mixin adds to every damage source (spiritual damage and bypass levels).
 */
public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private boolean spiritual;
    private float resistanceBypass;
    private float barrierBypass;
    private boolean dodgeBypass;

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
        if (tag.equals(TensuraTags.DamageTypes.IS_SPIRITUAL) && spiritual) return true;
        if (tag.equals(TensuraTags.DamageTypes.BYPASS_BARRIER) && barrierBypass > 0) return true;
        // Tags come from the type's own list or from the holder, whereas Minecraft's DamageType
        // carries no tags and only the registry holder answers.
        return this.type().tags().contains(tag) || this.type.is(tag);
    }

    @Override
    public ManasSkillInstance tensura$getAbilityInstance() {
        return null;
    }

    @Override
    public boolean tensura$isSpiritual() {
        return spiritual;
    }

    @Override
    public void tensura$setSpiritual() {
        spiritual = true;
    }

    @Override
    public float tensura$getResistanceBypassLevel() {
        return resistanceBypass;
    }

    @Override
    public void tensura$setResistanceBypassLevel(float level) {
        resistanceBypass = level;
    }

    @Override
    public float tensura$getBarrierBypassLevel() {
        return barrierBypass;
    }

    @Override
    public void tensura$setBarrierBypassLevel(float level) {
        barrierBypass = level;
    }

    @Override
    public boolean tensura$isDodgeBypass() {
        return dodgeBypass;
    }

    @Override
    public void tensura$setDodgeBypass() {
        dodgeBypass = true;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return this.type.is(key);
    }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getDisplayName().getString();
        Entity killer = this.causingEntity != null ? this.causingEntity : this.directEntity;
        // Builds plain English text ending in the message id, unlike Minecraft, which returns a
        // translatable "death.attack.<msgId>" message for the client to localise.
        return Component.literal(killer == null ? name + " died (" + this.getMsgId() + ")"
                : name + " was slain by " + killer.getDisplayName().getString() + " (" + this.getMsgId() + ")");
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.getMsgId() + ")";
    }
}
