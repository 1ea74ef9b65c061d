/*
 * Handles two commands. /bubbletoggle lets a player flip their own head bubble through
 * BubbleManager. /chatbubble lets an admin reload, change or inspect the global settings stored in
 * the plugin's config. Each setting change is written to the config and saved to disk right away,
 * and status reads the same keys back with defaults. Every reply goes through color, which turns
 * '&' codes into chat colors. Tab completion offers suggestions only for /chatbubble's subcommands
 * and their first argument.
 */
package com.elletor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ChatBubbleCommand implements CommandExecutor, TabCompleter {

    private final ChatBubblePlugin plugin;
    private final BubbleManager bubbleManager;

    public ChatBubbleCommand(ChatBubblePlugin plugin, BubbleManager bubbleManager) {
        this.plugin = plugin;
        this.bubbleManager = bubbleManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Commands are matched by their registered name, not by the alias typed, so aliases reach
        // the same handler. Returning false for an unknown command makes Bukkit show that
        // command's usage text.
        if (command.getName().equalsIgnoreCase("bubbletoggle")) {
            return handleToggle(sender);
        }

        if (command.getName().equalsIgnoreCase("chatbubble")) {
            return handleAdmin(sender, args);
        }

        return false;
    }

    private boolean handleToggle(CommandSender sender) {
        // Console and command blocks are refused, because the personal toggle is stored per
        // player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cPerintah ini hanya bisa dipakai oleh pemain."));
            return true;
        }

        if (!player.hasPermission("chatbubble.toggle")) {
            player.sendMessage(color("&cKamu tidak punya izin untuk perintah ini."));
            return true;
        }

        // togglePersonal flips the player's stored state and returns the new value, where true
        // means the bubble is now shown.
        boolean newState = bubbleManager.togglePersonal(player);

        // Every path returns true once a reply has been sent, so Bukkit never adds its own usage
        // message.
        if (newState) {
            player.sendMessage(color("&aChat bubble di atas kepalamu sekarang &lNYALA&r&a."));
        } else {
            player.sendMessage(color("&cChat bubble di atas kepalamu sekarang &lMATI&r&c."));
        }
        return true;
    }

    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatbubble.admin")) {
            sender.sendMessage(color("&cKamu tidak punya izin untuk perintah ini."));
            return true;
        }

        // A bare /chatbubble shows the help list instead of failing.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // The config is fetched once before the switch. The reload case does not use this
        // reference, so it never reads values from before the reload.
        FileConfiguration config = plugin.getConfig();

        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reloadConfig();
                sender.sendMessage(color("&aConfig ChatBubblePlugin berhasil di-reload."));
            }

            case "bubble" -> {
                if (args.length < 2) {
                    sender.sendMessage(color("&cGunakan: /chatbubble bubble <on|off>"));
                    return true;
                }
                Boolean value = parseOnOff(args[1]);
                if (value == null) {
                    sender.sendMessage(color("&cGunakan: /chatbubble bubble <on|off>"));
                    return true;
                }
                // Unlike reload, this writes the new value into memory and saves config.yml at
                // once, so it survives a later reload.
                config.set("settings.bubble-chat.enabled", value);
                plugin.saveConfig();
                sender.sendMessage(color("&aBubble chat sekarang: " + (value ? "&2ON" : "&4OFF")));
            }

            case "chat" -> {
                if (args.length < 2) {
                    sender.sendMessage(color("&cGunakan: /chatbubble chat <on|off>"));
                    return true;
                }
                Boolean value = parseOnOff(args[1]);
                if (value == null) {
                    sender.sendMessage(color("&cGunakan: /chatbubble chat <on|off>"));
                    return true;
                }
                config.set("settings.normal-chat.enabled", value);
                plugin.saveConfig();
                sender.sendMessage(color("&aChat normal sekarang: " + (value ? "&2ON" : "&4OFF")));
            }

            case "height" -> {
                if (args.length < 2) {
                    sender.sendMessage(color("&cGunakan: /chatbubble height <angka>  &7(contoh: /chatbubble height 0.9)"));
                    return true;
                }
                double value;
                try {
                    // Text that is not a number, such as "abc", is rejected with a message and
                    // nothing is saved. "0.9" is stored as 0.9.
                    value = Double.parseDouble(args[1]);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(color("&cAngka tidak valid. Gunakan: /chatbubble height <angka>"));
                    return true;
                }
                config.set("settings.bubble-chat.height-offset", value);
                plugin.saveConfig();
                sender.sendMessage(color("&aJarak bubble dari kepala sekarang: &f" + value + " &ablock &7(langsung berlaku, tidak perlu restart)."));
            }

            case "status" -> {
                // These defaults (true, true, 0.9) are reported when a key is missing from the
                // config.
                boolean bubbleOn = config.getBoolean("settings.bubble-chat.enabled", true);
                boolean chatOn = config.getBoolean("settings.normal-chat.enabled", true);
                double heightOffset = config.getDouble("settings.bubble-chat.height-offset", 0.9);

                sender.sendMessage(color("&e--- ChatBubblePlugin Status ---"));
                sender.sendMessage(color("&7Bubble chat: " + (bubbleOn ? "&2ON" : "&4OFF")));
                sender.sendMessage(color("&7Chat normal: " + (chatOn ? "&2ON" : "&4OFF")));
                sender.sendMessage(color("&7Jarak bubble dari kepala: &f" + heightOffset + " &7block"));
            }

            // Any unrecognised subcommand falls back to the help list.
            default -> sendUsage(sender);
        }

        return true;
    }

    /**
     * Returns a boxed Boolean so there are three outcomes, matched case-insensitively. "ENABLE"
     * gives true, "Off" gives false, and "yes" gives null, which callers treat as bad input.
     */
    private Boolean parseOnOff(String input) {
        String normalized = input.toLowerCase();
        if (normalized.equals("on") || normalized.equals("true") || normalized.equals("enable")) return true;
        if (normalized.equals("off") || normalized.equals("false") || normalized.equals("disable")) return false;
        return null;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(color("&e--- ChatBubblePlugin ---"));
        sender.sendMessage(color("&7/chatbubble reload &f- muat ulang config.yml"));
        sender.sendMessage(color("&7/chatbubble bubble <on|off> &f- nyala/matikan bubble di atas kepala (global)"));
        sender.sendMessage(color("&7/chatbubble chat <on|off> &f- nyala/matikan chat di kolom biasa (global)"));
        sender.sendMessage(color("&7/chatbubble height <angka> &f- atur jarak bubble dari kepala, misal 0.9"));
        sender.sendMessage(color("&7/chatbubble status &f- lihat status pengaturan saat ini"));
        sender.sendMessage(color("&7/bubbletoggle &f- nyala/matikan bubble milikmu sendiri"));
    }

    private String color(String input) {
        // Turns '&' codes into Minecraft color codes, so "&aOK" becomes green "OK".
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null for other commands lets the server fall back to its default completion.
        if (!command.getName().equalsIgnoreCase("chatbubble")) return null;

        if (args.length == 1) {
            return filter(Arrays.asList("reload", "bubble", "chat", "height", "status"), args[0]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("bubble") || args[0].equalsIgnoreCase("chat"))) {
            return filter(Arrays.asList("on", "off"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("height")) {
            // These values are only suggestions. The height subcommand accepts any number that
            // parseDouble reads.
            return filter(Arrays.asList("0.4", "0.6", "0.9", "1.2", "1.5"), args[1]);
        }

        // An empty list, unlike null, tells the client there are no suggestions.
        return new ArrayList<>();
    }

    /**
     * Keeps the options whose text starts with the typed prefix, ignoring case, in their listed
     * order. "B" keeps "bubble", and an empty prefix keeps all of them.
     */
    private List<String> filter(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.add(option);
            }
        }
        return result;
    }
}
