// Stand-in for a player's connection to a backend server through the BungeeCord proxy.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;

public class ServerConnection implements Server {

    private final ServerInfo info;

    public ServerConnection(ServerInfo info) {
        this.info = info;
    }

    @Override
    public ServerInfo getInfo() {
        return info;
    }

    @Override
    public void sendData(String channel, byte[] data) {
        info.sendData(channel, data);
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
