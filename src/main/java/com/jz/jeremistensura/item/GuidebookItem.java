package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.GuidebookScreen;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** The mod's guidebook: given on first login, opened on the client. */
public class GuidebookItem extends Item {
    public GuidebookItem() {
        super(new Item.Properties().stacksTo(1));
    }

    public static ItemStack createStack() {
        return new ItemStack(ModItems.GUIDEBOOK.get());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) openScreen();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    private static void openScreen() {
        GuidebookScreen.open();
    }
}
