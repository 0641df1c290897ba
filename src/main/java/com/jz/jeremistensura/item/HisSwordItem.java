/*
 * Sword whose right-click on the server draws a line of END_ROD particles 24 blocks long, plays a
 * light impact sound, and deals 30 indirect magic damage to whatever NewSkillSupport.target finds
 * within that range. A 40-tick cooldown then blocks further uses.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.skill.NewSkillSupport;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

/** The Emperor of Heroes' gift: its direct hits are void, but right-clicking releases a slash of light. */
public class HisSwordItem extends SwordItem {
    public HisSwordItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        // A use during the cooldown fails with no particles, sound or damage.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        // 40 ticks is two seconds at the standard 20 ticks per second; the cooldown starts even if
        // no target is found.
        player.getCooldowns().addCooldown(this, 40);
        NewSkillSupport.lineParticles(player, 24.0, ParticleTypes.END_ROD);
        level.playSound(null, player.blockPosition(), ModSounds.EMPEROR_LIGHT_IMPACT_1.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        LivingEntity target = NewSkillSupport.target(player, 24.0);
        // indirectMagic with a null direct source and the player as its cause credits the damage
        // to the player.
        if (target != null) target.hurt(player.damageSources().indirectMagic(null, player), 30.0F);
        return InteractionResultHolder.consume(stack);
    }
}
