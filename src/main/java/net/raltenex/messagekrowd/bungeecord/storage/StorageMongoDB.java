/*
 * Implements the plugin's storage on a MongoDB database named "messagekrowd", with one collection
 * for each kind of state: pmreply, socialspy, afk and silence. The constructor builds one client
 * from the mongodb.* config keys; every call shares it, and close releases it. Flags are stored as
 * presence: a document holding the key means true, and each getter tests whether find returns any
 * match.
 */
package net.raltenex.messagekrowd.bungeecord.storage;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Arrays;
import java.util.UUID;

import net.raltenex.messagekrowd.bungeecord.MessageKrowdPluginBungee;
import net.raltenex.messagekrowd.bungeecord.Storage;

import org.bson.Document;

public class StorageMongoDB implements Storage {

    private final MessageKrowdPluginBungee plugin;
    private final MongoClient mongoClient;

    public StorageMongoDB(MessageKrowdPluginBungee plugin) {
        this.plugin = plugin;

        // connect to the database using credentials (if any)
        if (plugin.config.getString("mongodb.username").equalsIgnoreCase("")) {
            this.mongoClient = new MongoClient(plugin.config.getString("mongodb.host"), plugin.config.getInt("mongodb.port"));
        } else {
            MongoCredential credential = MongoCredential.createCredential(plugin.config.getString("mongodb.username"), "messagekrowd", plugin.config.getString("mongodb.password").toCharArray());
            this.mongoClient = new MongoClient(new ServerAddress(plugin.config.getString("mongodb.host"), plugin.config.getInt("mongodb.port")), Arrays.asList(credential));
        }
    }

    @Override
    public void close() {
        mongoClient.close();
    }

    @Override
    public void setReplyTo(UUID sender, UUID receiver) {
        // Database and collection handles are taken from the shared client on each call rather
        // than kept in fields.
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("pmreply");
        // add data to the databse
        Document doc = new Document("sender", sender.toString())
                .append("receiver", receiver.toString());
        // Deleting the sender's old document before inserting keeps one reply target per sender,
        // so a later call replaces the stored receiver.
        col.deleteOne(new Document("sender", sender.toString()));
        col.insertOne(doc);
    }

    @Override
    public UUID getReplyTo(UUID sender) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("pmreply");
        // find the replies player
        Document doc = col.find(new Document("sender", sender.toString())).first();
        // A sender with no stored document yields null.
        return doc == null ? null : UUID.fromString(doc.getString("receiver"));
    }

    @Override
    public void setSocialSpy(UUID spy, boolean status) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("socialspy");
        // add data to the database (or remove it)
        Document doc = new Document("uuid", spy.toString());
        // Passing true inserts a new document on every call, and deleteOne removes only a single
        // match, so the flag reads false again only once every document for that uuid is gone. The
        // socialspy command inserts only after reading false, so it never adds a second copy.
        if (status) {
            col.insertOne(doc);
        } else {
            col.deleteOne(doc);
        }
    }

    @Override
    public boolean isSocialSpy(UUID spy) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("socialspy");
        // return if the player is a spy or not
        Document doc = new Document("uuid", spy.toString());
        return col.find(doc).first() != null;
    }

    @Override
    public void setAFK(UUID player, boolean status) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("afk");
        // add data to the database (or remove it)
        Document doc = new Document("uuid", player.toString());
        // Uses the same presence scheme as social spy, in the afk collection.
        if (status) {
            col.insertOne(doc);
        } else {
            col.deleteOne(doc);
        }
    }

    @Override
    public boolean isAFK(UUID player) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("afk");
        // return if the player is afk or not
        Document doc = new Document("uuid", player.toString());
        return col.find(doc).first() != null;
    }

    @Override
    public void setSilence(String target, boolean status) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("silence");
        // add data to the database (or remove it)
        Document doc = new Document("target", target);
        // Targets are the prefixed keys built by the silence command, such as "s_" plus a server
        // name. They are matched exactly, so case must agree between set and lookup.
        if (status) {
            col.insertOne(doc);
        } else {
            col.deleteOne(doc);
        }
    }

    @Override
    public boolean isSilence(String target) {
        MongoDatabase db = mongoClient.getDatabase("messagekrowd");
        MongoCollection<Document> col = db.getCollection("silence");
        // return if the target is silenced or not
        Document doc = new Document("target", target);
        return col.find(doc).first() != null;
    }
}
