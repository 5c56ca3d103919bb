// Stand-in for the commons-io that CraftBukkit bundles under this package: hands on to the real commons-io.
package org.bukkit.craftbukkit.libs.org.apache.commons.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class FileUtils {

	public static void copyURLToFile(URL source, File destination) throws IOException {
		org.apache.commons.io.FileUtils.copyURLToFile(source, destination);
	}
}
