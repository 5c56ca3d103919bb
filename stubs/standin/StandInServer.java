// Stand-in for a Minecraft server (its Server, PluginManager, ServicesManager and console sender in one): loads the plug-in
// named by plugin.yml on the classpath with stand-ins for LuckPerms and PlaceholderAPI, and runs its commands and events.
package standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, ConsoleCommandSender {

	public final Map<String, Person> players = new HashMap<>();
	// LuckPerms meta by player name, as set on the console
	public final Map<String, String> prefixes = new HashMap<>();
	public final Map<String, String> suffixes = new HashMap<>();
	private final List<Object[]> listeners = new ArrayList<>();
	private final Map<String, Plugin> plugins = new HashMap<>();
	private final Set<Plugin> disabled = new HashSet<>();
	private final Map<String, Object> commands;
	private final JavaPlugin plugin;
	private final LuckPerms luckPerms;

	// Starts in the folder, with PlaceholderAPI or without it, and enables the plug-in
	@SuppressWarnings("unchecked")
	public StandInServer(File folder, boolean placeholderApi) throws Exception {
		Bukkit.setServer(this);
		luckPerms = (LuckPerms) Proxy.newProxyInstance(LuckPerms.class.getClassLoader(), new Class<?>[] {LuckPerms.class}, new Meta(null));
		if (placeholderApi) {
			plugins.put("PlaceholderAPI", new Plugin() {});
		}
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		plugins.put((String) description.get("name"), plugin);
		plugin.onEnable();
	}

	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public ServicesManager getServicesManager() {
		return this;
	}

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		return new Chest(size, title);
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	/**
	 * Only marks the plug-in; Bukkit also calls its onDisable and unregisters its listeners.
	 */
	public void disablePlugin(Plugin plugin) {
		disabled.add(plugin);
	}

	/**
	 * Takes only public handler methods; Bukkit also finds the listener class's own non-public
	 * ones.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				listeners.add(new Object[] {plugin, listener, method});
			}
		}
	}

	public <T> T load(Class<T> service) {
		return service == LuckPerms.class ? service.cast(luckPerms) : null;
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}

	// Calls each handler of an enabled plug-in that takes this event
	private void callEvent(Object event) throws Exception {
		for (Object[] listener : listeners) {
			Method method = (Method) listener[2];
			if (!disabled.contains(listener[0]) && method.getParameterTypes()[0].isInstance(event)) {
				method.invoke(listener[1], event);
			}
		}
	}

	/**
	 * Fires no PlayerJoinEvent, unlike a real server.
	 */
	public void join(String name, String... permissions) {
		players.put(name, new Person(name, new HashSet<>(Arrays.asList(permissions))));
		System.out.println(name + " joined the game");
	}

	// Runs a command line without its '/'; sends the default usage, /NAME, when onCommand returns false
	public void command(CommandSender sender, String line) {
		String[] words = line.split(" ");
		// A disabled plug-in's command reads as unknown here, where Bukkit fails it with a
		// CommandException.
		if (!commands.containsKey(words[0]) || disabled.contains(plugin)) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		} else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// Ignores any usage set in plugin.yml, which Bukkit would send instead.
			sender.sendMessage("/" + words[0]);
		}
	}

	// A plain left click on a slot of the open inventory; the item is picked up unless the click is cancelled
	public void click(Person person, int slot) throws Exception {
		if (person.view == null) {
			System.out.println(person.name + " has no inventory open");
			return;
		}
		InventoryClickEvent event = new InventoryClickEvent(person.view, slot, InventoryAction.PICKUP_ALL);
		callEvent(event);
		if (!event.isCancelled()) {
			person.view.getTopInventory().setItem(slot, null);
		}
		System.out.println("[" + person.name + " click " + slot + "] " + (event.isCancelled() ? "cancelled" : "not cancelled"));
	}

	public void chat(Person person, String message) throws Exception {
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(person, message);
		// Runs on the calling thread, where a real server fires this event asynchronously.
		callEvent(event);
		System.out.println(String.format(event.getFormat(), person.getDisplayName(), event.getMessage()));
	}

	public class Person implements Player {

		private final String name;
		private final Set<String> permissions;
		private InventoryView view;

		Person(String name, Set<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return name;
		}

		// As an offline-mode server makes it, so a restart finds the same player
		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		public boolean hasPermission(String permission) {
			return permissions.contains(permission);
		}

		public Player getPlayer() {
			return this;
		}

		public void sendMessage(String message) {
			System.out.println("[to " + name + "] " + message);
		}

		// Shows the title, then each filled slot with its material, name and lore
		public InventoryView openInventory(Inventory inventory) {
			view = new InventoryView(this, inventory, ((Chest) inventory).title);
			System.out.println("[" + name + " opens] " + view.getTitle());
			for (int i = 0; i < inventory.getSize(); i++) {
				ItemStack item = inventory.getItem(i);
				if (item != null) {
					String displayName = item.getItemMeta().getDisplayName();
					System.out.println("  " + i + " " + item.getType() + (displayName == null ? "" : " " + displayName + " " + item.getItemMeta().getLore()));
				}
			}
			return view;
		}
	}

	static class Chest implements Inventory {

		private final ItemStack[] items;
		private final String title;

		Chest(int size, String title) {
			items = new ItemStack[size];
			this.title = title;
		}

		public int getSize() {
			return items.length;
		}

		public ItemStack getItem(int index) {
			return items[index];
		}

		public void setItem(int index, ItemStack item) {
			items[index] = item;
		}
	}

	// Stand-in for the LuckPerms plug-in: answers LuckPerms API calls down to the prefix and suffix of the player
	// passed to getUser
	private class Meta implements InvocationHandler {

		private final Player player;

		Meta(Player player) {
			this.player = player;
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
				case "getPrefix":
					return prefixes.get(player.getName());
				case "getSuffix":
					return suffixes.get(player.getName());
				default:
					InvocationHandler next = method.getName().equals("getUser") ? new Meta((Player) args[0]) : this;
					return Proxy.newProxyInstance(LuckPerms.class.getClassLoader(), new Class<?>[] {method.getReturnType()}, next);
			}
		}
	}
}
