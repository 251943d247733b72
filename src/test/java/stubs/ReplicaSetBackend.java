// Test stand-in for a MongoDB replica set; it does not roll back an aborted transaction's writes.
package stubs;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class ReplicaSetBackend extends MemoryBackend {

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equals("commitTransaction") || command.equals("abortTransaction")) {
            return new Document("ok", 1.0);
        }
        final Document response = super.handleCommand(channel, databaseName, command, query);
        response.put("logicalSessionTimeoutMinutes", 30);
        return response;
    }
}
