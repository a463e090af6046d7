/*
 * Proxy-side event handling that takes over player chat, tracks activity and takes per-player
 * display names and mute flags from backend servers. Login and disconnect create and clear
 * per-player state held in the plugin's shared maps. onChat cancels every non-command player chat
 * and runs it through mute, silence, caps, repeat, rate-limit and censor checks in that order. It
 * then builds the display name and delivers the message, either to every server of the linked
 * group holding the sender's server or to the sender's own server. Delivery goes over RedisBungee
 * or straight to the players, and each message is copied to the backend server and optionally
 * logged.
 */
package net.raltenex.messagekrowd.bungeecord;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.Contexts;
import me.lucko.luckperms.api.User;
import me.lucko.luckperms.api.caching.MetaData;

import net.raltenex.eventstorageapi.api.EventEntry;
import net.raltenex.eventstorageapi.api.EventStorageAPI;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class KrowdListener implements Listener {
    /**
     * Per-player state lives on the plugin, not here, so these handlers and the rest of the plugin
     * read and write the same maps.
     */
    private final MessageKrowdPluginBungee plugin;

    public KrowdListener(MessageKrowdPluginBungee plugin) {
        this.plugin = plugin;
    }

    // Reset rate limit, AFK state and last seen time
    @EventHandler
    public void onPostLogin(PostLoginEvent e) {
        // onChat adds points by unboxing this entry, so it has to exist before the player's first
        // chat; login creates it at zero.
        plugin.rate_limit.put(e.getPlayer().getUniqueId(), 0);
        plugin.storage.setAFK(e.getPlayer().getUniqueId(), false);
        plugin.last_seen.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onTabComplete(TabCompleteEvent e) {
        Collection<String> usernames;

        // With RedisBungee the names come from every linked proxy; otherwise only players on this
        // proxy are offered.
        if (plugin.redisbungee) {
            usernames = RedisBungee.getApi().getHumanPlayersOnline();
        } else {
            Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
            usernames = new ArrayList <>();
            for (ProxiedPlayer player: players) {
                usernames.add(player.getName());
            }
        }

        // Plain chat is completed, and among commands only /m, /r and /find; for any other command
        // the suggestions are left alone.
        if (e.getCursor().startsWith("/") && !e.getCursor().startsWith("/m ") && !e.getCursor().startsWith("/r ") && !e.getCursor().startsWith("/find ")) {
            return;
        }
        // Only the last word is matched, e.g. "/m Ste" gives p = 2 and cursor "Ste"; with no space
        // the whole text is the prefix.
        int p = e.getCursor().lastIndexOf(" ");
        String cursor = e.getCursor().substring(p + 1);
        if (p == -1) {
            cursor = e.getCursor();
        }

        for (String username: usernames) {
            // An empty prefix, as after "/m ", offers every online name, and names already
            // suggested are not added twice.
            if ((username.toLowerCase().startsWith(cursor.toLowerCase()) || cursor.length() == 0) && !e.getSuggestions().contains(username)) {
                e.getSuggestions().add(username);
            }
        }

        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("otce0'"+cursor+"'");
        }
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("otce1"+String.join(",", e.getSuggestions()));
        }
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("otce2"+String.join(",", usernames));
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent e) {
        // Remove from display
        for (String serverName: ProxyServer.getInstance().getServers().keySet()) {
            // Display keys are "uuid:server", so every configured server is tried, because the
            // player may have a stored name on any of them.
            plugin.display.remove(e.getPlayer().getUniqueId().toString() + ":" + serverName);
        }
        // Uncache spam
        plugin.double_msg_chat.remove(e.getPlayer().getUniqueId());
        plugin.double_msg_pm.remove(e.getPlayer().getUniqueId());
        // Uncache rate limit
        plugin.rate_limit.remove(e.getPlayer().getUniqueId());
        plugin.last_seen.remove(e.getPlayer().getUniqueId());
        // Reset AFK state
        plugin.storage.setAFK(e.getPlayer().getUniqueId(), false);
    }

    /**
     * The highest priority runs this after lower-priority handlers, so their cancellations are
     * visible below.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(ChatEvent e) {
        // Disable chat from console and command block
        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer pp = (ProxiedPlayer) e.getSender();

        // Any chat or command counts as activity, and this runs before the cancellation check, so
        // even a message cancelled by another plugin clears AFK.
        plugin.last_seen.put(pp.getUniqueId(), System.currentTimeMillis());
        // /afk is skipped so that the AFK command is not undone by its own message.
        if (!e.getMessage().toLowerCase().startsWith("/afk") && plugin.storage.isAFK(pp.getUniqueId())) {
            plugin.storage.setAFK(pp.getUniqueId(), false);
            plugin.printAFK(pp, false);
        }

        // Messages cancelled by lower-priority handlers get only the activity update above and are
        // not delivered.
        if (e.isCancelled()) {
            return;
        }

        // Commands are logged and left uncancelled for the proxy or server to run; everything
        // after this handles plain chat, which is cancelled and delivered by this class.
        if (e.isCommand()) {
            if (plugin.eventstorageapi) {
                Map<String, String> data = new HashMap <>();
                data.put("u", pp.getUniqueId().toString());
                data.put("s", pp.getServer().getInfo().getName());
                data.put("m", e.getMessage());
                EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "command", data));
            }
            return;
        }
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("oce1"+pp.getName());
        }

        // Cancel the chat event
        e.setCancelled(true);
        // Muted checks
        if (plugin.muted.contains(pp.getUniqueId())) {
            // Muted players get only the configured notice; the mute set is filled from backend
            // "Muted" plugin messages.
            pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("muted-format")));
            return;
        }
        // Silence checks
        if (!pp.hasPermission("messagekrowd.silencebypass")) {
            // Silence is checked from widest to narrowest: "a_all" for everywhere, "g_<group>" for
            // each linked group holding the sender's server, then "s_<server>".
            if (plugin.storage.isSilence("a_all")) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("chat-silence-format")));
                return;
            }
            Configuration linkedServers = plugin.config.getSection("linked-servers");
            for (String groupname: linkedServers.getKeys()) {
                if (linkedServers.getStringList(groupname).contains(pp.getServer().getInfo().getName()) && plugin.storage.isSilence("g_"+groupname)) {
                    pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("chat-silence-format")));
                    return;
                }
            }
            if (plugin.storage.isSilence("s_"+pp.getServer().getInfo().getName())) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("chat-silence-format")));
                return;
            }
        }
        // Collapse all whitespace, including linebreaks
        e.setMessage(e.getMessage().replaceAll("\\s+", " ").trim());

        // Spam limits only apply on the listed servers, or everywhere if the list is empty
        Configuration spam = plugin.config.getSection("spam-protection");

        // CAPS limit
        String capsMessage = e.getMessage();

        Collection <String> usernames;

        // These names are used only to take uppercase names out of the caps count.
        if (plugin.redisbungee) {
            usernames = RedisBungee.getApi().getHumanPlayersOnline();
        } else {
            Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
            usernames = new ArrayList <>();
            for (ProxiedPlayer player: players) {
                usernames.add(player.getName());
            }
        }

        // Removes each online name in its all-uppercase form, so shouting a name like "STEVE" is
        // not counted as caps; other spellings of a name stay in the count.
        for (String username: usernames) {
            capsMessage = capsMessage.replaceAll(username.toUpperCase(),"");
        }

        // Messages of three characters or fewer, after name removal, are never caps-checked; the
        // check runs only on the listed servers, or everywhere when the list is empty.
        if (capsMessage.length() > 3 && (spam.getStringList("servers").size() == 0 || spam.getStringList("servers").contains(pp.getServer().getInfo().getName()))) {
            int uppercase = 0;
            for (int k=0; k<capsMessage.length(); k++) {
                if (Character.isUpperCase(capsMessage.charAt(k))) {
                    uppercase++;
                }
            }
            // Integer percentage, e.g. "HELLO all" has 5 uppercase of 9 characters, 100 * 5 / 9 =
            // 55, which is blocked when caps-limit is 50 or lower.
            if (100 * uppercase / capsMessage.length() >= spam.getInt("caps-limit")) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("caps-message")));
                return;
            }
        }

        // Stop double messages
        if (spam.getBoolean("stop-double-message-chat") && (spam.getStringList("servers").size() == 0 || spam.getStringList("servers").contains(pp.getServer().getInfo().getName()))) {
            // The new message is stored before comparing, so a blocked repeat stays the latest
            // message and sending it again is blocked again; messages stopped by the caps check
            // never reach this store.
            String oldMessage = plugin.double_msg_chat.get(pp.getUniqueId());
            plugin.double_msg_chat.put(pp.getUniqueId(), e.getMessage());
            if (oldMessage != null && oldMessage.equals(e.getMessage())) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("double-message")));
                return;
            }
        }

        // Rate limit
        int ppm = spam.getInt("rate-limit.points-per-message");
        int limit = spam.getInt("rate-limit.limit-threshold");
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("sprlc"+ppm+"-"+limit);
        }
        // Points are added on every server, but the limit is enforced only on the listed servers;
        // e.g. with 10 points per message and a threshold of 30, the fourth message since login
        // reaches 40 and is refused, as this file only lowers the count by resetting it at login.
        plugin.rate_limit.put(pp.getUniqueId(), plugin.rate_limit.get(pp.getUniqueId()) + ppm);
        if (plugin.rate_limit.get(pp.getUniqueId()) > limit && (spam.getStringList("servers").size() == 0 || spam.getStringList("servers").contains(pp.getServer().getInfo().getName()))) {
            pp.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("rate-limit.limit-message")));
            return;
        }
        // Word "censor"
        Configuration censor = plugin.config.getSection("censor");
        // Each listed word is used as a regular expression in replace mode, and block mode stops
        // at the first listed word found.
        if (censor.getBoolean("enabled") && (censor.getStringList("servers").size() == 0 || censor.getStringList("servers").contains(pp.getServer().getInfo().getName()))) {
            for (String word: censor.getStringList("list")) {
                // Replace or cancel
                if (censor.getBoolean("block")) {
                    // Blocking compares the lower-cased message with the lower-cased word, so it
                    // matches in any case, as replacing does.
                    if (e.getMessage().toLowerCase().contains(word.toLowerCase())) {
                        pp.sendMessage(ChatColor.translateAlternateColorCodes('&', censor.getString("message")));
                        return;
                    }
                } else {
                    // One star per character of the word, e.g. "darn" becomes "****", in any case.
                    String stars = "";
                    for (int i=0; i!=word.length(); i++) {
                        stars+="*";
                    }
                    // (?i) -> ignore case
                    e.setMessage(e.getMessage().replaceAll("(?i)" + word, stars));
                }
            }
        }
        // Display implementation
        String display;
        // A name sent by the backend for this player and server wins; otherwise the proxy's
        // display name is used.
        if ((display = plugin.display.get(pp.getUniqueId().toString() + ":" + pp.getServer().getInfo().getName())) == null) {
            display = pp.getDisplayName();
        }
        // Use LuckPerms prefixes and suffixes unless the server uses team prefixes and suffixes
        if (plugin.luckperms && !plugin.config.getStringList("use-team-prefix-suffix").contains(pp.getServer().getInfo().getName())) {
            // On servers not listed under use-team-prefix-suffix, LuckPerms prefix and suffix
            // replace the stored name, wrapped around the proxy display name rather than the
            // backend one.
            Optional<User> user = LuckPerms.getApi().getUserSafe(pp.getUniqueId());
            // Check if user was null or not
            if (user.isPresent()) {
                Contexts contexts = LuckPerms.getApi().getContextForUser(user.get()).orElse(null);
                if (contexts != null) {
                    MetaData metaData = user.get().getCachedData().getMetaData(contexts);
                    // A missing prefix or suffix is treated as empty, so "null" is never shown.
                    display = (metaData.getPrefix() != null ? metaData.getPrefix() : "") + pp.getDisplayName() + (metaData.getSuffix() != null ? metaData.getSuffix() : "");
                }
            }
        }
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("oce2"+display+" ="+plugin.display.values().size());
        }
        // Formatting codes before setting teams
        if (pp.hasPermission("messagekrowd.formatcodes")) {
            // Formating & -> \u00A7
            e.setMessage(ChatColor.translateAlternateColorCodes('&', e.getMessage()).replaceAll(ChatColor.MAGIC + "", ""));
        }
        // This limited set turns only &m, &n, &o and &r into formatting, with no colors, and runs
        // after the full translation above, so holders of both permissions keep full codes.
        if (pp.hasPermission("messagekrowd.formatcodeslimited")) {
            e.setMessage(e.getMessage().replaceAll("&m", ChatColor.STRIKETHROUGH + ""));
            e.setMessage(e.getMessage().replaceAll("&n", ChatColor.UNDERLINE + ""));
            e.setMessage(e.getMessage().replaceAll("&o", ChatColor.ITALIC + ""));
            e.setMessage(e.getMessage().replaceAll("&r", ChatColor.RESET + ""));
        }
        // White text - display name in color will be in display + message - excluding prefixes/suffixes
        e.setMessage(ChatColor.WHITE + e.getMessage());
        // One timestamp is shared by the log entry and the copies sent to backends, so they agree.
        long time = System.currentTimeMillis();
        // Channels
        Configuration chatgroups = plugin.config.getSection("linked-servers");
        for (String groupname: chatgroups.getKeys()) {
            List <String> servers;
            // The first group listing the sender's server wins; the message is logged once for the
            // group and sent to each of its servers.
            if ((servers = chatgroups.getStringList(groupname)).contains(pp.getServer().getInfo().getName())) {

                logChat(pp, "g_"+groupname, display, e.getMessage(), time);

                for (String server: servers) {
                    ServerInfo si = ProxyServer.getInstance().getServerInfo(server);
                    if (si == null) {
                        continue;
                    }
                    // Group servers missing from the proxy config are skipped above; group
                    // messages show the display name without the angle brackets added below.
                    handleChat(pp, si, display + " " + e.getMessage(), time);
                }
                return;
            }
        }
        // Single server
        display = ChatColor.WHITE + "<" + display + ChatColor.WHITE + ">";
        // Only single-server chat wraps the name as "<name>", with white brackets.
        logChat(pp, "s_"+pp.getServer().getInfo().getName(), display, e.getMessage(), time);
        handleChat(pp, pp.getServer().getInfo(), display + " " + e.getMessage(), time);
    }

    private void handleChat(ProxiedPlayer pp, ServerInfo si, String message, long time) {
        if (plugin.redisbungee) {
            // With RedisBungee the line is published as "Chat;<server>;<message>" on the
            // MessageKrowd channel instead of being sent to players here.
            RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Chat;"+si.getName()+";"+message);
        } else {
            // Players whose client settings are not yet known, or whose chat flags equal 1, do not
            // receive the line.
            for (ProxiedPlayer receiver: si.getPlayers()) {
                // The cast assumes every player is BungeeCord's own UserConnection. Settings are
                // null until the client sends them.
                if (((UserConnection) receiver).getSettings() != null && ((UserConnection) receiver).getSettings().getChatFlags() != 1) {
                    receiver.sendMessage(message);
                }
            }
        }
        // The backend server always gets a copy, prefixed with the send time in milliseconds and a
        // space.
        plugin.sendToBukkit(si, "Chat", time + " " + message);
    }

    private void logChat(ProxiedPlayer pp, String target, String display, String message, long time) {
        if (plugin.eventstorageapi) {
            Map<String, String> data = new HashMap <>();
            data.put("u", pp.getUniqueId().toString());
            data.put("t", target);
            data.put("d", display);
            data.put("m", message);
            // The explicit time keeps the log entry in step with the delivered message; commands
            // are logged without one.
            EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "chat", time, data));
        }
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent e) {
        try {
            if (!e.getTag().equals("MessageKrowd")) {
                return;
            }
            if (plugin.config.getBoolean("debug")) {
                plugin.getLogger().info("opmt"+e.getTag()+" "+new String(e.getData()));
            }
            // Cancelling keeps MessageKrowd messages from being passed on to the other side of the
            // connection.
            e.setCancelled(true);

            // Only messages from backend servers are acted on; the same tag sent by a player's
            // client is just dropped.
            if (e.getSender() instanceof Server) {
                ServerInfo server = ((Server) e.getSender()).getInfo();
                ByteArrayInputStream bytes = new ByteArrayInputStream(e.getData());
                DataInputStream in = new DataInputStream(bytes);
                // Payload is a sequence of UTF strings: the sub-channel name, then its own fields
                // in order.
                String subChannel = in.readUTF();
                if (plugin.config.getBoolean("debug")) {
                    plugin.getLogger().info("opms"+subChannel);
                }
                switch (subChannel) {
                case "Display":
                    // Each server feeds display names from just one source: team-based servers
                    // only through DisplayTeam, all others only through Display.
                    if (!plugin.config.getStringList("use-team-prefix-suffix").contains(server.getName())) {
                        // UUID.fromString checks the id and makes its text form uniform, so keys
                        // match the "uuid:server" keys built from players.
                        plugin.display.put(UUID.fromString(in.readUTF()).toString()+":"+server.getName(), in.readUTF());
                    }
                    break;
                case "DisplayTeam":
                    if (plugin.config.getStringList("use-team-prefix-suffix").contains(server.getName())) {
                        plugin.display.put(UUID.fromString(in.readUTF()).toString()+":"+server.getName(), in.readUTF());
                    }
                    break;
                case "Muted":
                    UUID uuid = UUID.fromString(in.readUTF());
                    // The flag comes as the text "true" or "false"; any other text counts as
                    // unmuted.
                    boolean muted = Boolean.parseBoolean(in.readUTF());
                    if (muted) {
                        if (!plugin.muted.contains(uuid)) {
                            plugin.muted.add(uuid);
                        }
                    } else {
                        if (plugin.muted.contains(uuid)) {
                            plugin.muted.remove(uuid);
                        }
                    }
                    break;
                case "Move":
                    // Movement on a backend server counts as activity, clearing AFK and announcing
                    // the return just as chat does.
                    uuid = UUID.fromString(in.readUTF());
                    plugin.last_seen.put(uuid, System.currentTimeMillis());
                    if (plugin.storage.isAFK(uuid)) {
                        plugin.storage.setAFK(uuid, false);
                        plugin.printAFK(plugin.getProxy().getPlayer(uuid), false);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a short payload or a bad UUID, is printed and the message
            // ignored, so one bad message does not reach the event bus.
            ex.printStackTrace();
        }
    }
}
