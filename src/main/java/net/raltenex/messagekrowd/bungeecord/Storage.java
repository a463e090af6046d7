package net.raltenex.messagekrowd.bungeecord;

import java.util.UUID;

/**
 * Per-player state backend. onEnable picks MongoDB or YAML. Silence is keyed by target: "a_all",
 * "g_<group>" or "s_<server>".
 */
public interface Storage {

    public void close();

    public void setReplyTo(UUID player, UUID replyTo);

    public UUID getReplyTo(UUID player);

    public void setSocialSpy(UUID player, boolean enabled);

    public boolean isSocialSpy(UUID player);

    public void setAFK(UUID player, boolean afk);

    public boolean isAFK(UUID player);

    public void setSilence(String target, boolean silenced);

    public boolean isSilence(String target);
}
