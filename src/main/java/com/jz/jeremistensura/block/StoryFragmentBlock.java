/*
 * Defines the block a dropped Story Fragment sits in: a purple, amethyst-sounding block that
 * breaks at stone-like hardness, glows at level 7 and has no loot table of its own.
 */
package com.jz.jeremistensura.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * A dropped Story Fragment; breaking it gives only what StoryFragmentManager.harvest hands out.
 */
public final class StoryFragmentBlock extends Block {
    /**
     * Codec for block serialization; every decoded instance is a fresh block with the same fixed
     * properties.
     */
    public static final MapCodec<StoryFragmentBlock> CODEC = simpleCodec(ignored -> new StoryFragmentBlock());

    public StoryFragmentBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(1.5F, 6.0F)
                .sound(SoundType.AMETHYST)
                .noLootTable()
                .lightLevel(ignored -> 7));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
