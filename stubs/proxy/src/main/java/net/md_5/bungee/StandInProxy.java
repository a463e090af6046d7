// Stand-in for the BungeeCord proxy, the host's part only: the servers named on the command line, players typed
// in as lines, the real PluginManager loading the plugins folder, and what players and servers receive printed.
package net.md_5.bungee;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Reads typed lines from standard input (see the README) and prints ">" once each line is handled. Every line and
 * every scheduled task runs on one thread, as one event loop.
 */
public class StandInProxy extends ProxyServer implements ProxyConfig, TaskScheduler {

    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final Map<String, UserConnection> players = new LinkedHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
    private final CommandSender console = new Console();
    private final PluginManager pluginManager;

    private StandInProxy(String[] serverNames) {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                OUT.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(OUT);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (String name : serverNames) {
            servers.put(name, new StandInServer(name));
        }
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(args);
        ProxyServer.setInstance(proxy);
        proxy.loop.submit(() -> {
            File plugins = proxy.getPluginsFolder();
            plugins.mkdirs();
            proxy.pluginManager.detectPlugins(plugins);
            proxy.pluginManager.loadPlugins();
            proxy.pluginManager.enablePlugins();
        }).get();
        OUT.println(">");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.equals("end")) {
            String typed = line;
            proxy.loop.submit(() -> proxy.handle(typed)).get();
            OUT.println(">");
        }
        proxy.loop.submit(() -> {
            for (Plugin plugin : proxy.pluginManager.getPlugins()) {
                plugin.onDisable();
            }
        }).get();
        System.exit(0);
    }

    private void handle(String line) {
        try {
            String[] words = line.split(" ");
            String[] parts = line.split(" ", 3);
            UserConnection player = parts.length > 1 ? players.get(parts[1].toLowerCase()) : null;
            switch (parts[0]) {
                case "login":
                case "join":
                    player = new UserConnection(words[1], servers.get(words[2]), words[0].equals("join") ? new ClientSettings() : null, Arrays.asList(words).subList(3, words.length));
                    players.put(player.getName().toLowerCase(), player);
                    OUT.println(player.getName() + " joined " + words[2] + " with UUID " + player.getUniqueId());
                    pluginManager.callEvent(new PostLoginEvent(player));
                    break;
                case "chat":
                    ChatEvent chat = pluginManager.callEvent(new ChatEvent(player, player.getServer(), parts[2]));
                    if (!chat.isCancelled() && !(chat.isCommand() && pluginManager.dispatchCommand(player, chat.getMessage().substring(1)))) {
                        OUT.println("[server " + player.getServer().getInfo().getName() + "] chat " + player.getName() + ": " + chat.getMessage());
                    }
                    break;
                case "tab":
                    TabCompleteEvent tab = pluginManager.callEvent(new TabCompleteEvent(player, player.getServer(), parts.length > 2 ? parts[2] : "", new ArrayList<>()));
                    if (!tab.isCancelled()) {
                        OUT.println("[" + player.getName() + "] suggestions: " + String.join(", ", tab.getSuggestions()));
                    }
                    break;
                case "backend":
                    ByteArrayDataOutput data = ByteStreams.newDataOutput();
                    for (String field : Arrays.copyOfRange(words, 2, words.length)) {
                        data.writeUTF(field);
                    }
                    pluginManager.callEvent(new PluginMessageEvent(player.getServer(), player, "MessageKrowd", data.toByteArray()));
                    break;
                case "quit":
                    pluginManager.callEvent(new PlayerDisconnectEvent(player));
                    players.remove(player.getName().toLowerCase());
                    break;
                default:
                    if (!pluginManager.dispatchCommand(console, line)) {
                        OUT.println("Unknown command: " + line);
                    }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Could not handle '" + line + "'", ex);
        }
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has text in this stub, and the arguments are ignored; any other key
        // comes back as the key itself, unlike BungeeCord, which formats each key from its message
        // bundle.
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        // Stopping throws in this stub, unlike BungeeCord, which disconnects the players and shuts
        // the proxy down.
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return channels;
    }

    @Override
    public String getGameVersion() {
        // The game version is fixed in this stub, whatever the clients use.
        return "1.16";
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return this;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // Broadcasting throws in this stub, unlike BungeeCord, which sends the message to every
        // player and the console.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // No command is ever disabled here, and below, online mode, IP forwarding and command
        // logging are fixed off, where BungeeCord reads them from its config.yml.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return this;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        // Matching players by a partial name throws in this stub, unlike BungeeCord.
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    // ProxyConfig: dispatchCommand reads isLogCommands.

    @Override
    public int getTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUuid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ListenerInfo> getListeners() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnlineMode() {
        return false;
    }

    @Override
    public boolean isLogCommands() {
        return false;
    }

    @Override
    public int getRemotePingCache() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPlayerLimit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getServerConnectTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRemotePingTimeout() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getThrottle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isIpForward() {
        return false;
    }

    @Override
    public String getFavicon() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Favicon getFaviconObject() {
        throw new UnsupportedOperationException();
    }

    // TaskScheduler: tasks run on the same loop as the typed lines.

    @Override
    public void cancel(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(ScheduledTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int cancel(Plugin plugin) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        // Asynchronous and one-off delayed tasks throw in this stub, unlike BungeeCord's
        // scheduler, which runs them.
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        // The owner is used only in the log line, and the task cannot be cancelled: cancel throws
        // and this returns null, where BungeeCord returns a ScheduledTask.
        loop.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                logger.log(Level.WARNING, "Task of " + owner.getDescription().getName() + " failed", ex);
            }
        }, delay, period, unit);
        return null;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }

    /**
     * The proxy's console: it holds every permission and prints what it is sent.
     */
    private static class Console extends StandInSender {

        Console() {
            super("CONSOLE", Collections.emptySet());
        }

        @Override
        public void sendMessage(String message) {
            OUT.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
