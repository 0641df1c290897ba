/*
 * Declares twenty blocks in a deferred block register under the jeremis_tensura namespace. Five
 * are backed by their own block classes, thirteen are RestlessDomainBlock variants split into two
 * outer shells and eleven inner layers, and two are plain vanilla Blocks. Each public holder wraps
 * a supplier that builds its block only when the block registry fires, which happens after init
 * has attached the register to the mod event bus. The domain variants differ only in the three
 * numbers passed to the constructor, so adding a layer takes one more registration line with its
 * own values.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.block.DokkaebiBarrierBlock;
import com.jz.jeremistensura.block.NebulaExitBlock;
import com.jz.jeremistensura.block.NebulaPortalBlock;
import com.jz.jeremistensura.block.RestlessDomainBlock;
import com.jz.jeremistensura.block.StoryFragmentBlock;
import com.jz.jeremistensura.block.SubwayPortalBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration for the blocks the mod adds. */
public final class ModBlocks {
    /**
     * Private constructor: the class only holds static registrations and cannot be instantiated
     * from outside.
     */
    private ModBlocks() {
    }

    /**
     * Must stay above every holder: static fields initialize in textual order, and each holder's
     * initializer calls BLOCKS.register, which would throw a NullPointerException if this field
     * were still null.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    /** Barrier block; see {@link com.jz.jeremistensura.block.DokkaebiBarrierBlock}. */
    public static final DeferredHolder<Block, DokkaebiBarrierBlock> DOKKAEBI_BARRIER =
            BLOCKS.register("dokkaebi_barrier", DokkaebiBarrierBlock::new);

    /** See {@link com.jz.jeremistensura.block.StoryFragmentBlock}. */
    public static final DeferredHolder<Block, StoryFragmentBlock> STORY_FRAGMENT =
            BLOCKS.register("story_fragment", StoryFragmentBlock::new);

    /** See {@link com.jz.jeremistensura.block.NebulaExitBlock}. */
    public static final DeferredHolder<Block, NebulaExitBlock> NEBULA_EXIT =
            BLOCKS.register("nebula_exit", NebulaExitBlock::new);

    /** See {@link com.jz.jeremistensura.block.NebulaPortalBlock}. */
    public static final DeferredHolder<Block, NebulaPortalBlock> NEBULA_PORTAL =
            BLOCKS.register("nebula_portal", NebulaPortalBlock::new);

    /** See {@link com.jz.jeremistensura.block.SubwayPortalBlock}. */
    public static final DeferredHolder<Block, SubwayPortalBlock> SUBWAY_PORTAL =
            BLOCKS.register("subway_portal", SubwayPortalBlock::new);

    // ==== Domain barrier blocks: OUTER shells and INNER layers ====

    /** "Empty Domain" OUTER layer. */
    public static final DeferredHolder<Block, RestlessDomainBlock> DOMAIN_BARRIER_OUTER =
            BLOCKS.register("domain_barrier_outer", () -> new RestlessDomainBlock(50f, 1200f, 0));

    /** "Idle Death Gamble" OUTER layer. */
    public static final DeferredHolder<Block, RestlessDomainBlock> IDLE_DEATH_GAMBLE_OUTER =
            BLOCKS.register("idle_death_gamble_outer", () -> new RestlessDomainBlock(50f, 1200f, 0));

    // ===== INNER layers =====

    public static final DeferredHolder<Block, RestlessDomainBlock> EMPTY_DOMAIN_INNER =
            BLOCKS.register("empty_domain_inner", () -> new RestlessDomainBlock(5f, 18f, 5));
    /**
     * Each inner layer from EMPTY_DOMAIN_INNER through IDLE_DEATH_GAMBLE_INNER passes 5f and 18f,
     * so within that group only the third argument sets them apart; here it is 10.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> CINDER_CATHEDRAL_INNER =
            BLOCKS.register("cinder_cathedral_inner", () -> new RestlessDomainBlock(5f, 18f, 10));
    public static final DeferredHolder<Block, RestlessDomainBlock> COURT_ENDLESS_SHADOWS_INNER =
            BLOCKS.register("court_endless_shadows_inner", () -> new RestlessDomainBlock(5f, 18f, 2));
    public static final DeferredHolder<Block, RestlessDomainBlock> THRONE_TEMPEST_INNER =
            BLOCKS.register("throne_tempest_inner", () -> new RestlessDomainBlock(5f, 18f, 9));
    /**
     * Passes 7 as its third argument, the same as IDLE_DEATH_GAMBLE_INNER, so the two blocks are
     * constructed alike yet remain distinct registry entries with separate ids.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> BLOOD_MOON_CRUCIBLE_INNER =
            BLOCKS.register("blood_moon_crucible_inner", () -> new RestlessDomainBlock(5f, 18f, 7));

    public static final DeferredHolder<Block, RestlessDomainBlock> PALACE_BROKEN_MIRRORS_INNER =
            BLOCKS.register("palace_broken_mirrors_inner", () -> new RestlessDomainBlock(5f, 18f, 11));
    public static final DeferredHolder<Block, RestlessDomainBlock> GRAVE_FALLING_STARS_INNER =
            BLOCKS.register("grave_falling_stars_inner", () -> new RestlessDomainBlock(5f, 18f, 4));
    public static final DeferredHolder<Block, RestlessDomainBlock> MAUSOLEUM_SILENT_SOULS_INNER =
            BLOCKS.register("mausoleum_silent_souls_inner", () -> new RestlessDomainBlock(5f, 18f, 6));
    public static final DeferredHolder<Block, RestlessDomainBlock> IDLE_DEATH_GAMBLE_INNER =
            BLOCKS.register("idle_death_gamble_inner", () -> new RestlessDomainBlock(5f, 18f, 7));

    /**
     * The last two inner layers raise the first two arguments to 7f and 24f, still well below the
     * 50f and 1200f that the outer shells use.
     */
    public static final DeferredHolder<Block, RestlessDomainBlock> MALEVOLENT_SHRINE_INNER =
            BLOCKS.register("malevolent_shrine_inner", () -> new RestlessDomainBlock(7f, 24f, 8));
    public static final DeferredHolder<Block, RestlessDomainBlock> MARIANA_DESCENT_INNER =
            BLOCKS.register("mariana_descent_inner", () -> new RestlessDomainBlock(7f, 24f, 3));

    // ===== Plain decorative blocks =====

    public static final DeferredHolder<Block, Block> DEMON_STONE = BLOCKS.register("demon_stone",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(4.0F, 12.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE)));

    /**
     * A plain Block with no custom class. strength(2.5F, 8.0F) sets destroy time and explosion
     * resistance below DEMON_STONE's 4.0F and 12.0F, and requiresCorrectToolForDrops makes it drop
     * nothing when broken without a suitable tool.
     */
    public static final DeferredHolder<Block, Block> CHARRED_SOUL_ROCK = BLOCKS.register("charred_soul_rock",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(2.5F, 8.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.SOUL_SOIL)));

    /**
     * Registers the deferred register with the mod event bus.
     */
    public static void init(IEventBus modEventBus) {
        // Called with the mod event bus during mod setup. Until then the suppliers above never
        // run, and get() on any holder fails because nothing has been registered.
        BLOCKS.register(modEventBus);
    }
}
