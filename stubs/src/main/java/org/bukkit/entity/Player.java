// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends CommandSender {
    UUID getUniqueId();

    World getWorld();

    Location getEyeLocation();

    boolean isOnline();

    boolean isValid();

    PersistentDataContainer getPersistentDataContainer();
}
