// Stand-in for Bukkit's Material: the materials Main uses.
package org.bukkit;

public enum Material {
	GRAY_STAINED_GLASS_PANE, NAME_TAG
}
