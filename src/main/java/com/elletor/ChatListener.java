package com.elletor;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * ChatListener
 *
 * - Setiap pesan chat ditampilkan sebagai bubble di atas kepala pengirimnya.
 * - Kalau normal-chat dimatikan, pesan tidak sampai ke kolom chat (bubble tetap muncul).
 * - Bubble pemain dibersihkan saat logout.
 */
public class ChatListener implements Listener {

    private final ChatBubblePlugin plugin;
    private final BubbleManager bubbleManager;

    public ChatListener(ChatBubblePlugin plugin, BubbleManager bubbleManager) {
        this.plugin = plugin;
        this.bubbleManager = bubbleManager;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Pesan yang sudah dibatalkan plugin lain (misalnya mute atau filter) tidak dijadikan bubble.
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();
        // The message is flattened to plain text here, on the chat thread. The scheduled task then
        // carries only the player and a String.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        // A missing key counts as enabled. Cancelling only keeps the line out of the chat, because
        // the bubble below is scheduled either way.
        if (!plugin.getConfig().getBoolean("settings.normal-chat.enabled", true)) {
            event.setCancelled(true);
        }

        // Event ini datang dari thread async, entity cuma boleh di-spawn di main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> bubbleManager.showBubble(player, message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        bubbleManager.removeBubble(event.getPlayer().getUniqueId());
    }
}
