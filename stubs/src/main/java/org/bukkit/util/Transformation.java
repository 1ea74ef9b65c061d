// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f scale;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        // Only the scale is kept; Bukkit also keeps the translation and both rotations.
        this.scale = new Vector3f(scale);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }
}
