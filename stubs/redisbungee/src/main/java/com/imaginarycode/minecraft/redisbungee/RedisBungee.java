// Stand-in for the RedisBungee plug-in and its API, for a network of this one proxy: a published message reaches
// every proxy of the network, this one included, and the player lists are this proxy's.
package com.imaginarycode.minecraft.redisbungee;

import com.imaginarycode.minecraft.redisbungee.events.PubSubMessageEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public class RedisBungee extends Plugin {

    private static RedisBungee api;
    private final Set<String> channels = new HashSet<>();

    @Override
    public void onEnable() {
        api = this;
    }

    public static RedisBungee getApi() {
        return api;
    }

    public void registerPubSubChannels(String... names) {
        channels.addAll(Arrays.asList(names));
    }

    /**
     * Fires PubSubMessageEvent through the proxy's PluginManager when the channel is registered.
     */
    public void sendChannelMessage(String channel, String message) {
        if (channels.contains(channel)) {
            getProxy().getPluginManager().callEvent(new PubSubMessageEvent(channel, message));
        }
    }

    public Set<UUID> getPlayersOnline() {
        Set<UUID> uuids = new HashSet<>();
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            uuids.add(player.getUniqueId());
        }
        return uuids;
    }

    public Set<String> getHumanPlayersOnline() {
        Set<String> names = new HashSet<>();
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    public String getNameFromUuid(UUID uuid, boolean expensiveLookup) {
        ProxiedPlayer player = getProxy().getPlayer(uuid);
        return player == null ? null : player.getName();
    }

    public UUID getUuidFromName(String name, boolean expensiveLookup) {
        ProxiedPlayer player = getProxy().getPlayer(name);
        return player == null ? null : player.getUniqueId();
    }

    public boolean isPlayerOnline(UUID uuid) {
        return getProxy().getPlayer(uuid) != null;
    }
}
