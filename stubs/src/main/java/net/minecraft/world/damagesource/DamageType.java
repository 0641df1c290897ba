// Stand-in for Minecraft's DamageType, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;

import java.util.Set;

/** A damage type: its message id and the damage-type tags it belongs to (vanilla reads these from data). */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
    @SafeVarargs
    public DamageType(String msgId, TagKey<DamageType>... tags) {
        this(msgId, Set.of(tags));
    }
}
