/*
 * Lets a player switch social spy on or off for themselves through "socialspy", its alias "spy",
 * and the permission "messagekrowd.socialspy". The current state is read from storage by the
 * player's UUID, and the opposite value is written back with a coloured confirmation.
 */
package net.raltenex.messagekrowd.bungeecord.command;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class SocialSpyCommand extends Command {

    private final MessageKrowdPluginBungee plugin;

    public SocialSpyCommand(MessageKrowdPluginBungee plugin) {
        super("socialspy", "messagekrowd.socialspy", "spy");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Storage is keyed by player UUID, so the console and other non-player senders are turned
        // away here.
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(plugin.prefix + ChatColor.RED + "This is a player-only command");
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) sender;

        if (plugin.storage.isSocialSpy(player.getUniqueId())) {
            // turn socialspy off
            plugin.storage.setSocialSpy(player.getUniqueId(), false);
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "Turned socialspy " + ChatColor.RED + "off");
        } else {
            // turn socialspy on
            plugin.storage.setSocialSpy(player.getUniqueId(), true);
            sender.sendMessage(plugin.prefix + ChatColor.DARK_AQUA + "Turned socialspy " + ChatColor.GREEN + "on");
        }
    }
}
