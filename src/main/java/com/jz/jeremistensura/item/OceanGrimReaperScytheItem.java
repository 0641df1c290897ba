/*
 * Defines a sword-type scythe that animates through GeckoLib and keeps the Shatter Cut enchantment
 * on itself. The server re-applies that enchantment from inventoryTick whenever it is missing.
 * After a successful hit or block break, the server fires a named animation trigger, which
 * GeckoLib routes to clients by an id stored on the stack. On the client, one controller loops the
 * idle animation while the item is in hand and plays the triggered one-shot animations, drawn by a
 * lazily built custom renderer.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.OceanGrimReaperScytheRenderer;
import com.jz.jeremistensura.skill.ShatterCutManager;

import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class OceanGrimReaperScytheItem extends SwordItem implements GeoItem {
    /**
     * The controller name and these trigger keys must match the strings passed to triggerAnim, or
     * the trigger finds no animation to play.
     */
    private static final String CONTROLLER = "scythe_controller";
    private static final String ATTACK_TRIGGER = "attack";
    private static final String HEAVY_ATTACK_TRIGGER = "heavy_attack";
    private static final String BLOCK_BREAK_TRIGGER = "block_break";
    private static final String SPIN_TRIGGER = "spin";
    private static final String SUMMON_TRIGGER = "summon";
    /**
     * These animation names must match the keys in the scythe's GeckoLib animation file; idle
     * loops and the rest play once.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.ocean_scythe.idle");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.ocean_scythe.attack");
    private static final RawAnimation HEAVY_ATTACK = RawAnimation.begin().thenPlay("animation.ocean_scythe.heavy_attack");
    private static final RawAnimation BLOCK_BREAK = RawAnimation.begin().thenPlay("animation.ocean_scythe.block_break");
    private static final RawAnimation SPIN = RawAnimation.begin().thenPlay("animation.ocean_scythe.spin");
    private static final RawAnimation SUMMON = RawAnimation.begin().thenPlay("animation.ocean_scythe.summon");

    /**
     * One cache serves the item instance, not each stack; per-stack animation state is told apart
     * by the id from GeoItem.getOrAssignId.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public OceanGrimReaperScytheItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
        // Registering as a synced singleton lets the server-side triggerAnim calls in hurtEnemy
        // and mineBlock reach clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        if (level.isClientSide()) {
            return;
        }
        // Runs on every server tick while the stack is in any inventory slot, so removing the
        // enchantment lasts only until the next tick; nothing is added if the enchantment cannot
        // be found in the registry.
        if (TensuraEnchantmentHelper.getEnchantmentLevel(level, ShatterCutManager.SHATTER_CUT, stack) <= 0) {
            Holder<Enchantment> engraving = TensuraEnchantmentHelper.getEnchantment(level, ShatterCutManager.SHATTER_CUT);
            if (engraving != null) {
                stack.enchant(engraving, 1);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.jeremis_tensura.ocean_grim_reaper_scythe.shatter_cut")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private OceanGrimReaperScytheRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request rather than with the provider, so one is
                // created only when the client draws the item.
                if (this.renderer == null) {
                    this.renderer = new OceanGrimReaperScytheRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends with a 2-tick transition. With no perspective data, idle still plays; any
        // perspective other than a hand stops the controller, so idle does not run in slots or on
        // the ground.
        controllers.add(new AnimationController<>(this, CONTROLLER, 2, state -> {
            net.minecraft.world.item.ItemDisplayContext perspective = state.getData(DataTickets.ITEM_RENDER_PERSPECTIVE);
            if (perspective != null && !isHeldPerspective(perspective)) {
                return PlayState.STOP;
            }
            state.setAnimation(IDLE);
            return PlayState.CONTINUE;
        }).triggerableAnim(ATTACK_TRIGGER, ATTACK)
                .triggerableAnim(HEAVY_ATTACK_TRIGGER, HEAVY_ATTACK)
                .triggerableAnim(BLOCK_BREAK_TRIGGER, BLOCK_BREAK)
                .triggerableAnim(SPIN_TRIGGER, SPIN)
                .triggerableAnim(SUMMON_TRIGGER, SUMMON));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        boolean hurt = super.hurtEnemy(stack, target, attacker);
        if (hurt && attacker.level() instanceof ServerLevel level) {
            // Picks the heavy trigger for a player whose getAttackStrengthScale(0.5F) is at least
            // 0.9; any other attacker gets the normal trigger.
            String trigger = attacker instanceof Player player && player.getAttackStrengthScale(0.5F) >= 0.9F
                    ? HEAVY_ATTACK_TRIGGER
                    : ATTACK_TRIGGER;
            // getOrAssignId stores an id on the stack the first time it is called, and GeckoLib
            // uses that id to match the trigger to this stack's animation state on clients.
            triggerAnim(attacker, GeoItem.getOrAssignId(stack, level), CONTROLLER, trigger);
        }
        return hurt;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        boolean mined = super.mineBlock(stack, level, state, pos, miner);
        // As in hurtEnemy, only a successful break on the server fires the trigger, so the client
        // never starts it on its own.
        if (mined && level instanceof ServerLevel serverLevel) {
            triggerAnim(miner, GeoItem.getOrAssignId(stack, serverLevel), CONTROLLER, BLOCK_BREAK_TRIGGER);
        }
        return mined;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    private static boolean isHeldPerspective(ItemDisplayContext context) {
        // Both hands count as held in first and third person; every other display context makes
        // the controller stop.
        return context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
