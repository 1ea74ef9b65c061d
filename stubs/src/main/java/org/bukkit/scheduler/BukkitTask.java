// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
