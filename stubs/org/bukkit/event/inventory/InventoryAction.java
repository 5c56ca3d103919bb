// Stand-in for Bukkit's InventoryAction: PICKUP_ALL is a plain left click on an item.
package org.bukkit.event.inventory;

public enum InventoryAction {
	PICKUP_ALL, PICKUP_ONE
}
