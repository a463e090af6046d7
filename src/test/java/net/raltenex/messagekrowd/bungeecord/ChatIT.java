/*
 * Integration tests for ordinary chat, each run against a fresh folder with StandIn. Each test
 * starts the proxy, types console lines such as join, chat and backend, and checks the printed
 * output once colour codes are removed. They cover default files and config warnings, routing by
 * linked group or single server, display names and format codes, mutes and silences, the caps,
 * repeat and rate checks, the censor, and tab completion.
 */
package net.raltenex.messagekrowd.bungeecord;

import static net.raltenex.messagekrowd.bungeecord.StandIn.config;
import static net.raltenex.messagekrowd.bungeecord.StandIn.uuid;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.nio.file.Files;

import org.junit.Test;

public class ChatIT {

    @Test
    public void startWritesDefaultsWarnsAndRefusesAnotherVersion() throws Exception {
        // A null config lets the plug-in write its default, and the capitalised server name
        // Survival is reported while enabling.
        StandIn proxy = new StandIn(null);
        assertThat(proxy.start("lobby", "Survival"), containsString("Found server 'Survival'"));
        // Stops the proxy before its files are compared with the default resources.
        proxy.send("end");
        assertEquals(config(), Files.readString(proxy.dir.resolve("plugins/MessageKrowd/config.yml")));
        assertEquals(Files.readString(StandIn.ROOT.resolve("src/main/resources/data.yml")), Files.readString(proxy.dir.resolve("plugins/MessageKrowd/data.yml")));

        // Renaming the default group key main to Main makes the plug-in report that chat-group at
        // start.
        proxy = new StandIn(config("  main:", "  Main:"));
        assertThat(proxy.start("lobby"), containsString("Found chat-group 'Main'"));

        // With version 1 in place of 2 the plug-in warns, chat goes to the lobby server untouched,
        // and the messagekrowd command is not registered.
        proxy = new StandIn(config("version: 2", "version: 1"));
        assertThat(proxy.start("lobby"), containsString("WRONG CONFIGURATION VERSION"));
        assertThat(proxy.send("join Alice lobby", "chat Alice hi"), containsString("[server lobby] chat Alice: hi"));
        assertThat(proxy.send("messagekrowd listtargets"), containsString("Unknown command"));
    }

    @Test
    public void chatReachesTheLinkedGroupOrTheServer() throws Exception {
        // Zero points per message keeps this test's chatting clear of the rate limit. The linked
        // list also gains ghost, a server the proxy does not have, which must never show up.
        StandIn proxy = new StandIn(config("points-per-message: 2", "points-per-message: 0", "    - survival", "    - survival\n    - ghost"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby", "login Dave lobby", "join Bob survival", "join Carol creative");

        // The triple space is expected back as one space. The line reaches Bob because lobby and
        // survival share the linked group, and each of those servers is sent a MessageKrowd Chat
        // line.
        String out = proxy.send("chat Alice hello   there");
        assertThat(out, containsString("[Alice] Alice hello there\n"));
        assertThat(out, containsString("[Bob] Alice hello there\n"));
        assertThat(out, containsString("[server lobby] MessageKrowd Chat "));
        assertThat(out, containsString("[server survival] MessageKrowd Chat "));
        assertThat(out, not(containsString("Carol")));
        assertThat(out, not(containsString("ghost")));

        // Creative is in no group, so Carol's chat keeps the <name> form and never leaves that
        // server.
        out = proxy.send("chat Carol hi");
        assertThat(out, containsString("[Carol] <Carol> hi\n"));
        assertThat(out, containsString("[server creative] MessageKrowd Chat "));
        assertThat(out, not(containsString("[Alice]")));
    }

    @Test
    public void displayAndFormatCodes() throws Exception {
        // Survival is set to use the team prefix and suffix. Alice may use all format codes, Bob
        // only a limited set, and Carol none.
        StandIn proxy = new StandIn(config("points-per-message: 2", "points-per-message: 0", "use-team-prefix-suffix: []", "use-team-prefix-suffix: [survival]"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby messagekrowd.formatcodes", "join Bob survival messagekrowd.formatcodeslimited", "join Carol creative");

        // Gives Alice and Bob a display name and a team display name, keyed by their offline
        // UUIDs.
        proxy.send("backend Alice Display " + uuid("Alice") + " Ally", "backend Alice DisplayTeam " + uuid("Alice") + " TeamAlice");
        proxy.send("backend Bob Display " + uuid("Bob") + " Bobby", "backend Bob DisplayTeam " + uuid("Bob") + " TeamBob");
        // On lobby Alice shows as Ally. Both &l and &k become formatting, which StandIn then
        // strips.
        assertThat(proxy.send("chat Alice &lbold &kmagic"), containsString("[Bob] Ally bold magic\n"));
        // On survival Bob shows as his team name; &m is allowed to him, but &l stays as typed.
        assertThat(proxy.send("chat Bob &mstrike &lbold"), containsString("[Alice] TeamBob strike &lbold\n"));
        assertThat(proxy.send("chat Carol &lplain"), containsString("[Carol] <Carol> &lplain\n"));
    }

    @Test
    public void mutedAndSilencedChatIsRefused() throws Exception {
        StandIn proxy = new StandIn(config("points-per-message: 2", "points-per-message: 0"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby", "join Bob survival", "join Carol creative", "join Dave lobby messagekrowd.silencebypass");

        // A muted player's chat reaches no one, but her commands still pass to her backend server.
        proxy.send("backend Alice Muted " + uuid("Alice") + " true");
        String out = proxy.send("chat Alice hi");
        assertThat(out, containsString("[Alice] You are muted."));
        assertThat(out, not(containsString("[Bob]")));
        assertThat(proxy.send("chat Alice /spawn"), containsString("[server lobby] chat Alice: /spawn"));
        proxy.send("backend Alice Muted " + uuid("Alice") + " false");
        assertThat(proxy.send("chat Alice hi again"), containsString("[Bob] Alice hi again"));

        // Each silence line toggles its target. While all servers are silenced, Dave's
        // messagekrowd.silencebypass lets him talk and Carol is refused.
        proxy.send("silence all");
        assertThat(proxy.send("chat Carol one"), containsString("[Carol] Chat is silenced."));
        assertThat(proxy.send("chat Dave two"), containsString("[Bob] Dave two"));
        // Lifts the global silence and silences only the main group, which holds survival but not
        // creative.
        proxy.send("silence all", "silence group main");
        assertThat(proxy.send("chat Bob three"), containsString("[Bob] Chat is silenced."));
        assertThat(proxy.send("chat Carol four"), containsString("[Carol] <Carol> four"));
        // Lifts the group silence and silences creative alone, so Bob on survival reaches Alice
        // again.
        proxy.send("silence group main", "silence server creative");
        assertThat(proxy.send("chat Carol five"), containsString("[Carol] Chat is silenced."));
        assertThat(proxy.send("chat Bob six"), containsString("[Alice] Bob six"));
    }

    @Test
    public void capsRepeatAndRateLimit() throws Exception {
        // The first empty servers list becomes lobby and survival, which leaves creative outside
        // the caps check, and limit-threshold drops from 6 to 3.
        StandIn proxy = new StandIn(config("servers: []", "servers: [lobby, survival]", "limit-threshold: 6", "limit-threshold: 3"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby", "join Bob survival", "join Carol creative");

        // An all-capitals line is refused, while Carol on creative may shout; one capitalised word
        // among lower-case ones passes.
        assertThat(proxy.send("chat Alice HELLO THERE"), containsString("[Alice] Please do not use so many capitals."));
        assertThat(proxy.send("chat Carol SHOUTING"), containsString("[Carol] <Carol> SHOUTING"));
        assertThat(proxy.send("chat Alice BOB, look"), containsString("[Bob] Alice BOB, look"));
        assertThat(proxy.send("chat Bob same line"), containsString("[Alice] Bob same line"));
        // The same line twice in a row is refused as a repeat.
        assertThat(proxy.send("chat Bob same line"), containsString("[Bob] Please do not repeat yourself."));

        // Bob's third line in quick succession trips the lowered rate limit. After waiting over
        // three seconds he may talk again.
        assertThat(proxy.send("chat Bob another line"), containsString("[Bob] You are sending messages too fast."));
        Thread.sleep(3200);
        assertThat(proxy.send("chat Bob after a while"), containsString("[Alice] Bob after a while"));
    }

    @Test
    public void censorReplacesOrBlocks() throws Exception {
        // Turns on the first enabled: false in the default config, and fills the first empty
        // servers and list pair with lobby, survival and the words darn and Heck.
        String censor = config("points-per-message: 2", "points-per-message: 0", "enabled: false", "enabled: true", "  servers: []\n  list: []", "  servers: [lobby, survival]\n  list: [darn, Heck]");
        StandIn proxy = new StandIn(censor);
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby", "join Bob survival", "join Carol creative");
        // Listed words match regardless of case, so HECK matches Heck, and each is replaced with
        // stars; creative is not censored.
        assertThat(proxy.send("chat Alice darn, what the HECK"), containsString("[Bob] Alice ****, what the ****"));
        assertThat(proxy.send("chat Carol darn"), containsString("[Carol] <Carol> darn"));

        // With block set to true, a message that holds a listed word is refused outright, while
        // clean ones pass.
        proxy = new StandIn(censor.replace("block: false", "block: true"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby", "join Bob survival");
        assertThat(proxy.send("chat Alice oh heck"), containsString("[Alice] Please mind your language."));
        assertThat(proxy.send("chat Alice darn it"), containsString("[Alice] Please mind your language."));
        assertThat(proxy.send("chat Alice fine"), containsString("[Bob] Alice fine"));
    }

    @Test
    public void tabCompletesOnlineNames() throws Exception {
        StandIn proxy = new StandIn(null);
        proxy.start("lobby");
        proxy.send("join Alice lobby", "join Bob lobby", "join Carol lobby");
        // Completion offers online names that start with the last typed word, regardless of case,
        // after /m, /r and /find and in plain chat.
        assertThat(proxy.send("tab Alice /m b"), containsString("suggestions: Bob\n"));
        assertThat(proxy.send("tab Alice /r C"), containsString("suggestions: Carol\n"));
        assertThat(proxy.send("tab Alice /find a"), containsString("suggestions: Alice\n"));
        assertThat(proxy.send("tab Alice hi al"), containsString("suggestions: Alice\n"));
        // An empty last word offers every online player, while other commands get no suggestions.
        assertThat(proxy.send("tab Alice /m "), containsString("suggestions: Alice, Bob, Carol\n"));
        assertThat(proxy.send("tab Alice /spawn a"), containsString("suggestions: \n"));
    }
}
