// Stand-in MongoDB server (none can be installed here): an in-memory MongoDB-protocol server from
// de.bwaldvogel:mongo-java-server, bound to 127.0.0.1. Its data lives only as long as the process.
package standin.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public final class MongoStandIn {

    private static final int DEFAULT_PORT = 27017;

    private MongoStandIn() {
    }

    /**
     * Starts the server on 127.0.0.1 at the given port; port 0 picks a free one.
     *
     * @return the server; its connection string is "mongodb://" + the address it reports
     */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(new InetSocketAddress("127.0.0.1", port));
        return server;
    }

    /** {@code java -jar mongo-standin-1.0.0-server.jar [port]}: runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on " + server.getConnectionString());
        Thread.currentThread().join();
    }
}
