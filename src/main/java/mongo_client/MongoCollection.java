package mongo_client;

/** Marker of the document class of a DAO. */
public interface MongoCollection {
}
