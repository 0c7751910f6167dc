/*
 * Runs /trader. A sender that is not a player gets the player-only message, and a player has the
 * trader menu opened by the trader manager. Both paths return true, so the server never prints the
 * command's usage.
 */
package me.alrenex.commands;

import me.alrenex.BLAuction;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /trader: opens the trader menu for a player.
 */
public class TraderCommand implements CommandExecutor {

    private final BLAuction plugin;

    public TraderCommand(BLAuction plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getCommandsMessage("player-only"));
            return true;
        }

        plugin.getTraderManager().openTraderGUI((Player) sender);
        return true;
    }
}
