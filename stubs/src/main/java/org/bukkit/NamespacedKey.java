// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String text;

    public NamespacedKey(Plugin plugin, String key) {
        this.text = plugin.getName().toLowerCase() + ":" + key;
    }

    public String toString() {
        return text;
    }
}
