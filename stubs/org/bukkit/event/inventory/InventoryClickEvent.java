// Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the clicker's open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/**
 * Extends neither Event nor Cancellable here, unlike Bukkit's, though it keeps the cancel flag.
 */
public class InventoryClickEvent {

	private final InventoryView view;
	private final int slot;
	private final InventoryAction action;
	private boolean cancelled;

	public InventoryClickEvent(InventoryView view, int slot, InventoryAction action) {
		this.view = view;
		this.slot = slot;
		this.action = action;
	}

	public InventoryView getView() {
		return view;
	}

	public HumanEntity getWhoClicked() {
		return view.getPlayer();
	}

	public int getRawSlot() {
		return slot;
	}

	public InventoryAction getAction() {
		return action;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
