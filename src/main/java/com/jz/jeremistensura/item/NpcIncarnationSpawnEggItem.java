/*
 * Spawns an NPC Incarnation about three blocks in front of the player when the egg is used, either
 * randomly or from the preset fixed when the item is built. The preset is resolved once in the
 * constructor from a string id, and a null preset means a random spawn. Both kinds of spawn use
 * grade B and regional scope. The egg is used up only when a spawn actually returns an entity, and
 * never in creative mode.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationData.CustomPreset;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spawns a random NPC Incarnation, or the preset this egg names, in front of the player. */
public class NpcIncarnationSpawnEggItem extends Item {
    /**
     * Null means the egg spawns a random incarnation instead of a preset.
     */
    private final CustomPreset preset;

    public NpcIncarnationSpawnEggItem(String presetId) {
        super(new Item.Properties());
        // A null id gives a null preset. The listed ids map straight to fixed presets, and any
        // other id goes through CustomPreset.byId, so an unknown id also gives null and therefore
        // a random spawn.
        this.preset = presetId == null ? null : switch (presetId) {
            case "player_alpha_defender" -> CustomPreset.JEREMI3639_DEFENDER;
            case "player_alpha_berserker" -> CustomPreset.JEREMI3639_BERSERKER;
            case "player_bravo" -> CustomPreset.ARCHELONIV;
            case "player_charlie" -> CustomPreset.DUCK912;
            case "player_delta" -> CustomPreset.JACKARIF;
            case "player_echo" -> CustomPreset.NIXILYY;
            case "sacrificed_shadow" -> CustomPreset.SACRIFICED_SHADOW;
            case "player_foxtrot" -> CustomPreset.K0R0SUK3;
            case "player_golf" -> CustomPreset.ALOOFLIME171101;
            case "player_hotel" -> CustomPreset.MATEJ1002;
            case "sakai_fushiguro" -> CustomPreset.SAKAI_FUSHIGURO;
            case "player_india" -> CustomPreset.THE_SMERF_LORD;
            case "player_juliet" -> CustomPreset.LUMIXOCTO;
            default -> CustomPreset.byId(presetId).orElse(null);
        };
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without spawning anything, and all spawning happens on the
        // server.
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.fail(stack);
        // The look vector's vertical part is zeroed before scaling, so a look vector of (0.6, 0.8,
        // 0) gives an offset of (1.8, 0, 0) at the player's own height. Looking straight up or
        // down puts the spawn at the player's feet.
        BlockPos pos = BlockPos.containing(player.position().add(player.getLookAngle().multiply(3.0, 0.0, 3.0)));
        // Both branches pass grade B, regional scope and a null final argument, and differ only in
        // whether a preset is forced.
        NpcIncarnationEntity npc = preset == null
                ? NpcIncarnationManager.spawn(serverPlayer.serverLevel(), pos, WorldScenarioManager.Grade.B,
                NpcIncarnationData.ScenarioScope.REGIONAL, null)
                : NpcIncarnationManager.spawnPreset(serverPlayer.serverLevel(), pos, preset, WorldScenarioManager.Grade.B,
                NpcIncarnationData.ScenarioScope.REGIONAL, null);
        // When the spawn fails, the egg is kept.
        if (npc == null) return InteractionResultHolder.fail(stack);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
