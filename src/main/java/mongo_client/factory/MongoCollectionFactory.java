/*
 * Gives a typed driver collection for T from the injected database, named after T's simple class
 * name.
 */
package mongo_client.factory;

import com.google.inject.Inject;
import com.google.inject.TypeLiteral;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

public class MongoCollectionFactory<T> {

    @Inject
    MongoDatabase database;
    @Inject
    TypeLiteral<T> type;

    @SuppressWarnings("unchecked")
    public MongoCollection<T> getCollection() {
        // For Order this opens collection "Order" and decodes documents into Order; the cast
        // narrows the raw class to Class<T>.
        return database.getCollection(type.getRawType().getSimpleName(), (Class<T>) type.getRawType());
    }
}
