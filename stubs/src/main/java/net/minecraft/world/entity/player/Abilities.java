// Stand-in for Minecraft's Abilities, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() {
        return this.flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }

    public float getWalkingSpeed() {
        return this.walkingSpeed;
    }

    public void setWalkingSpeed(float speed) {
        this.walkingSpeed = speed;
    }

    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("invulnerable", this.invulnerable);
        abilities.putBoolean("flying", this.flying);
        abilities.putBoolean("mayfly", this.mayfly);
        abilities.putBoolean("instabuild", this.instabuild);
        abilities.putBoolean("mayBuild", this.mayBuild);
        abilities.putFloat("flySpeed", this.flyingSpeed);
        abilities.putFloat("walkSpeed", this.walkingSpeed);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag abilities = tag.getCompound("abilities");
        this.invulnerable = abilities.getBoolean("invulnerable");
        this.flying = abilities.getBoolean("flying");
        this.mayfly = abilities.getBoolean("mayfly");
        this.instabuild = abilities.getBoolean("instabuild");
        // A missing mayBuild reads false here; Minecraft keeps the current value.
        this.mayBuild = abilities.getBoolean("mayBuild");
        // Missing speeds read 0 here; Minecraft keeps both speeds unless flySpeed exists.
        this.flyingSpeed = abilities.getFloat("flySpeed");
        this.walkingSpeed = abilities.getFloat("walkSpeed");
    }
}
