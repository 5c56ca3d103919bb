// Stand-in for Bukkit's HumanEntity.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Declares just openInventory here.
 */
public interface HumanEntity {

	InventoryView openInventory(Inventory inventory);
}
