// Stand-in for Minecraft's PlayerEnderChestContainer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
