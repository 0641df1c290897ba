/*
 * Sword item tagged with one of three judicial kinds. Its use keeps normal sword behaviour for the
 * Executioner's Sword; for either gavel, it asks DeadlySentencingManager on the server to
 * transform the held item according to its kind.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.skill.DeadlySentencingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

/** The Judgeman's Gavel, Long Gavel and Executioner's Sword; right-clicking a Gavel switches its form. */
public class JudicialWeaponItem extends SwordItem {
    public enum Kind { GAVEL, LONG_GAVEL, EXECUTIONERS_SWORD }

    private final Kind kind;

    public JudicialWeaponItem(Kind kind, Tier tier, Properties properties) {
        super(tier, properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The Executioner's Sword never reaches transformGavel and behaves like any other sword
        // when used.
        if (kind == Kind.EXECUTIONERS_SWORD) return super.use(level, player, hand);
        // Both sides report success for gavels, but only the server calls transformGavel, which
        // receives the hand and the current kind.
        if (player instanceof ServerPlayer serverPlayer) DeadlySentencingManager.transformGavel(serverPlayer, hand, kind);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
