/*
 * Stores a Story in an item stack and lets a player absorb it. create writes the story id, display
 * name, original owner, grade and ';'-joined category ids into custom data. read parses them back
 * into a FragmentRecord whose count is the stack size. On use, the server adds one fragment to the
 * player's story data, saves it, grants the collection skill, reapplies story effects and removes
 * one item. The tooltip reads the raw tag directly instead of going through read.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class StoryFragmentItem extends Item {
    public StoryFragmentItem() {
        super(new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
    }

    public static ItemStack create(ResourceLocation story, String name, UUID owner, String ownerName, StoryGrade grade,
                                   Collection<StoryCategory> categories) {
        // Each created stack holds exactly one fragment.
        ItemStack stack = new ItemStack(ModItems.STORY_FRAGMENT.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("Story", story.toString());
        // A null name falls back to the story id's string form, and a null owner name is stored as
        // an empty string.
        tag.putString("Name", name == null ? story.toString() : name);
        tag.putUUID("OriginalOwner", owner);
        tag.putString("OwnerName", ownerName == null ? "" : ownerName);
        tag.putString("Grade", grade.name());
        // Category ids are joined with ';', so two categories come out as "firstId;secondId". read
        // splits them on the same character.
        tag.putString("Categories", categories.stream().map(StoryCategory::id).collect(Collectors.joining(";")));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static Optional<PlayerStoryData.FragmentRecord> read(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing or unparsable story id, or a missing owner UUID, makes the whole stack
        // unreadable.
        ResourceLocation story = ResourceLocation.tryParse(tag.getString("Story"));
        if (story == null || !tag.hasUUID("OriginalOwner")) {
            return Optional.empty();
        }
        Set<StoryCategory> categories = new LinkedHashSet<>();
        // Unknown category ids are skipped. The LinkedHashSet keeps the stored order and drops
        // repeated ids.
        for (String id : tag.getString("Categories").split(";")) {
            StoryCategory.parse(id).ifPresent(categories::add);
        }
        return Optional.of(new PlayerStoryData.FragmentRecord(story, tag.getUUID("OriginalOwner"),
                StoryGrade.parse(tag.getString("Grade")).orElse(StoryGrade.HISTORICAL), categories, stack.getCount()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        Optional<PlayerStoryData.FragmentRecord> fragment = read(stack);
        // An unreadable fragment or a non-server player gets a message and a pass, so the stack is
        // kept.
        if (fragment.isEmpty() || !(player instanceof ServerPlayer serverPlayer)) {
            player.displayClientMessage(Component.literal("This fragment holds no story.").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.pass(stack);
        }
        PlayerStoryData.FragmentRecord record = fragment.get();
        PlayerStoryData data = PlayerStoryData.get(serverPlayer);
        // Exactly one fragment is added per use, even though the record carries the full stack
        // count.
        data.addStoryFragments(record.story(), record.originalOwner(), record.grade(), record.categories(), 1, true);
        // The data is saved before the skill grant and effect reapplication, so both run after the
        // new fragment is stored.
        data.save();
        StoryManager.grantCollectionSkill(serverPlayer);
        StoryEffectManager.reapply(serverPlayer);
        // Like the seal, this shrinks even in creative mode.
        stack.shrink(1);
        player.displayClientMessage(Component.literal("The fragment's story flows into you.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Stacks without a Story key show no extra lines. The grade is shown as its stored name,
        // and the category separators are turned into commas.
        if (tag.contains("Story")) {
            tooltip.add(Component.literal(tag.getString("Name")).withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.literal(tag.getString("Grade") + " • " + tag.getString("Categories").replace(";", ", "))
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("Original owner: " + tag.getString("OwnerName")).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
