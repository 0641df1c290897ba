/*
 * Declares the mod's items in one deferred register under the jeremis_tensura namespace and places
 * many of them in vanilla creative tabs. Each public holder pairs a registry path with a supplier.
 * The supplier runs only when the item registry fires, so every holder stays unbound until then.
 * init must be given the mod event bus during construction: it attaches the register and
 * subscribes addToCreativeTab, which later reads the holders through get() as each tab's contents
 * are built. Block items depend on holders in ModBlocks, and the music discs depend on song keys
 * from ModJukeboxSongs.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.item.ConstellationSpawnEggItem;
import com.jz.jeremistensura.item.DokkaebiMysteryBoxItem;
import com.jz.jeremistensura.item.FruitOfGoodAndEvilItem;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.HisSwordItem;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.item.NpcIncarnationSpawnEggItem;
import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.item.ReturnerKnowledgeFragmentItem;
import com.jz.jeremistensura.item.SponsorSeveranceSealItem;
import com.jz.jeremistensura.item.StoryFragmentItem;

import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A static holder class: the private constructor blocks instances, and all state lives in ITEMS
 * and the holder fields, which are created when the class first loads.
 */
public final class ModItems {
    private ModItems() {}
    /**
     * Items registered here get ids of the form jeremis_tensura:<path>. Every path below must be
     * unique within this register, because registering the same name twice throws while the class
     * initializes.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "jeremis_tensura");

    /**
     * Item classes passed by constructor reference receive no properties from here, so stack size,
     * rarity and similar settings for them come from their own classes.
     */
    public static final DeferredHolder<Item, GuidebookItem> GUIDEBOOK = ITEMS.register("guidebook", GuidebookItem::new);
    public static final DeferredHolder<Item, SponsorSeveranceSealItem> SPONSOR_SEVERANCE_SEAL = ITEMS.register("sponsor_severance_seal", SponsorSeveranceSealItem::new);
    public static final DeferredHolder<Item, StoryFragmentItem> STORY_FRAGMENT = ITEMS.register("story_fragment", StoryFragmentItem::new);
    /**
     * The magic book and the battlewill manual below share one class, and only the Kind constant
     * given to the constructor tells them apart.
     */
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_MAGIC_BOOK = ITEMS.register(
            "returner_magic_instruction_book",
            () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.MAGIC)
    );
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_BATTLEWILL_MANUAL = ITEMS.register(
            "returner_battlewill_manual",
            () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.BATTLEWILL)
    );
    public static final DeferredHolder<Item, ReturnerKnowledgeFragmentItem> RETURNER_KNOWLEDGE_FRAGMENT =
            ITEMS.register("returner_knowledge_fragment", ReturnerKnowledgeFragmentItem::new);
    /**
     * The block holder's get() sits inside the supplier so that it runs during item registration,
     * after blocks are registered. Calling it eagerly at class load would throw, because the block
     * holder would not be bound yet.
     */
    public static final DeferredHolder<Item, BlockItem> DEMON_STONE = ITEMS.register(
            "demon_stone",
            () -> new BlockItem(ModBlocks.DEMON_STONE.get(), new Item.Properties())
    );
    public static final DeferredHolder<Item, BlockItem> CHARRED_SOUL_ROCK = ITEMS.register(
            "charred_soul_rock",
            () -> new BlockItem(ModBlocks.CHARRED_SOUL_ROCK.get(), new Item.Properties())
    );
    /**
     * The portal block item stacks to 2 and does not burn as a dropped entity. EPIC rarity colors
     * its name light purple.
     */
    public static final DeferredHolder<Item, NebulaPortalBlockItem> NEBULA_PORTAL =
            ITEMS.register("nebula_portal", () -> new NebulaPortalBlockItem(ModBlocks.NEBULA_PORTAL.get(), new Item.Properties()
                    .stacksTo(2).fireResistant().rarity(Rarity.EPIC)));
    /**
     * A plain Item with no behavior class of its own; only a stack size of 1 and EPIC rarity are
     * set here.
     */
    public static final DeferredHolder<Item, Item> GASTER_BLASTER_FOCUS =
            ITEMS.register("gaster_blaster_focus",
                    () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, FruitOfGoodAndEvilItem> FRUIT_OF_GOOD_AND_EVIL =
            ITEMS.register("fruit_of_good_and_evil", FruitOfGoodAndEvilItem::new);
    /**
     * The six mystery boxes use one class and differ only in the Category passed in, so adding a
     * category means adding both a constant and a registration like these.
     */
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SWORD_MYSTERY_BOX =
            ITEMS.register("sword_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SWORD));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> AXE_MYSTERY_BOX =
            ITEMS.register("axe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.AXE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> PICKAXE_MYSTERY_BOX =
            ITEMS.register("pickaxe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.PICKAXE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SHOVEL_MYSTERY_BOX =
            ITEMS.register("shovel_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SHOVEL));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> HOE_MYSTERY_BOX =
            ITEMS.register("hoe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.HOE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SCYTHE_MYSTERY_BOX =
            ITEMS.register("scythe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SCYTHE));
    /**
     * A plain Item like the focus above, but also fire resistant, so a dropped stack survives fire
     * and lava.
     */
    public static final DeferredHolder<Item, Item> SUBWAY_FLAG =
            ITEMS.register("subway_flag", () -> new Item(new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
    /**
     * createAttributes adds the tier's damage bonus, 4 for netherite, to the given value, and the
     * player's base damage of 1 applies on top. So 27 + 4 + 1 gives 32 attack damage, and the -3.0
     * speed modifier on the base of 4 leaves 1.0 attacks per second.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> GAVEL =
            ITEMS.register("gavel", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.GAVEL, Tiers.NETHERITE, new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 27, -3.0F))));
    /**
     * By the same sum, 15 + 4 + 1 gives 20 attack damage and 4 - 2.4 gives 1.6 attacks per second.
     * This gavel trades damage for a faster swing than the one above.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> LONG_GAVEL =
            ITEMS.register("long_gavel", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.LONG_GAVEL, Tiers.NETHERITE, new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 15, -2.4F))));
    /**
     * This weapon is registered here, but addToCreativeTab does not add it to any tab. With the
     * netherite bonus, 6 + 4 + 1 gives 11 attack damage and 4 - 2.6 gives 1.4 attacks per second.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> EXECUTIONERS_SWORD =
            ITEMS.register("executioners_sword", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.EXECUTIONERS_SWORD, Tiers.NETHERITE, new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 6, -2.6F))));
    /**
     * The scythe has the largest damage value in this register: 59 + 4 + 1 gives 64 attack damage,
     * and 4 - 2.7 gives 1.3 attacks per second.
     */
    public static final DeferredHolder<Item, OceanGrimReaperScytheItem> OCEAN_GRIM_REAPER_SCYTHE =
            ITEMS.register("ocean_grim_reaper_scythe", () -> new OceanGrimReaperScytheItem(Tiers.NETHERITE, new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 59, -2.7F))));
    /**
     * The damage sum works out to -5 + 4 + 1 = 0 from these attributes alone, and 4 - 0.8 gives
     * 3.2 attacks per second, the fastest swing of the weapons here.
     */
    public static final DeferredHolder<Item, HisSwordItem> HIS_SWORD =
            ITEMS.register("his_sword", () -> new HisSwordItem(Tiers.NETHERITE, new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, -5, -0.8F))));
    /**
     * The cast selects the Supplier overload of register. The same method also accepts a Function
     * of the registry name, and a constructor reference can match both, which makes the call
     * ambiguous without the cast.
     */
    public static final DeferredHolder<Item, SmithingSchematicItem> OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC =
            ITEMS.register("ocean_grim_reaper_scythe_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);
    public static final DeferredHolder<Item, SmithingSchematicItem> GAVEL_SCHEMATIC =
            ITEMS.register("gavel_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);
    public static final DeferredHolder<Item, SmithingSchematicItem> LARGE_GAVEL_SCHEMATIC =
            ITEMS.register("large_gavel_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);
    /**
     * This is the only egg built with null rather than an id string, and it is listed first in
     * both creative tabs that show eggs.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NPC_INCARNATION_SPAWN_EGG =
            ITEMS.register("npc_incarnation_spawn_egg", () -> new NpcIncarnationSpawnEggItem(null));
    /**
     * Field names and registry paths differ for several eggs. The string passed to register is the
     * item id that recipes, loot tables and saved stacks refer to, so renaming a field is a
     * code-only change, while editing the string changes the id. In each egg down to the last
     * constellation egg, the constructor argument equals the registry path without its _spawn_egg
     * suffix.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_DEFENDER_SPAWN_EGG =
            ITEMS.register("player_alpha_defender_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_alpha_defender"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_BERSERKER_SPAWN_EGG =
            ITEMS.register("player_alpha_berserker_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_alpha_berserker"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> ARCHELONIV_SPAWN_EGG =
            ITEMS.register("player_bravo_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_bravo"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> DUCK912_SPAWN_EGG =
            ITEMS.register("player_charlie_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_charlie"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JACKARIF_SPAWN_EGG =
            ITEMS.register("player_delta_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_delta"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NIXILYY_SPAWN_EGG =
            ITEMS.register("player_echo_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_echo"));
    /**
     * This egg's path breaks the player_<letter> pattern of its neighbors, but its argument still
     * follows the suffix rule.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> SACRIFICED_SHADOW_SPAWN_EGG =
            ITEMS.register("sacrificed_shadow_spawn_egg", () -> new NpcIncarnationSpawnEggItem("sacrificed_shadow"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> K0R0SUK3_SPAWN_EGG =
            ITEMS.register("player_foxtrot_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_foxtrot"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> ALOOFLIME171101_SPAWN_EGG =
            ITEMS.register("player_golf_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_golf"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> MATEJ1002_SPAWN_EGG =
            ITEMS.register("player_hotel_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_hotel"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> SAKAI_FUSHIGURO_SPAWN_EGG =
            ITEMS.register("sakai_fushiguro_spawn_egg", () -> new NpcIncarnationSpawnEggItem("sakai_fushiguro"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> THE_SMERF_LORD_SPAWN_EGG =
            ITEMS.register("player_india_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_india"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> LUMIXOCTO_SPAWN_EGG =
            ITEMS.register("player_juliet_spawn_egg", () -> new NpcIncarnationSpawnEggItem("player_juliet"));
    /**
     * Constellation eggs use a separate class from the eggs above but follow the same pattern of
     * one id string per egg.
     */
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MASS_PRODUCTION_MAKER_SPAWN_EGG =
            ITEMS.register("mass_production_maker_spawn_egg", () -> new ConstellationSpawnEggItem("mass_production_maker"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG =
            ITEMS.register("queen_of_the_darkest_spring_spawn_egg", () -> new ConstellationSpawnEggItem("queen_of_the_darkest_spring"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG =
            ITEMS.register("demon_like_judge_of_fire_spawn_egg", () -> new ConstellationSpawnEggItem("demon_like_judge_of_fire"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG =
            ITEMS.register("abyssal_black_flame_dragon_spawn_egg", () -> new ConstellationSpawnEggItem("abyssal_black_flame_dragon"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SUPREME_GOD_OF_LIGHT_SPAWN_EGG =
            ITEMS.register("supreme_god_of_light_spawn_egg", () -> new ConstellationSpawnEggItem("supreme_god_of_light"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG =
            ITEMS.register("prisoner_of_the_golden_headband_spawn_egg", () -> new ConstellationSpawnEggItem("prisoner_of_the_golden_headband"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG =
            ITEMS.register("father_of_the_rich_night_spawn_egg", () -> new ConstellationSpawnEggItem("father_of_the_rich_night"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SCRIBE_OF_HEAVEN_SPAWN_EGG =
            ITEMS.register("scribe_of_heaven_spawn_egg", () -> new ConstellationSpawnEggItem("scribe_of_heaven"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> LIGHTNING_THRONE_SPAWN_EGG =
            ITEMS.register("lightning_throne_spawn_egg", () -> new ConstellationSpawnEggItem("lightning_throne"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MOST_ANCIENT_LIBERATOR_SPAWN_EGG =
            ITEMS.register("most_ancient_liberator_spawn_egg", () -> new ConstellationSpawnEggItem("most_ancient_liberator"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG =
            ITEMS.register("witch_who_consumed_half_the_world_spawn_egg", () -> new ConstellationSpawnEggItem("witch_who_consumed_half_the_world"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SECRETIVE_PLOTTER_SPAWN_EGG =
            ITEMS.register("secretive_plotter_spawn_egg", () -> new ConstellationSpawnEggItem("secretive_plotter"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> CEASELESS_MAELSTROM_SPAWN_EGG =
            ITEMS.register("ceaseless_maelstrom_spawn_egg", () -> new ConstellationSpawnEggItem("ceaseless_maelstrom"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> EMPEROR_OF_HEROES_SPAWN_EGG =
            ITEMS.register("emperor_of_heroes_spawn_egg", () -> new ConstellationSpawnEggItem("emperor_of_heroes"));
    /**
     * jukeboxPlayable links the disc to a song key from ModJukeboxSongs. The disc stacks to 1 like
     * vanilla records, and RARE rarity colors its name aqua.
     */
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_NIGHT_VAULT =
            ITEMS.register("music_disc_final_night_vault", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.FINAL_NIGHT_VAULT)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_THE_SKY_KNEELS =
            ITEMS.register("music_disc_the_sky_kneels", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.THE_SKY_KNEELS)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_RECORD =
            ITEMS.register("music_disc_final_record", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.FINAL_RECORD)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME =
            ITEMS.register("music_disc_heaven_cannot_chain_me", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.HEAVEN_CANNOT_CHAIN_ME)));
    /**
     * The beacon is the only item in this register that stacks to 16. Every other item with an
     * explicit stack size is limited to 1, except the portal at 2.
     */
    public static final DeferredHolder<Item, Item> NEBULA_STORY_BEACON =
            ITEMS.register("nebula_story_beacon", () -> new Item(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    /**
     * The core fragment and the trophy below are identical plain items: each stacks to 1 with EPIC
     * rarity and differs only by id.
     */
    public static final DeferredHolder<Item, Item> NEBULA_CORE_FRAGMENT =
            ITEMS.register("nebula_core_fragment", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> NEBULA_WAR_TROPHY =
            ITEMS.register("nebula_war_trophy", () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * Run this once during mod construction with the mod bus. If ITEMS is never attached to the
     * bus, the holders never bind, and every get() call, including those in addToCreativeTab,
     * throws.
     */
    public static void init(IEventBus eventBus) {
        ITEMS.register(eventBus);
        eventBus.addListener(ModItems::addToCreativeTab);
    }

    /**
     * The event fires once for each creative tab being built, and each if compares that tab's key.
     * Tabs not named here get nothing from this method, and any item not accepted in any block is
     * missing from creative tabs entirely. Calling get() is valid here because tab contents are
     * built after registration has finished.
     */
    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Items appear in the tab in the order they are accepted. The eggs accepted below also
        // appear again, in the same order, in the spawn egg tab.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(GUIDEBOOK.get());
            event.accept(FRUIT_OF_GOOD_AND_EVIL.get());
            event.accept(SWORD_MYSTERY_BOX.get());
            event.accept(AXE_MYSTERY_BOX.get());
            event.accept(PICKAXE_MYSTERY_BOX.get());
            event.accept(SHOVEL_MYSTERY_BOX.get());
            event.accept(HOE_MYSTERY_BOX.get());
            event.accept(SCYTHE_MYSTERY_BOX.get());
            event.accept(GAVEL.get());
            event.accept(LONG_GAVEL.get());
            event.accept(OCEAN_GRIM_REAPER_SCYTHE.get());
            event.accept(HIS_SWORD.get());
            event.accept(OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC.get());
            event.accept(GAVEL_SCHEMATIC.get());
            event.accept(LARGE_GAVEL_SCHEMATIC.get());
            event.accept(SPONSOR_SEVERANCE_SEAL.get());
            event.accept(STORY_FRAGMENT.get());
            event.accept(RETURNER_MAGIC_BOOK.get());
            event.accept(RETURNER_BATTLEWILL_MANUAL.get());
            event.accept(RETURNER_KNOWLEDGE_FRAGMENT.get());
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(ALOOFLIME171101_SPAWN_EGG.get());
            event.accept(MATEJ1002_SPAWN_EGG.get());
            event.accept(SAKAI_FUSHIGURO_SPAWN_EGG.get());
            event.accept(THE_SMERF_LORD_SPAWN_EGG.get());
            event.accept(LUMIXOCTO_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
            event.accept(CEASELESS_MAELSTROM_SPAWN_EGG.get());
            event.accept(EMPEROR_OF_HEROES_SPAWN_EGG.get());
        }
        // Only the two block items go to the natural blocks tab. The portal block item is not
        // accepted in any tab.
        if (event.getTabKey().equals(CreativeModeTabs.NATURAL_BLOCKS)) {
            event.accept(DEMON_STONE.get());
            event.accept(CHARRED_SOUL_ROCK.get());
        }
        // This repeats the egg list from the tools tab, so an egg added to the register needs an
        // accept call in both blocks to show in both tabs.
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(ALOOFLIME171101_SPAWN_EGG.get());
            event.accept(MATEJ1002_SPAWN_EGG.get());
            event.accept(SAKAI_FUSHIGURO_SPAWN_EGG.get());
            event.accept(THE_SMERF_LORD_SPAWN_EGG.get());
            event.accept(LUMIXOCTO_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
            event.accept(CEASELESS_MAELSTROM_SPAWN_EGG.get());
            event.accept(EMPEROR_OF_HEROES_SPAWN_EGG.get());
        }
        // A second check on the same tab key as the first block. Both blocks run for
        // TOOLS_AND_UTILITIES, in source order, so the discs and nebula items land after the last
        // constellation egg.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(MUSIC_DISC_FINAL_NIGHT_VAULT.get());
            event.accept(MUSIC_DISC_THE_SKY_KNEELS.get());
            event.accept(MUSIC_DISC_FINAL_RECORD.get());
            event.accept(MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME.get());
            event.accept(NEBULA_STORY_BEACON.get());
            event.accept(NEBULA_CORE_FRAGMENT.get());
            event.accept(NEBULA_WAR_TROPHY.get());
        }
    }
}
