/*
 * Moves Story Fragments between player story data, placed blocks and items. A kill either returns
 * one of the killer's own fragments from a slain player directly or drops one as a block, whose
 * payload is kept per level in saved data keyed by block position; harvest turns that payload into
 * an item. withdraw and feed act on held fragments, and each change to held fragments is saved and
 * followed by a reapply of story effects.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Story Fragments lost on death, placed as blocks, harvested, withdrawn and fed to Giant Stories (guidebook II.4).
 */
public final class StoryFragmentManager {
    /**
     * Name of the saved-data file per level; the factory creates an empty table or loads one from
     * disk.
     */
    private static final String FILE = "jeremis_tensura_story_fragments";
    private static final SavedData.Factory<Payloads> FACTORY = new SavedData.Factory<>(Payloads::new, Payloads::load);

    private StoryFragmentManager() {
    }

    private static final class Payloads extends SavedData {
        /**
         * Fragment payloads keyed by the decimal string of BlockPos.asLong, so each block position
         * holds at most one payload.
         */
        private final CompoundTag byPos = new CompoundTag();

        private static Payloads load(CompoundTag root, HolderLookup.Provider registries) {
            Payloads payloads = new Payloads();
            // Merging into the field keeps it final; a file without Fragments merges an empty tag.
            payloads.byPos.merge(root.getCompound("Fragments"));
            return payloads;
        }

        @Override
        public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
            root.put("Fragments", byPos.copy());
            return root;
        }
    }

    private static Payloads payloads(ServerLevel level) {
        // Loads or creates the table for that level, so each dimension keeps its own fragments.
        return level.getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public static void onDeath(LivingEntity dead, Entity killer) {
        // Nothing happens when the feature is off, the killer is not a player, the death is
        // self-inflicted or the level is not server-side.
        if (!FeatureConfig.storyFragmentsEnabled() || !(killer instanceof ServerPlayer player) || killer == dead
                || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag fragment;
        if (dead instanceof ServerPlayer victim) {
            PlayerStoryData data = PlayerStoryData.get(victim);
            // Only records with a positive count are candidates, and a victim with none drops
            // nothing.
            List<PlayerStoryData.FragmentRecord> records = data.fragmentRecords().stream()
                    .filter(record -> record.count() > 0).collect(Collectors.toList());
            if (records.isEmpty()) {
                return;
            }
            // If the killer originally owned any held fragment, the first such one goes straight
            // back into the killer's data, with no block placed.
            PlayerStoryData.FragmentRecord returned = records.stream()
                    .filter(record -> record.originalOwner().equals(player.getUUID())).findFirst().orElse(null);
            if (returned != null) {
                data.removeStoryFragments(returned.story(), returned.originalOwner(), 1, true);
                data.save();
                PlayerStoryData killerData = PlayerStoryData.get(player);
                killerData.addStoryFragments(returned.story(), returned.originalOwner(), returned.grade(),
                        returned.categories(), 1, false);
                killerData.save();
                StoryEffectManager.reapply(victim);
                StoryEffectManager.reapply(player);
                player.sendSystemMessage(Component.literal("One of your own Story Fragments returns to you.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                return;
            }
            // Otherwise one candidate is picked at random, removed from the victim, and its data
            // becomes the dropped block's payload.
            Collections.shuffle(records);
            PlayerStoryData.FragmentRecord lost = records.getFirst();
            data.removeStoryFragments(lost.story(), lost.originalOwner(), 1, true);
            data.save();
            StoryEffectManager.reapply(victim);
            fragment = payload(lost.story(), lost.originalOwner(), lost.grade(), lost.categories());
        } else if (dead instanceof NpcIncarnationEntity || dead instanceof ConstellationManifestationEntity) {
            List<StoryDefinition> stories = new ArrayList<>(StoryRegistry.all());
            if (stories.isEmpty()) {
                return;
            }
            StoryDefinition story = stories.get(level.getRandom().nextInt(stories.size()));
            fragment = payload(story.id(), dead.getUUID(), story.grade(), story.categories());
        } else {
            return;
        }
        BlockPos pos = dead.blockPosition();
        // Climbs from the death position to the first air block, stopping one below the build
        // height limit.
        while (!level.getBlockState(pos).isAir() && pos.getY() < level.getMaxBuildHeight() - 1) {
            pos = pos.above();
        }
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.STORY_FRAGMENT.get().defaultBlockState(), 3);
        Payloads payloads = payloads(level);
        payloads.byPos.put(Long.toString(pos.asLong()), fragment);
        payloads.setDirty();
    }

    public static void harvest(ServerPlayer player, BlockPos pos) {
        Payloads payloads = payloads(player.serverLevel());
        String key = Long.toString(pos.asLong());
        // A position with no entry yields an empty tag; the entry is removed and the data marked
        // dirty either way, and only a payload with a Story key becomes an item.
        CompoundTag fragment = payloads.byPos.getCompound(key);
        payloads.byPos.remove(key);
        payloads.setDirty();
        if (fragment.contains("Story")) {
            ItemStack stack = new ItemStack(ModItems.STORY_FRAGMENT.get());
            // The whole payload becomes the item's custom data, including owner, grade and
            // semicolon-joined categories.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(fragment));
            give(player, stack);
        }
    }

    public static boolean withdraw(ServerPlayer player, ResourceLocation story) {
        PlayerStoryData data = PlayerStoryData.get(player);
        PlayerStoryData.FragmentRecord own = data.fragmentRecords().stream()
                .filter(record -> record.story().equals(story) && record.originalOwner().equals(player.getUUID()) && record.count() > 0)
                .findFirst().orElse(null);
        // Only fragments whose original owner is the player can be withdrawn, one at a time; the
        // item keeps the held record's grade and categories.
        if (own == null || !data.removeStoryFragments(story, player.getUUID(), 1, false)) {
            player.sendSystemMessage(Component.literal("You hold none of your own fragments of that story.").withStyle(ChatFormatting.RED));
            return false;
        }
        data.save();
        give(player, StoryFragmentItem.create(story, name(story), player.getUUID(), player.getGameProfile().getName(),
                own.grade(), own.categories()));
        StoryEffectManager.reapply(player);
        return true;
    }

    public static boolean feed(ServerPlayer player, ResourceLocation story, UUID originalOwner) {
        PlayerStoryData data = PlayerStoryData.get(player);
        ResourceLocation giantId = data.equippedGiant();
        GiantStoryDefinition giant = GiantStoryRegistry.get(giantId).orElse(null);
        PlayerStoryData.FragmentRecord record = data.fragmentRecords().stream()
                .filter(entry -> entry.story().equals(story) && entry.originalOwner().equals(originalOwner) && entry.count() > 0)
                .findFirst().orElse(null);
        // Absorption needs an equipped Giant Story that is defined and awakened, a held record of
        // this fragment, and either the story listed as required or at least one shared category.
        if (giant == null || !data.isGiantAwakened(giantId) || record == null
                || (!giant.requiredStories().contains(story) && Collections.disjoint(giant.categories(), record.categories()))) {
            player.sendSystemMessage(Component.literal("Your equipped Giant Story cannot absorb that fragment.").withStyle(ChatFormatting.RED));
            return false;
        }
        data.removeStoryFragments(story, originalOwner, 1, !originalOwner.equals(player.getUUID()));
        // Authority gain rises with grade from 2 to 20, and the total per Giant Story is capped at
        // 200, so 195 plus a Legendary fragment's 5 gives 200 and 198 plus 5 also gives 200.
        int gain = switch (record.grade()) {
            case HISTORICAL -> 2;
            case LEGENDARY -> 5;
            case QUASI_MYTHICAL -> 10;
            case MYTHICAL -> 20;
        };
        data.setAuthorityPoints(giantId, Math.min(200, data.authorityPoints(giantId) + gain));
        data.save();
        StoryEffectManager.reapply(player);
        player.sendSystemMessage(Component.literal(giant.name() + " absorbs the fragment: +" + gain + " Authority.")
                .withStyle(ChatFormatting.GOLD));
        // A null player argument plays the chime for everyone nearby, the feeding player included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    private static CompoundTag payload(ResourceLocation story, UUID owner, StoryGrade grade, Set<StoryCategory> categories) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Story", story.toString());
        tag.putString("Name", name(story));
        tag.putUUID("OriginalOwner", owner);
        tag.putString("Grade", grade.name());
        // Categories are stored as lowercase ids joined by semicolons, e.g. "combat;survival".
        tag.putString("Categories", categories.stream().map(StoryCategory::id).collect(Collectors.joining(";")));
        return tag;
    }

    private static String name(ResourceLocation story) {
        // Falls back to the full id string for a story not in the registry.
        return StoryRegistry.get(story).map(StoryDefinition::name).orElse(story.toString());
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // When the inventory cannot take the stack it is dropped in the world at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
