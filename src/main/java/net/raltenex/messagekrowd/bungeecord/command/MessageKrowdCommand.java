/*
 * Registers the messagekrowd command behind the messagekrowd.silence permission. Its only
 * subcommand lists the targets /silence accepts: all, the group names under linked-servers in the
 * config, and the proxy's server names. Any other arguments get a usage line.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

/**
 * "/messagekrowd listtargets" lists what /silence takes: all, the chat groups under linked-servers and the proxy's
 * servers.
 */
public class MessageKrowdCommand extends Command {

    private final MessageKrowdPluginBungee plugin;

    public MessageKrowdCommand(MessageKrowdPluginBungee plugin) {
        super("messagekrowd", "messagekrowd.silence");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The subcommand needs exactly one argument, matched regardless of case; no arguments or
        // extra ones fall through to the usage line.
        if (args.length == 1 && args[0].equalsIgnoreCase("listtargets")) {
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "/silence " + ChatColor.GRAY + "all");
            // Group names are the keys of the linked-servers section, for example main with the
            // default config.
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "/silence group " + ChatColor.GRAY + String.join(", ", plugin.config.getSection("linked-servers").getKeys()));
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "/silence server " + ChatColor.GRAY + String.join(", ", plugin.getProxy().getServers().keySet()));
            return;
        }
        sender.sendMessage(plugin.prefix + ChatColor.RED + "Usage: /messagekrowd listtargets");
    }
}
