/*
 * Registers two menu types in one DeferredRegister, which init binds to the event bus. Both use
 * IMenuTypeExtension.create, whose factory also receives the buffer the server sends when it opens
 * the menu. The client-side menu is therefore built from that extra data.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;
import com.jz.jeremistensura.gui.TensuraListMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu types: the server-driven list GUI and the one-slot scenario reward container. */
public final class ModMenus {
    private ModMenus() {
    }

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "jeremis_tensura");

    public static final DeferredHolder<MenuType<?>, MenuType<TensuraListMenu>> TENSURA_LIST_MENU =
            MENUS.register("tensura_list_menu", () -> IMenuTypeExtension.create(TensuraListMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ScenarioRewardMenu>> SCENARIO_REWARD_MENU =
            MENUS.register("scenario_reward_menu", () -> IMenuTypeExtension.create(ScenarioRewardMenu::new));

    /**
     * Call once with the mod's event bus, before either holder is read.
     */
    public static void init(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
