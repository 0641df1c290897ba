// Stand-in for Tensura's monster entities, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A Tensura monster: a plain hostile mob. */
public class TensuraMonsterEntity extends Monster {
    public TensuraMonsterEntity(EntityType<? extends TensuraMonsterEntity> type, Level level) {
        super(type, level);
    }
}
