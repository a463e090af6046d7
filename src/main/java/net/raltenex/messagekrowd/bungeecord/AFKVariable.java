/*
 * Exposes each player's AFK flag to BungeeTabListPlus as the tab-list variable messagekrowd_afk,
 * whose value is the text "true" or "false" read from the plugin's storage. register creates one
 * instance bound to the plugin and hands it to the tab-list API.
 */
package net.raltenex.messagekrowd.bungeecord;

import codecrafter47.bungeetablistplus.api.bungee.BungeeTabListPlusAPI;
import codecrafter47.bungeetablistplus.api.bungee.Variable;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class AFKVariable extends Variable {
    private final MessageKrowdPluginBungee plugin;

    public AFKVariable(MessageKrowdPluginBungee plugin) {
        super("messagekrowd_afk");
        this.plugin = plugin;
    }

    /**
     * Registration lives here, so that MessageKrowdPluginBungee links without BungeeTabListPlus.
     */
    static void register(MessageKrowdPluginBungee plugin) {
        BungeeTabListPlusAPI.registerVariable(plugin, new AFKVariable(plugin));
    }

    @Override
    public String getReplacement(ProxiedPlayer pp) {
        return Boolean.toString(plugin.storage.isAFK(pp.getUniqueId()));
    }

}
