/*
 * Runs the proxy side of a chat plugin. On enable it detects optional companion plugins, loads
 * config.yml (copying the bundled default when the file is absent), picks a storage backend, and
 * registers the listener, the commands and a once-per-second task. That task decays rate-limit
 * points and marks players AFK once their last_seen time is older than afk-time seconds,
 * announcing it through printAFK. printAFK sends the notice to each server in the linked-servers
 * group that holds the player's current server, either directly or as a RedisBungee pub/sub
 * message, and also forwards it to each backend through sendToBukkit.
 */
package net.raltenex.messagekrowd.bungeecord;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.raltenex.eventstorageapi.api.EventEntry;
import net.raltenex.eventstorageapi.api.EventStorageAPI;
import net.raltenex.messagekrowd.bungeecord.command.AFKCommand;
import net.raltenex.messagekrowd.bungeecord.command.ClearChatCommand;
import net.raltenex.messagekrowd.bungeecord.command.MessageCommand;
import net.raltenex.messagekrowd.bungeecord.command.MessageKrowdCommand;
import net.raltenex.messagekrowd.bungeecord.command.ReplyCommand;
import net.raltenex.messagekrowd.bungeecord.command.SilenceCommand;
import net.raltenex.messagekrowd.bungeecord.command.SocialSpyCommand;
import net.raltenex.messagekrowd.bungeecord.storage.StorageMongoDB;
import net.raltenex.messagekrowd.bungeecord.storage.StorageYAML;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MessageKrowdPluginBungee extends Plugin {

    /**
     * Assigned in onEnable according to mongodb.enabled; it stays null before that, after
     * onDisable, and when the config version check stops enabling.
     */
    public Storage storage;
    public Configuration config;
    /**
     * Set when the RedisBungee plugin is loaded; printAFK then publishes through pub/sub instead
     * of messaging local players itself.
     */
    public boolean redisbungee = false;
    public boolean luckperms = false;
    /**
     * Gates the recording of AFK events in printAFK.
     */
    public boolean eventstorageapi = false;

    public final HashMap<String, String> display = new HashMap<>();
    public final HashMap<UUID, String> double_msg_chat = new HashMap<>();
    public final HashMap<UUID, String> double_msg_pm = new HashMap<>();
    /**
     * Points per player; the scheduled task lowers each value by one per second and clamps it at
     * zero, so a value of 3 reaches 0 after three ticks and stays there.
     */
    public final HashMap<UUID, Integer> rate_limit = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last activity, compared every second against afk-time.
     */
    public final HashMap<UUID, Long> last_seen = new HashMap<>();
    public final ArrayList<UUID> muted = new ArrayList<>();
    /**
     * Prepended to the chat-cleared notice that RedisListener sends.
     */
    public final String prefix = ChatColor.DARK_GRAY + "[" + ChatColor.DARK_AQUA + "Message" + ChatColor.GOLD + "Krowd" + ChatColor.DARK_GRAY + "] ";

    @Override
    public void onEnable() {
        if (getProxy().getPluginManager().getPlugin("RedisBungee") != null) {
            getLogger().info("RedisBungee detected. Using it for multi-bungee support.");
            // Registering the channel lets this proxy receive what printAFK publishes;
            // RedisListener handles those messages.
            RedisBungee.getApi().registerPubSubChannels("MessageKrowd");
            getProxy().getPluginManager().registerListener(this, new RedisListener(this));
            redisbungee = true;
        } else {
            getLogger().info("RedisBungee not detected. Skipping multi-bungee support...");
            redisbungee = false;
        }

        if (getProxy().getPluginManager().getPlugin("BungeeTabListPlus") != null) {
            getLogger().info("BungeeTabListPlus detected. Using it for tablist AFK support.");
            AFKVariable.register(this);
        } else {
            getLogger().info("BungeeTabListPlus not detected. Skipping tablist AFK support...");
        }
        if (getProxy().getPluginManager().getPlugin("LuckPerms") != null) {
            getLogger().info("LuckPerms detected. Using it for instant prefix update support.");
            luckperms = true;
        } else {
            getLogger().info("LuckPerms not detected. Skipping instant prefix update support...");
        }
        if (getProxy().getPluginManager().getPlugin("EventStorageAPI") != null) {
            getLogger().info("EventStorageAPI detected. Using it for logging.");
            eventstorageapi = true;
        } else {
            getLogger().info("EventStorageAPI not detected. Skipping logging...");
            eventstorageapi = false;
        }

        if (!this.getDataFolder().exists()) {
            this.getDataFolder().mkdir();
        }

        File configFile = new File(this.getDataFolder(), "config.yml");
        // The bundled default is copied only when no file exists, so an edited config is never
        // overwritten.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                try (InputStream is = getResourceAsStream("config.yml"); OutputStream os = new FileOutputStream(configFile)) {
                    ByteStreams.copy(is, os);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to create config file", e);
            }
        }

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read config file", e);
        }

        // Config Version 2
        if (config.getInt("version") != 2) {
            // Returning here happens before storage, commands, KrowdListener and the timer are set
            // up; onDisable only clears state.
            getLogger().severe(ChatColor.RED + "WRONG CONFIGURATION VERSION. PLEASE BACKUP AND DELETE THE CONFIG.YML. The latest version will be generated automatically during next restart if you have moved the old one. Disabling...");
            onDisable();
            return;
        }

        // A missing or false mongodb.enabled selects the YAML backend.
        if (config.getBoolean("mongodb.enabled")) {
            this.storage = new StorageMongoDB(this);
        } else {
            this.storage = new StorageYAML(this);
        }

        // Needed for the plugin messages that sendToBukkit sends to backend servers.
        getProxy().registerChannel("MessageKrowd");
        getProxy().getPluginManager().registerListener(this, new KrowdListener(this));
        getProxy().getPluginManager().registerCommand(this, new MessageCommand(this));
        getProxy().getPluginManager().registerCommand(this, new ReplyCommand(this));
        getProxy().getPluginManager().registerCommand(this, new SocialSpyCommand(this));
        getProxy().getPluginManager().registerCommand(this, new MessageKrowdCommand(this));
        getProxy().getPluginManager().registerCommand(this, new AFKCommand(this));
        getProxy().getPluginManager().registerCommand(this, new SilenceCommand(this));
        getProxy().getPluginManager().registerCommand(this, new ClearChatCommand(this));
        // First runs after one second and then once every second.
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                if (config.getBoolean("debug")) {
                    getLogger().info("sprll" + rate_limit.keySet().size());
                }

                // A points-per-message of 0 turns off the decay of rate_limit.
                if (config.getInt("spam-protection.rate-limit.points-per-message") != 0) {
                    for (UUID uuid : rate_limit.keySet()) {
                        int r = rate_limit.get(uuid) - 1;
                        if (r < 0) {
                            r = 0;
                        }
                        rate_limit.put(uuid, r);
                        if (config.getBoolean("debug")) {
                            getLogger().info("sprl" + uuid.toString() + "-" + r);
                        }
                    }
                }
                // Iterates over a snapshot of the keys rather than the live key set.
                for (UUID uuid : new HashSet<>(last_seen.keySet())) {
                    // Players who are already AFK are skipped, so each idle period is announced
                    // only once.
                    if (storage.isAFK(uuid)) {
                        continue;
                    }
                    // Integer division truncates, so with afk-time 300 a gap of 300,999 ms gives
                    // 300, which is not greater than 300; the player is flagged on a later tick,
                    // at 301 s or more.
                    if ((System.currentTimeMillis() - last_seen.get(uuid)) / 1000 > config.getInt("afk-time")) {
                        storage.setAFK(uuid, true);
                        printAFK(getProxy().getPlayer(uuid), true);
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        // These checks only log warnings and change nothing.
        Configuration chatgroups = config.getSection("linked-servers");
        for (String groupname : chatgroups.getKeys()) {
            if (!groupname.equals(groupname.toLowerCase())) {
                getLogger().warning(ChatColor.RED + "Found chat-group '" + groupname + "'. It is strongly recommended that all chat-groups are in all-lowercase.");
            }
        }
        for (String servername : getProxy().getServers().keySet()) {
            if (!servername.equals(servername.toLowerCase())) {
                getLogger().warning(ChatColor.RED + "Found server '" + servername + "'. It is strongly recommended that all servers are in all-lowercase.");
            }
            // A server whose name exactly matches a chat-group key triggers a warning.
            if (chatgroups.getKeys().contains(servername)) {
                getLogger().warning(ChatColor.RED + "Found server '" + servername + "' which has the exact same name as a chat group. Please rename the chatgroup so it is something unique.");
            }
        }

    }

    @Override
    public void onDisable() {
        // The null check covers calls made before storage was assigned, such as the one from the
        // failed version check.
        if (storage != null) {
            storage.close();
        }
        storage = null;
        this.display.clear();
        this.double_msg_chat.clear();
        this.double_msg_pm.clear();
        this.rate_limit.clear();
        this.last_seen.clear();
        this.muted.clear();
    }

    /**
     * The payload is the subchannel followed by each data string, all written in order with
     * writeUTF as length-prefixed strings, so the receiver must read them back in the same order.
     */
    public void sendToBukkit(ServerInfo server, String subChannel, String... data) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(subChannel);
        for (String s : data) {
            out.writeUTF(s);
        }
        server.sendData("MessageKrowd", out.toByteArray());
    }

    /**
     * Announces that a player went AFK (status true) or came back (false), and records the event
     * first when EventStorageAPI is present.
     */
    public void printAFK(ProxiedPlayer pp, boolean status) {
        if (eventstorageapi) {
            Map<String, String> data = new HashMap<>();
            data.put("u", pp.getUniqueId().toString());
            data.put("s", status + "");
            EventStorageAPI.getStorage().addEntry(new EventEntry(getDescription().getName(), "afk", data));
        }
        // Picks afk-gone-format or afk-back-format according to status.
        String message = config.getString("afk-" + (status ? "gone" : "back") + "-format");
        // The braces are escaped because replaceAll treats its first argument as a regular
        // expression.
        message = message.replaceAll("\\{sender\\}", pp.getName());
        message = ChatColor.translateAlternateColorCodes('&', message);
        Configuration chatgroups = config.getSection("linked-servers");
        List<String> servers;
        // The labelled break at the end stops after the first group that lists the player's
        // server, so a server listed in several groups announces only to the first one.
        Group:
        for (String groupname : chatgroups.getKeys()) {
            if ((servers = chatgroups.getStringList(groupname)).contains(pp.getServer().getInfo().getName())) {
                for (String server : servers) {
                    ServerInfo si = ProxyServer.getInstance().getServerInfo(server);
                    if (si == null) {
                        continue;
                    }
                    // Publishes "Chat;<server>;<message>"; RedisListener splits on at most the
                    // first two semicolons, so any semicolons in the message survive.
                    if (redisbungee) {
                        RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Chat;" + si.getName() + ";" + message);
                    } else {
                        for (ProxiedPlayer receiver : si.getPlayers()) {
                            if (((UserConnection) receiver).getSettings() != null && ((UserConnection) receiver).getSettings().getChatFlags() != 1) { // 1 = chat set to commands only
                                receiver.sendMessage(message);
                            }
                        }
                    }
                    // The backend payload is the current epoch milliseconds, a space, then the
                    // formatted message.
                    sendToBukkit(si, "Chat", System.currentTimeMillis() + " " + message);
                }
                break Group;
            }
        }
    }
}
