// Stand-in for BungeeCord's player connection (net.md_5.bungee.UserConnection): a player typed in at the stand-in
// proxy, printing "[NAME] text" for each message it is sent.
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Offline-mode UUID from "OfflinePlayer:" + name; the client settings are those of a client that shows all chat, or
 * null while the client has not sent them.
 */
public class UserConnection extends StandInSender implements ProxiedPlayer {

    private final UUID uuid;
    private final Server server;
    private final ClientSettings settings;
    private String displayName;

    public UserConnection(String name, StandInServer server, ClientSettings settings, Collection<String> permissions) {
        super(name, permissions);
        this.settings = settings;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.server = server;
        this.displayName = name;
    }

    public ClientSettings getSettings() {
        return settings;
    }

    @Override
    public void sendMessage(String message) {
        StandInProxy.OUT.println("[" + getName() + "] " + message);
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent... message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent... message) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent message) {
        sendMessage(message);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public void connect(ServerInfo target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect(ServerConnectRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public int getPing() {
        // The ping is fixed at 0 in this stub, not the measured round trip.
        return 0;
    }

    @Override
    public void sendData(String channel, byte[] data) {
        // Sending plugin data to the client throws in this stub, as do chat, connect and
        // disconnect, all of which BungeeCord carries out.
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingConnection getPendingConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void chat(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getReconnectServer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectServer(ServerInfo server) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUUID() {
        return uuid.toString().replace("-", "");
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Locale getLocale() {
        // The locale is always US English here, where BungeeCord takes it from the client's
        // settings.
        return Locale.US;
    }

    @Override
    public byte getViewDistance() {
        return settings.getViewDistance();
    }

    @Override
    public ChatMode getChatMode() {
        return ChatMode.values()[settings.getChatFlags()];
    }

    @Override
    public boolean hasChatColors() {
        // Chat colours are always on and the main hand is always right here, whatever the client's
        // settings say.
        return true;
    }

    @Override
    public SkinConfiguration getSkinParts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MainHand getMainHand() {
        return MainHand.RIGHT;
    }

    @Override
    public void setTabHeader(BaseComponent header, BaseComponent footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetTabHeader() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendTitle(Title title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isForgeUser() {
        return false;
    }

    @Override
    public Map<String, String> getModList() {
        return Collections.emptyMap();
    }

    @Override
    public Scoreboard getScoreboard() {
        throw new UnsupportedOperationException();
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
        // The player counts as connected in this stub even after they have quit.
        return true;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
