// Stand-in for Bukkit's Inventory; standin.StandInServer.Chest implements it.
package org.bukkit.inventory;

public interface Inventory {

	int getSize();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);
}
