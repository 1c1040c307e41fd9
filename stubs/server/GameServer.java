/*
 * Stand-in for the game's own servers (cloud.vendor.example, cloud.gamestudio.example,
 * cloud.adservice.example), which these machines cannot reach. HTTP on port 80 and HTTPS on 443 of
 * 127.0.0.1 serve the files of one folder by request path, the query ignored; a path that names a
 * folder is served by that folder's "index" file, and a path with no file gets an empty 200. Each
 * request line is logged. The hosts reach it through the JVM settings
 * -Djdk.net.hosts.file=stubs/server/hosts and -Djavax.net.ssl.trustStore=stubs/server/server.p12
 * (password "changeit"); the same store holds the server's key.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    /**
     * Serves the given folder, starting the server on the first call. The folder is kept as the
     * system property "gameserver.folder", so that it is one for the whole JVM, whichever class
     * loader loaded this class; the property is set once the server runs, so it also tells every
     * copy of this class that the server is started.
     */
    public static synchronized void serve(File folder) throws Exception {
        if (System.getProperty("gameserver.folder") == null)
            start();
        System.setProperty("gameserver.folder", folder.getPath());
    }

    private static void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", GameServer::handle);
        http.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", GameServer::handle);
        https.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        File file = new File(System.getProperty("gameserver.folder"), exchange.getRequestURI().getPath());
        if (file.isDirectory())
            file = new File(file, "index");
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        serve(new File(args.length > 0 ? args[0] : "examples/server"));
        System.out.println("server: serving " + System.getProperty("gameserver.folder") + " on 127.0.0.1:80 and :443");
    }
}
