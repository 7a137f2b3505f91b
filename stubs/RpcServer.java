// Stand-in for the app's sync server, which can't be had here: an HTTPS server on localhost
// (key pair from stubs/localhost.p12) that answers SyncClient's RPCs and keeps what they send.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RpcServer {
    /** Each RPC that reached the server, in order of arrival. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Registered devices: token → app version. */
    public final Map<String, String> versions = new ConcurrentHashMap<>();
    /** Follows of each registered token. */
    public final Map<String, List<String>> follows = new ConcurrentHashMap<>();

    private final String key;
    private HttpsServer http;

    private RpcServer(String key) {
        this.key = key;
    }

    /** Starts a server on localhost:port (0 picks a free port) that takes only this key. */
    public static RpcServer start(int port, String key) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        RpcServer s = new RpcServer(key);
        s.http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.http.createContext("/", ex -> {
            int code;
            try {
                code = s.handle(ex);
            } catch (Exception e) {
                code = 400; // a body that isn't the RPC's JSON
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private int handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/rest/v1/rpc/")) return 404;
        String fn = path.substring("/rest/v1/rpc/".length());
        calls.add(fn);
        if (!key.equals(ex.getRequestHeaders().getFirst("apikey"))) return 401;
        JSONObject body;
        try (InputStream in = ex.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String token = body.getString("p_token");
        if (fn.equals("register_device")) {
            versions.put(token, body.getString("p_version"));
            return 204;
        }
        if (fn.equals("set_follows")) {
            if (!versions.containsKey(token)) return 403; // a device must register first
            JSONArray list = body.getJSONArray("p_follows");
            List<String> kept = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) kept.add(list.getString(i));
            follows.put(token, kept);
            return 204;
        }
        return 404;
    }
}
