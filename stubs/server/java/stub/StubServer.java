// Stands in for the sports centres' web service API (the "WebServiceApp" controllers under
// R.string.url_api + R.string.ruta_generica and the "/api/..." service under R.string.url_apibase):
// one HTTPS server on localhost:8443 whose endpoints compute their replies from the request and
// the in-memory Store. Test code only; never compiled into the app.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PORT = 8443;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static final Routes routes = new Routes();

    static {
        // One line per area.
        LoginApi.register(routes);
        InstallationsApi.register(routes);
        ReservationsApi.register(routes); // before CreditApi: takes the reservations' Pagos/GetPagoTPV
        CreditApi.register(routes);
        AccessApi.register(routes);
        AccountApi.register(routes);
        MenuApi.register(routes);
        ClassesApi.register(routes);
    }

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on https://localhost:" + PORT + "/ (data: " + Store.dataDir() + ")");
        Thread.currentThread().join();
    }

    /** Starts the server once per class loader; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        Store.load();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(projectFile(System.getProperty("stub.keystore", "target/stub/keystore.p12")))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Another JVM's stub server (a test run in another checkout) may hold the port: wait for it.
        HttpsServer s = null;
        for (long deadline = System.currentTimeMillis() + 15 * 60 * 1000; s == null; ) {
            try {
                s = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("Port " + PORT + " is taken: is another stub server running?", e);
                Thread.sleep(500);
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::dispatch);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        // The server's dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(s::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = s;
    }

    /** Reloads the seeded data, dropping every change made by earlier requests. */
    public static synchronized void reset() throws Exception {
        Store.load();
    }

    static File projectFile(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
    }

    private static void dispatch(HttpExchange exchange) {
        Req req = new Req(exchange);
        try {
            Handler handler = routes.match(req);
            if (handler == null)
                throw Req.fail(404, "No stub endpoint for " + exchange.getRequestURI().getPath());
            synchronized (Store.LOCK) {
                handler.handle(req);
            }
            if (!req.sent())
                req.sendStatus(500, "The handler sent no reply");
        } catch (Req.Failure f) {
            req.sendStatus(f.status, f.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            req.sendStatus(500, String.valueOf(t));
        } finally {
            exchange.close();
        }
    }

    /** An endpoint: reads the request and sends one reply through the Req helper. */
    public interface Handler {
        void handle(Req req) throws Exception;
    }

    /**
     * The route table. Paths are matched segment by segment (literal segments ignore case);
     * a segment written {name} matches any value, read back with req.pathParam("name").
     */
    public static final class Routes {
        private final List<String[]> patterns = new ArrayList<>();
        private final List<Handler> handlers = new ArrayList<>();

        /** "login/GetPersonaXEmailPassword" -> /WebServiceApp/login/GetPersonaXEmailPassword */
        public void app(String controllerAction, Handler handler) {
            add("/WebServiceApp/" + controllerAction, handler);
        }

        /** "installations/bychain" -> /api/installations/bychain */
        public void api(String path, Handler handler) {
            add("/api/" + path, handler);
        }

        /** Any absolute path, e.g. "/gateway/pay". */
        public void add(String path, Handler handler) {
            patterns.add(segments(path));
            handlers.add(handler);
        }

        Handler match(Req req) {
            String[] path = segments(req.path());
            for (int i = 0; i < patterns.size(); i++) {
                String[] pattern = patterns.get(i);
                if (pattern.length != path.length)
                    continue;
                boolean ok = true;
                for (int j = 0; j < pattern.length && ok; j++) {
                    if (pattern[j].startsWith("{") && pattern[j].endsWith("}"))
                        req.pathParams.put(pattern[j].substring(1, pattern[j].length() - 1), path[j]);
                    else
                        ok = pattern[j].equalsIgnoreCase(path[j]);
                }
                if (ok)
                    return handlers.get(i);
                req.pathParams.clear();
            }
            return null;
        }

        private static String[] segments(String path) {
            String p = path.replaceAll("^/+|/+$", "");
            return p.isEmpty() ? new String[0] : p.split("/+");
        }
    }
}
