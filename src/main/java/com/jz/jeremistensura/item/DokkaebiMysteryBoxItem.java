/*
 * Implements a loot box tied to one tool category. Right-click starts a 40-tick bow-style hold,
 * during which the server spirals particles upward and plays chimes. When the hold finishes, a
 * weighted tier is rolled and combined with the category to look up a registered item. A failed
 * lookup leaves the box unspent; otherwise one box is used up outside creative, and the reward
 * goes to the inventory or drops at the player.
 */
package com.jz.jeremistensura.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class DokkaebiMysteryBoxItem extends Item {
    /**
     * Each constant pairs a chat label with the suffix appended to a tier prefix to build the
     * reward's registry path, so AXE with Iron gives iron_axe.
     */
    public enum Category {
        SWORD("Sword", "sword"),
        AXE("Axe", "axe"),
        PICKAXE("Pickaxe", "pickaxe"),
        SHOVEL("Shovel", "shovel"),
        HOE("Hoe", "hoe"),
        SCYTHE("Scythe", "scythe");

        private final String display;
        private final String suffix;

        Category(String display, String suffix) {
            this.display = display;
            this.suffix = suffix;
        }

        public String display() {
            return this.display;
        }
    }

    /**
     * prefix names tensura items; vanillaPrefix names minecraft items and is blank for tiers with
     * no vanilla counterpart; weight is the tier's share of a 100-point roll.
     */
    private record Tier(String display, String prefix, String vanillaPrefix, double weight) {}

    /**
     * The weights sum to exactly 100, so each reads as a percent chance; list order matters
     * because rollTier accumulates weights in this order.
     */
    private static final List<Tier> TIERS = List.of(
            new Tier("Wooden", "wooden", "wooden", 25.0D),
            new Tier("Stone", "stone", "stone", 15.0D),
            new Tier("Golden", "golden", "golden", 10.0D),
            new Tier("Iron", "iron", "iron", 14.0D),
            new Tier("Diamond", "diamond", "diamond", 10.0D),
            new Tier("Netherite", "netherite", "netherite", 8.0D),
            new Tier("Low Magisteel", "low_magisteel", "", 6.0D),
            new Tier("High Magisteel", "high_magisteel", "", 4.0D),
            new Tier("Mithril", "mithril", "", 3.0D),
            new Tier("Orichalcum", "orichalcum", "", 2.0D),
            new Tier("Pure Magisteel", "pure_magisteel", "", 1.5D),
            new Tier("Adamantite", "adamantite", "", 1.0D),
            new Tier("Hihiirokane", "hihiirokane", "", 0.5D)
    );
    private static final int OPEN_TICKS = 40;

    private final Category category;

    public DokkaebiMysteryBoxItem(Category category) {
        super(new Properties().stacksTo(16).rarity(Rarity.RARE));
        this.category = category;
    }

    public Category category() {
        return category;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starting use hands control to the hold cycle: onUseTick runs each tick, and
        // finishUsingItem fires only once OPEN_TICKS have elapsed, so releasing early gives no
        // reward.
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            level.playSound(null, player.blockPosition(), SoundEvents.VAULT_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.15F);
        }
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return OPEN_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // remainingUseDuration counts down from OPEN_TICKS, so elapsed climbs toward 40 and
        // progress toward 1; at elapsed 20, progress is 0.5, the ring radius is 0.75 and the
        // height is 1.05 above the feet.
        int elapsed = OPEN_TICKS - remainingUseDuration;
        double progress = Math.max(0.0D, Math.min(1.0D, elapsed / (double) OPEN_TICKS));
        double radius = 0.35D + progress * 0.8D;
        // Four particles a quarter turn apart, alternating enchant and end rod, rotate 0.42
        // radians per tick as the ring widens and rises.
        for (int i = 0; i < 4; i++) {
            double angle = elapsed * 0.42D + i * Math.PI * 0.5D;
            serverLevel.sendParticles(
                    i % 2 == 0 ? ParticleTypes.ENCHANT : ParticleTypes.END_ROD,
                    entity.getX() + Math.cos(angle) * radius,
                    entity.getY() + 0.35D + progress * 1.4D,
                    entity.getZ() + Math.sin(angle) * radius,
                    1,
                    0.02D,
                    0.02D,
                    0.02D,
                    0.0D
            );
        }
        // Chimes at elapsed 10, 20 and 30 with pitch 1.0, 1.25 and 1.5; tick 0 is skipped.
        if (elapsed > 0 && elapsed % 10 == 0) {
            serverLevel.playSound(null, entity.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, (float) (0.75D + progress));
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            return stack;
        }
        Tier tier = rollTier(player);
        ItemStack reward = reward(tier);
        // An unresolved id keeps the box so it is not lost, and the warning goes to the action
        // bar.
        if (reward.isEmpty()) {
            player.displayClientMessage(Component.literal("The mystery box failed to resolve a registered reward.").withStyle(ChatFormatting.RED), true);
            return stack;
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Copies are handed out because add can shrink the stack it receives; if the inventory has
        // no room, a fresh copy is dropped at the player.
        if (!player.getInventory().add(reward.copy())) {
            player.drop(reward.copy(), false);
        }
        serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0D, player.getZ(), 45, 0.8D, 1.0D, 0.8D, 0.12D);
        // Only Hihiirokane gets the higher-pitched eject sound, and tiers weighted 2 or less
        // (Orichalcum through Hihiirokane) show the reward name in light purple instead of aqua.
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.VAULT_EJECT_ITEM, SoundSource.PLAYERS, 1.0F, tier.prefix().equals("hihiirokane") ? 1.65F : 1.2F);
        player.sendSystemMessage(Component.literal("Dokkaebi Bag reveal: ").withStyle(ChatFormatting.GOLD)
                .append(reward.getHoverName().copy().withStyle(tier.weight() <= 2.0D ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA)));
        return stack;
    }

    private Tier rollTier(ServerPlayer player) {
        // The roll falls in the range 0 to 100, and the first tier whose running total exceeds it
        // wins. For example, 47.3 passes Wooden (25) and Stone (40) and lands in Golden (50). The
        // fallback return only covers floating-point totals that end just short of the roll.
        double roll = player.getRandom().nextDouble() * 100.0D;
        double cursor = 0.0D;
        for (Tier tier : TIERS) {
            cursor += tier.weight();
            if (roll < cursor) {
                return tier;
            }
        }
        return TIERS.get(TIERS.size() - 1);
    }

    private ItemStack reward(Tier tier) {
        ResourceLocation id;
        // Scythes ignore vanillaPrefix, so even Wooden maps to tensura:wooden_scythe; for the
        // other categories, Iron with SWORD gives minecraft:iron_sword and Mithril with SWORD
        // gives tensura:mithril_sword.
        if (this.category == Category.SCYTHE) {
            id = ResourceLocation.fromNamespaceAndPath("tensura", tier.prefix() + "_scythe");
        } else if (!tier.vanillaPrefix().isBlank()) {
            id = ResourceLocation.fromNamespaceAndPath("minecraft", tier.vanillaPrefix() + "_" + this.category.suffix);
        } else {
            id = ResourceLocation.fromNamespaceAndPath("tensura", tier.prefix() + "_" + this.category.suffix);
        }
        // An id with no registered item resolves to AIR in the defaulted item registry; that is
        // mapped to EMPTY so finishUsingItem can refuse the reward.
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

}
