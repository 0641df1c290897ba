/*
 * Item that, when used on the server, summons the NPC Constellation named by its id about three
 * blocks ahead of the player through ManifestationManager. One item is spent unless the player is
 * in instant-build (creative) mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Spawns one NPC Constellation body with its grade's boss values in front of the player. */
public class ConstellationSpawnEggItem extends Item {
    private final String constellationId;

    public ConstellationSpawnEggItem(String constellationId) {
        super(new Item.Properties().rarity(Rarity.EPIC));
        this.constellationId = constellationId;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the lookup and the spawn happen on the server.
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        NpcConstellation constellation = NpcConstellation.byIdOrName(constellationId).orElse(null);
        // Scales the look vector by 3 horizontally and 0 vertically, so the spawn stays at the
        // player's feet height; looking level along +X puts it 3 blocks east.
        Vec3 at = player.position().add(player.getLookAngle().multiply(3.0, 0.0, 3.0));
        // The use fails, and the item is kept, if the id matches no constellation or spawn returns
        // null.
        if (!(player instanceof ServerPlayer serverPlayer) || constellation == null
                || ManifestationManager.spawn(serverPlayer.serverLevel(), at.x, at.y, at.z, constellation, true) == null) {
            return InteractionResultHolder.fail(stack);
        }
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
