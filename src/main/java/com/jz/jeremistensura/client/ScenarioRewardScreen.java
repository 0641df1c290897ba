package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** One reward slot above the player inventory, with a Done control that closes the container. */
public class ScenarioRewardScreen extends AbstractContainerScreen<ScenarioRewardMenu> {
    public ScenarioRewardScreen(ScenarioRewardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(leftPos + imageWidth - 52, topPos + 30, 44, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0101018);
        graphics.fill(leftPos + 79, topPos + 34, leftPos + 97, topPos + 52, 0xFF373750);
        for (int row = 0; row < 4; row++) {
            int y = topPos + (row == 3 ? 142 : 84 + row * 18);
            for (int column = 0; column < 9; column++) {
                int x = leftPos + 8 + column * 18;
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF2A2A38);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.literal("Reward Container"), 8, 6, 0xFFE8C66B, false);
        graphics.drawString(font, Component.literal("Inventory"), 8, inventoryLabelY, 0xFFB0B0C0, false);
    }
}
