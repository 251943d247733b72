/*
 * Opens driver client sessions from the injected MongoClient, with a new session on each
 * getSession call.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;

public class MongoSessionFactory {

    @Inject
    MongoClient mongoClient;

    public ClientSession getSession() {
        return mongoClient.startSession();
    }
}
