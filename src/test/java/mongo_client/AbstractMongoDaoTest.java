/*
 * Checks the session retry helper against an in-memory server: each attempt inserts the next
 * scripted id, so duplicate keys fail attempts until a fresh id succeeds or the retries run out.
 */
package mongo_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import java.util.List;
import org.bson.codecs.pojo.annotations.BsonId;
import org.junit.Test;
import stubs.ReplicaSetBackend;

public class AbstractMongoDaoTest {

    public record Order(@BsonId int id) implements MongoCollection {
    }

    static class OrderDao extends AbstractMongoDao<Order> {
        /**
         * Counts the attempts of the latest insert call and also indexes into ids.
         */
        int runs;

        long insert(int retryCount, int... ids) {
            runs = 0;
            return atomicActionWithRetryInSession(retryCount, session -> {
                // Attempt n inserts ids[n], so the varargs list scripts which attempts hit
                // duplicate keys.
                mongoCollectionFactory.getCollection().insertMany(session, List.of(new Order(ids[runs++])));
                return mongoCollectionFactory.getCollection().countDocuments(session);
            });
        }
    }

    @Test
    public void retriesDuplicateKeysAtMostRetryCountTimes() {
        final MongoClient client = MongoClients.create(new MongoServer(new ReplicaSetBackend()).bindAndGetConnectionString());
        final OrderDao dao = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(MongoClient.class).toInstance(client);
                bind(MongoDatabase.class).toInstance(client.getDatabase("shop"));
            }
        }).getInstance(OrderDao.class);

        assertEquals(1, dao.insert(0, 1));
        // Ids 1 and 1 clash with the stored 1, then the third attempt stores 2, giving two
        // documents.
        assertEquals(2, dao.insert(2, 1, 1, 2));
        // Ids 2 and 1 both clash, and with one retry the second failure propagates, so runs ends
        // at 2.
        assertThrows(MongoBulkWriteException.class, () -> dao.insert(1, 2, 1, 3));
        assertEquals(2, dao.runs);
    }
}
