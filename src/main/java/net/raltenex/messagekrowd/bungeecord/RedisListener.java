/*
 * Delivers messages from the MessageKrowd RedisBungee pub/sub channel to players on this proxy.
 * Each message has the form "<type>;<target>;<text>". Chat and ClearChat name a server as the
 * target, while Message names a player UUID. Any other type falls through the switch and is
 * ignored.
 */
package net.raltenex.messagekrowd.bungeecord;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import java.util.UUID;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class RedisListener implements Listener {

    /**
     * Read for the debug flag, the prefix and the chat-cleared-format string.
     */
    private final MessageKrowdPluginBungee plugin;

    public RedisListener(MessageKrowdPluginBungee plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPubSubMessage(PubSubMessageEvent e) {
        if (!e.getChannel().equals("MessageKrowd")) {
            return;
        }
        if (plugin.config.getBoolean("debug")) {
            plugin.getLogger().info("opsme" + e.getChannel() + "-" + e.getMessage());
        }

        // A limit of 3 keeps every later semicolon inside parts[2], so message text may contain
        // semicolons.
        String[] parts = e.getMessage().split(";", 3);
        switch (parts[0]) {
            case "Chat":
                ServerInfo si = ProxyServer.getInstance().getServerInfo(parts[1]);
                // Every player on the named server connected to this proxy receives it, except
                // those whose chat setting is commands only.
                for (ProxiedPlayer receiver : si.getPlayers()) {
                    if (((UserConnection) receiver).getSettings() != null && ((UserConnection) receiver).getSettings().getChatFlags() != 1) { // 1 = chat set to commands only
                        receiver.sendMessage(parts[2]);
                    }
                }
                break;
            case "ClearChat":
                si = ProxyServer.getInstance().getServerInfo(parts[1]);
                for (ProxiedPlayer receiver : si.getPlayers()) {
                    // Sends 100 newlines, built by replacing the zero chars of a new array, to
                    // push earlier chat off screen.
                    receiver.sendMessage(new String(new char[100]).replace('\0', '\n'));
                    // ClearChat uses only parts[1]; any third part is ignored.
                    receiver.sendMessage(plugin.prefix + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("chat-cleared-format")));
                }
                break;
            case "Message":
                // parts[1] must be a UUID string. The message is delivered only if that player is
                // connected to this proxy.
                ProxiedPlayer pp = ProxyServer.getInstance().getPlayer(UUID.fromString(parts[1]));
                if (pp != null) {
                    pp.sendMessage(parts[2]);
                }
                break;
        }
    }
}
