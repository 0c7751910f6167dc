/*
 * Drives the auction on a fresh server by sending console-style lines such as join, give, cmd,
 * click, money, points, tick and show, then asserting on the printed text. Each test changes a few
 * config paths so that cooldown and listing duration fit what it checks. Click and show numbers
 * are raw view slots: 0 to 53 are the menu, and higher numbers such as 54 and 89 are the player's
 * own inventory below it.
 */
package me.alrenex;

import static me.alrenex.PluginTest.slotOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 to 12 and 14: the auction through /auc and menu clicks. */
class AuctionTest {
    /**
     * JUnit gives each test a new empty folder, so no database or config carries over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * A default listing shows 24:00:00 remaining. The check on 53 confirms that nothing is drawn
     * in the last slot of a single-page menu.
     */
    @Test
    void menuShowsListingTitleAndButtons() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            String menu = server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100", "cmd Alice auc", "show Alice");
            assertTrue(menu.contains("View of Alice: Аукцион (Страница 1/1) (54 slots)"), menu);
            assertTrue(menu.contains("  0: DIAMOND x5 [Продавец: Alice | Цена: 100.00 | Количество: 5 | Осталось: 24:00:00"));
            assertTrue(menu.contains("  47: HOPPER x1 \"Категории\""));
            assertTrue(menu.contains("  49: CHEST x1 \"Склад\""));
            assertTrue(menu.contains("  51: EMERALD x1 \"Тип аукциона\""));
            assertFalse(menu.contains("  53: "));
        }
    }

    /**
     * The price checks run in this order: missing argument, a value that is not a number (NaN
     * included), a price below the minimum of 10.0, then an empty hand. The cooldown started by
     * the first sale then refuses the second sale and leaves the emeralds in the inventory.
     */
    @Test
    void sellChecksPriceHandAndCooldown() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice");
            assertTrue(server.run("cmd Alice auc sell").contains("[Alice] Использование: /auc sell <цена за весь стак>"));
            assertTrue(server.run("cmd Alice auc sell abc").contains("[Alice] Неверная цена! Укажите число."));
            assertTrue(server.run("cmd Alice auc sell 5").contains("[Alice] Минимальная цена: 10.0"));
            assertTrue(server.run("cmd Alice auc sell 100").contains("[Alice] Возьмите предмет в руку!"));
            assertTrue(server.run("give Alice DIAMOND 5", "cmd Alice auc sell NaN").contains("[Alice] Неверная цена! Укажите число."));
            assertTrue(server.run("cmd Alice auc sell 100").contains("[Alice] Лот создан: DIAMOND x5 за 100.00"));
            String refused = server.run("give Alice EMERALD 2", "cmd Alice auc sell 100", "show Alice");
            assertTrue(refused.contains("[Alice] Подождите перед выставлением следующего лота!"));
            assertTrue(refused.contains("  5: EMERALD x2"), refused);
        }
    }

    /**
     * Bob starts with 50 points and pays 30, and Alice receives the 30, so a donor listing moves
     * points, not money.
     */
    @Test
    void donorListingIsBoughtWithPoints() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "join Bob", "give Alice GOLDEN_APPLE 2", "cmd Alice auc dsell 30", "points Bob 50");
            // The menu opens on the normal type, which has no listings here, so the page count is
            // 0 and the title reads 1/0. Slot 51 then switches to the donor type.
            assertTrue(server.run("cmd Bob auc", "show Bob").contains("(Страница 1/0)"));
            String donor = server.run("click Bob 51", "show Bob");
            assertTrue(donor.contains("  0: GOLDEN_APPLE x2"), donor);
            assertTrue(server.run("cmd Alice auc", "show Alice").contains("  51: EMERALD x1"));
            // Clicking the listing buys it, and the stack lands in Bob's inventory at raw slot 54.
            assertTrue(server.run("click Bob 0", "show Bob").contains("  54: GOLDEN_APPLE x2"));
            assertTrue(server.run("points Bob", "points Alice").contains("Bob points: 20\nAlice points: 30"));
        }
    }

    /**
     * Alice cannot buy her own listing, and Bob with 60 cannot pay 100. With 150 he pays 100 and
     * keeps 50, and Alice receives 100.
     */
    @Test
    void buyMovesMoneyAndStackOrRefuses() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND 5", "cmd Alice auc sell 100", "money Bob 60");
            assertTrue(server.run("cmd Alice auc", "click Alice 0").contains("[Alice] Нельзя купить собственный лот!"));
            assertTrue(server.run("cmd Bob auc", "click Bob 0").contains("[Bob] Недостаточно средств!"));
            // 36 stacks fill the 27 main slots and the 9 hotbar slots, so the bought diamonds have
            // to be dropped at Bob's feet.
            for (int i = 0; i < 36; i++) {
                server.run("give Bob DIRT 64");
            }
            String bought = server.run("money Bob 150", "cmd Bob auc", "click Bob 0", "money Bob", "money Alice", "show Bob");
            assertTrue(bought.contains("[INFO] Dropped DIAMOND x5 at"), bought);
            assertTrue(bought.contains("Bob money: 50.00\nAlice money: 100.00"));
            assertFalse(bought.contains("  0: DIAMOND"));
        }
    }

    /**
     * A right click by anyone other than the seller cancels nothing. The stored stack carries lore
     * lines with the price and type, which a relist from storage can read back.
     */
    @Test
    void cancelMovesOwnListingToStorage() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND 5", "cmd Alice auc sell 100");
            assertFalse(server.run("cmd Bob auc", "click Bob 0 right").contains("снят"));
            String cancelled = server.run("cmd Alice auc", "click Alice 0 right", "cmd Alice auc storage", "show Alice");
            assertTrue(cancelled.contains("[Alice] Лот DIAMOND x5 снят, предмет перемещён на склад."));
            assertTrue(cancelled.contains("  0: DIAMOND x5 [Предмет на складе |  | ЛКМ - выставить снова | ПКМ - забрать | AuctionPrice:100.0 | AuctionType:normal]"), cancelled);
        }
    }

    /**
     * 46 one-stone listings at 45 per page give two pages: page 2 holds one listing at slot 0 with
     * slot 1 empty. The donor listing is not counted with them, so switching type shows 1/1 and no
     * next arrow. Cooldown 0 lets one player list 46 times in a row.
     */
    @Test
    void pagesCountTheListingsOfTheCurrentType() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.cooldown-seconds", 0))) {
            List<String> lines = new ArrayList<>(List.of("join Alice"));
            for (int i = 0; i < 46; i++) {
                lines.add("give Alice STONE");
                lines.add("cmd Alice auc sell 10");
            }
            lines.addAll(List.of("give Alice GOLD_INGOT", "cmd Alice auc dsell 10"));
            server.run(lines.toArray(new String[0]));
            String first = server.run("cmd Alice auc", "show Alice");
            assertTrue(first.contains("Аукцион (Страница 1/2)") && first.contains("  50: ARROW x1 \"Следующая страница\""), first);
            String second = server.run("click Alice 50", "show Alice");
            assertTrue(second.contains("Аукцион (Страница 2/2)") && second.contains("  0: STONE x1") && !second.contains("  1: "));
            assertTrue(second.contains("  52: ARROW x1 \"Предыдущая страница\""));
            assertTrue(server.run("click Alice 52", "show Alice").contains("Аукцион (Страница 1/2)"));
            String donor = server.run("click Alice 51", "show Alice");
            assertTrue(donor.contains("Аукцион (Страница 1/1)") && !donor.contains("  50: ARROW"), donor);
        }
    }

    /**
     * Slot 50 picks the gem category and slot 53 confirms the choice. The filter is Alice's own:
     * Bob's menu still shows the stone, and Alice's back button at 53 clears her filter.
     */
    @Test
    void categoryFiltersTheMenuUntilReset() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.cooldown-seconds", 0))) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND", "cmd Alice auc sell 10", "give Alice STONE", "cmd Alice auc sell 10");
            String categories = server.run("cmd Alice auc categories", "show Alice");
            assertTrue(categories.contains("View of Alice: Выберите категорию") && categories.contains("  50: DIAMOND x1 \"Драгоценности\""));
            String chosen = server.run("click Alice 50", "click Alice 53", "show Alice");
            assertTrue(chosen.contains("  0: DIAMOND x1") && !chosen.contains("STONE x1 ["), chosen);
            assertTrue(chosen.contains("  53: ARROW x1 \"Назад\""));
            assertTrue(server.run("cmd Bob auc", "show Bob").contains("STONE x1 ["));
            assertTrue(server.run("click Alice 53", "show Alice").contains("STONE x1 ["));
        }
    }

    /**
     * A donor listing cancelled to storage is relisted by a left click with its stored price of 30
     * and its type. Afterwards the storage view has only its arrow at 53 left.
     */
    @Test
    void storageRelistsTakesOrKeepsTheStack() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.cooldown-seconds", 0))) {
            server.run("join Alice", "give Alice GOLDEN_APPLE 2", "cmd Alice auc dsell 30", "cmd Alice auc", "click Alice 51", "click Alice 0 right");
            String relisted = server.run("cmd Alice auc storage", "click Alice 0", "show Alice", "cmd Alice auc", "show Alice");
            assertTrue(relisted.contains("[Alice] Лот создан: GOLDEN_APPLE x2 за 30.00"));
            assertTrue(relisted.contains("Склад аукциона (54 slots)\n  53: ARROW"), relisted);
            assertTrue(relisted.contains("  0: GOLDEN_APPLE x2 [Продавец: Alice | Цена: 30.00") && relisted.contains("Донат аукцион"));

            // A right click in the auction menu cancels the relisted listing back to storage.
            server.run("click Alice 0 right");
            for (int i = 0; i < 36; i++) {
                server.run("give Alice DIRT 64");
            }
            assertTrue(server.run("cmd Alice auc storage", "click Alice 0 right").contains("[Alice] Инвентарь полон!"));
            // Selling the held dirt stack frees one inventory slot, so the next take succeeds into
            // raw slot 54.
            server.run("close Alice", "cmd Alice auc sell 10");
            String taken = server.run("cmd Alice auc storage", "click Alice 0 right", "show Alice");
            assertTrue(taken.contains("  54: GOLDEN_APPLE x2") && !taken.contains("  0: GOLDEN_APPLE"), taken);
            // Slot 53 in storage returns to the auction menu.
            assertTrue(server.run("click Alice 53", "show Alice").contains("View of Alice: Аукцион"));
        }
    }

    /**
     * Two listings of 64 diamonds are cancelled to storage. With 35 dirt stacks only one inventory
     * slot is free, so taking moves 64 diamonds into it (raw 89), reports the full inventory, and
     * keeps the other 64 as a single stored entry at slot 0.
     */
    @Test
    void sameStacksMergeInStorageAndWhatDoesNotFitStays() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.cooldown-seconds", 0))) {
            server.run("join Alice", "give Alice DIAMOND 64", "cmd Alice auc sell 10", "give Alice DIAMOND 64", "cmd Alice auc sell 10",
                    "cmd Alice auc", "click Alice 0 right", "click Alice 0 right");
            for (int i = 0; i < 35; i++) {
                server.run("give Alice DIRT 64");
            }
            assertTrue(server.run("cmd Alice auc storage", "click Alice 0 right").contains("[Alice] Инвентарь полон!"));
            String after = server.run("cmd Alice auc storage", "show Alice");
            assertTrue(after.contains("  0: DIAMOND x64 [Предмет на складе") && after.contains("  89: DIAMOND x64"), after);
            assertFalse(after.contains("  1: DIAMOND"));
        }
    }

    /**
     * The 60-second cooldown from the first sale refuses the relist, and the stack stays in
     * storage rather than being lost.
     */
    @Test
    void refusedRelistKeepsTheStoredStack() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.cooldown-seconds", 60))) {
            server.run("join Alice", "give Alice DIAMOND", "cmd Alice auc sell 10", "cmd Alice auc", "click Alice 0 right");
            String refused = server.run("cmd Alice auc storage", "click Alice 0", "show Alice");
            assertTrue(refused.contains("[Alice] Подождите перед выставлением следующего лота!"));
            assertTrue(refused.contains("  0: DIAMOND x1 [Предмет на складе"), refused);
        }
    }

    /**
     * Profit stays 0.00 until something sells. Slot 26, the last of the 27-slot profile, returns
     * to the auction menu.
     */
    @Test
    void profileShowsFiguresAndGoesBack() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            String profile = server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100", "cmd Alice auc profile", "show Alice");
            assertTrue(profile.contains("View of Alice: Ваш профиль (27 slots)"));
            assertTrue(profile.contains("  13: PLAYER_HEAD x1 \"Alice\" [Создано аукционов: 1 | Прибыль: 0.00 | Активных лотов: 1]"), profile);
            assertTrue(server.run("click Alice 26", "show Alice").contains("View of Alice: Аукцион"));
        }
    }

    /**
     * A duration of 2 seconds at 20 ticks each is 40 ticks, so 39 ticks print nothing and one more
     * prints the expiry notice.
     */
    @Test
    void expiredListingGoesToStorageAndSellerIsTold() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.auction-duration", 2))) {
            server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100");
            assertFalse(server.run("tick 39").contains("истекло"));
            assertTrue(server.run("tick").contains("[Alice] Время лота DIAMOND x5 истекло, предмет перемещён на склад."));
            String after = server.run("cmd Alice auc storage", "show Alice");
            assertTrue(after.contains("  0: DIAMOND x5"), after);
            // split gives one more piece than there are matches, so subtracting one counts them.
            // Exactly one match means the stack was stored once, not twice.
            assertEquals(1, after.split("DIAMOND x5").length - 1);
        }
    }

    /**
     * Alice is offline after the restart when the diamonds expire. The expired stack must be added
     * at slot 1, after the emeralds already stored, without replacing them.
     */
    @Test
    void expiryWhileTheSellerIsAwayKeepsTheirStorage() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of("settings.auction-duration", 2, "settings.cooldown-seconds", 0))) {
            server.run("join Alice", "give Alice EMERALD 3", "cmd Alice auc sell 40", "cmd Alice auc", "click Alice 0 right",
                    "give Alice DIAMOND 5", "cmd Alice auc sell 100");
            server.restart();
            String after = server.run("tick 40", "join Alice", "cmd Alice auc storage", "show Alice");
            assertTrue(after.contains("  0: EMERALD x3") && after.contains("  1: DIAMOND x5"), after);
        }
    }
}
