/*
 * Turns /auc from a player into an action. Every branch reads the plugin's message manager, GUI,
 * config and auction manager through one shared reference. Selling runs in a fixed order: parse
 * the price, check it against the configured minimum, take the stack out of the main hand, pass it
 * to the auction manager, put it back if the listing is refused, and then save all auction data
 * whether or not the listing went through.
 */
package me.alrenex.commands;

import me.alrenex.BLAuction;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles /auc: no arguments opens the auction menu, otherwise dispatches sell, dsell, storage,
 * categories and profile subcommands.
 */
public class AuctionCommand implements CommandExecutor {

    /**
     * Every handler reaches messages, menus, config and auctions through this reference at call
     * time and caches none of their values.
     */
    private final BLAuction plugin;

    public AuctionCommand(BLAuction plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to the usage line from the plugin
     * description. Errors are reported through configured messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Menus and the main hand need a Player, so the console and command blocks only get the
        // player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getCommandsMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            plugin.getAuctionGUI().openAuctionMenu(player, 0);
            return true;
        }

        // Lowercasing lets /auc SELL or /auc Storage match. Any unrecognised first word, such as
        // /auc help, falls through to the help text. Extra arguments after a menu subcommand are
        // ignored.
        switch (args[0].toLowerCase()) {
            case "sell":
                handleSellCommand(player, args, "normal");
                break;
            case "dsell":
                handleSellCommand(player, args, "donor");
                break;
            case "storage":
                plugin.getAuctionGUI().openStorageMenu(player);
                break;
            case "categories":
                plugin.getAuctionGUI().openCategoriesMenu(player);
                break;
            case "profile":
                plugin.getAuctionGUI().openProfileMenu(player);
                break;
            default:
                sendHelpMessage(player);
                break;
        }

        return true;
    }

    /**
     * auctionType is passed unchanged to startAuction: "normal" for sell and "donor" for dsell. It
     * also picks which usage hint is shown.
     */
    private void handleSellCommand(Player player, String[] args, String auctionType) {
        if (args.length < 2) {
            // Both hints say the price covers the whole stack, not each item.
            String usage = auctionType.equals("donor") ?
                    "/auc dsell <цена за весь стак>" :
                    "/auc sell <цена за весь стак>";
            player.sendMessage(plugin.getMessageManager().getCommandsMessage("usage")
                    .replace("{usage}", usage));
            return;
        }

        try {
            // Double.parseDouble also accepts forms such as "1e3" (1000.0) or "50d", so these pass
            // as prices.
            double price = Double.parseDouble(args[1]);
            // NaN and Infinity parse but are no price.
            if (!Double.isFinite(price)) {
                throw new NumberFormatException(args[1]);
            }

            // The minimum falls back to 10 when settings.minimum-price is absent. The comparison
            // is strict, so with that default 9.99 is refused and 10 is accepted. The check runs
            // before the hand is touched.
            if (price < plugin.getConfig().getDouble("settings.minimum-price", 10)) {
                player.sendMessage(plugin.getMessageManager().getCommandsMessage("minimum-price")
                        .replace("{price}", String.valueOf(plugin.getConfig().getDouble("settings.minimum-price", 10))));
                return;
            }

            ItemStack item = player.getInventory().getItemInMainHand();

            // isAir covers every air variant, so an empty hand is caught before anything is
            // removed.
            if (item == null || item.getType().isAir()) {
                player.sendMessage(plugin.getMessageManager().getCommandsMessage("no-item-in-hand"));
                return;
            }

            // The hand is emptied before the auction starts so the stack is never both held and
            // listed; a refused listing gives it back.
            player.getInventory().setItemInMainHand(null);

            // A false result means the listing was refused, and the same ItemStack object goes
            // back into the main hand. Data is saved afterwards in either case.
            if (!plugin.getAuctionManager().startAuction(player, item, price, auctionType)) {
                player.getInventory().setItemInMainHand(item);
            }
            // Принудительное сохранение данных
            plugin.getAuctionManager().saveAllData();

        } catch (NumberFormatException e) {
            // Only a price that does not parse or is not finite lands here; the hand is untouched
            // because parsing runs first.
            player.sendMessage(plugin.getMessageManager().getCommandsMessage("invalid-price"));
        }
    }

    /**
     * Gathers seven help lines from the command messages in a fixed order, header first, so the
     * help text changes with the message file and not with the code.
     */
    private void sendHelpMessage(Player player) {
        String[] helpMessages = {
                plugin.getMessageManager().getCommandsMessage("auction-command-help-header"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-main"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-sell"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-dsell"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-storage"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-categories"),
                plugin.getMessageManager().getCommandsMessage("auction-command-help-profile")
        };
        // The array overload sends each entry as its own chat line.
        player.sendMessage(helpMessages);
    }
}
