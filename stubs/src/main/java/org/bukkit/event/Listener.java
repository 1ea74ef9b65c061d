// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.event;

public interface Listener {
}
