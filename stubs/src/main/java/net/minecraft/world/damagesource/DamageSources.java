// Stand-in for Minecraft's DamageSources, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Damage sources by type. The vanilla types carry the tags vanilla's data gives them; any other type key (a mod's)
 * gets a type on first use whose message id is the key's path.
 */
public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> TYPES = new ConcurrentHashMap<>();
    private static final ResourceKey<DamageType> GENERIC = vanilla("generic", "generic");
    private static final ResourceKey<DamageType> GENERIC_KILL = vanilla("generic_kill", "genericKill", DamageTypeTags.BYPASSES_ARMOR,
            DamageTypeTags.BYPASSES_INVULNERABILITY, DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.BYPASSES_RESISTANCE);
    private static final ResourceKey<DamageType> MAGIC = vanilla("magic", "magic", DamageTypeTags.BYPASSES_ARMOR);
    private static final ResourceKey<DamageType> INDIRECT_MAGIC = vanilla("indirect_magic", "indirectMagic", DamageTypeTags.BYPASSES_ARMOR);
    private static final ResourceKey<DamageType> WITHER = vanilla("wither", "wither", DamageTypeTags.BYPASSES_ARMOR);
    private static final ResourceKey<DamageType> ON_FIRE = vanilla("on_fire", "onFire", DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR);
    private static final ResourceKey<DamageType> LIGHTNING_BOLT = vanilla("lightning_bolt", "lightningBolt");
    private static final ResourceKey<DamageType> EXPLOSION = vanilla("explosion", "explosion", DamageTypeTags.IS_EXPLOSION);
    private static final ResourceKey<DamageType> MOB_ATTACK = vanilla("mob_attack", "mob");
    private static final ResourceKey<DamageType> PLAYER_ATTACK = vanilla("player_attack", "player");

    @SafeVarargs
    private static ResourceKey<DamageType> vanilla(String path, String msgId, TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
        TYPES.put(key, new Holder.Reference<>(key, new DamageType(msgId, tags)));
        return key;
    }

    private static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // An unregistered key gets a fresh untagged type here, whereas Minecraft's registry lookup
        // throws for it.
        return TYPES.computeIfAbsent(key, k -> new Holder.Reference<>(k, new DamageType(k.location().getPath())));
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity causing) {
        return new DamageSource(holder(key), causing);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * Builds a new source on each call, unlike Minecraft, which hands out one shared instance for
     * generic(), magic() and the other entity-free sources, so the tensura$ setters change only
     * this source.
     */
    public DamageSource generic() {
        return this.source(GENERIC);
    }

    public DamageSource genericKill() {
        return this.source(GENERIC_KILL);
    }

    public DamageSource magic() {
        return this.source(MAGIC);
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return this.source(INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource wither() {
        return this.source(WITHER);
    }

    public DamageSource onFire() {
        return this.source(ON_FIRE);
    }

    public DamageSource lightningBolt() {
        return this.source(LIGHTNING_BOLT);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        // Always uses the explosion type, while Minecraft picks player_explosion when both
        // entities are given.
        return this.source(EXPLOSION, direct, causing);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return this.source(MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return this.source(PLAYER_ATTACK, player);
    }
}
