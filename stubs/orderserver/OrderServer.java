/*
 * Stand-in for the order server that the app posts finished orders to. The real server
 * can't be had here, so this one is written from the app's own callers (the
 * ObtenerWebService classes in Control and TerminalFragment):
 *
 *   POST .../dataprime/insertar_orden.php     {franquicia, orden, suborden, pseudocliente,
 *        claveservicio, numoper, fechaarriv, idmaquina, tiempo, latitud, longitud, recibe,
 *        pinama, fechpin, origen}
 *   POST .../registro/php/actualizar_nota.php {franq, orden, suborden, recibe, hoy}
 *
 * Both read back a JSON object and look only at its "estado": "1" done, "2" not done.
 * Orders are kept in memory only. Point the app at it with the system properties
 * osuitex.orders.url and osuitex.notes.url set to url().
 */
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer {
    private static final String INSERT = "/dataprime/insertar_orden.php";
    private static final String UPDATE = "/registro/php/actualizar_nota.php";

    private final List<JSONObject> orders = new ArrayList<>();
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public OrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** A copy of the orders stored so far, in the order they came in. */
    public List<JSONObject> orders() {
        synchronized (orders) {
            return new ArrayList<>(orders);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + path + " " + body.replaceAll("[\r\n]+", " "));
            ex.getResponseHeaders().set("Content-Type", "application/json");
            String estado;
            if (path.endsWith(INSERT)) {
                estado = insert(method, body) ? "1" : "2";
            } else if (path.endsWith(UPDATE)) {
                estado = update(method, body) ? "1" : "2";
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] reply = ("{\"estado\":\"" + estado + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply);
            }
        } finally {
            ex.close();
        }
    }

    private boolean insert(String method, String body) {
        JSONObject order = parse(method, body);
        if (order == null || !order.has("franquicia") || !order.has("orden") || !order.has("claveservicio")) {
            return false;
        }
        synchronized (orders) {
            return orders.add(order);
        }
    }

    private boolean update(String method, String body) {
        JSONObject nota = parse(method, body);
        if (nota == null) {
            return false;
        }
        synchronized (orders) {
            for (JSONObject order : orders) {
                if (same(order, "franquicia", nota, "franq") && same(order, "orden", nota, "orden")
                        && same(order, "suborden", nota, "suborden")) {
                    try {
                        order.put("recibe", nota.opt("recibe")).put("fecharecibe", nota.opt("hoy"));
                        return true;
                    } catch (JSONException e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** The body as a JSON object; null when it is not a POST or not a JSON object. */
    private static JSONObject parse(String method, String body) {
        try {
            return "POST".equals(method) ? new JSONObject(body) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean same(JSONObject a, String ka, JSONObject b, String kb) {
        Object x = a.opt(ka), y = b.opt(kb);
        return x == null ? y == null : y != null && x.toString().equals(y.toString());
    }

    public static void main(String[] args) throws IOException {
        OrderServer s = new OrderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("order server at " + s.url()); // the server's own thread keeps it running
    }
}
