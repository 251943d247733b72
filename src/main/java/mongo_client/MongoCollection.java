/*
 * Empty marker interface, implemented here by the test's Order document record.
 */
package mongo_client;

public interface MongoCollection {
}
