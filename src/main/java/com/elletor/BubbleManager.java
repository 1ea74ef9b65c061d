/*
 * Shows chat messages as floating TextDisplay entities stacked above a player's head, with the
 * newest nearest the head. showBubble reads the config, evicts the oldest entries once the stack
 * is full, spawns a display and inserts it at index 0, then starts one repeating per-player task
 * if that stack has none yet. Each tick the task ages every entry, drops the expired or dead ones,
 * and repositions, fades and scales the rest by their index. It cancels itself and removes the
 * stack from the map when the stack empties or the player goes offline. The entries list is
 * guarded by synchronizing on the list itself.
 */
package com.elletor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * BubbleManager
 *
 * Sistem stacking bubble:
 * - Setiap pesan baru muncul di posisi terbawah (dekat kepala).
 * - Pesan lama naik ke atasnya.
 * - Animasi bounce + fade saat muncul dan menghilang.
 * - Batas maksimal bubble tertumpuk diatur via max-stack.
 *
 * Format struktur bubble per pemain (bawah → atas):
 *   [entries[0]] paling dekat ke kepala pemain (pesan terbaru)
 *   ...
 *   [entries[N-1]] paling jauh dari kepala pemain (pesan paling lama)
 */
public class BubbleManager {

    /**
     * Supplies the config, logger, scheduler owner, player lookup and the toggle key.
     */
    private final ChatBubblePlugin plugin;

    /** Stack bubble per pemain, disimpan thread-safe. */
    private final Map<UUID, PlayerBubbleStack> stacks = new ConcurrentHashMap<>();

    /** Biar warning "suara tidak dikenali" cuma keluar sekali. */
    private boolean soundWarningLogged = false;

    public BubbleManager(ChatBubblePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dipanggil saat sebuah pesan dikirim.
     * Pesan baru ditambah ke stack; pesan lama otomatis terdorong ke atas.
     * Tidak melakukan apa-apa kalau bubble dimatikan global atau oleh pemain itu sendiri.
     */
    public void showBubble(Player player, String message) {
        // The config is read on every call, so reloaded values apply to the next bubble.
        FileConfiguration config = plugin.getConfig();

        if (!config.getBoolean("settings.bubble-chat.enabled", true)) return;
        if (!isPersonallyEnabled(player)) return;
        if (message == null || message.isBlank()) return;

        // --- Baca config ---
        int maxChars      = Math.max(1, config.getInt("settings.bubble-chat.max-characters", 100));
        double heightOff  = config.getDouble("settings.bubble-chat.height-offset", 0.9);
        int durationSecs  = Math.max(1, config.getInt("settings.bubble-chat.duration-seconds", 5));
        // At 20 ticks per second, the default of 5 seconds gives 100 ticks.
        int durationTicks = durationSecs * 20;
        boolean seeThrough = config.getBoolean("settings.bubble-chat.see-through", false);
        double baseScale  = config.getDouble("settings.bubble-chat.scale", 1.0);
        boolean showName  = config.getBoolean("settings.bubble-chat.show-name-in-bubble", false);
        int maxStack      = Math.max(1, config.getInt("settings.bubble-chat.max-stack", 5));
        double viewRange  = clampD(config.getDouble("settings.bubble-chat.view-range", 1.0), 0.05, 5.0);

        // Konfigurasi animasi bounce / fade.
        boolean fadeEnabled  = config.getBoolean("settings.bubble-chat.fade.enabled", true);
        // Negative tick counts are floored to 0, which turns that phase off.
        int fadeInTicks      = Math.max(0, config.getInt("settings.bubble-chat.fade.fade-in-ticks", 8));
        int fadeOutTicks     = Math.max(0, config.getInt("settings.bubble-chat.fade.fade-out-ticks", 8));
        double fadeDistance  = config.getDouble("settings.bubble-chat.fade.distance", 0.5);
        boolean bounceEnabled = config.getBoolean("settings.bubble-chat.fade.bounce", true);

        // With fade off, bounce also has no effect, because the start scale and the task's bounce
        // maths only act while fadeInTicks > 0.
        if (!fadeEnabled) {
            fadeInTicks = 0;
            fadeOutTicks = 0;
        }
        // If the two fades would fill the whole lifetime, both are cut to half of (duration - 1).
        // For example, 20 ticks with 12 + 12 gives half = 9, so the task fades in on ticks 1..9
        // and fades out after tick 11.
        if (fadeInTicks + fadeOutTicks >= durationTicks) {
            int half = Math.max(0, (durationTicks - 1) / 2);
            fadeInTicks = half;
            fadeOutTicks = half;
        }

        // Potong kalau terlalu panjang.
        String trimmedMessage = message.length() > maxChars
                ? message.substring(0, maxChars) + "..."
                : message;

        Component textComponent = buildComponent(player, trimmedMessage, showName, config);
        Color backgroundColor   = buildBackgroundColor(config);

        // Ambil (atau buat) data stack untuk pemain ini.
        PlayerBubbleStack stack = stacks.computeIfAbsent(player.getUniqueId(), k -> new PlayerBubbleStack());

        // The bubble starts fadeDistance below its resting height, so the fade-in raises it into
        // place.
        final double initialVerticalDelta;
        // Takes the same monitor the follow task holds while it walks the list.
        synchronized (stack.entries) {
            // Kalau sudah mencapai batas, buang entri paling lama (paling atas visualnya).
            while (stack.entries.size() >= maxStack) {
                // The last index holds the oldest entry. With max-stack 5 and 5 entries, index 4
                // goes, and the new entry brings the count back to 5.
                BubbleEntry oldest = stack.entries.remove(stack.entries.size() - 1);
                despawnQuietly(oldest.display);
            }

            initialVerticalDelta = (fadeInTicks > 0) ? -fadeDistance : 0.0;
        }

        Location spawnLoc = player.getEyeLocation().add(0, heightOff + initialVerticalDelta, 0);
        // (byte) -1 is 0xFF, which is fully opaque. A text opacity of 0 hides the text until the
        // fade-in raises it.
        byte initialOpacity = (fadeInTicks > 0) ? (byte) 0 : (byte) -1;
        // Starting at 60% of the base scale matches the task's 0.6 + 0.4 * easeOutBack(0) at the
        // first fade-in tick.
        float initialScale = (fadeInTicks > 0 && bounceEnabled) ? (float) (baseScale * 0.6) : (float) baseScale;
        TextDisplay display;

        try {
            // Semua properti diset langsung saat spawn.
            display = player.getWorld().spawn(spawnLoc, TextDisplay.class, td -> {
                td.text(textComponent);
                td.setBillboard(Display.Billboard.CENTER);
                td.setSeeThrough(seeThrough);
                td.setShadowed(false);
                td.setDefaultBackground(false);
                td.setBackgroundColor(backgroundColor);
                // Not persistent, so the display is not saved with the chunk.
                td.setPersistent(false);
                td.setAlignment(TextDisplay.TextAlignment.CENTER);
                td.setTextOpacity(initialOpacity);
                td.setViewRange((float) viewRange);
                td.setInterpolationDelay(0);
                // Each transformation change the task sends every tick is interpolated over 2
                // ticks, which smooths the scale animation.
                td.setInterpolationDuration(2);
                applyScale(td, initialScale);
            });
        } catch (Exception ex) {
            plugin.getLogger().warning("Gagal membuat chat bubble untuk " + player.getName() + ": " + ex.getMessage());
            // Returns before adding the entry or starting a task. Entries evicted above stay
            // removed.
            return;
        }

        // The entry captures the timing and scale values from this call, so later config edits do
        // not change a bubble already shown.
        BubbleEntry entry = new BubbleEntry(
                display,
                durationTicks,
                fadeInTicks,
                fadeOutTicks,
                fadeDistance,
                (float) baseScale,
                bounceEnabled
        );

        synchronized (stack.entries) {
            // Index 0 sits nearest the head. Older entries shift up one index, and the task lifts
            // them by one line spacing.
            stack.entries.add(0, entry); // pesan terbaru di posisi terbawah (dekat kepala)
        }

        // Satu task per pemain cukup. Bubble lama dan baru diposisikan dalam 1 loop.
        if (stack.task == null) {
            PlayerStackFollowTask task = new PlayerStackFollowTask(player.getUniqueId());
            // Runs every tick after one tick of delay. The task handle is only null on a new
            // stack, because a finished task also removes its stack from the map.
            stack.task = task.runTaskTimer(plugin, 1L, 1L);
        }

        playAppearSound(player, config);
    }

    /**
     * Hapus semua bubble milik pemain ini (misal saat logout).
     */
    public void removeBubble(UUID uuid) {
        // Removing the mapping first means a task that still runs sees null on its next tick and
        // cancels itself.
        PlayerBubbleStack stack = stacks.remove(uuid);
        if (stack == null) return;

        if (stack.task != null) {
            try { stack.task.cancel(); } catch (Exception ignored) {}
        }

        synchronized (stack.entries) {
            for (BubbleEntry entry : stack.entries) {
                despawnQuietly(entry.display);
            }
            stack.entries.clear();
        }
    }

    /**
     * Bersihkan semua bubble di semua pemain (dipanggil saat plugin dimatikan).
     */
    public void shutdown() {
        // The ConcurrentHashMap key view tolerates removeBubble deleting keys during this loop
        // without a ConcurrentModificationException.
        for (UUID uuid : stacks.keySet()) {
            removeBubble(uuid);
        }
        stacks.clear();
    }

    /**
     * Cek apakah pemain ini masih menyalakan bubble-nya sendiri.
     * Kalau tidak ada datanya berarti default-nya: bubble milik sendiri NYALA (true).
     */
    public boolean isPersonallyEnabled(Player player) {
        // A missing value counts as enabled, a stored 0 as disabled, and any other byte as
        // enabled.
        Byte value = player.getPersistentDataContainer().get(plugin.getToggleKey(), PersistentDataType.BYTE);
        return value == null || value != 0;
    }

    /**
     * Balik status bubble milik pemain ini dan kembalikan status barunya.
     */
    public boolean togglePersonal(Player player) {
        boolean newState = !isPersonallyEnabled(player);
        player.getPersistentDataContainer().set(plugin.getToggleKey(), PersistentDataType.BYTE, (byte) (newState ? 1 : 0));

        if (!newState) {
            // Turning the bubble off also clears any bubbles showing right now.
            removeBubble(player.getUniqueId());
        }
        return newState;
    }

    // -------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------

    private void playAppearSound(Player player, FileConfiguration config) {
        if (!config.getBoolean("settings.bubble-chat.sound.enabled", false)) return;

        String soundName = config.getString("settings.bubble-chat.sound.name", "UI_BUTTON_CLICK");
        float volume     = (float) config.getDouble("settings.bubble-chat.sound.volume", 0.4);
        float pitch      = (float) config.getDouble("settings.bubble-chat.sound.pitch", 1.6);

        try {
            // Looks the sound up by its trimmed, upper-cased name. Any failure in the lookup or
            // the playback ends in the catch.
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase());
            player.getWorld().playSound(player.getEyeLocation(), sound, volume, pitch);
        } catch (Exception ex) {
            // The warning appears once per manager, but the lookup is still tried on every
            // message.
            if (!soundWarningLogged) {
                plugin.getLogger().warning("Nama suara '" + soundName + "' tidak dikenali di versi server ini, " +
                        "suara bubble dimatikan. Cek settings.bubble-chat.sound.name di config.yml.");
                soundWarningLogged = true;
            }
        }
    }

    private void despawnQuietly(TextDisplay display) {
        // Null or already removed displays are skipped, and errors from remove are swallowed.
        if (display == null || display.isDead()) return;
        try {
            display.remove();
        } catch (Exception ignored) {}
    }

    private void applyScale(TextDisplay td, float scale) {
        // Replaces the whole transformation with a uniform scale and no translation or rotation.
        Transformation t = new Transformation(
                new Vector3f(0, 0, 0),
                new Quaternionf(),
                new Vector3f(scale, scale, scale),
                new Quaternionf()
        );
        td.setTransformation(t);
    }

    private Component buildComponent(Player player, String message, boolean showName, FileConfiguration config) {
        TextColor color = parseColor(config.getString("settings.bubble-chat.text-color", "WHITE"));

        Component msgComponent = Component.text(message).color(color);

        if (showName) {
            Component nameLine = Component.text(player.getName())
                    .color(NamedTextColor.YELLOW);
            // The player's name sits in yellow on its own line above the message.
            return nameLine.append(Component.newline()).append(msgComponent);
        }
        return msgComponent;
    }

    private TextColor parseColor(String name) {
        if (name == null) return NamedTextColor.WHITE;
        // Matches only named colours in lower case. Hex codes and unknown names fall back to
        // white.
        TextColor color = NamedTextColor.NAMES.value(name.trim().toLowerCase());
        return color != null ? color : NamedTextColor.WHITE;
    }

    private Color buildBackgroundColor(FileConfiguration config) {
        // The alpha value of the background, clamped to 0..255. The default of 40 gives a faint
        // box.
        int opacity = clamp(config.getInt("settings.bubble-chat.background.opacity", 40), 0, 255);
        String rgb  = config.getString("settings.bubble-chat.background.color", "0,0,0");

        int r = 0, g = 0, b = 0;
        try {
            // Expects "r,g,b". If parsing fails part way, the channels already parsed keep their
            // values, so "255" alone gives red (255,0,0).
            String[] parts = rgb.split(",");
            r = clamp(Integer.parseInt(parts[0].trim()), 0, 255);
            g = clamp(Integer.parseInt(parts[1].trim()), 0, 255);
            b = clamp(Integer.parseInt(parts[2].trim()), 0, 255);
        } catch (Exception ignored) {}

        return Color.fromARGB(opacity, r, g, b);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clampD(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // -------------------------------------------------------
    // Fungsi easing untuk animasi halus.
    // -------------------------------------------------------

    private static double easeOutCubic(double t) {
        double u = 1.0 - t;
        // 1 - (1 - t)^3 rises fast and then slows. For example, t = 0.5 gives 0.875.
        return 1.0 - (u * u * u);
    }

    private static double easeInCubic(double t) {
        // Starts slowly and speeds up, used for the fade-out.
        return t * t * t;
    }

    private static double easeOutBack(double t) {
        // Membantu animasi muncul terasa seperti bounce (membal sedikit).
        double c1 = 1.70158;
        double c3 = c1 + 1;
        double tm1 = t - 1;
        // Equals 0 at t = 0 and 1 at t = 1, but goes past 1 on the way. For example, t = 0.8 gives
        // about 1.0465, which is the small bounce.
        return 1 + c3 * tm1 * tm1 * tm1 + c1 * tm1 * tm1;
    }

    // -------------------------------------------------------
    // Data stack per pemain
    // -------------------------------------------------------

    /**
     * Data 1 bubble di stack.
     */
    private static class BubbleEntry {
        final TextDisplay display;
        final int durationTicks;
        final int fadeInTicks;
        final int fadeOutTicks;
        final double fadeDistance;
        final float baseScale;
        final boolean bounce;

        /**
         * Increased once per tick by the follow task. It is compared with the tick counts to pick
         * the animation phase and to expire the entry.
         */
        int ticksElapsed = 0;

        BubbleEntry(TextDisplay display, int durationTicks, int fadeInTicks, int fadeOutTicks,
                    double fadeDistance, float baseScale, boolean bounce) {
            this.display      = display;
            this.durationTicks = durationTicks;
            this.fadeInTicks  = fadeInTicks;
            this.fadeOutTicks = fadeOutTicks;
            this.fadeDistance = fadeDistance;
            this.baseScale    = baseScale;
            this.bounce       = bounce;
        }
    }

    /**
     * Container stack bubble untuk 1 pemain, dikelola 1 task bersamaan.
     */
    private static class PlayerBubbleStack {
        /**
         * Ordered newest first. The list also serves as the lock for every read and write.
         */
        final List<BubbleEntry> entries = new ArrayList<>();
        /**
         * Written on the calling thread and read to decide whether a task already runs, so
         * volatile makes the latest value visible.
         */
        volatile BukkitTask task;
    }

    /**
     * Task yang mengikuti kepala pemain, memperbarui semua bubble di stack,
     * dan otomatis menghapus bubble yang sudah habis durasinya.
     */
    private class PlayerStackFollowTask extends BukkitRunnable {
        private final UUID uuid;

        PlayerStackFollowTask(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public void run() {
            // A missing stack only needs the task stopped. An offline player also needs the
            // displays cleared.
            PlayerBubbleStack stack = stacks.get(uuid);
            Player player = plugin.getServer().getPlayer(uuid);

            if (stack == null) {
                cancelSafely();
                return;
            }

            if (player == null || !player.isOnline() || !player.isValid()) {
                cancelSafely();
                removeBubble(uuid);
                return;
            }

            FileConfiguration config = plugin.getConfig();
            // Height and spacing are read every tick, so changes apply at once. Durations stay as
            // each entry captured them.
            double heightOffset = config.getDouble("settings.bubble-chat.height-offset", 0.9);
            double lineSpacing = config.getDouble("settings.bubble-chat.line-spacing", 0.28);

            synchronized (stack.entries) {
                // Matikan bubble lama yang durasinya sudah habis.
                Iterator<BubbleEntry> it = stack.entries.iterator();
                while (it.hasNext()) {
                    BubbleEntry entry = it.next();
                    // The counter rises before the check, so an entry lasting 100 ticks is removed
                    // on its 100th run.
                    entry.ticksElapsed++;

                    if (entry.ticksElapsed >= entry.durationTicks || entry.display == null || entry.display.isDead()) {
                        despawnQuietly(entry.display);
                        it.remove();
                    }
                }

                if (stack.entries.isEmpty()) {
                    cancelSafely();
                    // The two-argument remove drops the mapping only if it still points to this
                    // stack.
                    stacks.remove(uuid, stack);
                    return;
                }

                Location eyeLoc = player.getEyeLocation();

                for (int i = 0; i < stack.entries.size(); i++) {
                    BubbleEntry entry = stack.entries.get(i);

                    double opacityFactor = 1.0;
                    double verticalDelta = 0.0;
                    double scaleFactor = 1.0;

                    // With 100 ticks and an 8-tick fade-out this is 92, so the fade-out covers
                    // ticks 93..99.
                    int fadeOutStart = entry.durationTicks - entry.fadeOutTicks;

                    if (entry.fadeInTicks > 0 && entry.ticksElapsed <= entry.fadeInTicks) {
                        // t runs from 1/fadeInTicks up to 1. At t = 1 the offset is 0. With
                        // bounce, the overshoot briefly lifts the bubble above its rest.
                        double t = (double) entry.ticksElapsed / entry.fadeInTicks;
                        opacityFactor = clampD(easeOutCubic(t), 0.0, 1.0);

                        double posEase = entry.bounce ? easeOutBack(t) : easeOutCubic(t);
                        verticalDelta = (posEase - 1.0) * entry.fadeDistance;

                        // The bounce scale peaks slightly above base size and is capped at 1.15
                        // times base.
                        scaleFactor = entry.bounce
                                ? clampD(0.6 + 0.4 * easeOutBack(t), 0.0, 1.15)
                                : 1.0;

                    } else if (entry.fadeOutTicks > 0 && entry.ticksElapsed > fadeOutStart) {
                        // At t = 1 the text is invisible, raised by the full fadeDistance, and
                        // shrunk to 0.85 of its scale.
                        double t = (double) (entry.ticksElapsed - fadeOutStart) / entry.fadeOutTicks;
                        opacityFactor = clampD(1.0 - easeInCubic(t), 0.0, 1.0);
                        verticalDelta = easeInCubic(t) * entry.fadeDistance;
                        scaleFactor = 1.0 - (0.15 * easeInCubic(t));
                    }

                    // Converts to 0..255. The byte cast wraps 255 to -1, the fully opaque value.
                    int alpha = (int) Math.round(opacityFactor * 255.0);

                    try {
                        entry.display.setTextOpacity((byte) alpha);

                        // With the defaults 0.9 and 0.28, index 2 sits at 1.46 above the eyes,
                        // plus the animation offset.
                        double y = heightOffset + (i * lineSpacing) + verticalDelta;
                        // Clones so that eyeLoc stays unchanged for the other entries.
                        Location newLoc = eyeLoc.clone().add(0, y, 0);
                        entry.display.teleport(newLoc);

                        applyScale(entry.display, (float) (entry.baseScale * scaleFactor));

                    } catch (Exception ex) {
                        // Kalau entity entah kenapa invalid, buang dari stack supaya task nggak error terus.
                        despawnQuietly(entry.display);
                        // The index is decremented so the loop resumes at the entry that shifted
                        // into slot i.
                        stack.entries.remove(i);
                        i--;
                    }
                }
            }
        }

        /**
         * Cancels this task. An IllegalStateException from an unscheduled task is ignored.
         */
        private void cancelSafely() {
            try {
                cancel();
            } catch (IllegalStateException ignored) {
                // Task belum terjadwal; tidak ada yang perlu dibatalkan.
            }
        }
    }
}
