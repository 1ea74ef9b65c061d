// Stand-in for the Paper server (stubs/, see README.md).
package org.bukkit;

import java.util.List;

public interface Sound {
    String name();

    static Sound valueOf(String name) {
        if (!List.of("UI_BUTTON_CLICK", "BLOCK_NOTE_BLOCK_PLING", "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_ITEM_PICKUP").contains(name)) {
            throw new IllegalArgumentException("No sound " + name);
        }
        return () -> name;
    }
}
