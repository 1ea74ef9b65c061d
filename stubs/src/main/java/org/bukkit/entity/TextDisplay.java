// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    enum TextAlignment { CENTER, LEFT, RIGHT }

    Component text();

    void text(Component text);

    byte getTextOpacity();

    void setTextOpacity(byte opacity);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);

    void setDefaultBackground(boolean defaultBackground);

    void setBackgroundColor(Color color);

    void setAlignment(TextAlignment alignment);
}
