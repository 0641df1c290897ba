// Stand-in for Tensura's LesserDaemonEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LesserDaemonEntity extends TensuraMonsterEntity {
    public LesserDaemonEntity(EntityType<? extends LesserDaemonEntity> type, Level level) {
        super(type, level);
    }
}
