// Stand-in for the Paper server (stubs/, see README.md).
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plugin from the plugin.yml on its class path, as Paper does, and holds the players, the one world,
 * the scheduler (ticked on demand), the event handlers and the permissions. All it prints is kept in {@link #output}.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final StandInWorld world = new StandInWorld();
    public final JavaPlugin plugin;
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            send("console", message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Consumer<Event>> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private long currentTick;

    /** Loads the plugin that {@code loader} holds, with its data folder under {@code pluginsFolder}, and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand(command)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, entry) -> {
            if ("true".equals(String.valueOf(entry.get("default")))) defaultPermissions.add(permission);
        });
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), logger);
        plugin.onEnable();
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** What a player or the console is sent, without its colour codes. */
    private void send(String recipient, String message) {
        print("[" + recipient + "] " + message.replaceAll("\u00a7.", ""));
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, op);
        players.put(name, player);
        return player;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    /** The player chats: AsyncChatEvent off the main thread, then the broadcast unless a handler cancelled it. */
    public void chat(StandInPlayer player, String message) throws InterruptedException {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread");
        thread.start();
        thread.join();
        // The line printed is the original text, so a handler that changes the event's message
        // changes nothing here, whereas Paper broadcasts the event's message through its renderer.
        if (!event.isCancelled()) print("<" + player.getName() + "> " + message);
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] words = partialLine.stripLeading().split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs {@code count} ticks: each task due by a tick runs in it. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : tasks) {
                if (task.next > currentTick || !tasks.contains(task)) continue;
                if (task.period == 0) tasks.remove(task);
                task.next += task.period;
                // An exception from a task escapes tick and skips the tasks after it, whereas
                // Paper's scheduler catches it and logs a warning.
                task.runnable.run();
            }
        }
    }

    public void callEvent(Event event) {
        handlers.forEach(handler -> handler.accept(event));
    }

    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            // The priority and ignoreCancelled of @EventHandler are not read, so handlers run in
            // registration order for every event, whereas Paper orders them by priority and skips
            // cancelled events for ignoreCancelled handlers.
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(event -> {
                if (!method.getParameterTypes()[0].isInstance(event)) return;
                try {
                    method.invoke(listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    print("Could not pass event " + event.getClass().getSimpleName() + " to " + owner.getName() + ": " + e.getCause());
                }
            });
        }
    }

    public BukkitTask runTask(Plugin owner, Runnable runnable) {
        return schedule(runnable, 1, 0);
    }

    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    private final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        public void cancel() {
            tasks.remove(this);
        }
    }

    /** The one world: keeps the text displays it spawned, while they live. */
    public final class StandInWorld implements World {
        public final List<StandInDisplay> displays = new CopyOnWriteArrayList<>();

        public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
            if (Thread.currentThread() != mainThread) throw new IllegalStateException("Asynchronous entity add!");
            // Only TextDisplay can be spawned here, whereas Paper spawns any spawnable entity
            // class.
            if (clazz != TextDisplay.class) throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
            T entity = clazz.cast(new StandInDisplay(location.clone()));
            function.accept(entity);
            displays.add((StandInDisplay) entity);
            return entity;
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
            print(String.format("[sound] %s at %.2f, %.2f, %.2f volume %s pitch %s",
                    sound.name(), location.getX(), location.getY(), location.getZ(), volume, pitch));
        }
    }

    /** A text display: keeps what its setters set; a removed one is dead and leaves the world. */
    public final class StandInDisplay implements TextDisplay {
        private final Map<String, Object> properties = new HashMap<>();
        private Location location;
        private Component text = Component.empty();
        private byte textOpacity = -1;
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        private boolean dead;

        StandInDisplay(Location location) {
            this.location = location;
        }

        public boolean isDead() {
            return dead;
        }

        public void remove() {
            dead = true;
            world.displays.remove(this);
        }

        public boolean teleport(Location location) {
            this.location = location.clone();
            return true;
        }

        public Location getLocation() {
            return location.clone();
        }

        public Component text() {
            return text;
        }

        public void text(Component text) {
            this.text = text;
        }

        public byte getTextOpacity() {
            return textOpacity;
        }

        public void setTextOpacity(byte opacity) {
            this.textOpacity = opacity;
        }

        public Transformation getTransformation() {
            return transformation;
        }

        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        public void setPersistent(boolean persistent) { properties.put("persistent", persistent); }
        public void setBillboard(Billboard billboard) { properties.put("billboard", billboard); }
        public void setViewRange(float range) { properties.put("view-range", range); }
        public void setInterpolationDelay(int ticks) { properties.put("interpolation-delay", ticks); }
        public void setInterpolationDuration(int ticks) { properties.put("interpolation-duration", ticks); }
        public void setSeeThrough(boolean seeThrough) { properties.put("see-through", seeThrough); }
        public void setShadowed(boolean shadowed) { properties.put("shadowed", shadowed); }
        public void setDefaultBackground(boolean defaultBackground) { properties.put("default-background", defaultBackground); }
        public void setBackgroundColor(Color color) { properties.put("background-color", color); }
        public void setAlignment(TextAlignment alignment) { properties.put("alignment", alignment); }
    }

    /** A player in the one world: joins at (0, 64, 0), eye 1.62 above the feet; an op has every permission. */
    public final class StandInPlayer implements Player {
        private final String name;
        private final boolean op;
        private final UUID id;
        private final Map<String, Object> data = new HashMap<>();
        private Location feet = new Location(world, 0, 64, 0);

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public void move(double x, double y, double z) {
            feet = new Location(world, x, y, z);
        }

        public void sendMessage(String message) {
            send(name, message);
        }

        public boolean hasPermission(String permission) {
            // An op has every permission and anyone else only those declared with default true,
            // whereas in Paper an op lacks a permission declared default false and a player who is
            // not op has one declared default not op.
            return op || defaultPermissions.contains(permission);
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return id;
        }

        public World getWorld() {
            return world;
        }

        public Location getEyeLocation() {
            return feet.clone().add(0, 1.62, 0);
        }

        public boolean isOnline() {
            return players.get(name) == this;
        }

        public boolean isValid() {
            return isOnline();
        }

        public PersistentDataContainer getPersistentDataContainer() {
            return new PersistentDataContainer() {
                @SuppressWarnings("unchecked")
                public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
                    // The type is neither checked nor used to convert, so the stored value comes
                    // back by an unchecked cast, whereas Paper converts through the type and
                    // throws when the stored kind differs. The data lives only in this player
                    // object, so after a rejoin the new player's container starts empty, unlike
                    // Paper, where it persists with the player.
                    return (C) data.get(key.toString());
                }

                public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                    data.put(key.toString(), value);
                }
            };
        }
    }
}
