/*
 * Stands in for the high-score server that the NAMCO-HISCORE-HTML app property names, so the
 * online menus can be tried locally. It listens on 127.0.0.1 (port from the first argument,
 * default 8765), takes any POST path and speaks the Codec frame format: the request header
 * X-count gives the number of frames, and each frame gets one reply frame.
 *   type 0 handshake           -> type 0 {new id, name}
 *   type 1 submit score        -> the score is kept under its key (best time per id), then
 *                                 that key's list is sent back as for type 2
 *   type 2 query (key pattern, % matches anything, row limit in args[5]),
 *   type 5 friends query (key pattern), type 4 (whole table)
 *                              -> type 1 {Object[]{0, count, (rank, name, time ms) x count}},
 *                                 times ascending
 * The table lives in memory only. Run: java -cp target/classes HiScoreServer 8765
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HiScoreServer implements HttpHandler {

    /** One kept score: player id, shown name and time in ms. */
    private static final class Row {
        final int id;
        final String name;
        final int time;

        Row(int id, String name, int time) {
            this.id = id;
            this.name = name;
            this.time = time;
        }
    }

    /** Key (e.g. "Track1/<car><class>") to its rows. */
    private final Map<String, List<Row>> table = new HashMap<String, List<Row>>();
    private int lastId;

    /** Starts a server on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HiScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("HiScoreServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int count = 1;
        try {
            String header = exchange.getRequestHeaders().getFirst("X-count");
            if (header != null) {
                count = Integer.parseInt(header.trim());
            }
            // The server decodes chunked request bodies itself, so both kinds arrive alike.
            Screen[] requests = Codec.readFrames(exchange.getRequestBody(), count, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < requests.length; i++) {
                writeFrame(out, answer(requests[i]));
            }
            reply = out.toByteArray();
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("X-count", String.valueOf(count));
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    private Screen answer(Screen request) throws IOException {
        Object[] args = request.args;
        switch (request.type) {
            case 0:
                lastId++;
                return new Screen((byte) 0, new Object[] {new Integer(lastId), "Player" + lastId});
            case 1: {
                String key = (String) args[1];
                int id = ((Integer) args[2]).intValue();
                String name = args[3] != null ? (String) args[3] : "";
                int time = ((Integer) args[4]).intValue();
                List<Row> rows = table.get(key);
                if (rows == null) {
                    rows = new ArrayList<Row>();
                    table.put(key, rows);
                }
                Row old = null;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).id == id) {
                        old = rows.get(i);
                    }
                }
                if (old == null || time < old.time) {
                    rows.remove(old);
                    rows.add(new Row(id, name, time));
                }
                return list(Pattern.quote(key), Integer.MAX_VALUE);
            }
            case 2:
                return list(likeToRegex((String) args[1]), ((Integer) args[5]).intValue());
            case 4:
                return list(".*", Integer.MAX_VALUE);
            case 5:
                return list(likeToRegex((String) args[1]), Integer.MAX_VALUE);
            default:
                throw new IOException("unknown request type " + request.type);
        }
    }

    /** The rows of every key matching regex, fastest first, at most limit of them. */
    private Screen list(String regex, int limit) {
        List<Row> rows = new ArrayList<Row>();
        for (Map.Entry<String, List<Row>> entry : table.entrySet()) {
            if (entry.getKey().matches(regex)) {
                rows.addAll(entry.getValue());
            }
        }
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                return a.time < b.time ? -1 : a.time == b.time ? 0 : 1;
            }
        });
        int n = Math.min(rows.size(), limit);
        Object[] entries = new Object[2 + 3 * n];
        entries[0] = new Integer(0);
        entries[1] = new Integer(n);
        for (int i = 0; i < n; i++) {
            entries[2 + 3 * i] = new Integer(i + 1);
            entries[3 + 3 * i] = rows.get(i).name;
            entries[4 + 3 * i] = new Integer(rows.get(i).time);
        }
        return new Screen((byte) 1, new Object[] {entries});
    }

    /** SQL LIKE with % only: "Track3/%" matches every key starting "Track3/". */
    private static String likeToRegex(String like) {
        String[] parts = like.split("%", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            if (parts[i].length() > 0) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        return regex.toString();
    }

    private static void writeFrame(OutputStream out, Screen frame) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frame.args.length; i++) {
            Codec.writeValue(body, "UTF-8", frame.args[i]);
        }
        out.write(2);
        out.write(frame.type);
        Codec.writeInt(out, body.size());
        body.writeTo(out);
    }
}
