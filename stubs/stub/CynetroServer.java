/*
 * Stand-in for the cloud database service that CynetroDB talks to, for the tests and the README's
 * example: the REST paths over HTTP (the JDK's com.sun.net.httpserver) and the change events over
 * socket.io (netty-socketio), sharing one in-memory store for each API key that it serves. Tags
 * and values are kept and sent back as the client encoded them in the path.
 */
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CynetroServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** API key as the server knows it (the app's key with "==" appended) to its tag/value store. */
    private final Map<String, Map<String, String>> stores = new HashMap<>();
    private final HttpServer http;
    private final SocketIOServer io;

    public CynetroServer(int httpPort, int socketPort, String... keys) throws IOException {
        for (String key : keys) {
            stores.put(key + "==", new LinkedHashMap<String, String>());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        io = new SocketIOServer(config);
        // A client that names a served key joins that key's room and hears its changes.
        io.addEventListener("connectDatabase", String.class, (client, key, ack) -> {
            String served = URLDecoder.decode(key, "UTF-8");
            if (stores.containsKey(served)) {
                client.joinRoom(served);
                client.sendEvent("dbConnectionStatus", "success");
            } else {
                client.sendEvent("dbConnectionStatus", "failed");
            }
        });
    }

    public void start() {
        http.start();
        io.start();
    }

    public void stop() {
        http.stop(0);
        io.stop();
    }

    /** How many socket.io clients listen to the changes of the app's key. */
    public int listeners(String key) {
        return io.getRoomOperations(key + "==").getClients().size();
    }

    /** Paths: add/TAG/VALUE/KEY, getByTag/TAG/KEY, getAll/KEY and delete/TAG/KEY, all GET. */
    private void handle(HttpExchange exchange) throws IOException {
        String[] part = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
        String key = URLDecoder.decode(part[part.length - 1], "UTF-8");
        Map<String, String> store = stores.get(key);
        int code = 200;
        Object reply;
        if (store == null) {
            reply = failed("Invalid API key");
        } else if (part[0].equals("add") && part.length == 4) {
            if (store.containsKey(part[1])) {
                reply = failed("Tag already exists");
            } else {
                store.put(part[1], part[2]);
                Map<String, Object> added = record(part[1], part[2]);
                reply = success(added);
                io.getRoomOperations(key).sendEvent("dataAdded", JSON.writeValueAsString(added));
            }
        } else if (part[0].equals("getByTag") && part.length == 3 && store.containsKey(part[1])) {
            reply = success(record(part[1], store.get(part[1])));
        } else if (part[0].equals("delete") && part.length == 3 && store.containsKey(part[1])) {
            store.remove(part[1]);
            Map<String, Object> removed = record(part[1], null);
            reply = success(removed);
            io.getRoomOperations(key).sendEvent("dataRemoved", JSON.writeValueAsString(removed));
        } else if (part[0].equals("getAll") && part.length == 2) {
            reply = success(store);
        } else {
            code = 404;
            reply = failed("Data does not exist");
        }
        byte[] body = JSON.writeValueAsBytes(reply);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> record(String tag, String value) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("tag", tag);
        if (value != null) {
            record.put("value", value);
        }
        return record;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        reply.put("data", data);
        return reply;
    }

    /** The service sends spaces in its messages as "+". */
    private static Map<String, Object> failed(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "failed");
        reply.put("message", message.replace(' ', '+'));
        reply.put("data", new HashMap<String, Object>());
        return reply;
    }

    /** Serves the keys given as arguments: HTTP on 127.0.0.1:8080, socket.io on 127.0.0.1:2000. */
    public static void main(String[] args) throws IOException {
        new CynetroServer(8080, 2000, args).start();
        System.out.println("Serving " + args.length + " key(s): HTTP on 127.0.0.1:8080, socket.io on 127.0.0.1:2000");
    }
}
