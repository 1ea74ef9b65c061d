package com.elletor;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ChatBubblePlugin untuk Paper 26.1.2
 * 
 * Fitur utama:
 * - normal-chat (chat di server/kolom chat seperti biasa) bisa dimatikan
 *   supaya hanya bubble yang tampil sepenuhnya / diganti sebagian.
 * - bubble chat di atas kepala memanfaatkan Display Entity (TextDisplay).
 * - command global dan toggle untuk pemain.
 */
public final class ChatBubblePlugin extends JavaPlugin {

    private BubbleManager bubbleManager;

    /** Key PersistentDataContainer untuk status bubble pribadi tiap pemain. */
    private NamespacedKey toggleKey;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Dibuat dari instance plugin ini saat enable.
        toggleKey = new NamespacedKey(this, "bubble-enabled");

        bubbleManager = new BubbleManager(this);

        getServer().getPluginManager().registerEvents(new ChatListener(this, bubbleManager), this);

        ChatBubbleCommand commandHandler = new ChatBubbleCommand(this, bubbleManager);
        getCommand("chatbubble").setExecutor(commandHandler);
        getCommand("chatbubble").setTabCompleter(commandHandler);
        getCommand("bubbletoggle").setExecutor(commandHandler);

        getLogger().info("ChatBubblePlugin aktif untuk Paper 26.1.2 - normal-chat & bubble-chat siap diatur lewat config.yml atau /chatbubble.");
    }

    @Override
    public void onDisable() {
        if (bubbleManager != null) {
            bubbleManager.shutdown();
        }
        getLogger().info("ChatBubblePlugin dimatikan, semua bubble sudah dibersihkan.");
    }

    public NamespacedKey getToggleKey() {
        return toggleKey;
    }
}
