// Stand-in for Minecraft's NeutralMob, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int ticks);

    UUID getPersistentAngerTarget();

    void setPersistentAngerTarget(UUID target);
}
