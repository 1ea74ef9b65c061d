// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();
}
