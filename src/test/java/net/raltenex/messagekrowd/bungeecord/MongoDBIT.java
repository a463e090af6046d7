/*
 * Checks that with the mongodb section enabled, the plug-in keeps social spy, AFK, silences and
 * reply partners in a database named messagekrowd on an in-memory MongoDB server. It also checks
 * that the plug-in reads them back after a restart.
 */
package net.raltenex.messagekrowd.bungeecord;

import static net.raltenex.messagekrowd.bungeecord.StandIn.config;
import static net.raltenex.messagekrowd.bungeecord.StandIn.uuid;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.bson.Document;
import org.junit.Test;

public class MongoDBIT {

    @Test
    public void stateIsKeptInMongoDB() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // bind() returns the address the in-memory server listens on, and the config is pointed at
        // it.
        InetSocketAddress address = server.bind();
        try (MongoClient client = new MongoClient(address.getHostString(), address.getPort())) {
            MongoDatabase db = client.getDatabase("messagekrowd");
            StandIn proxy = new StandIn(config("mongodb:\n  enabled: false\n  host: localhost\n  port: 27017",
                    "mongodb:\n  enabled: true\n  host: " + address.getHostString() + "\n  port: " + address.getPort()));
            proxy.start("lobby", "survival");
            proxy.send("join Alice lobby messagekrowd.socialspy messagekrowd.afk", "join Bob survival");

            assertThat(proxy.send("chat Alice /spy"), containsString("Turned socialspy on"));
            // Documents are keyed by the UUID written as a string.
            assertEquals(1, db.getCollection("socialspy").countDocuments(new Document("uuid", uuid("Alice").toString())));
            proxy.send("chat Alice /afk");
            assertThat(proxy.send("afk list"), containsString("People AFK: Alice\n"));
            assertEquals(1, db.getCollection("afk").countDocuments(new Document("uuid", uuid("Alice").toString())));
            proxy.send("silence server survival");
            // A silenced server is stored as its name prefixed with s_.
            assertEquals(1, db.getCollection("silence").countDocuments(new Document("target", "s_survival")));
            assertThat(proxy.send("chat Bob hi"), containsString("[Bob] Chat is silenced."));
            proxy.send("chat Bob /m Alice psst");
            assertThat(proxy.send("chat Alice /r hey"), containsString("[Bob] [Alice -> me] hey\n"));
            // pmreply maps Alice's UUID to her partner, Bob's.
            assertEquals(uuid("Bob").toString(), db.getCollection("pmreply").find(new Document("sender", uuid("Alice").toString())).first().getString("receiver"));
            // Shutdown must print no exception while the database is still reachable.
            assertThat(proxy.send("end"), not(containsString("Exception")));

            // The restart reads the spy flag back, so the toggle turns it off.
            proxy.start("lobby", "survival");
            proxy.send("join Alice lobby messagekrowd.socialspy");
            assertThat(proxy.send("chat Alice /spy"), containsString("Turned socialspy off"));
        } finally {
            // Runs even when an assertion fails, after the client has been closed.
            server.shutdownNow();
        }
    }
}
