/*
 * Toggles chat muting at three scopes (every server, a configured chat group, or one proxy server)
 * by reading the current flag from the plugin's storage and writing back its inverse. Each scope
 * maps to a string key with its own prefix ("a_all", "g_" plus group name, "s_" plus server name),
 * so all three share one silence store. Any other argument shape prints the usage lines.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class SilenceCommand extends Command {

    private final MessageKrowdPluginBungee plugin;

    public SilenceCommand(MessageKrowdPluginBungee plugin) {
        super("silence", "messagekrowd.silence");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Accepts "all" alone or any two arguments. With two arguments, a first word of "all"
        // still takes the all branch below and the second word is ignored.
        if ((args.length == 1 && args[0].equalsIgnoreCase("all")) || args.length == 2) {
            String selector = args[0].toLowerCase();
            if (selector.equals("all")) {
                // Toggle example: if "a_all" is not stored, isSilence is false, so status becomes
                // true, the key is added and the message reads "now muted". Running it again
                // removes the key and prints "now unmuted".
                boolean status = !plugin.storage.isSilence("a_all");
                plugin.storage.setSilence("a_all", status);
                sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "ALL servers are now " + (status ? "" : "un") + "muted.");
                return;
            }
            // Groups and servers match in any case; the key is stored under the name as registered,
            // which is the name chat looks up.
            String target = args[1].toLowerCase();
            if (selector.equals("group")) {
                // Groups are the keys of the linked-servers section, and the key is built from the
                // config spelling, so "/silence group SURVIVAL" against a key "survival" toggles
                // "g_survival".
                Configuration chatgroups = plugin.config.getSection("linked-servers");
                for (String groupname : chatgroups.getKeys()) {
                    if (target.equalsIgnoreCase(groupname)) {
                        boolean status = !plugin.storage.isSilence("g_" + groupname);
                        plugin.storage.setSilence("g_" + groupname, status);
                        sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "All servers in the " + ChatColor.GRAY + target + ChatColor.DARK_AQUA + " chat group are now " + (status ? "" : "un") + "muted.");
                        return;
                    }
                }
            }
            if (selector.equals("server")) {
                // Server names come from the proxy's registered servers, and the message echoes
                // that registered spelling rather than the typed one.
                for (String server : plugin.getProxy().getServers().keySet()) {
                    if (target.equalsIgnoreCase(server)) {
                        boolean status = !plugin.storage.isSilence("s_" + server);
                        plugin.storage.setSilence("s_" + server, status);
                        sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "The server " + ChatColor.GRAY + server + ChatColor.DARK_AQUA + " is now " + (status ? "" : "un") + "muted.");
                        return;
                    }
                }
            }
            // Reached when the selector is neither group nor server, or when no name matched.
            sender.sendMessage(plugin.prefix + ChatColor.RED + "Target not found! Do " + ChatColor.DARK_AQUA + "/messagekrowd listtargets" + ChatColor.RED + " to list possible targets.");
            return;
        }
        sender.sendMessage(plugin.prefix + ChatColor.RED + "Usage: /silence all");
        sender.sendMessage(plugin.prefix + ChatColor.RED + "Usage: /silence server <server>");
        sender.sendMessage(plugin.prefix + ChatColor.RED + "Usage: /silence group <chatgroup>");
    }
}
