// Stand-in for a Bukkit/Spigot server (no registry serves one here): it loads the plug-in from
// plugin.yml, counts ticks to run scheduled tasks, dispatches commands and events, and lets players
// join and quit. Its main() is a console that reads these from standard input.
package org.bukkit.craftbukkit.v1_20_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File root;
    private final PrintStream out;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permissions that plugin.yml gives every player ("default: true"); the console holds all. */
    private final Set<String> playerPermissions = new HashSet<>();
    private final Map<UUID, CraftPlayer> players = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private record Handler(Listener listener, Method method, Plugin plugin) {
        EventHandler annotation() {
            return method.getAnnotation(EventHandler.class);
        }
    }

    private final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A server whose plug-ins keep their data in {@code <root>/plugins/<name>}. */
    public CraftServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in that plugin.yml on the classpath names, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin enablePlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = CraftServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, props) ->
            own.put(command, new PluginCommand(command, String.valueOf(props.getOrDefault("usage", "/<command>")))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, props) -> {
            if (Boolean.TRUE.equals(props.get("default"))) {
                playerPermissions.add(permission);
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), own);
        commands.putAll(own);
        plugins.put(name, plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    /** Calls onDisable and cancels the plug-in's tasks. */
    public void disablePlugin() {
        plugin.getLogger().info("Disabling " + plugin.getLogger().getName());
        plugin.onDisable();
        tasks.removeIf(task -> task.owner == plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Makes the server hold a plug-in named Geyser-Spigot, as with GeyserMC installed. */
    public void installGeyser() {
        plugins.put("Geyser-Spigot", new Plugin() { });
    }

    /** Advances one tick and runs every task that is due, on the calling thread. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            // Unlike Bukkit, which catches any Throwable from a task and logs it under the
            // plug-in's logger, this stub catches only runtime exceptions and logs them under
            // "Server".
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A scheduled task threw an exception", e);
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public CraftPlayer join(String name, int ping, boolean bedrock) {
        CraftPlayer player = new CraftPlayer(name, ping, bedrock, out, playerPermissions::contains);
        player.setOnline(true);
        players.put(player.getUniqueId(), player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(CraftPlayer player) {
        fire(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.setOnline(false);
        player.channel().close();
    }

    public CraftPlayer player(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No player named " + name));
    }

    /** Runs a command line as the sender; an unknown command gets a short message. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions for a partly typed command line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * One console line: {@code join <name> [ping] [bedrock]}, {@code quit <name>}, {@code latency <name> <ms>},
     * or {@code [@<name>] tab <partial command>} and {@code [@<name>] <command line>}, run as that player.
     */
    public void console(String line) {
        try {
            CommandSender sender = console;
            String text = line.stripLeading();
            if (text.startsWith("@")) {
                String[] parts = text.split("\\s+", 2);
                sender = player(parts[0].substring(1));
                text = parts.length > 1 ? parts[1] : "";
            }
            String[] words = text.split("\\s+");
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].matches("\\d+") ? Integer.parseInt(words[2]) : 0,
                    Arrays.asList(words).contains("bedrock"));
                case "quit" -> quit(player(words[1]));
                case "latency" -> player(words[1]).setPing(Integer.parseInt(words[2]));
                case "tab" -> out.println(tabComplete(sender, text.substring(3)));
                default -> dispatch(sender, text);
            }
        } catch (RuntimeException e) {
            out.println("Cannot run '" + line.strip() + "': " + e.getMessage());
        }
    }

    private void fire(Object event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to a listener", e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Unlike Bukkit, which also takes public handler methods that a listener inherits, this
        // stub scans only the methods the listener's own class declares.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, owner));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimerAsynchronously(owner, task, delay, 0);
    }

    /**
     * Unlike Bukkit, which runs such tasks on a separate thread, this stub runs them from tick()
     * on the calling thread, so their effects are visible as soon as tick returns.
     */
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        Task scheduled = new Task(owner, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Unlike Bukkit, whose online-player collection is a live unmodifiable view, this stub
        // returns a copy taken at the call.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    /**
     * The console: starts the server in the working folder with the plug-in enabled, ticks every 50 ms
     * and runs each line of standard input between ticks. {@code wait <seconds>} holds the next lines
     * back; {@code stop} or the end of input disables the plug-in. The argument {@code geyser} installs
     * GeyserMC.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        CraftServer server = new CraftServer(new File("."), System.out);
        if (Arrays.asList(args).contains("geyser")) {
            server.installGeyser();
        }
        server.enablePlugin();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] words = line.strip().split("\\s+");
                    if (words[0].equals("wait") && words.length > 1 && words[1].matches("\\d+(\\.\\d+)?")) {
                        Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                    } else {
                        lines.put(line);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Console input failed", e);
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            } else if (line.strip().equals("stop")) {
                break;
            } else if (!line.isBlank()) {
                server.console(line);
            }
        }
        server.disablePlugin();
    }
}
