// Stand-in for the update server (https://updates.example/dl/), which can't be had here: serves the
// files of FOLDER/dl/ over HTTPS on 127.0.0.1:443 with the certificate in KEYSTORE (PKCS12).
// Usage: java stubs/UpdateServer.java FOLDER KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/dl/", x -> {
            Path file = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root.resolve("dl")) && Files.isRegularFile(file);
            x.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
            if (found) try (OutputStream out = x.getResponseBody()) { Files.copy(file, out); }
            x.close();
        });
        server.start();
        System.out.println("Serving " + root.resolve("dl") + " at https://updates.example/dl/");
    }
}
