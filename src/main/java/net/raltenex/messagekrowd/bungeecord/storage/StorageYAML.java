/*
 * Implements the plugin's storage with a YAML file for social spy and plain in-memory collections
 * for reply targets, AFK and silence. data.yml in the plugin folder is seeded from the bundled
 * resource on first run, loaded once, edited in memory and written back only by close, so spy
 * changes are lost if close is skipped. The other three kinds of state never reach the file and
 * start empty each time.
 */
package net.raltenex.messagekrowd.bungeecord.storage;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.raltenex.messagekrowd.bungeecord.Storage;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class StorageYAML implements Storage {

    private final MessageKrowdPluginBungee plugin;
    private final Configuration data;
    /**
     * Maps a sender to the last receiver set for them. put replaces any earlier entry, and get
     * returns null for an unknown sender.
     */
    private final LinkedHashMap<UUID, UUID> replyto = new LinkedHashMap<>();
    private final ArrayList<UUID> afk = new ArrayList<>();
    private final ArrayList<String> silence = new ArrayList<>();

    public StorageYAML(MessageKrowdPluginBungee plugin) {
        this.plugin = plugin;

        File dataFile = new File(plugin.getDataFolder(), "data.yml");
        createDataFile(dataFile);
        try {
            this.data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(dataFile);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to read config and data file", ex);
        }
    }

    /**
     * An existing file is left untouched, so its contents survive restarts and the bundled copy
     * serves only as a first-run default.
     */
    private void createDataFile(File dataFile) {
        if (dataFile.exists()) {
            return;
        }

        try {
            dataFile.createNewFile();
            try (InputStream is = plugin.getResourceAsStream("data.yml");
                    OutputStream os = new FileOutputStream(dataFile)) {
                ByteStreams.copy(is, os);
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to create data file", e);
        }
    }

    @Override
    public void close() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.data, new File(plugin.getDataFolder(), "data.yml"));
        } catch (IOException ex) {
            throw new RuntimeException("Unable to save data file", ex);
        }
    }

    @Override
    public void setReplyTo(UUID sender, UUID receiver) {
        replyto.put(sender, receiver);
    }

    @Override
    public UUID getReplyTo(UUID sender) {
        return replyto.get(sender);
    }

    @Override
    public void setSocialSpy(UUID spy, boolean status) {
        // The list is read, changed and set back under the same key. Enabling twice appends the
        // UUID twice, and remove drops only the first copy.
        List<String> list = data.getStringList("socialspy");
        if (status) {
            list.add(spy.toString());
            data.set("socialspy", list);
        } else {
            list.remove(spy.toString());
            data.set("socialspy", list);
        }
    }

    @Override
    public boolean isSocialSpy(UUID spy) {
        return data.getStringList("socialspy").contains(spy.toString());
    }

    @Override
    public void setAFK(UUID player, boolean status) {
        if (status) {
            // Counting works as for social spy: contains stays true while any copy remains.
            afk.add(player);
        } else {
            afk.remove(player);
        }
    }

    @Override
    public boolean isAFK(UUID player) {
        return afk.contains(player);
    }

    @Override
    public void setSilence(String target, boolean status) {
        if (status) {
            silence.add(target);
        } else {
            silence.remove(target);
        }
    }

    @Override
    public boolean isSilence(String target) {
        return silence.contains(target);
    }
}
