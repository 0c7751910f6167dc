// Stand-in for the server API's HumanEntity: what clicks in an inventory view.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {
    PlayerInventory getInventory();

    /** The open view; with no inventory open, the player's own crafting view. */
    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);
}
