/*
 * Integration tests with extra plug-in jars placed beside MessageKrowd: RedisBungee,
 * BungeeTabListPlus, EventStorageAPI and LuckPerms. Each test checks that the plug-in works
 * through the extra one. They cover chat, messages, spying, clearing and AFK over RedisBungee, an
 * AFK tab-list variable, one log entry per kind of event, and LuckPerms prefixes and suffixes.
 */
package net.raltenex.messagekrowd.bungeecord;

import static net.raltenex.messagekrowd.bungeecord.StandIn.config;
import static net.raltenex.messagekrowd.bungeecord.StandIn.uuid;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import java.nio.file.Files;

import org.junit.Test;

public class OptionalPluginsIT {

    @Test
    public void redisBungeeCarriesChatClearChatAndMessages() throws Exception {
        // The second argument names the plug-in jar added to the plugins folder.
        StandIn proxy = new StandIn(null, "redisbungee");
        assertThat(proxy.start("lobby", "survival", "creative"), containsString("RedisBungee detected"));
        proxy.send("join Alice lobby messagekrowd.clearchat messagekrowd.afk", "join Bob survival messagekrowd.socialspy", "join Carol creative");

        String out = proxy.send("chat Alice hello");
        assertThat(out, containsString("[Bob] Alice hello\n"));
        assertThat(out, not(containsString("[Carol]")));
        // With no Bobby online, bo is a unique match.
        assertThat(proxy.send("chat Carol /m bo hi"), containsString("[Bob] [Carol -> me] hi\n"));
        proxy.send("chat Bob /spy");
        assertThat(proxy.send("chat Alice /m Carol psst"), containsString("[Bob] [Spy] Alice -> Carol: psst\n"));
        assertThat(proxy.send("chat Alice /cc"), containsString("[Bob] [MessageKrowd] Chat has been cleared."));
        assertThat(proxy.send("chat Alice /afk"), containsString("[Bob] * Alice is now AFK.\n"));
        assertThat(proxy.send("afk list"), containsString("People AFK: Alice\n"));
    }

    @Test
    public void tabListShowsAfk() throws Exception {
        StandIn proxy = new StandIn(null, "bungeetablistplus");
        proxy.start("lobby");
        proxy.send("join Alice lobby messagekrowd.afk", "chat Alice /afk");
        // btlp prints each player's registered variables as name variable=value.
        assertThat(proxy.send("btlp"), containsString("Alice messagekrowd_afk=true\n"));
        proxy.send("chat Alice /afk");
        assertThat(proxy.send("btlp"), containsString("Alice messagekrowd_afk=false\n"));
    }

    @Test
    public void eventStorageLogsEachKind() throws Exception {
        StandIn proxy = new StandIn(null, "eventstorageapi");
        proxy.start("lobby", "creative");
        proxy.send("join Alice lobby messagekrowd.afk messagekrowd.clearchat", "join Bob creative");
        proxy.send("chat Alice hello", "chat Bob hi", "chat Alice /m Bob psst", "chat Alice /afk", "chat Alice /cc");

        // Each log line holds the plug-in, type, time and data map, separated by tabs; colour
        // codes are stripped before matching.
        String log = Files.readString(proxy.dir.resolve("plugins/EventStorageAPI/events.log")).replaceAll("\u00a7.", "");
        String alice = "u=" + uuid("Alice");
        assertThat(log, containsString("MessageKrowd\tchat\t"));
        // Group targets carry a g_ prefix and single servers an s_ prefix, as t=g_main and
        // t=s_creative show.
        assertThat(log, containsString("t=g_main"));
        assertThat(log, containsString("d=<Bob>"));
        assertThat(log, containsString("t=s_creative"));
        assertThat(log, containsString("MessageKrowd\tcommand\t"));
        assertThat(log, containsString("m=/m Bob psst"));
        assertThat(log, containsString("MessageKrowd\tpm\t"));
        assertThat(log, containsString("r=" + uuid("Bob")));
        assertThat(log, containsString("MessageKrowd\tafk\t"));
        assertThat(log, containsString("s=true"));
        assertThat(log, containsString("MessageKrowd\tclearchat\t"));
        assertThat(log, containsString(alice));
    }

    @Test
    public void luckPermsPrefixAndSuffixWrapTheName() throws Exception {
        // Survival uses the team prefix and suffix rather than LuckPerms.
        StandIn proxy = new StandIn(config("use-team-prefix-suffix: []", "use-team-prefix-suffix: [survival]"), "luckperms");
        Files.createDirectories(proxy.dir.resolve("plugins/LuckPerms"));
        // Written before start: Alice gets both a prefix and a suffix, Bob a prefix only.
        Files.writeString(proxy.dir.resolve("plugins/LuckPerms/config.yml"), "Alice: {prefix: '[Admin] ', suffix: ' the Great'}\nBob: {prefix: '[Mod] '}\n");
        proxy.start("lobby", "survival");
        proxy.send("join Alice lobby", "join Bob survival");
        // On lobby Alice's name is wrapped in her prefix and suffix.
        assertThat(proxy.send("chat Alice hi"), containsString("[Bob] [Admin] Alice the Great hi\n"));
        // On survival Bob's LuckPerms prefix is not used, and no team name was set for him.
        assertThat(proxy.send("chat Bob hey"), containsString("[Alice] Bob hey\n"));
    }
}
