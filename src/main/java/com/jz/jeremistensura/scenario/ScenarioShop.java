/*
 * Runs a menu shop in which every click reaches handle as an action string such as
 * "buy|minecraft:diamond". Every screen is rebuilt through tab or another builder and then show,
 * which adds the fixed row of tab entries. Coin item prices and the sold-item rules come from two
 * small config files, parsed into the static prices and itemRules maps; the two are loaded lazily
 * together and reset by open and reload. The Player Shop escrows listed stacks in the nested Data
 * SavedData and settles purchases into per-UUID deposits that owners withdraw later, while
 * Probability buys insurance counts that consumeScenarioRevivalInsurance spends.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.gui.TensuraListMenu.Entry;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.StarStreamManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The Shop: the Dokkaebi Bag's Coin items, Coin Resistance training, Probability services and the persistent
 * Player Shop (escrowed listings and deposits kept in server SavedData).
 */
public final class ScenarioShop {
    private static final Path ITEMS_FILE = FMLPaths.CONFIGDIR.get().resolve("jeremis_tensura-shop-items.toml");
    private static final Path PRICES_FILE = FMLPaths.CONFIGDIR.get().resolve("jeremis_tensura-shop-prices.toml");
    private static final String INSURANCE = "JeremisScenarioRevivalInsurance";
    private static final long TRAINING_COINS = 2_500L;
    private static final double INSURANCE_PROBABILITY = 10_000.0;
    /**
     * Null means the config is not loaded; loadConfig fills this and itemRules together, keyed by
     * item id with the raw value text.
     */
    private static Map<String, String> prices;
    private static Map<String, String> itemRules;

    private ScenarioShop() {
    }

    public static int open(ServerPlayer player) {
        // Clearing prices makes the next price or sold check reread both config files, so edits on
        // disk show up when the shop is opened.
        prices = null;
        tab(player, "root");
        return 1;
    }

    public static void reload() {
        prices = null;
    }

    public static boolean handle(ServerPlayer player, String action) {
        // The -1 limit keeps a trailing empty field, so "open|" yields an empty argument and opens
        // the root tab; an action with no "|" also gets an empty argument.
        String[] a = action.split("\\|", -1);
        String arg = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "open" -> tab(player, arg.isBlank() ? "root" : arg);
            case "buy" -> buy(player, arg);
            case "train" -> train(player, arg);
            case "insurance" -> insurance(player);
            case "player_sell" -> show(player, "player_sell", "Hold the exact stack you want to list.", List.of(
                    new Entry("Held: " + describe(player.getMainHandItem()), "Choose the currency and amount, then Create Listing.", "noop")));
            case "view" -> viewListing(player, arg);
            case "confirm" -> buyListing(player, arg);
            case "cancel_listing" -> cancelListing(player, arg);
            case "deposit" -> deposit(player);
            case "deposit_held" -> depositHeld(player);
            case "withdraw" -> withdraw(player, arg);
            // Unrecognised verbs, including the "hub|root" entry from the root tab, return false
            // and leave the screen alone.
            default -> {
                return false;
            }
        }
        return true;
    }

    public static int createPlayerListing(ServerPlayer player, String currency, double amount, String itemId) {
        ItemStack held = player.getMainHandItem();
        String kind = currency.toLowerCase(Locale.ROOT);
        // Checks run in order: held stack, listable item, price item, then currency and amount.
        // The first failure returns 0 and leaves the stack in the hand.
        if (held.isEmpty()) return fail(player, "Hold the exact stack you want to list.");
        if (!ConstellationItemWhitelist.isAllowed(BuiltInRegistries.ITEM.getKey(held.getItem()))) return fail(player, "That item cannot be listed.");
        ResourceLocation priceItem = ResourceLocation.tryParse(itemId == null ? "" : itemId);
        if (kind.equals("item") && (priceItem == null || !BuiltInRegistries.ITEM.containsKey(priceItem))) return fail(player, "Unknown price item: " + itemId);
        // Amounts below 1, NaN and infinities are refused. When the currency is item, the price
        // item is already known to exist at this point.
        if (!List.of("coins", "ep", "item").contains(kind) || !Double.isFinite(amount) || amount < 1) return fail(player, "Invalid price.");
        CompoundTag listing = new CompoundTag();
        listing.putUUID("Id", UUID.randomUUID());
        listing.putUUID("Seller", player.getUUID());
        listing.putString("SellerName", player.getGameProfile().getName());
        listing.put("Stack", serialize(player, held.copy()));
        listing.putString("Currency", kind);
        // Coin and item prices are floored to whole numbers, so 2.7 Coins becomes 2, while EP
        // keeps its fractions.
        listing.putDouble("Amount", kind.equals("ep") ? amount : Math.floor(amount));
        listing.putString("PriceItem", kind.equals("item") ? priceItem.toString() : "");
        // The hand is cleared only after the stack has been copied into the listing, which then
        // holds it until it is sold or cancelled.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Data data = Data.get(player);
        data.listings.add(listing);
        data.setDirty();
        player.sendSystemMessage(Component.literal("Listed " + describe(parse(player, listing.getCompound("Stack"))) + " for "
                + price(listing) + ".").withStyle(ChatFormatting.GREEN));
        tab(player, "player");
        return 1;
    }

    public static int setPrice(ServerPlayer player, String itemId, String currency, double amount) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return fail(player, "Unknown item: " + itemId);
        if (!"coins".equalsIgnoreCase(currency) && !"mp".equalsIgnoreCase(currency)) return fail(player, "Shop prices are set in coins.");
        loadConfig();
        // Rounds up, so 12.1 becomes 13. The in-memory map changes even if the file write below
        // fails.
        prices.put(id.toString(), String.valueOf((long) Math.ceil(amount)));
        // The file is rewritten entirely from the map, so anything else it held beyond this header
        // and the [prices] entries is replaced.
        StringBuilder out = new StringBuilder("# Exact Dokkaebi Bag prices in Coins, before the contract multiplier.\n[prices]\n");
        prices.forEach((key, value) -> out.append('"').append(key).append("\" = ").append(value).append('\n'));
        try {
            Files.writeString(PRICES_FILE, out.toString());
        } catch (IOException exception) {
            return fail(player, "Could not write " + PRICES_FILE.getFileName() + ".");
        }
        player.sendSystemMessage(Component.literal("Price of " + id + " set to " + (long) Math.ceil(amount) + " Coins.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static double starStreamBuyPrice(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0.0 : basePrice(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getItem());
    }

    public static double starStreamSellPrice(ItemStack stack) {
        // Half the buy price, before any contract multiplier: an unlisted block costs 10 and sells
        // for 5.
        return starStreamBuyPrice(stack) * 0.5;
    }

    public static boolean consumeScenarioRevivalInsurance(ServerPlayer player) {
        CompoundTag data = ConstellationData.data(player);
        int count = data.getInt(INSURANCE);
        // Returns false without touching health when no insurance is held.
        if (count <= 0) return false;
        data.putInt(INSURANCE, count - 1);
        ConstellationData.save(player, data);
        // Half of max health but never below 1, so a player with 20 max health is set to 10.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        player.sendSystemMessage(Component.literal("Scenario Revival Insurance spent: the Star Stream refused your death. "
                + (count - 1) + " left.").withStyle(ChatFormatting.AQUA));
        return true;
    }

    private static void tab(ServerPlayer player, String context) {
        List<Entry> body = new ArrayList<>();
        // Shown prices are the base price times this multiplier, rounded, which is the same
        // formula that buy and train charge.
        double multiplier = StarStreamManager.shopPriceMultiplier(player);
        switch (context) {
            case "mp" -> {
                if (!StarStreamManager.canAccessBag(player)) {
                    body.add(new Entry("The Dokkaebi Bag is closed to you", "Dokkaebis, cosmic beings and permitted contracts only.", "noop"));
                    // break leaves the switch, so the closed notice is the only body entry.
                    break;
                }
                // Lists every registry item that passes sold, sorted by its display name.
                List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.ITEM.keySet().stream().filter(ScenarioShop::sold).toList());
                ids.sort(Comparator.comparing(id -> BuiltInRegistries.ITEM.get(id).getDescription().getString()));
                for (ResourceLocation id : ids) {
                    Item item = BuiltInRegistries.ITEM.get(id);
                    body.add(new Entry(item.getDescription().getString(), coins(Math.round(basePrice(id, item) * multiplier)) + " • click to buy one",
                            "buy|" + id, id.toString()));
                }
            }
            case "ep" -> {
                for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    // Only learned Resistance skills that are not yet mastered can be trained.
                    if (!(skill.getSkill() instanceof Skill tensura) || tensura.getType() != Skill.SkillType.RESISTANCE || skill.isMastered(player)) continue;
                    body.add(new Entry("Train " + skill.getDisplayName().getString(), "+50 mastery for " + coins(Math.round(TRAINING_COINS * multiplier))
                            + " (" + Math.round(skill.getMastery()) + "/" + skill.getMaxMastery() + ")", "train|" + skill.getSkillId()));
                }
                if (body.isEmpty()) body.add(new Entry("No Resistance to train", "Learn a Resistance that is not yet mastered.", "noop"));
            }
            case "probability" -> {
                body.add(new Entry("Probability: " + Math.round(ConstellationData.probability(player)), "", "noop"));
                body.add(new Entry("Scenario Revival Insurance", Math.round(INSURANCE_PROBABILITY) + " Probability • refuses one death during a scenario (owned: "
                        + ConstellationData.data(player).getInt(INSURANCE) + ")", "insurance", "minecraft:totem_of_undying"));
            }
            case "player" -> {
                body.add(new Entry("SELL HELD STACK", "Escrow the exact held stack for Coins, EP or an item.", "player_sell"));
                body.add(new Entry("SHOP DEPOSIT", "Withdraw purchases and proceeds; deposit items to pay item prices.", "deposit"));
                for (CompoundTag listing : Data.get(player).listings) {
                    ItemStack stack = parse(player, listing.getCompound("Stack"));
                    body.add(new Entry(describe(stack), price(listing) + " • " + listing.getString("SellerName"),
                            "view|" + shortId(listing), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
                }
            }
            // The root context and any unknown context both show the Coin balance.
            default -> {
                body.add(new Entry("Coins: " + coins(CoinManager.balance(player)), multiplier > 1.0 ? "Contract prices ×" + multiplier : "Base prices", "noop"));
                body.add(new Entry("RETURN", "Back to the main menu.", "hub|root"));
            }
        }
        show(player, context, "", body);
    }

    private static void buy(ServerPlayer player, String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        // The id comes from the action text, so bag access and the sold rules are applied again
        // here, not only when the list was built.
        if (id == null || !StarStreamManager.canAccessBag(player) || !sold(id)) {
            fail(player, "That item is not sold.");
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        long price = Math.round(basePrice(id, item) * StarStreamManager.shopPriceMultiplier(player));
        // Coins are taken before the item is given; when the inventory is full, give drops the
        // item at the player.
        if (!CoinManager.take(player, price)) {
            fail(player, "You need " + coins(price) + ".");
            return;
        }
        give(player, item.getDefaultInstance());
        player.displayClientMessage(Component.literal("Bought " + item.getDescription().getString() + " for " + coins(price) + ".")
                .withStyle(ChatFormatting.GREEN), true);
    }

    private static void train(ServerPlayer player, String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        ManasSkillInstance skill = id == null ? null : SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        long price = Math.round(TRAINING_COINS * StarStreamManager.shopPriceMultiplier(player));
        if (skill == null || !(skill.getSkill() instanceof Skill tensura) || tensura.getType() != Skill.SkillType.RESISTANCE || skill.isMastered(player)) {
            fail(player, "That Resistance cannot be trained.");
        } else if (!CoinManager.take(player, price)) {
            fail(player, "Training costs " + coins(price) + ".");
        } else {
            // Capped at max mastery: 980 of 1000 plus 50 gives 1000.
            skill.setMastery(Math.min(skill.getMaxMastery(), skill.getMastery() + 50));
            skill.markDirty();
            player.sendSystemMessage(Component.literal(skill.getDisplayName().getString() + " +50 mastery.").withStyle(ChatFormatting.GREEN));
        }
        tab(player, "ep");
    }

    private static void insurance(ServerPlayer player) {
        double probability = ConstellationData.probability(player);
        // Costs 10,000 Probability, which is deducted before the insurance counter in the
        // constellation data is raised by one.
        if (probability < INSURANCE_PROBABILITY) {
            fail(player, "Scenario Revival Insurance costs " + Math.round(INSURANCE_PROBABILITY) + " Probability.");
        } else {
            ConstellationData.setProbability(player, probability - INSURANCE_PROBABILITY);
            CompoundTag data = ConstellationData.data(player);
            data.putInt(INSURANCE, data.getInt(INSURANCE) + 1);
            ConstellationData.save(player, data);
            player.sendSystemMessage(Component.literal("Scenario Revival Insurance purchased.").withStyle(ChatFormatting.GREEN));
        }
        tab(player, "probability");
    }

    private static void viewListing(ServerPlayer player, String shortId) {
        CompoundTag listing = listing(player, shortId);
        if (listing == null) {
            tab(player, "player");
            return;
        }
        // The seller sees a cancel entry for their own listing and anyone else sees a confirm
        // entry; a listing that has vanished sends the viewer back to the list.
        boolean own = listing.getUUID("Seller").equals(player.getUUID());
        show(player, "player", "", List.of(
                new Entry(describe(parse(player, listing.getCompound("Stack"))), "Seller: " + listing.getString("SellerName"), "noop"),
                new Entry("Price: " + price(listing), listing.getString("Currency").equals("item") ? "Paid from your Shop Deposit." : "", "noop"),
                own ? new Entry("CANCEL LISTING", "Return the stack to your Shop Deposit.", "cancel_listing|" + shortId)
                        : new Entry("CONFIRM PURCHASE", "Pay now; the goods go to your Shop Deposit.", "confirm|" + shortId),
                new Entry("BACK", "", "open|player")));
    }

    private static void buyListing(ServerPlayer player, String shortId) {
        Data data = Data.get(player);
        CompoundTag listing = listing(player, shortId);
        // Buying one's own listing is refused as if the listing were gone.
        if (listing == null || listing.getUUID("Seller").equals(player.getUUID())) {
            fail(player, "That listing is gone.");
            tab(player, "player");
            return;
        }
        double amount = listing.getDouble("Amount");
        // Creates the seller's deposit on first use; payments land here, not in the seller's
        // inventory.
        CompoundTag seller = data.deposit(listing.getUUID("Seller"));
        switch (listing.getString("Currency")) {
            case "coins" -> {
                // Amount was floored when listed, so the cast loses nothing. Each payment failure
                // returns before the listing is touched.
                if (!CoinManager.take(player, (long) amount)) {
                    fail(player, "You need " + coins((long) amount) + ".");
                    return;
                }
                seller.putLong("Coins", seller.getLong("Coins") + (long) amount);
            }
            case "ep" -> {
                if (!RegressorCommand.deductSponsorEp(player, amount)) {
                    fail(player, "You need " + Math.round(amount) + " EP.");
                    return;
                }
                seller.putDouble("EP", seller.getDouble("EP") + amount);
            }
            default -> {
                // Item prices are paid only from stacks in the buyer's deposit, and matching
                // stacks are first counted across the whole deposit.
                ListTag own = data.deposit(player.getUUID()).getList("Items", Tag.TAG_COMPOUND);
                String wanted = listing.getString("PriceItem");
                int available = 0;
                for (int i = 0; i < own.size(); i++) {
                    ItemStack stack = parse(player, own.getCompound(i));
                    if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(wanted)) available += stack.getCount();
                }
                if (available < amount) {
                    fail(player, "Deposit " + (long) amount + " × " + wanted + " in your Shop Deposit first.");
                    return;
                }
                int remaining = (int) amount;
                ListTag sellerItems = seller.getList("Items", Tag.TAG_COMPOUND);
                // Walks from the end so that removing entry i does not shift entries still to
                // visit. With a price of 10 and matching stacks of 64 and 5, the stack of 5 is
                // removed whole and the 64 drops to 59.
                for (int i = own.size() - 1; i >= 0 && remaining > 0; i--) {
                    ItemStack stack = parse(player, own.getCompound(i));
                    if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(wanted)) continue;
                    int moved = Math.min(remaining, stack.getCount());
                    remaining -= moved;
                    sellerItems.add(serialize(player, stack.copyWithCount(moved)));
                    if (moved == stack.getCount()) own.remove(i);
                    else own.set(i, serialize(player, stack.copyWithCount(stack.getCount() - moved)));
                }
                // Both lists are put back, so that a list read from an absent key gets stored.
                seller.put("Items", sellerItems);
                data.deposit(player.getUUID()).put("Items", own);
            }
        }
        // Removal matches by tag content, and the random Id makes each listing distinct.
        data.listings.remove(listing);
        // The bought stack goes to the buyer's deposit, and the deposit screen is shown at the
        // end.
        addItem(data.deposit(player.getUUID()), listing.getCompound("Stack"));
        data.setDirty();
        player.sendSystemMessage(Component.literal("Purchased " + describe(parse(player, listing.getCompound("Stack")))
                + ". It waits in your Shop Deposit.").withStyle(ChatFormatting.GREEN));
        // Only an online seller is told; an offline seller finds the proceeds in their deposit.
        ServerPlayer sellerOnline = player.getServer().getPlayerList().getPlayer(listing.getUUID("Seller"));
        if (sellerOnline != null) sellerOnline.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                + " bought your listing. Proceeds wait in your Shop Deposit.").withStyle(ChatFormatting.GOLD));
        deposit(player);
    }

    private static void cancelListing(ServerPlayer player, String shortId) {
        Data data = Data.get(player);
        CompoundTag listing = listing(player, shortId);
        // Only the seller can cancel, and in every case the list is shown again.
        if (listing != null && listing.getUUID("Seller").equals(player.getUUID())) {
            data.listings.remove(listing);
            addItem(data.deposit(player.getUUID()), listing.getCompound("Stack"));
            data.setDirty();
            player.sendSystemMessage(Component.literal("Listing cancelled; the stack is in your Shop Deposit.").withStyle(ChatFormatting.YELLOW));
        }
        tab(player, "player");
    }

    private static void deposit(ServerPlayer player) {
        CompoundTag deposit = Data.get(player).deposit(player.getUUID());
        List<Entry> body = new ArrayList<>();
        // Zero balances are hidden. Items are addressed by their current list index, as in
        // "withdraw|0".
        if (deposit.getLong("Coins") > 0) body.add(new Entry("Coins: " + coins(deposit.getLong("Coins")), "Click to withdraw.", "withdraw|coins"));
        if (deposit.getDouble("EP") > 0) body.add(new Entry("EP: " + Math.round(deposit.getDouble("EP")), "Click to withdraw.", "withdraw|ep"));
        ListTag items = deposit.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = parse(player, items.getCompound(i));
            body.add(new Entry(describe(stack), "Click to withdraw.", "withdraw|" + i, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        }
        body.add(new Entry("DEPOSIT HELD STACK", "Place the held stack here to pay item prices.", "deposit_held"));
        body.add(new Entry("BACK", "", "open|player"));
        show(player, "player_deposit", "", body);
    }

    private static void depositHeld(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // Moves the whole main-hand stack; an empty hand just redraws the deposit.
        if (!held.isEmpty()) {
            Data data = Data.get(player);
            addItem(data.deposit(player.getUUID()), serialize(player, held.copy()));
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            data.setDirty();
        }
        deposit(player);
    }

    private static void withdraw(ServerPlayer player, String what) {
        Data data = Data.get(player);
        CompoundTag deposit = data.deposit(player.getUUID());
        switch (what) {
            case "coins" -> {
                // Coins and EP are withdrawn in full and the key is removed, so they read as zero
                // afterwards.
                CoinManager.add(player, deposit.getLong("Coins"));
                deposit.remove("Coins");
            }
            case "ep" -> {
                RegressorCommand.addSponsorEp(player, deposit.getDouble("EP"));
                deposit.remove("EP");
            }
            default -> {
                ListTag items = deposit.getList("Items", Tag.TAG_COMPOUND);
                try {
                    // A non-numeric or out-of-range index withdraws nothing.
                    int index = Integer.parseInt(what);
                    if (index >= 0 && index < items.size()) {
                        give(player, parse(player, items.getCompound(index)));
                        items.remove(index);
                        deposit.put("Items", items);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        data.setDirty();
        deposit(player);
    }

    private static void show(ServerPlayer player, String context, String subtitle, List<Entry> body) {
        // Every screen starts with these five tab entries before its own body.
        List<Entry> entries = new ArrayList<>(List.of(new Entry("Overview", "", "open|root"), new Entry("Coin Items", "", "open|mp"),
                new Entry("Coin Training", "", "open|ep"), new Entry("Probability", "", "open|probability"),
                new Entry("Player Shop", "", "open|player")));
        entries.addAll(body);
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Shop", subtitle, context, entries);
    }

    private static void loadConfig() {
        // Both maps load together, keyed off prices alone; a missing section yields an empty map.
        if (prices != null) return;
        prices = read(PRICES_FILE, defaultPrices()).getOrDefault("prices", new LinkedHashMap<>());
        // This text is written to disk when the items file does not exist.
        itemRules = read(ITEMS_FILE, """
                # Which items the Dokkaebi Bag sells. A blocked entry always wins; spawn eggs are never sold.
                [items]
                allowed_namespaces = ["minecraft", "tensura", "jeremis_tensura"]
                allowed_items = []
                blocked_items = ["minecraft:air", "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block", "minecraft:command_block_minecart", "minecraft:structure_block", "minecraft:structure_void", "minecraft:jigsaw", "minecraft:barrier", "minecraft:light", "minecraft:debug_stick", "minecraft:bedrock", "minecraft:spawner", "minecraft:trial_spawner", "minecraft:knowledge_book", "minecraft:end_portal_frame", "minecraft:reinforced_deepslate"]
                """).getOrDefault("items", Map.of());
    }

    private static boolean sold(ResourceLocation id) {
        loadConfig();
        Map<String, String> rules = itemRules;
        String key = id.toString();
        // Blocked entries and spawn eggs are refused first, so "minecraft:bedrock" is not sold
        // even though its namespace is allowed.
        if (list(rules.get("blocked_items")).contains(key) || id.getPath().endsWith("spawn_egg")) return false;
        return list(rules.get("allowed_items")).contains(key) || list(rules.get("allowed_namespaces")).contains(id.getNamespace());
    }

    private static double basePrice(ResourceLocation id, Item item) {
        loadConfig();
        String exact = prices.get(id.toString());
        if (exact != null) {
            try {
                // A configured price below 1, such as 0, is raised to 1; unparsable text falls
                // through to the defaults.
                return Math.max(1.0, Double.parseDouble(exact));
            } catch (NumberFormatException ignored) {
            }
        }
        // Unlisted or unparsable items cost 10 Coins for blocks and 50 Coins for everything else.
        return item instanceof BlockItem ? 10.0 : 50.0;
    }

    private static String defaultPrices() {
        StringBuilder out = new StringBuilder("""
                # Exact Dokkaebi Bag prices in Coins, before the contract multiplier.
                # Unlisted blocks cost 10 Coins and other items 50 Coins.
                [prices]
                "tensura:character_reset_scroll" = 500000
                "tensura:skill_reset_scroll" = 400000
                "tensura:race_reset_scroll" = 300000
                "minecraft:iron_ingot" = 100
                "minecraft:gold_ingot" = 250
                "minecraft:emerald" = 400
                "minecraft:diamond" = 1000
                "minecraft:netherite_ingot" = 20000
                """);
        // Adds a 5000-Coin line for each of the six mystery box ids.
        for (String tool : List.of("sword", "axe", "pickaxe", "shovel", "hoe", "scythe")) {
            out.append("\"jeremis_tensura:").append(tool).append("_mystery_box\" = 5000\n");
        }
        return out.toString();
    }

    private static Map<String, Map<String, String>> read(Path path, String defaults) {
        Map<String, Map<String, String>> values = new LinkedHashMap<>();
        List<String> lines;
        try {
            // A missing file is created with the defaults. If reading or writing fails, the
            // defaults are parsed from memory instead.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, defaults);
            }
            lines = Files.readAllLines(path);
        } catch (IOException exception) {
            lines = defaults.lines().toList();
        }
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A "[name]" line without "=" starts a section; lines before any section go under an
            // empty name.
            if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int equals = line.indexOf('=');
            // Splits at the first "=", strips quotes from the key only, and keeps the value text
            // raw so that list can parse arrays later. A repeated key overwrites the earlier one.
            if (equals > 0) values.computeIfAbsent(section, ignored -> new LinkedHashMap<>())
                    .put(unquote(line.substring(0, equals)), line.substring(equals + 1).trim());
        }
        return values;
    }

    private static List<String> list(String raw) {
        if (raw == null || !raw.startsWith("[")) return List.of();
        // Takes the text between "[" and the last "]" and splits it on commas, so ["a", "b"] gives
        // a and b. With no closing bracket, Math.max keeps the substring at 1..1, giving an empty
        // list.
        return java.util.Arrays.stream(raw.substring(1, Math.max(1, raw.lastIndexOf(']'))).split(","))
                .map(ScenarioShop::unquote).filter(value -> !value.isEmpty()).toList();
    }

    private static String unquote(String raw) {
        String value = raw.trim();
        // Removes one pair of surrounding double quotes; a lone quote character is kept.
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static CompoundTag listing(ServerPlayer player, String shortId) {
        // Matches on the first eight characters of the listing UUID, and the first match wins.
        return Data.get(player).listings.stream().filter(listing -> shortId(listing).equals(shortId)).findFirst().orElse(null);
    }

    private static String shortId(CompoundTag listing) {
        return listing.getUUID("Id").toString().substring(0, 8);
    }

    private static String price(CompoundTag listing) {
        long amount = Math.round(listing.getDouble("Amount"));
        return switch (listing.getString("Currency")) {
            case "coins" -> coins(amount);
            case "ep" -> amount + " EP";
            // Item prices show the count and the price item's display name.
            default -> amount + " × " + BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.getString("PriceItem"))).getDescription().getString();
        };
    }

    private static void addItem(CompoundTag deposit, CompoundTag stack) {
        ListTag items = deposit.getList("Items", Tag.TAG_COMPOUND);
        items.add(stack.copy());
        deposit.put("Items", items);
    }

    private static CompoundTag serialize(ServerPlayer player, ItemStack stack) {
        // A save result that is not a compound becomes an empty compound.
        return stack.save(player.registryAccess()) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    private static ItemStack parse(ServerPlayer player, CompoundTag tag) {
        try {
            // Bad tags become EMPTY, which describe shows as "nothing".
            return ItemStack.parseOptional(player.registryAccess(), tag);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " × " + stack.getHoverName().getString();
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static String coins(long amount) {
        // Grouping uses the root locale, so 2500 prints as "2,500 Coins".
        return String.format(Locale.ROOT, "%,d Coins", amount);
    }

    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        // Returns 0 to match the 1 that the public entry points return on success.
        return 0;
    }

    /** Player Shop listings and deposits, stored with the overworld. */
    private static final class Data extends SavedData {
        private static final Factory<Data> FACTORY = new Factory<>(Data::new, Data::load);
        private final List<CompoundTag> listings = new ArrayList<>();
        /**
         * Keyed by owner UUID string; each value holds Coins, EP and an Items list.
         */
        private final CompoundTag deposits = new CompoundTag();

        static Data get(ServerPlayer player) {
            return player.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_player_shop");
        }

        CompoundTag deposit(UUID owner) {
            // Creates and stores an empty deposit on first access and returns the stored compound,
            // so edits to it persist. It does not mark the data dirty, so callers call setDirty.
            if (!deposits.contains(owner.toString(), Tag.TAG_COMPOUND)) deposits.put(owner.toString(), new CompoundTag());
            return deposits.getCompound(owner.toString());
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            ListTag listings = tag.getList("Listings", Tag.TAG_COMPOUND);
            for (int i = 0; i < listings.size(); i++) data.listings.add(listings.getCompound(i));
            CompoundTag deposits = tag.getCompound("Deposits");
            for (String key : deposits.getAllKeys()) data.deposits.put(key, deposits.getCompound(key));
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            listings.forEach(list::add);
            tag.put("Listings", list);
            // Listings are written by reference, and deposits are written as a copy.
            tag.put("Deposits", deposits.copy());
            return tag;
        }
    }
}
