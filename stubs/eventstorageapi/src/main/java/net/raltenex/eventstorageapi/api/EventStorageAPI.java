// Stand-in for the EventStorageAPI plug-in: its storage writes each entry as one line (plug-in, type, time, data,
// separated by tabs) to events.log in its data folder.
package net.raltenex.eventstorageapi.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.plugin.Plugin;

public class EventStorageAPI extends Plugin {

    private static EventStorageAPI storage;

    @Override
    public void onEnable() {
        getDataFolder().mkdirs();
        storage = this;
    }

    public static EventStorageAPI getStorage() {
        return storage;
    }

    public void addEntry(EventEntry entry) {
        try (Writer out = new FileWriter(new File(getDataFolder(), "events.log"), StandardCharsets.UTF_8, true)) {
            out.write(entry + "\n");
        } catch (IOException ex) {
            throw new RuntimeException("Unable to store event", ex);
        }
    }
}
