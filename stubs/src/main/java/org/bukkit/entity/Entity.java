// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    boolean isDead();

    void remove();

    boolean teleport(Location location);

    Location getLocation();

    void setPersistent(boolean persistent);
}
