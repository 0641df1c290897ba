// Stand-in for Minecraft's MenuAccess, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
