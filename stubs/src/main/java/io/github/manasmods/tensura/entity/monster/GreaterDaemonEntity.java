// Stand-in for Tensura's GreaterDaemonEntity, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GreaterDaemonEntity extends TensuraMonsterEntity {
    public GreaterDaemonEntity(EntityType<? extends GreaterDaemonEntity> type, Level level) {
        super(type, level);
    }
}
