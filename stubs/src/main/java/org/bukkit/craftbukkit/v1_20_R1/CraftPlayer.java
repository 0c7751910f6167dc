// Stand-in server's player: messages go to the console as "[Name] text".
package org.bukkit.craftbukkit.v1_20_R1;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayer implements Player {
    private final CraftServer server;
    private final UUID id;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;

    public CraftPlayer(CraftServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open, each call makes a new 5-slot Crafting view, unlike CraftBukkit, which
        // returns the player's own lasting crafting view.
        return openView != null ? openView : new InventoryView(new Inventory(5, "Crafting"), this);
    }

    /** Closes the open view first, as a server does. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            InventoryView view = openView;
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public Location getLocation() {
        // Always 0, 64, 0 here, unlike CraftBukkit, which gives where the player stands.
        return new Location(getWorld(), 0, 64, 0);
    }
}
