// Stand-in for EventStorageAPI's log entry: the plug-in, the type, the time in milliseconds and the data.
package net.raltenex.eventstorageapi.api;

import java.util.Map;

public class EventEntry {

    private final String plugin;
    private final String type;
    private final long time;
    private final Map<String, String> data;

    public EventEntry(String plugin, String type, Map<String, String> data) {
        this(plugin, type, System.currentTimeMillis(), data);
    }

    public EventEntry(String plugin, String type, long time, Map<String, String> data) {
        this.plugin = plugin;
        this.type = type;
        this.time = time;
        this.data = data;
    }

    @Override
    public String toString() {
        return plugin + "\t" + type + "\t" + time + "\t" + data;
    }
}
