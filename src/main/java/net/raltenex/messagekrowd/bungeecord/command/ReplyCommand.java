/*
 * Answers the player stored as the sender's reply target in plugin.storage, which the message
 * command sets for both parties. After the mute, target and online checks, it follows the same
 * path as a private message: whitespace cleanup, the duplicate check in plugin.double_msg_pm,
 * permission-based formatting, reply pairing, event logging, delivery and social-spy copies. Every
 * argument is part of the text, since the target comes from storage rather than from the command
 * line.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

public class ReplyCommand extends Command {
    private final MessageKrowdPluginBungee plugin;

    public ReplyCommand(MessageKrowdPluginBungee plugin) {
        // No permission node is given, so any sender may use /reply or /r.
        super("reply", null, "r");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.RED + "Please use: /r <message>");
            return;
        }

        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command");
            return;
        }

        ProxiedPlayer pp = (ProxiedPlayer) sender;

        if (plugin.muted.contains(pp.getUniqueId())) {
            pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("muted-format")));
            return;
        }

        if (plugin.muted.contains(pp.getUniqueId())) {
            pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("muted-format")));
            return;
        }

        // With no stored target, nothing is sent.
        if (plugin.storage.getReplyTo(pp.getUniqueId()) == null) {
            pp.sendMessage(ChatColor.RED + "Error: You don't have anyone to reply to");
            return;
        }

        UUID receiver = plugin.storage.getReplyTo(pp.getUniqueId());

        // The online check covers the whole network with RedisBungee and this proxy alone
        // otherwise. A stored target who has left is refused here, before any text is processed.
        if (plugin.redisbungee ? !RedisBungee.getApi().isPlayerOnline(receiver) : ProxyServer.getInstance().getPlayer(receiver) == null) {
            sender.sendMessage(ChatColor.RED + "Error: That player is not online");
            return;
        }

        String receiverName;
        if (plugin.redisbungee) {
            receiverName = RedisBungee.getApi().getNameFromUuid(receiver, false);
        } else {
            receiverName = ProxyServer.getInstance().getPlayer(receiver).getName();
        }

        // All arguments form the text, with whitespace runs collapsed; for example, "/r  hi
        // there" becomes "hi there".
        String message = String.join(" ", args).replaceAll("\\s+"," ").trim();

        Configuration spam = plugin.config.getSection("spam-protection");
        if (spam.getBoolean("stop-double-message-chat")) {
            String oldMessage = plugin.double_msg_pm.get(pp.getUniqueId());
            // The key is the receiver UUID plus the text, in the same map /message writes, so
            // replying with exactly what was last sent to this player is refused.
            plugin.double_msg_pm.put(pp.getUniqueId(), receiver.toString() + message);
            if (oldMessage != null && oldMessage.equals(receiver.toString() + message)) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("double-message")));
                return;
            }
        }

        if (sender.hasPermission("messagekrowd.formatcodes")) {
            // Full & formatting is translated, and then the magic code is stripped.
            message = ChatColor.translateAlternateColorCodes('&', message).replaceAll(ChatColor.MAGIC+"","");
        }

        if (pp.hasPermission("messagekrowd.formatcodeslimited")) {
            // For the limited permission, only the strikethrough, underline, italic and reset
            // codes are turned into formatting.
            message = message.replaceAll("&m",""+ChatColor.STRIKETHROUGH);
            message = message.replaceAll("&n",""+ChatColor.UNDERLINE);
            message = message.replaceAll("&o",""+ChatColor.ITALIC);
            message = message.replaceAll("&r",""+ChatColor.RESET);
        }

        // The receiver's /reply now points back to the sender.
        plugin.storage.setReplyTo(receiver, pp.getUniqueId());
        // The sender's target already equals receiver, since receiver was read from it; this write
        // happens only without RedisBungee.
        if (!plugin.redisbungee) {
            plugin.storage.setReplyTo(pp.getUniqueId(), receiver);
        }

        if (plugin.eventstorageapi) {
            Map<String, String> data = new HashMap<>();
            data.put("s", pp.getUniqueId().toString());
            data.put("r", receiver.toString());
            data.put("m", message);

            EventStorageAPI.getStorage().addEntry(new EventEntry(plugin.getDescription().getName(), "pm", data));
        }

        if (pp.getUniqueId().toString().equals(receiver.toString())) {
            // Replying to yourself shows one line with me for both names.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", "me").replace("{target}", "me")).replace("{message}", message));
        } else {
            // {message} is substituted after color translation, so that translation does not color
            // the player's raw & codes.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", "me").replace("{target}", receiverName)).replace("{message}", message));
            if (plugin.redisbungee) {
                // Delivery over RedisBungee is published as Message;<uuid>;<text> on the
                // MessageKrowd channel.
                RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Message;" + receiver.toString() + ";" + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", pp.getName()).replace("{target}", "me")).replace("{message}", message));
            } else {
                ProxyServer.getInstance().getPlayer(receiver).sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("message-format").replace("{sender}", pp.getName()).replace("{target}", "me")).replace("{message}", message));
            }
        }

        // The sender is told the receiver is AFK after the message has gone out.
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
            // Social spies other than the two parties receive a copy in socialspy-format.
            if (!pp.getUniqueId().equals(spyuuid) && !receiver.equals(spyuuid) && plugin.storage.isSocialSpy(spyuuid)) {
                if (plugin.redisbungee) {
                    // A spy listed as online may have left since, so this is checked again before
                    // publishing.
                    if (!RedisBungee.getApi().isPlayerOnline(spyuuid)) {
                        continue;
                    }
                    RedisBungee.getApi().sendChannelMessage("MessageKrowd", "Message;" + spyuuid.toString() + ";" + ChatColor.translateAlternateColorCodes('&', plugin.config.getString("socialspy-format").replace("{sender}", pp.getName()).replace("{target}", receiverName)).replace("{message}", message));
                } else {
                    ProxiedPlayer mod = ProxyServer.getInstance().getPlayer(spyuuid);
                    if(mod == null) {
                        continue;
                    }
                    mod.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("socialspy-format").replace("{sender}", pp.getName()).replace("{target}", receiverName)).replace("{message}", message));
                }
            }
        }
    }
}
