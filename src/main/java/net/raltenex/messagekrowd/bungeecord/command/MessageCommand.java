/*
 * Sends a private message from a player to another online player found by name, either across the
 * network through RedisBungee or on this proxy. execute resolves the target, cleans and formats
 * the text, and updates the reply pairing in plugin.storage that /reply reads. It then optionally
 * logs the message to EventStorageAPI, delivers it, and copies it to each social-spy player other
 * than the two parties. It shares plugin.muted, plugin.double_msg_pm and plugin.storage with the
 * reply command, so a repeated text blocked here is also blocked when sent again through /reply to
 * the same player.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.raltenex.eventstorageapi.api.EventEntry;
import net.raltenex.eventstorageapi.api.EventStorageAPI;
import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class MessageCommand extends Command {
    private final MessageKrowdPluginBungee plugin;

    public MessageCommand(MessageKrowdPluginBungee plugin) {
        // No permission node is given, so any sender may run it; m, msg, w, whisper and tell are
        // aliases.
        super("message", null, "m", "msg", "w", "whisper", "tell");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Please use: /m <player> <message>");
            return;
        }

        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command");
            return;
        }

        ProxiedPlayer pp = (ProxiedPlayer) sender;

        if (plugin.muted.contains(pp.getUniqueId())) {
            pp.sendMessage(plugin.prefix + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("muted-format")));
            return;
        }

        Collection<String> usernames;
        if (plugin.redisbungee) {
            usernames = RedisBungee.getApi().getHumanPlayersOnline();
        } else {
            Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
            usernames = new ArrayList<>();
            for (ProxiedPlayer pi : players) {
                usernames.add(pi.getName());
            }
        }

        UUID receiver = null;
        // The first pass looks for a case-insensitive exact name match and stops at the first hit.
        for (String username : usernames) {
            if (!username.equalsIgnoreCase(args[0])) continue;
            if (plugin.redisbungee) {
                receiver = RedisBungee.getApi().getUuidFromName(username, false);
            } else {
                receiver = ProxyServer.getInstance().getPlayer(username).getUniqueId();
            }
            break;
        }

        //searches for player incase the player could not be found by exact search
        if (receiver == null) {
            List<UUID> possibilities = new ArrayList<>();
            // The second pass keeps every name that starts with the typed text, ignoring case. For
            // example, with Steve and Stella online, ste finds two and gives an error, stev finds
            // Steve, and no match falls through to not-found.
            for (String username : usernames) {
                if (username.toLowerCase().startsWith(args[0].toLowerCase())) {
                    if (plugin.redisbungee) {
                        possibilities.add(RedisBungee.getApi().getUuidFromName(username, false));
                    } else {
                        possibilities.add(ProxyServer.getInstance().getPlayer(username).getUniqueId());
                    }
                }
            }

            if (possibilities.size() == 1) {
                receiver = possibilities.get(0);
            } else if (possibilities.size() > 1) {
                sender.sendMessage(ChatColor.RED + "Error: Found multiple possibilities for player '" + args[0] + "'.");
                return;
            }
        }

        if (receiver == null) {
            sender.sendMessage(ChatColor.RED + "Error: Player " + args[0] + " not found");
            return;
        }

        String receiverName;
        if (plugin.redisbungee) {
            receiverName = RedisBungee.getApi().getNameFromUuid(receiver, false);
        } else {
            receiverName = ProxyServer.getInstance().getPlayer(receiver).getName();
        }

        String[] messageArray = Arrays.copyOfRange(args, 1, args.length);
        // The words after the target are joined and runs of whitespace are collapsed to one space,
        // so "a b" and "a   b" count as the same text in the duplicate check.
        String message = String.join(" ", messageArray).replaceAll("\\s+"," ").trim();

        Configuration spam = plugin.config.getSection("spam-protection");
        if (spam.getBoolean("stop-double-message-chat")) {
            String oldMessage = plugin.double_msg_pm.get(pp.getUniqueId());
            // The stored value is the receiver UUID plus the text, written before the comparison.
            // So the same text to a different player is allowed, and only a repeat to the same
            // receiver is refused.
            plugin.double_msg_pm.put(pp.getUniqueId(), receiver.toString() + message);
            if (oldMessage != null && oldMessage.equals(receiver.toString() + message)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("double-message")));
                return;
            }
        }

        if (sender.hasPermission("messagekrowd.formatcodes")) {
            // Holders get every & code turned into formatting, and then the magic code is removed
            // from the result.
            message = ChatColor.translateAlternateColorCodes('&', message).replaceAll(ChatColor.MAGIC+"","");
        }

        // This limited set turns only &m, &n, &o and &r into formatting; the full-format step
        // above may already have consumed them.
        if (pp.hasPermission("messagekrowd.formatcodeslimited")) {
            message = message.replaceAll("&m",""+ChatColor.STRIKETHROUGH);
            message = message.replaceAll("&n",""+ChatColor.UNDERLINE);
            message = message.replaceAll("&o",""+ChatColor.ITALIC);
            message = message.replaceAll("&r",""+ChatColor.RESET);
        }

        // Both directions are set so that each party's /reply goes to the other.
        plugin.storage.setReplyTo(pp.getUniqueId(), receiver);
        plugin.storage.setReplyTo(receiver, pp.getUniqueId());

        if (plugin.eventstorageapi) {
            Map<String, String> data = new HashMap<>();
            data.put("s", pp.getUniqueId().toString());
            data.put("r", receiver.toString());
            data.put("m", message);

            EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "pm", data));
        }

        // Messaging yourself shows a single line with me for both names and delivers nothing else.
        if (pp.getUniqueId().toString().equals(receiver.toString())) {
            // Only the configured template goes through color translation. {message} is filled in
            // afterwards, so the player's own & codes stay literal unless a permission step above
            // turned them into formatting.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", "me").replace("{target}", "me")).replace("{message}", message));
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", "me").replace("{target}", receiverName)).replace("{message}", message));
            if (plugin.redisbungee) {
                // Over RedisBungee, delivery is a channel message of the form
                // Message;<uuid>;<text>, sent for whichever proxy holds the receiver.
                RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Message;" + receiver.toString() + ";" + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", pp.getName()).replace("{target}", "me")).replace("{message}", message));
            } else {
                ProxyServer.getInstance().getPlayer(receiver).sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", pp.getName()).replace("{target}", "me")).replace("{message}", message));
            }
        }

        // The AFK notice goes to the sender after the message is delivered, not instead of it.
        if (plugin.storage.isAFK(receiver)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("afk-pm-format")));
        }

        Collection<UUID> spyuuids;

        if (plugin.redisbungee) {
            spyuuids = RedisBungee.getApi().getPlayersOnline();
        } else {
            Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
            spyuuids = new ArrayList<>();
            for (ProxiedPlayer pi : players) {
                spyuuids.add(pi.getUniqueId());
            }
        }
        for (UUID spyuuid : spyuuids) {
            // Spies get a copy unless they are the sender or the receiver of the message.
            if (!pp.getUniqueId().equals(spyuuid) && !receiver.equals(spyuuid) && plugin.storage.isSocialSpy(spyuuid)) {
                if (plugin.redisbungee) {
                    // The online set can change between listing and sending, so each spy is
                    // checked again.
                    if (!RedisBungee.getApi().isPlayerOnline(spyuuid)) {
                        continue;
                    }
                    RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Message;" + spyuuid.toString() + ";" + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("socialspy-format").replace("{sender}", pp.getName()).replace("{target}", receiverName)).replace("{message}", message));
                } else {
                    ProxiedPlayer mod = ProxyServer.getInstance().getPlayer(spyuuid);
                    if (mod == null) {
                        continue;
                    }
                    mod.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("socialspy-format").replace("{sender}", pp.getName()).replace("{target}", receiverName)).replace("{message}", message));
                }
            }
        }
    }
}
