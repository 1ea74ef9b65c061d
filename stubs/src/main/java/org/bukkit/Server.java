// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    Player getPlayer(UUID id);

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);
}
