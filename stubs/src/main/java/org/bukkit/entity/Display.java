// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    Transformation getTransformation();

    void setTransformation(Transformation transformation);
}
