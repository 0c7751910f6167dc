/*
 * Drives a TestServer with console-style lines (join, give, cmd, click, show, tick, close) and
 * checks the text it prints for the trader menu. The tests cover the item count and frame, selling
 * with payment and a price drop, refusals, the sell-amount cycle, hourly rotation and the premium
 * trader. Each test gets its own server over a JUnit temporary folder and closes it with
 * try-with-resources. threeItems supplies a short item list plus overrides. Slots are read back
 * from a show dump with slotOf before clicking, so the tests don't depend on where items land.
 */
package me.alrenex;

import static me.alrenex.PluginTest.slotOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 to 19: the trader through /trader and menu clicks. */
class TraderTest {
    @TempDir
    Path dir;

    /** Three trader items, so that each is shown; gold reaches the premium threshold. */
    private static Map<String, Object> threeItems(Object... pathsAndValues) {
        // Map.of is immutable, so the outer map is copied into a HashMap before the overrides are
        // put. Only IRON_INGOT sets a display name, so WHEAT is matched below as "wheat".
        Map<String, Object> config = new HashMap<>(Map.of("trader.items", Map.of(
                "IRON_INGOT", Map.of("display-name", "&fЖелезный слиток", "base-price", 20.0, "min-price", 10.0, "max-price", 40.0),
                "WHEAT", Map.of("base-price", 3.0, "min-price", 1.0, "max-price", 6.0),
                "GOLD_INGOT", Map.of("base-price", 50.0, "min-price", 25.0, "max-price", 100.0))));
        // Arguments are read in path and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last path. A path already present, such as
        // trader.items, is overwritten.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return config;
    }

    @Test
    void traderShowsTenItemsFrameAndBook() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            String menu = server.run("join Alice", "cmd Alice trader", "show Alice");
            assertTrue(menu.contains("View of Alice: Скупщик (36 slots)"), menu);
            // split gives one piece more than there are matches, as long as text follows the last
            // match. So length - 2 is the match count less one, and 10 here means eleven matches
            // of the lore line in the view.
            assertEquals(10, menu.split("ЛКМ - продать предмет \\| Shift").length - 2);
            assertTrue(menu.contains("  4: BOOK x1 \"Скупщик\" [Всего продано сегодня: 0"));
            assertTrue(menu.contains("  2: BLACK_STAINED_GLASS_PANE x1"));
        }
    }

    @Test
    void sellPaysAndLowersThePrice() throws Exception {
        // A cooldown of 0 removes the wait between sales that
        // sellRefusesNoneHeldNotAcceptedAndCooldown runs into with the default.
        try (TestServer server = new TestServer(dir, threeItems("trader.player-limits.cooldown-seconds", 0))) {
            String menu = server.run("join Alice", "give Alice WHEAT 64", "give Alice IRON_INGOT 3", "cmd Alice trader", "show Alice");
            int iron = slotOf(menu, "IRON_INGOT x1 \"Железный слиток\"");
            String sold = server.run("click Alice " + iron, "money Alice", "show Alice");
            assertTrue(sold.contains("[Alice] Продано: Железный слиток x1 за 20.00"), sold);
            assertTrue(sold.contains("Alice money: 20.00"));
            // One sale at base price 20.0 pays 20.00 and moves the shown price to 19.86, with
            // today's count at 1. Two of the three ingots stay in the inventory.
            assertTrue(sold.contains("Железный слиток\" [Цена: 19.86 | Продано сегодня: 1"), sold);
            assertTrue(sold.contains("IRON_INGOT x2"));

            String listed = server.run("cmd Alice auc sell 10", "cmd Alice trader", "show Alice");
            // Wheat starts at base price 3.0; the test expects 2.45 after the auction listing.
            assertTrue(listed.contains("\"wheat\" [Цена: 2.45"), listed);
        }
    }

    @Test
    void sellRefusesNoneHeldNotAcceptedAndCooldown() throws Exception {
        try (TestServer server = new TestServer(dir, threeItems())) {
            String menu = server.run("join Alice", "give Alice STONE", "give Alice WHEAT 2", "cmd Alice trader", "show Alice");
            String iron = slotOf(menu, "\"Железный слиток\"") + "";
            assertTrue(server.run("click Alice " + iron).contains("[Alice] У вас нет предмета Железный слиток!"));
            // Slot 36 lies past the menu's slots 0 to 35, so the click lands in the player's own
            // inventory rather than on a trader item.
            assertTrue(server.run("click Alice 36").contains("[Alice] Скупщик не принимает этот предмет!"));
            String wheat = slotOf(menu, "\"wheat\"") + "";
            assertTrue(server.run("click Alice " + wheat).contains("[Alice] Продано: wheat x1"));
            // No cooldown override here, so a second sale straight after the first is refused.
            assertTrue(server.run("click Alice " + wheat).contains("[Alice] Подождите перед следующей продажей!"));
        }
    }

    @Test
    void sellModeCyclesAndResetsOnClose() throws Exception {
        try (TestServer server = new TestServer(dir, threeItems())) {
            String menu = server.run("join Alice", "give Alice WHEAT 64", "give Alice WHEAT 6", "cmd Alice trader", "show Alice");
            String wheat = slotOf(menu, "\"wheat\"") + "";
            String modes = server.run("click Alice " + wheat + " shift-right", "click Alice " + wheat + " shift-right",
                    "click Alice " + wheat + " shift-right", "click Alice " + wheat + " shift-right", "click Alice " + wheat + " shift-right");
            // The first of five shift-right clicks gives 10, so the mode starts at 1 and cycles 1,
            // 10, 32, 64, 1, 10. It ends at 10, and the next plain click sells ten.
            assertTrue(modes.contains("10 шт.\n[Alice] Режим продажи: 32 шт.\n[Alice] Режим продажи: 64 шт.\n[Alice] Режим продажи: 1 шт.\n[Alice] Режим продажи: 10 шт."), modes);
            assertTrue(server.run("click Alice " + wheat).contains("[Alice] Продано: wheat x10 за"));
            // After close and reopen, one shift-right shows 10 again, which proves the mode went
            // back to 1.
            assertTrue(server.run("close Alice", "cmd Alice trader", "click Alice " + wheat + " shift-right").contains("Режим продажи: 10 шт."));
        }
    }

    @Test
    void rotationRedrawsItemsAndResetsSales() throws Exception {
        try (TestServer server = new TestServer(dir, threeItems("trader.rotation.interval-hours", 1))) {
            String menu = server.run("join Alice", "give Alice WHEAT 2", "cmd Alice trader", "show Alice");
            server.run("click Alice " + slotOf(menu, "\"wheat\""));
            // One hour is 72000 ticks at 20 per second, so nothing prints after 71999 ticks and
            // the single next tick brings the rotation.
            assertTrue(server.run("tick 71999").isEmpty());
            assertTrue(server.run("tick").contains("[INFO] Товары скупщика обновлены"));
            assertTrue(server.run("cmd Alice trader", "show Alice").contains("[Всего продано сегодня: 0"));
        }
    }

    @Test
    void premiumTraderOpensWithExpensiveItemsAndEnds() throws Exception {
        // No threeItems here, so the premium trader runs on the default item list. 1200 ticks is
        // one minute, enough both to open it and, with duration 0, to end it.
        try (TestServer server = new TestServer(dir, Map.of("trader.premium-trader.start-delay-hours", 0,
                "trader.premium-trader.duration-minutes", 0))) {
            String opened = server.run("join Alice", "join Bob", "tick 1200");
            assertTrue(opened.contains("[Alice] [СКУПЩИК] Дорогой скупщик активирован"));
            assertTrue(opened.contains("[Bob] [СКУПЩИК] Дорогой скупщик активирован"));
            String menu = server.run("cmd Alice trader", "show Alice");
            assertTrue(menu.contains("View of Alice: Дорогой Скупщик") && menu.contains("YELLOW_STAINED_GLASS_PANE"), menu);
            // Four items means five matches of the lore line, by the same count as in
            // traderShowsTenItemsFrameAndBook.
            assertEquals(4, menu.split("ЛКМ - продать предмет \\| Shift").length - 2);
            assertFalse(menu.contains("\"Уголь\""));
            assertTrue(server.run("tick 1200").contains("[Alice] [СКУПЩИК] Дорогой скупщик завершен."));
        }
    }
}
