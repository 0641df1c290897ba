/*
 * Runs two sessions against one temporary world folder, so state written by the first must still
 * be there in the second. The first session is refused the bag, gains access through forceevo,
 * sets prices and lists three diamonds. The second session buys the priced diamond, is refused a
 * second buy, and cancels the listing into the shop deposit.
 */
package com.jz.jeremistensura.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ShopTest {
    private static void has(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), "missing '" + text + "' in:\n" + out);
    }

    @Test
    void theBagSellsForCoinsToCosmicBeingsAndThePlayerShopKeepsListingsAndDepositsAcrossARestart() throws Exception {
        Path world = Files.createTempDirectory("jeremis-shop");
        // The first shop open comes before forceevo, where the closed-bag message is expected. The
        // first sell comes before give diamond 3, which draws the "Hold the exact stack" reply.
        String first = Host.run(world, "/jeremistensura shop", "click 1", "/tensura edit forceevo Player constellation",
                "/jeremistensura admin coins give Player 1500", "/jeremistensura shop price \"minecraft:diamond\" coins 1200",
                "/jeremistensura shop price \"minecraft:netherite_ingot\" mp 900",
                "/jeremistensura shop", "click 1", "select 1", "/jeremistensura shop player sell coins 50",
                "give diamond 3", "/jeremistensura shop player sell coins 50");
        has(first, "The Dokkaebi Bag is closed to you", "Price of minecraft:diamond set to 1200 Coins.",
                "Charred Soul Rock - 10 Coins", "Netherite Ingot - 900 Coins", "Hold the exact stack you want to list.",
                "Listed 3 × Diamond for 50 Coins.", "7. 3 × Diamond - 50 Coins • Player");
        // The leading space and the "N. Diamond" form match the priced diamond entry but not "7. 3
        // × Diamond", where a count follows the number. The captured number is then clicked in the
        // second run, so the test does not depend on that entry's position.
        Matcher diamond = Pattern.compile(" (\\d+)\\. Diamond - 1,200 Coins").matcher(first);
        assertTrue(diamond.find(), first);
        String buy = "click " + diamond.group(1);
        // buy is clicked twice: 1,500 coins minus 1,200 leaves 300, which is below the price, so
        // the second click must answer "You need 1,200 Coins."
        String second = Host.run(world, "/jeremistensura shop", "click 1", buy, buy, "/jeremistensura shop", "click 4",
                "click 7", "click 7", "click 6", "click 5", "click 5");
        has(second, "Coins: 1,500 Coins", "Bought Diamond for 1,200 Coins.", "You need 1,200 Coins.", "Coins: 300 Coins",
                "7. 3 × Diamond - 50 Coins • Player", "7. CANCEL LISTING", "Listing cancelled; the stack is in your Shop Deposit.",
                "5. 3 × Diamond - Click to withdraw.", "5. 4 × Diamond - Click to withdraw.");
    }
}
