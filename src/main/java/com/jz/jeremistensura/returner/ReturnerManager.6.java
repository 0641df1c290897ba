package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModItems;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ReturnerManager {

    private enum DemonTier {
        LOWER,
        GREATER,
        ARCH
    }

    public static boolean consumeKnowledgeFragment(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign() && !data.returned()) {
            return false;
        }
        Optional<ManasSkillInstance> returner = getReturner(player);
        if (returner.isEmpty()) {
            return false;
        }
        ItemStack held = player.getMainHandItem().getItem() == ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()
                ? player.getMainHandItem()
                : player.getOffhandItem();
        if (player.isShiftKeyDown() && held.getItem() == ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()) {
            if (!player.getAbilities().instabuild && held.getCount() < 5) {
                return fail(player, "Five Otherworld Knowledge Fragments are required to reroll an instruction book.");
            }
            if (!player.getAbilities().instabuild) {
                held.shrink(4);
            }
            ItemStack rerolled = new ItemStack(player.getRandom().nextBoolean()
                    ? ModItems.RETURNER_MAGIC_BOOK.get()
                    : ModItems.RETURNER_BATTLEWILL_MANUAL.get());
            rerolled = assignInstruction(rerolled, rerolled.getItem() == ModItems.RETURNER_MAGIC_BOOK.get()
                    ? ReturnerInstructionItem.Kind.MAGIC : ReturnerInstructionItem.Kind.BATTLEWILL, player.getRandom());
            if (!player.getInventory().add(rerolled)) {
                player.drop(rerolled, false);
            }
            returner.get().addMasteryPoint(player, 15.0D);
            player.displayClientMessage(Component.literal("Five fragments reformed into a fresh Otherworld instruction book.")
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        returner.get().addMasteryPoint(player, 10.0D);
        player.displayClientMessage(Component.literal("Otherworld knowledge became Returner mastery.")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    public static void prepareCell(ServerLevel level, ServerPlayer owner, ReturnerData data, boolean force) {
        if (!ReturnerConfig.structuresEnabled()) {
            return;
        }
        if (force) {
            for (String key : List.of("ReturnerCitadelBuilt", "ReturnerLibraryBuilt", "ReturnerBattlewillBuilt",
                    "ReturnerFortressBuilt", "ReturnerGeneralAshBuilt", "ReturnerGeneralSilenceBuilt",
                    "ReturnerGeneralChainsBuilt")) {
                data.tag().remove(key);
            }
        }
        data.generated(true);
        data.save();
        if (isReturnerWorld(owner.level())) {
            tickLazyCampaignStructures(level, owner, data);
        }
    }

    private static void tickLazyCampaignStructures(ServerLevel level, ServerPlayer owner, ReturnerData data) {
        if (!ReturnerConfig.structuresEnabled() || !data.activeCampaign()) {
            return;
        }
        int cx = data.cellX(), cz = data.cellZ();
        boolean changed = false;
        if (!data.tag().getBoolean("ReturnerCitadelBuilt")
                && structureAreaReady(level, owner, cx, cz, 18, 224.0D)) {
            placeCitadel(level, owner.getUUID(), cx, cz);
            data.tag().putBoolean("ReturnerCitadelBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerLibraryBuilt")
                && structureAreaReady(level, owner, cx + 400, cz, 12, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx + 400, cz, "Magic Library",
                    Blocks.BOOKSHELF.defaultBlockState(), true);
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx + 400.5D, 65.0D, cz + 10.5D)), "Greater Demon Librarian");
            data.tag().putBoolean("ReturnerLibraryBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerBattlewillBuilt")
                && structureAreaReady(level, owner, cx - 400, cz, 12, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx - 400, cz, "Battlewill Hall",
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), false);
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx - 400.5D, 65.0D, cz + 10.5D)), "Armored Greater Demon Instructor");
            data.tag().putBoolean("ReturnerBattlewillBuilt", true);
            changed = true;
        }
        if (!data.tag().getBoolean("ReturnerFortressBuilt")
                && structureAreaReady(level, owner, cx, cz + 450, 14, 192.0D)) {
            placeStructure(level, owner.getUUID(), cx, cz + 450, "Demon Fortress",
                    Blocks.NETHER_BRICKS.defaultBlockState(), false);
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx - 6.5D, 65.0D, cz + 450.5D)), "Greater Demon Fortress Commander");
            nameDemon(spawnDemon(level, owner, data, DemonTier.GREATER,
                    new Vec3(cx + 6.5D, 65.0D, cz + 450.5D)), "Greater Demon Fortress Guard");
            // Roughly one in four cells also gets an arch demon at the fortress.
            if ((data.tag().getLong("CellSeed") & 3L) == 0L) {
                nameDemon(spawnDemon(level, owner, data, DemonTier.ARCH,
                        new Vec3(cx + 0.5D, 65.0D, cz + 462.5D)), "Roaming Arch Demon Commander");
            }
            data.tag().putBoolean("ReturnerFortressBuilt", true);
            changed = true;
        }
        int generalFlagsBefore = (data.tag().getBoolean("ReturnerGeneralAshBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralSilenceBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralChainsBuilt") ? 1 : 0);
        ensureGeneralStructure(level, owner, data, "Ash", cx + 300, cz + 250);
        ensureGeneralStructure(level, owner, data, "Silence", cx - 360, cz + 120);
        ensureGeneralStructure(level, owner, data, "Chains", cx + 80, cz - 380);
        int generalFlagsAfter = (data.tag().getBoolean("ReturnerGeneralAshBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralSilenceBuilt") ? 1 : 0)
                + (data.tag().getBoolean("ReturnerGeneralChainsBuilt") ? 1 : 0);
        changed |= generalFlagsAfter != generalFlagsBefore;
        if (data.tag().getBoolean("CitadelOpen") && !data.bossDefeated()
                && data.tag().getBoolean("ReturnerCitadelBuilt")
                && structureAreaReady(level, owner, cx, cz, 18, 256.0D)) {
            openCitadelBlocks(level, data);
            spawnDemonLord(level, owner, data);
        }
        if (changed) {
            data.save();
        }
    }

    private static void ensureGeneralStructure(ServerLevel level, ServerPlayer owner, ReturnerData data,
            String name, int x, int z) {
        String key = "ReturnerGeneral" + name + "Built";
        if (data.tag().getBoolean(key) || !structureAreaReady(level, owner, x, z, 12, 192.0D)) {
            return;
        }
        placeKeep(level, owner.getUUID(), x, z, name);
        spawnGeneral(level, owner, x, z, name, data);
        data.tag().putBoolean(key, true);
    }

    // True when the owner is within range and all four corner chunks of the area are loaded.
    private static boolean structureAreaReady(ServerLevel level, ServerPlayer owner, int x, int z,
            int radius, double activationRange) {
        double dx = owner.getX() - (x + 0.5D);
        double dz = owner.getZ() - (z + 0.5D);
        if (dx * dx + dz * dz > activationRange * activationRange) {
            return false;
        }
        return level.hasChunkAt(new BlockPos(x - radius, 65, z - radius))
                && level.hasChunkAt(new BlockPos(x + radius, 65, z - radius))
                && level.hasChunkAt(new BlockPos(x - radius, 65, z + radius))
                && level.hasChunkAt(new BlockPos(x + radius, 65, z + radius));
    }

    private static void nameDemon(LivingEntity demon, String name) {
        if (demon == null) {
            return;
        }
        demon.setCustomName(Component.literal(name).withStyle(ChatFormatting.DARK_RED));
        demon.setCustomNameVisible(true);
        if (demon instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    private static void prepareCamp(ServerLevel level, UUID owner, int x, int z) {
        clearAndFloor(level, x, z, 6, ModBlocks.CHARRED_SOUL_ROCK.get().defaultBlockState());
        for (int dx = -3; dx <= 3; dx++) {
            level.setBlock(new BlockPos(x + dx, 65, z - 3), Blocks.CRIMSON_PLANKS.defaultBlockState(), 2);
            level.setBlock(new BlockPos(x + dx, 65, z + 3), Blocks.CRIMSON_PLANKS.defaultBlockState(), 2);
        }
        level.setBlock(new BlockPos(x, 65, z), Blocks.CAMPFIRE.defaultBlockState(), 2);
        placeOwnedChest(level, owner, new BlockPos(x + 3, 65, z), false, false);
        placeOwnedChest(level, owner, new BlockPos(x - 3, 65, z - 1), false, false);
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 3), false, false);
    }

    private static void placeStructure(ServerLevel level, UUID owner, int x, int z, String name,
            BlockState wall, boolean library) {
        clearAndFloor(level, x, z, 8, ModBlocks.CHARRED_SOUL_ROCK.get().defaultBlockState());
        for (int dx = -7; dx <= 7; dx++) {
            for (int y = 65; y <= 70; y++) {
                level.setBlock(new BlockPos(x + dx, y, z - 7), wall, 2);
                level.setBlock(new BlockPos(x + dx, y, z + 7), wall, 2);
            }
        }
        for (int dz = -7; dz <= 7; dz++) {
            for (int y = 65; y <= 70; y++) {
                level.setBlock(new BlockPos(x - 7, y, z + dz), wall, 2);
                level.setBlock(new BlockPos(x + 7, y, z + dz), wall, 2);
            }
        }
        for (int y = 65; y <= 68; y++) {
            level.setBlock(new BlockPos(x, y, z - 7), Blocks.AIR.defaultBlockState(), 2);
        }
        if (library) {
            for (int dx = -5; dx <= 5; dx += 2) {
                level.setBlock(new BlockPos(x + dx, 65, z + 4), Blocks.BOOKSHELF.defaultBlockState(), 2);
            }
        }
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 2), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z + 2), false, false);
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z + 2), false, false);
        BlockEntity blockEntity = level.getBlockEntity(new BlockPos(x, 65, z + 2));
        if (blockEntity != null) {
            blockEntity.setChanged();
        }
    }

    private static void placeKeep(ServerLevel level, UUID owner, int x, int z, String general) {
        clearAndFloor(level, x, z, 10, ModBlocks.DEMON_STONE.get().defaultBlockState());
        for (int d = -9; d <= 9; d++) {
            for (int y = 65; y <= 72; y++) {
                level.setBlock(new BlockPos(x + d, y, z - 9), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + d, y, z + 9), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x - 9, y, z + d), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + 9, y, z + d), Blocks.RED_NETHER_BRICKS.defaultBlockState(), 2);
            }
        }
        for (int y = 65; y <= 69; y++) {
            level.setBlock(new BlockPos(x, y, z - 9), Blocks.AIR.defaultBlockState(), 2);
        }
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z + 4), true, true);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z + 4), true, false);
        placeOwnedChest(level, owner, new BlockPos(x + 4, 65, z - 4), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 4, 65, z - 4), false, false);
    }

    private static void placeCitadel(ServerLevel level, UUID owner, int x, int z) {
        clearAndFloor(level, x, z, 16, ModBlocks.DEMON_STONE.get().defaultBlockState());
        for (int d = -15; d <= 15; d++) {
            for (int y = 65; y <= 78; y++) {
                level.setBlock(new BlockPos(x + d, y, z - 15), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + d, y, z + 15), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x - 15, y, z + d), Blocks.OBSIDIAN.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + 15, y, z + d), Blocks.OBSIDIAN.defaultBlockState(), 2);
            }
        }
        level.setBlock(new BlockPos(x, 65, z), Blocks.RESPAWN_ANCHOR.defaultBlockState(), 2);
        placeOwnedChest(level, owner, new BlockPos(x + 6, 65, z + 6), true, true);
        placeOwnedChest(level, owner, new BlockPos(x - 6, 65, z + 6), true, true);
        placeOwnedChest(level, owner, new BlockPos(x + 6, 65, z - 6), true, false);
        placeOwnedChest(level, owner, new BlockPos(x - 6, 65, z - 6), true, false);
        placeOwnedChest(level, owner, new BlockPos(x, 65, z + 9), false, false);
    }

    private static void clearAndFloor(ServerLevel level, int x, int z, int radius, BlockState floor) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                cursor.set(x + dx, 64, z + dz);
                level.setBlock(cursor, floor, 2);
                for (int y = 65; y <= 80; y++) {
                    cursor.set(x + dx, y, z + dz);
                    if (!level.getBlockState(cursor).isAir()) {
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    private static void placeOwnedChest(ServerLevel level, UUID owner, BlockPos pos,
            boolean advanced, boolean arch) {
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 2);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }
        blockEntity.getPersistentData().putUUID("JeremisReturnerOwner", owner);
        blockEntity.getPersistentData().putBoolean("JeremisReturnerChest", true);
        blockEntity.setChanged();
        if (!(blockEntity instanceof Container container)) {
            return;
        }
        container.clearContent();
        // Seeded from position and owner so each chest's loot is deterministic.
        RandomSource random = RandomSource.create(pos.asLong() ^ owner.getMostSignificantBits()
                ^ Long.rotateLeft(owner.getLeastSignificantBits(), 17));
        int slot = 0;
        if (arch) {
            if (random.nextFloat() < 0.45F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1 + random.nextInt(2), random));
            }
            if (random.nextFloat() < 0.35F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1 + random.nextInt(2), random));
            }
            if (random.nextFloat() < 0.035F) {
                container.setItem(slot++, new ItemStack(Items.NETHER_STAR));
            }
            if (random.nextFloat() < 0.22F) {
                container.setItem(slot++, new ItemStack(Items.NETHERITE_INGOT));
            }
            if (random.nextFloat() < 0.70F) {
                container.setItem(slot++, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get(), 2 + random.nextInt(3)));
            }
            if (random.nextFloat() < 0.55F) {
                container.setItem(slot, new ItemStack(Items.CRYING_OBSIDIAN, 1 + random.nextInt(3)));
            }
        } else if (advanced) {
            if (random.nextFloat() < 0.22F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1, random));
            }
            if (random.nextFloat() < 0.18F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1, random));
            }
            if (random.nextFloat() < 0.10F) {
                container.setItem(slot++, new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get()));
            }
            if (random.nextFloat() < 0.20F) {
                container.setItem(slot++, new ItemStack(Items.DIAMOND, 1 + random.nextInt(3)));
            }
            if (random.nextFloat() < 0.05F) {
                container.setItem(slot++, new ItemStack(Items.NETHERITE_SCRAP));
            }
            if (random.nextFloat() < 0.35F) {
                container.setItem(slot, new ItemStack(Items.GOLDEN_APPLE));
            }
        } else {
            if (random.nextFloat() < 0.12F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.MAGIC, 1, random));
            }
            if (random.nextFloat() < 0.06F) {
                container.setItem(slot++, instructionBook(ReturnerInstructionItem.Kind.BATTLEWILL, 1, random));
            }
            if (random.nextFloat() < 0.48F) {
                container.setItem(slot++, new ItemStack(Items.COOKED_BEEF, 3 + random.nextInt(8)));
            }
            if (random.nextFloat() < 0.20F) {
                String s = random.nextBoolean() ? "low_magisteel_sword" : switch (random.nextInt(4)) {
                    case 0 -> "low_magisteel_helmet";
                    case 1 -> "low_magisteel_chestplate";
                    case 2 -> "low_magisteel_leggings";
                    default -> "low_magisteel_boots";
                };
                Item equipment = registeredItem(s);
                container.setItem(slot++, new ItemStack(equipment == Items.AIR ? Items.IRON_SWORD : equipment));
            }
            if (random.nextFloat() < 0.30F) {
                container.setItem(slot, new ItemStack(Items.AMETHYST_SHARD, 1 + random.nextInt(5)));
            }
        }
        if (slot < container.getContainerSize() && random.nextFloat() < 0.005F) {
            Item relic = registeredItem(random.nextBoolean() ? "dead_end_rainbow" : "moonlight");
            if (relic != Items.AIR) {
                container.setItem(slot, new ItemStack(relic));
            }
        }
        blockEntity.setChanged();
    }

    private static Item registeredItem(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
    }

    private static ItemStack instructionBook(ReturnerInstructionItem.Kind kind, int count, RandomSource random) {
        ItemStack stack = new ItemStack(kind == ReturnerInstructionItem.Kind.MAGIC
                ? ModItems.RETURNER_MAGIC_BOOK.get()
                : ModItems.RETURNER_BATTLEWILL_MANUAL.get(), Math.max(1, count));
        return assignInstruction(stack, kind, random);
    }

}
