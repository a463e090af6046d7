/*
 * Handles /afk: with no arguments a player toggles their own AFK flag in plugin.storage, but only
 * after passing the rate-limit and mute checks. /afk list reports every online player whose flag
 * is set. The rate-limit score in plugin.rate_limit and the muted set are plugin fields, so a
 * toggle counts against the same budget as anything else that adds to that map. Player lists come
 * from RedisBungee when plugin.redisbungee is set, and otherwise from this proxy alone.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import com.imaginarycode.minecraft.redisbungee.RedisBungee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class AFKCommand extends Command {
    private final MessageKrowdPluginBungee plugin;

    public AFKCommand(MessageKrowdPluginBungee plugin) {
        // Registered as /afk, and only senders holding messagekrowd.afk can run it.
        super("afk", "messagekrowd.afk");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(ChatColor.RED + "This is a player-only command");
                return;
            }

            ProxiedPlayer pp = (ProxiedPlayer) sender;

            Configuration spam = plugin.config.getSection("spam-protection");
            int ppm = spam.getInt("rate-limit.points-per-message");
            int limit = spam.getInt("rate-limit.limit-threshold");

            if (plugin.config.getBoolean("debug")) {
                plugin.getLogger().info("sprlc" + ppm + "-" + limit);
            }

            // Each attempt adds points-per-message to the player's score before any check, so even
            // refused or muted attempts raise it. For example, with 10 points per message and a
            // threshold of 50, the sixth call here brings the score to 60 and is refused, unless
            // something else lowers the score in between.
            plugin.rate_limit.put(pp.getUniqueId(), plugin.rate_limit.get(pp.getUniqueId()) + ppm);
            // When the servers list is empty the limit applies on every server; otherwise it
            // applies only on the listed ones.
            if (plugin.rate_limit.get(pp.getUniqueId()) > limit && (spam.getStringList("servers").size() == 0 || spam.getStringList("servers").contains(pp.getServer().getInfo().getName()))) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', spam.getString("rate-limit.limit-message")));
                return;
            }

            if (plugin.muted.contains(pp.getUniqueId())) {
                pp.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getString("muted-format")));
                return;
            }

            // The new state is the inverse of the stored one, and printAFK is given that new
            // value.
            boolean afk = plugin.storage.isAFK(pp.getUniqueId());
            plugin.storage.setAFK(pp.getUniqueId(), !afk);

            plugin.printAFK(pp, !afk);
        } else if (args[0].equalsIgnoreCase("list")) {
            ArrayList<String> afkers = new ArrayList<>();
            Collection<UUID> uuids;
            // Names are resolved through the same source as the UUIDs, so the RedisBungee branch
            // covers the whole network and the other branch covers this proxy only.
            if (plugin.redisbungee) {
                uuids = RedisBungee.getApi().getPlayersOnline();
            } else {
                Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
                uuids = new ArrayList<>();
                for (ProxiedPlayer pi : players) {
                    uuids.add(pi.getUniqueId());
                }
            }
            for (UUID uuid : uuids) {
                if (plugin.storage.isAFK(uuid)) {
                    if (plugin.redisbungee) {
                        afkers.add(RedisBungee.getApi().getNameFromUuid(uuid, false));
                    } else {
                        afkers.add(ProxyServer.getInstance().getPlayer(uuid).getName());
                    }
                }
            }
            // If nobody is AFK, nothing follows the label.
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "People AFK: " + ChatColor.AQUA + String.join(", ", afkers));
        } else {
            sender.sendMessage(plugin.prefix + ChatColor.RED + "Invalid command! Please do " + ChatColor.WHITE + "/afk" + ChatColor.RED + " or " + ChatColor.WHITE + "/afk list" + ChatColor.RED + " instead.");
        }
    }
}
