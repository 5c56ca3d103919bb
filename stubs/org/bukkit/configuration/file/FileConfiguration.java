// Stand-in for Bukkit's FileConfiguration: the top-level keys of a YAML file, falling back to those of a defaults file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Keeps only top-level keys, so a dotted path gives null here, whereas Bukkit walks nested
 * sections.
 */
public class FileConfiguration {

	private final Map<String, Object> values = new HashMap<>();

	public FileConfiguration(File file, InputStream defaults) {
		load(defaults);
		if (file.exists()) {
			try {
				load(new FileInputStream(file));
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	private void load(InputStream in) {
		try (in) {
			Map<String, Object> map = new Yaml().load(in);
			if (map != null) {
				values.putAll(map);
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public FileConfigurationOptions options() {
		return new FileConfigurationOptions();
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}
}
