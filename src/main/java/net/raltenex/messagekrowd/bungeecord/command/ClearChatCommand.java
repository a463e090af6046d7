/*
 * Clears chat for the sender's server, or for the whole linked-server group that server belongs
 * to, and first records the action through EventStorageAPI when that is enabled. execute picks the
 * target servers and handleClearChat clears each one. logClearChat writes one event per command,
 * not one per server. With RedisBungee the clear is only published on the MessageKrowd channel;
 * without it, the local players are flooded with blank lines here.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltenex.eventstorageapi.api.EventEntry;
import net.raltenex.eventstorageapi.api.EventStorageAPI;
import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class ClearChatCommand extends Command {
    private final MessageKrowdPluginBungee plugin;

    public ClearChatCommand(MessageKrowdPluginBungee plugin) {
        // Registered as /clearchat with the alias /cc, and guarded by messagekrowd.clearchat.
        super("clearchat", "messagekrowd.clearchat", "cc");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command");
            return;
        }
        ProxiedPlayer pp = (ProxiedPlayer) sender;

        Configuration chatgroups = plugin.config.getSection("linked-servers");
        // Only the first group, in key order, that lists the sender's server is used. The early
        // return keeps the sender's own server from being cleared a second time below.
        for (String groupname : chatgroups.getKeys()) {
            List<String> servers;

            if ((servers = chatgroups.getStringList(groupname)).contains(pp.getServer().getInfo().getName())) {
                logClearChat(pp, "g_" + groupname);
                for (String server : servers) {
                    // Group entries that name no server known to this proxy are skipped.
                    ServerInfo si = ProxyServer.getInstance().getServerInfo(server);
                    if (si == null) {
                        continue;
                    }
                    handleClearChat(pp, si);
                }

                return;
            }
        }
        // A server that belongs to no group is logged with an s_ prefix and cleared on its own.
        logClearChat(pp, "s_" + pp.getServer().getInfo().getName());
        handleClearChat(pp, pp.getServer().getInfo());
    }

    private void handleClearChat(ProxiedPlayer pp, ServerInfo si) {
        if (plugin.redisbungee) {
            RedisBungee.getApi().sendChannelMessage("MessageKrowd", "ClearChat;" + si.getName());
        } else {
            for (ProxiedPlayer receiver : si.getPlayers()) {
                // Players whose chat flag is 1, or whose client has not sent its settings, are
                // skipped.
                if (((UserConnection) receiver).getSettings() != null && ((UserConnection) receiver).getSettings().getChatFlags() != 1) {
                    // A string of 100 NUL chars becomes 100 newlines, which pushes earlier chat
                    // lines out of view.
                    receiver.sendMessage(new String(new char[100]).replace('\0', '\n'));
                    // Each cleared player is told, as RedisListener does for ClearChat.
                    receiver.sendMessage(plugin.prefix + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("chat-cleared-format")));
                }
            }
        }
    }

    private void logClearChat(ProxiedPlayer pp, String target) {
        if (plugin.eventstorageapi) {
            Map<String, String> data = new HashMap<>();
            // The event data holds the sender's UUID under u and the g_ or s_ target under t.
            data.put("u", pp.getUniqueId().toString());
            data.put("t", target);

            EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "clearchat", data));
        }
    }
}
