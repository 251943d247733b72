/*
 * Runs caller-supplied work inside a MongoDB transaction on a session from the injected session
 * factory. If a bulk write fails only with duplicate key errors, the whole transaction is retried
 * on the same session. The protected entry point opens the session and closes it in every case,
 * while the private overload recurses with one fewer retry each time.
 */
package mongo_client;

import com.google.inject.Inject;
import com.mongodb.ErrorCategory;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;

import mongo_client.factory.MongoCollectionFactory;
import mongo_client.factory.MongoSessionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMongoDao<T extends MongoCollection> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Inject
    MongoSessionFactory sessionFactory;
    @Inject
    protected MongoCollectionFactory<T> mongoCollectionFactory;

    /**
     * With retryCount 2, the work can run up to three times before the last duplicate key failure
     * is rethrown.
     */
    protected <T> T atomicActionWithRetryInSession(int retryCount, Function<ClientSession, T> function) {
        final ClientSession session = sessionFactory.getSession();
        try {
            return atomicActionWithRetryInSession(session, retryCount, function);
        } finally {
            session.close();
        }
    }

    private <T> T atomicActionWithRetryInSession(ClientSession session, int retryCount, Function<ClientSession, T> function) {
        try {
            session.startTransaction();
            final T result = function.apply(session);
            session.commitTransaction();
            return result;
        } catch (MongoBulkWriteException e) {
            logger.error("atomicActionWithRetryInSession: Transaction Failed. Pending Retry count: {}, error: {}", retryCount, e);
            session.abortTransaction();
            // noneMatch returns true on an empty error list, so a bulk exception with no write
            // errors also counts as retryable.
            boolean hasOnlyDuplicateKeyErrors = e.getWriteErrors().stream().noneMatch(writeError -> writeError.getCategory() != ErrorCategory.DUPLICATE_KEY);
            // Only retry when every write error is a duplicate key error
            if (hasOnlyDuplicateKeyErrors && retryCount > 0) {
                return atomicActionWithRetryInSession(session, retryCount - 1, function);
            }
            throw e;
        } catch (Exception e) {
            logger.error("atomicActionWithRetryInSession: Transaction Failed. Retry exhausted. Error: ", e);
            // Only abort when a transaction is still active, since the failure may come before one
            // was started or after it ended.
            if (session.hasActiveTransaction()) {
                session.abortTransaction();
            }
            throw e;
        }
    }
}
