// Stand-in for the app's own backend servers: one HTTP (80) and HTTPS (443) server on a loopback address answering every *.example host the code names.
package standin.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in backend ({@link Backend}) and makes the files a run needs to reach it:
 * {@code hosts} (for {@code -Djdk.net.hosts.file}), {@code server.p12} (its certificate, made by
 * keytool), {@code truststore.p12} (the JDK's CAs plus that certificate, for
 * {@code -Djavax.net.ssl.trustStore}) and a first {@code config_center.json} naming the
 * certificate's SHA-256 under {@code certificateSHA256}.
 */
public final class StandInServer {
    /** Password of server.p12 and truststore.p12; they hold only the stand-in's own key. */
    public static final String PASSWORD = "standin";
    private static final Pattern HOST = Pattern.compile("://([a-z0-9.-]+\\.example)(?![a-z0-9.-])");

    private StandInServer() {
    }

    /**
     * Makes sure the server runs on its loopback address (address()), ports 80 and 443, and returns the folder where it
     * keeps what it serves and what is posted to it (system property standin.server.dir, default
     * target/server). It runs in a JVM of its own, started here unless one already answers, and
     * stopped when this JVM ends: inside a Robolectric test the JVM's TLS provider is Android's,
     * which the JDK's own TLS server can't use.
     */
    public static synchronized File start() throws IOException {
        File dir = folder();
        // A second Robolectric sandbox loads this class again: the JVM-wide property tells that
        // this JVM already runs the server.
        if (dir.getPath().equals(System.getProperty("standin.server.running"))) {
            return dir;
        }
        prepare(dir);
        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.server.dir=" + dir.getPath(),
                StandInServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!server.isAlive()) {
                throw new IOException("The stand-in server stopped; see " + new File(dir, "server.log"));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        System.setProperty("standin.server.running", dir.getPath());
        return dir;
    }

    private static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new InetSocketAddress(address(folder()), 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Serves in this JVM until it ends. */
    static File serve() throws IOException {
        File dir = folder();
        prepare(dir);
        Backend backend = new Backend(dir);
        InetAddress loopback = address(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        try {
            KeyStore keyStore = KeyStore.getInstance(new File(dir, "server.p12"), PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (Exception e) {
            throw new IOException("Cannot load " + new File(dir, "server.p12"), e);
        }
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", backend);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return dir;
    }

    /**
     * The loopback address the server listens on and the hosts file names: one of 127.0.0.2 to
     * 127.0.0.251 chosen by the folder, so that checkouts side by side don't meet.
     */
    static InetAddress address(File dir) throws IOException {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) (2 + Math.floorMod(dir.getPath().hashCode(), 250))});
    }

    static File folder() {
        return new File(System.getProperty("standin.server.dir", "target/server")).getAbsoluteFile();
    }

    /**
     * Writes the hosts file (every *.example host named under src/main and stubs, plus the
     * machine's own /etc/hosts), and, where missing, the certificate, the trust store and the first
     * config. Sources are looked for under the working directory (the project's root).
     */
    public static File prepare(File dir) throws IOException {
        new File(dir, "files/packages").mkdirs();
        Set<String> hosts = new TreeSet<>();
        for (String root : new String[]{"src/main", "stubs"}) {
            if (!new File(root).isDirectory()) {
                continue;
            }
            try (Stream<Path> files = Files.walk(new File(root).toPath())) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().matches(".*\\.(java|json|xml)"))::iterator) {
                    Matcher m = HOST.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (m.find()) {
                        hosts.add(m.group(1));
                    }
                }
            }
        }
        StringBuilder text = new StringBuilder();
        File etcHosts = new File("/etc/hosts");
        text.append(etcHosts.isFile() ? new String(Files.readAllBytes(etcHosts.toPath()), StandardCharsets.UTF_8) : "127.0.0.1 localhost")
                .append('\n').append(address(dir).getHostAddress()).append(' ').append(String.join(" ", hosts)).append('\n');
        File tmp = new File(dir, "hosts.tmp");
        Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "hosts").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        File keyStoreFile = new File(dir, "server.p12");
        if (!keyStoreFile.exists()) {
            List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in server"));
            command.add("-ext");
            command.add("SAN=ip:127.0.0.1,dns:localhost" + (hosts.isEmpty() ? "" : ",dns:" + String.join(",dns:", hosts)));
            try {
                Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
                String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + out);
                }
                Certificate cert = KeyStore.getInstance(keyStoreFile, PASSWORD.toCharArray()).getCertificate("server");
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
                if (cacerts.isFile()) {
                    KeyStore jdk = KeyStore.getInstance(cacerts, "changeit".toCharArray());
                    for (String alias : java.util.Collections.list(jdk.aliases())) {
                        trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                    }
                }
                trust.setCertificateEntry("standin-server", cert);
                try (OutputStream out2 = new FileOutputStream(new File(dir, "truststore.p12"))) {
                    trust.store(out2, PASSWORD.toCharArray());
                }
                File config = new File(dir, "config_center.json");
                if (!config.exists()) {
                    StringBuilder sha = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                        sha.append(String.format("%02x", b));
                    }
                    Files.write(config.toPath(), ("{\"certificateSHA256\":[\"" + sha + "\"]}\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Cannot make the stand-in's certificate in " + dir, e);
            }
        }
        return dir;
    }

    /** {@code prepare} only writes the files; without arguments it serves until stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("prepare")) {
            System.out.println("Stand-in server files in " + prepare(folder()));
            return;
        }
        System.out.println("Stand-in server on " + address(folder()).getHostAddress() + ":80 and :443, keeping its files in " + serve());
    }
}
