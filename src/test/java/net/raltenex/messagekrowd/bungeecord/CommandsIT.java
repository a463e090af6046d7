/*
 * Integration tests for the plug-in's commands, each driving a proxy started through StandIn with
 * typed console lines and checking the replies. They cover private messages and their aliases,
 * replies, social spy kept over a restart of the same folder, AFK toggling and timing out, silence
 * targets, clearing chat, and listing silence targets.
 */
package net.raltenex.messagekrowd.bungeecord;

import static net.raltenex.messagekrowd.bungeecord.StandIn.config;
import static net.raltenex.messagekrowd.bungeecord.StandIn.uuid;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.Test;

public class CommandsIT {

    /**
     * The default points-per-message line, which tests replace with 0 so their bursts of commands
     * are not refused as too fast.
     */
    static final String RATE = "points-per-message: 2";

    @Test
    public void messageFindsTheReceiverAndCopiesToSpies() throws Exception {
        StandIn proxy = new StandIn(config(RATE, "points-per-message: 0"));
        proxy.start("lobby", "survival", "creative");
        // Bob and Carol may spy and Bob may go AFK; Bob and Bobby share the prefix bo.
        proxy.send("join Alice lobby", "join Bob survival messagekrowd.socialspy messagekrowd.afk", "join Bobby creative", "join Carol creative messagekrowd.socialspy");

        // The aliases /m, /msg, /tell, /w and /whisper are all tried. A missing message gives the
        // usage, and an unknown name gives an error.
        assertThat(proxy.send("chat Alice /m Bob"), containsString("[Alice] Please use: /m <player> <message>"));
        assertThat(proxy.send("chat Alice /msg Zed hi"), containsString("[Alice] Error: Player Zed not found"));
        // bo fits both Bob and Bobby, so it is refused as ambiguous.
        assertThat(proxy.send("chat Alice /tell bo hi"), containsString("[Alice] Error: Found multiple possibilities for player 'bo'."));
        // bob equals Bob's name regardless of case, so it wins over the longer Bobby. Sender and
        // receiver each see their own form of the line.
        String out = proxy.send("chat Alice /m bob hi");
        assertThat(out, containsString("[Alice] [me -> Bob] hi\n"));
        assertThat(out, containsString("[Bob] [Alice -> me] hi\n"));
        assertThat(out, not(containsString("[Bobby]")));
        // bobb fits only Bobby.
        assertThat(proxy.send("chat Alice /w bobb  yo"), containsString("[Bobby] [Alice -> me] yo\n"));

        // With both spying, the copy goes to Carol but not to Bob, who is the receiver.
        proxy.send("chat Carol /spy", "chat Bob /spy");
        out = proxy.send("chat Alice /whisper Bob spied");
        assertThat(out, containsString("[Carol] [Spy] Alice -> Bob: spied\n"));
        assertThat(out, not(containsString("[Bob] [Spy]")));
        // The same text again is refused as a repeat, even under another alias.
        assertThat(proxy.send("chat Alice /m Bob spied"), containsString("[Alice] Please do not repeat yourself."));
        out = proxy.send("chat Alice /m Alice note");
        assertThat(out, containsString("[Alice] [me -> me] note\n"));
        // A message to oneself is shown once, not once as sender and again as receiver.
        assertEquals(out.indexOf("me] note"), out.lastIndexOf("me] note"));

        proxy.send("chat Bob /afk");
        // Bob is AFK, so Alice is warned, and once muted she cannot send private messages either.
        assertThat(proxy.send("chat Alice /m Bob there?"), containsString("[Alice] That player is AFK and may not see your message."));
        proxy.send("backend Alice Muted " + uuid("Alice") + " true");
        assertThat(proxy.send("chat Alice /m Bob let me speak"), containsString("[Alice] [MessageKrowd] You are muted."));
    }

    @Test
    public void replyGoesToThePartner() throws Exception {
        StandIn proxy = new StandIn(config(RATE, "points-per-message: 0"));
        proxy.start("lobby");
        proxy.send("join Alice lobby", "join Bob lobby", "join Carol lobby");

        // Without an earlier message there is no one to reply to.
        assertThat(proxy.send("chat Carol /r hi"), containsString("[Carol] Error: You don't have anyone to reply to"));
        assertThat(proxy.send("chat Carol /reply"), containsString("[Carol] Please use: /r <message>"));
        proxy.send("chat Alice /m Bob hi");
        // Bob's reply goes to Alice, and Alice's /r then goes back to Bob.
        assertThat(proxy.send("chat Bob /r hello"), containsString("[Alice] [Bob -> me] hello\n"));
        assertThat(proxy.send("chat Alice /r again"), containsString("[Bob] [Alice -> me] again\n"));
        proxy.send("quit Bob");
        // The partner is still recorded after Bob leaves, so the reply fails as not online rather
        // than as having no one.
        assertThat(proxy.send("chat Alice /r still there?"), containsString("[Alice] Error: That player is not online"));
    }

    @Test
    public void socialSpyStaysOnAcrossARestart() throws Exception {
        StandIn proxy = new StandIn(null);
        proxy.start("lobby");
        proxy.send("join Alice lobby messagekrowd.socialspy");
        assertThat(proxy.send("chat Alice /socialspy"), containsString("[Alice] [MessageKrowd] Turned socialspy on"));
        proxy.send("end");

        // Restarting on the same folder keeps the saved state, so the next toggle turns spying
        // off.
        proxy.start("lobby");
        proxy.send("join Alice lobby messagekrowd.socialspy");
        assertThat(proxy.send("chat Alice /spy"), containsString("[Alice] [MessageKrowd] Turned socialspy off"));
    }

    @Test
    public void afkTogglesTimesOutAndComesBack() throws Exception {
        // afk-time drops from 300 to 2, so the inactivity timeout fires within the test.
        StandIn proxy = new StandIn(config("afk-time: 300", "afk-time: 2"));
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby messagekrowd.afk", "join Bob survival", "join Carol creative");

        // The AFK notice reaches the lobby and survival group, and the survival server is also
        // sent a MessageKrowd Chat line; Carol on creative is left out.
        String out = proxy.send("chat Alice /afk");
        assertThat(out, containsString("[Alice] * Alice is now AFK.\n"));
        assertThat(out, containsString("[Bob] * Alice is now AFK.\n"));
        assertThat(out, containsString("[server survival] MessageKrowd Chat "));
        assertThat(out, not(containsString("[Carol]")));
        assertThat(proxy.send("afk list"), containsString("People AFK: Alice\n"));
        assertThat(proxy.send("chat Alice /afk"), containsString("[Bob] * Alice is no longer AFK.\n"));
        proxy.send("chat Alice /afk");
        // A third /afk in quick succession is refused by the rate limit, kept at its default here.
        // Chatting then ends AFK.
        assertThat(proxy.send("chat Alice /afk"), containsString("[Alice] You are sending messages too fast."));
        assertThat(proxy.send("chat Alice back"), containsString("[Bob] * Alice is no longer AFK.\n"));

        // After 4.5 seconds, beyond the 2-second afk-time, all three players are AFK. The notices
        // printed meanwhile are collected by the next read.
        Thread.sleep(4500);
        out = proxy.send("afk list");
        assertThat(out, containsString("[Alice] * Bob is now AFK.\n"));
        assertThat(out, containsString("People AFK: Alice, Bob, Carol\n"));
        // The backend Move line for Bob ends his AFK.
        assertThat(proxy.send("backend Bob Move " + uuid("Bob")), containsString("[Alice] * Bob is no longer AFK.\n"));
    }

    @Test
    public void silenceTogglesTargets() throws Exception {
        // The group key becomes Main and one server is named Creative, so targets are matched
        // regardless of case.
        StandIn proxy = new StandIn(config("main:", "Main:"));
        proxy.start("lobby", "survival", "Creative");
        proxy.send("join Bob survival", "join Carol Creative");
        assertThat(proxy.send("silence all"), containsString("ALL servers are now muted."));
        assertThat(proxy.send("silence all"), containsString("ALL servers are now unmuted."));
        assertThat(proxy.send("silence server lobby"), containsString("The server lobby is now muted."));
        // MAIN finds the Main group, which then silences Bob on survival.
        assertThat(proxy.send("silence group MAIN"), containsString("All servers in the main chat group are now muted."));
        assertThat(proxy.send("chat Bob hi"), containsString("[Bob] Chat is silenced."));
        // creative finds Creative, and the reply uses the server's own spelling.
        assertThat(proxy.send("silence server creative"), containsString("The server Creative is now muted."));
        assertThat(proxy.send("chat Carol hi"), containsString("[Carol] Chat is silenced."));
        assertThat(proxy.send("silence group nowhere"), containsString("Target not found!"));
        assertThat(proxy.send("silence"), containsString("Usage: /silence server <server>"));
    }

    @Test
    public void clearChatClearsTheGroupOrTheServer() throws Exception {
        StandIn proxy = new StandIn(null);
        proxy.start("lobby", "survival", "creative");
        proxy.send("join Alice lobby messagekrowd.clearchat", "login Erin lobby", "join Bob survival", "join Carol creative messagekrowd.clearchat", "join Dave creative");

        String out = proxy.send("chat Alice /cc");
        assertThat(out, containsString("[Bob] \n\n\n"));
        // Splitting with limit -1 counts the occurrences: Bob and Alice each get the notice
        // exactly once, after the blank lines.
        assertEquals(1, out.split("\\[Bob\\] \\[MessageKrowd\\] Chat has been cleared.", -1).length - 1);
        assertEquals(1, out.split("\\[Alice\\] \\[MessageKrowd\\] Chat has been cleared.", -1).length - 1);
        assertThat(out, not(containsString("[Carol]")));

        // Carol's clear covers creative only.
        out = proxy.send("chat Carol /clearchat");
        assertThat(out, containsString("[Dave] [MessageKrowd] Chat has been cleared."));
        assertThat(out, not(containsString("[Bob]")));
    }

    @Test
    public void listTargetsNamesWhatSilenceTakes() throws Exception {
        StandIn proxy = new StandIn(null);
        proxy.start("lobby", "survival", "creative");
        String out = proxy.send("messagekrowd listtargets");
        assertThat(out, containsString("/silence all\n"));
        assertThat(out, containsString("/silence group main\n"));
        // Group names come from the default config, and server names come in the order start gave
        // them.
        assertThat(out, containsString("/silence server lobby, survival, creative\n"));
        assertThat(proxy.send("messagekrowd list"), containsString("Usage: /messagekrowd listtargets"));
    }
}
