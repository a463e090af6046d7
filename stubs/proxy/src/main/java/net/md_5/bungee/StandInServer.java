// Stand-in for a backend server behind the BungeeCord proxy, and for a player's connection to it: it prints each
// plugin message it is sent.
package net.md_5.bungee;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Prints "[server NAME] CHANNEL FIELD..." for each plugin message, its fields read back with readUTF.
 */
public class StandInServer implements ServerInfo, Server {

    private final String name;

    public StandInServer(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SocketAddress getSocketAddress() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        Collection<ProxiedPlayer> players = new ArrayList<>();
        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if (player.getServer().getInfo() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public String getMotd() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public String getPermission() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        return true;
    }

    @Override
    public void sendData(String channel, byte[] data) {
        sendData(channel, data, true);
    }

    @Override
    public boolean sendData(String channel, byte[] data, boolean queue) {
        // Prints the message instead of delivering it to a backend, and always reports it as sent,
        // whether queued or not.
        StringBuilder line = new StringBuilder("[server " + name + "] " + channel);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (in.available() > 0) {
                line.append(' ').append(in.readUTF());
            }
        } catch (IOException ex) {
            line.append(" (not writeUTF fields)");
        }
        StandInProxy.OUT.println(line);
        return true;
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        // Pinging throws in this stub, unlike BungeeCord, which asks the backend for its status.
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getInfo() {
        return this;
    }

    @Override
    public void disconnect(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(BaseComponent reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
