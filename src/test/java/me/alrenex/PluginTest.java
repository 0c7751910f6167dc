/*
 * Checks the plug-in across restarts and rejoins, plus help, the console refusal, placeholders and
 * helper lookups, using the same line-driven server as the auction tests. slotOf is shared with
 * those tests so a test can click a listing without assuming its slot.
 */
package me.alrenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.alrenex.compatibility.MaterialCompat;
import me.alrenex.compatibility.VersionChecker;
import me.alrenex.utils.ItemNameUtils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 13, 20 and 21: start and stop, join, help, placeholders and helpers. */
class PluginTest {
    @TempDir
    Path dir;

    /** The raw slot that `show` prints for the first stack whose line holds text. */
    static int slotOf(String show, String text) {
        // Multiline mode lets ^ match each printed slot line, which starts with two spaces, the
        // slot number and a colon. Pattern.quote keeps the searched text literal.
        Matcher matcher = Pattern.compile("(?m)^  (\\d+): .*" + Pattern.quote(text)).matcher(show);
        assertTrue(matcher.find(), text + " not shown in:\n" + show);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void restartKeepsListingsWithTheirTimeStorageAndStats() throws Exception {
        // Duration 100 with 40 ticks means 2 seconds pass before the restart, so the diamonds show
        // 00:01:38 (98 seconds) afterwards. That proves the remaining time was saved, not a fresh
        // duration.
        try (TestServer server = new TestServer(dir, Map.of("settings.auction-duration", 100, "settings.cooldown-seconds", 0))) {
            assertTrue(Files.exists(dir.resolve("plugins/BLAuction/messages.yml")));
            assertTrue(Files.readString(dir.resolve("plugins/BLAuction/config.yml")).contains("auction-duration: 100"));
            String menu = server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100",
                    "give Alice EMERALD 3", "cmd Alice auc sell 40", "tick 40", "cmd Alice auc", "show Alice");
            // Cancelling the emeralds puts them in storage, which must also survive the restart.
            server.run("click Alice " + slotOf(menu, "EMERALD x3") + " right");

            server.restart();
            String after = server.run("join Alice", "cmd Alice auc", "show Alice");
            assertTrue(after.contains("DIAMOND x5 [Продавец: Alice | Цена: 100.00 | Количество: 5 | Осталось: 00:01:38"), after);
            assertTrue(server.run("cmd Alice auc storage", "show Alice").contains("EMERALD x3"));
            // Two listings were created, nothing was sold, and one listing is still active.
            assertEquals("2 0.00 1", server.run("papi Alice %blauction_created% %blauction_profit% %blauction_active%").trim());
        }
    }

    @Test
    void joiningSellerGetsTheCancelLineBackAfterRestart() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100");
            server.restart();
            assertFalse(server.run("join Bob", "cmd Bob auc", "show Bob").contains("снять с продажи"));
            server.run("join Alice");
            assertTrue(server.run("cmd Bob auc", "show Bob").contains("ПКМ - снять с продажи"));
        }
    }

    @Test
    void withoutDatabaseStorageOutlivesRejoin() throws Exception {
        // A directory at the database file's path stops SQLite from opening it, so this run has no
        // database. Storage must still last through a quit and a rejoin.
        Files.createDirectories(dir.resolve("plugins/BLAuction/auction.db"));
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "give Alice DIAMOND 5", "cmd Alice auc sell 100", "cmd Alice auc", "click Alice 0 right");
            String after = server.run("quit Alice", "join Alice", "cmd Alice auc storage", "show Alice");
            assertTrue(after.contains("  0: DIAMOND x5 [Предмет на складе"), after);
        }
    }

    @Test
    void unknownSubcommandShowsHelpAndConsoleIsRefused() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            String help = server.run("join Alice", "cmd Alice auc foo");
            assertTrue(help.contains("[Alice] /auc categories - выбрать категорию"), help);
            assertTrue(help.contains("[Alice] /auc profile - ваш профиль"), help);
            // Both /auc and /trader refuse the console with the player-only message.
            assertTrue(server.run("cmd console auc").contains("[CONSOLE] Эта команда доступна только игрокам!"));
            assertTrue(server.run("cmd console trader").contains("[CONSOLE] Эта команда доступна только игрокам!"));
        }
    }

    @Test
    void placeholdersAnswerCreatedProfitAndActive() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND 5", "cmd Alice auc sell 100", "money Bob 500",
                    "cmd Bob auc", "click Bob 0");
            // Alice sold once for 100 and has no active listing left. The unknown placeholder is
            // printed as typed.
            assertEquals("1 100.00 0 %blauction_other%",
                    server.run("papi Alice %blauction_created% %blauction_profit% %blauction_active% %blauction_other%").trim());
            // A purchase subtracts the price from the buyer's profit, giving -100.00.
            assertEquals("-100.00", server.run("papi Bob %blauction_profit%").trim());
        }
    }

    @Test
    void helpersResolveMaterialsVersionAndItemNames() throws Exception {
        try (TestServer server = new TestServer(dir, Map.of())) {
            // The old name WORKBENCH resolves to CRAFTING_TABLE, and an unknown name falls back to
            // AIR.
            assertEquals(Material.CRAFTING_TABLE, MaterialCompat.getMaterial("WORKBENCH"));
            assertEquals(Material.AIR, MaterialCompat.getMaterial("NO_SUCH_BLOCK"));
            // The version comes from the CraftBukkit package the server is built on, and v1_20_R1
            // counts as newer than v1_19_R3.
            assertEquals("v1_20_R1", VersionChecker.getServerVersion());
            assertTrue(VersionChecker.isVersionOrNewer("v1_19_R3"));

            ItemStack named = new ItemStack(Material.BREAD);
            ItemMeta meta = named.getItemMeta();
            meta.setDisplayName("Батон");
            named.setItemMeta(meta);
            // A display name wins over the material. Without one, the Russian name is used where
            // known, and otherwise the material name in title case.
            assertEquals("Батон", ItemNameUtils.getLocalizedItemName(named));
            assertEquals("Хлеб", ItemNameUtils.getLocalizedItemName(Material.BREAD));
            assertEquals("Golden Carrot", ItemNameUtils.getLocalizedItemName(Material.GOLDEN_CARROT));
        }
    }
}
