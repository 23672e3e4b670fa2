package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The app's back-end on loopback: HTTP, HTTPS (certificate made at start) and FTP, over the
 * in-memory State loaded from data.json. Settings are system properties (see README).
 */
public final class StandIn {
    public interface Handler { Object handle(Req r) throws Exception; }

    /** A reply other than 200 + JSON/text: status, content type and body. */
    public record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    public static final class Req {
        public final String method, path, remote;
        public final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            remote = ex.getRemoteAddress().getAddress().getHostAddress();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher m = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            Charset cs = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
            parse(ex.getRequestURI().getRawQuery(), cs);
            parse(new String(ex.getRequestBody().readAllBytes(), cs), cs);
        }

        private void parse(String s, Charset cs) {
            if (s == null || s.isBlank()) return;
            for (String kv : s.trim().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
            }
        }

        public String p(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
        public long l(String k, long def) { try { return Long.parseLong(p(k)); } catch (NumberFormatException e) { return def; } }
        public String header(String k) { String v = ex.getRequestHeaders().getFirst(k); return v == null ? "" : v; }
    }

    private static StandIn running;

    public final State state;
    public final File files;
    public final int httpPort = Integer.getInteger("standin.http.port", 18080);
    public final int httpsPort = Integer.getInteger("standin.https.port", 18443);
    public final int ftpPort = Integer.getInteger("standin.ftp.port", 18021);
    public final String ftpUser = "standin", ftpPassword = Long.toHexString(new SecureRandom().nextLong());
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Handler> fallbacks = new ArrayList<>();
    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, String> cipher = new HashMap<>();
    private final File work;
    private final char[] storePass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
    private HttpServer http;
    private HttpsServer https;
    private FtpServer ftp;
    private Certificate cert;

    private StandIn() throws Exception {
        work = Files.createTempDirectory("standin").toFile();
        String f = System.getProperty("standin.files");
        files = f != null ? new File(f) : new File(work, "files");
        files.mkdirs();
        // the folder the service inquiry upload (ServiceInquireWebActivity) changes into; the other uploads make theirs
        new File(files, "online_theongc").mkdirs();
        state = new State(new File(System.getProperty("standin.data", "stubs/server/data.json")), this);
        Matcher m = Pattern.compile("<string name=\"(url_\\w+)\">([^<]*)</string>")
                .matcher(Files.readString(new File(System.getProperty("standin.urls", "src/main/res/values/urls.xml")).toPath()));
        while (m.find()) paths.put(m.group(1), m.group(2).replaceFirst("^\\w+://[^/]+", ""));
        m = Pattern.compile("<string name=\"cipher__default_(\\w+)\"[^>]*>([^<]*)</string>")
                .matcher(Files.readString(new File(System.getProperty("standin.cipher", "src/main/res/values/cipher.xml")).toPath()));
        while (m.find()) cipher.put(m.group(1), m.group(2));
        AccountApi.register(this);
        PushApi.register(this);
        FriendApi.register(this);
        ShopApi.register(this);
        VideoApi.register(this);
    }

    /**
     * Starts the stand-in once per class loader; later calls return the running one. One started
     * by another class loader (another Robolectric sandbox) is stopped first: the ports are one.
     */
    public static synchronized StandIn start() throws Exception {
        if (running != null) return running;
        if (System.getProperties().get("standin.running") instanceof Runnable other) other.run();
        StandIn s = new StandIn();
        SSLContext tls = s.serverTls();
        // Retries every 500 ms, first closing whatever had opened, but only while a BindException
        // is in the cause chain and standin.bind.wait ms (default 60 s) have not passed; any other
        // failure is thrown at once.
        for (long until = System.currentTimeMillis() + Long.getLong("standin.bind.wait", 60_000); ; Thread.sleep(500)) {
            try { s.open(tls); break; } catch (Exception e) {
                s.close();
                Throwable c = e;
                while (c != null && !(c instanceof java.net.BindException)) c = c.getCause();
                if (c == null || System.currentTimeMillis() > until) throw e;
            }
        }
        running = s;
        System.getProperties().put("standin.running", (Runnable) StandIn::stop);
        return s;
    }

    public static synchronized StandIn get() { return running; }

    public static synchronized void stop() {
        if (running == null) return;
        running.close();
        try (java.util.stream.Stream<java.nio.file.Path> w = Files.walk(running.work.toPath())) {
            w.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (java.io.IOException ignored) { /* left for the system's temp cleanup */ }
        running = null;
        System.getProperties().remove("standin.running");
    }

    /** Routes the path that urls.xml gives the named url resource. */
    void on(String urlName, Handler h) {
        String p = paths.get(urlName);
        if (p == null) throw new IllegalStateException("no url resource " + urlName);
        routes.put(p, h);
    }

    String path(String urlName) { return paths.get(urlName); }

    /** Answers requests no route matched; a fallback returns null when the request is not its kind. */
    void fallback(Handler h) { fallbacks.add(h); }

    /** Decrypts a value the app's "Default" cipher sent (AES/CBC/PKCS5, hex); null when it does not decrypt. */
    public String decrypt(String hex) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(cipher.get("key").getBytes(StandardCharsets.UTF_8), "AES"),
                    new javax.crypto.spec.IvParameterSpec(cipher.get("iv").getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(java.util.HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public String httpBase() { return "http://127.0.0.1:" + httpPort; }

    private SSLContext serverTls() throws Exception {
        File ks = new File(work, "standin.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", new String(storePass), "-keypass", new String(storePass)).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, storePass); }
        cert = store.getCertificate("standin");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, storePass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void open(SSLContext ctx) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/", this::serve);
        https.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
        https.start();

        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(ftpPort);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName(ftpUser);
        u.setPassword(ftpPassword);
        u.setHomeDirectory(files.getAbsolutePath());
        u.setAuthorities(List.of(new WritePermission()));
        sf.getUserManager().save(u);
        ftp = sf.createServer();
        ftp.start();
    }

    /** Closes what open() got to; waits while another process holds the ports. */
    private void close() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (ftp != null) ftp.stop();
        http = null;
        https = null;
        ftp = null;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; };
    }

    /** Makes this JVM trust the stand-in's certificate (for HttpsURLConnection and default TLS). */
    public void trust() throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("standin", cert);
        File tf = new File(work, "trust.p12");
        try (OutputStream out = new FileOutputStream(tf)) { ts.store(out, storePass); }
        System.setProperty("javax.net.ssl.trustStore", tf.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(storePass));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        // one request now sets up the TLS classes with this JVM's providers (a Robolectric sandbox
        // adds Conscrypt first, and the JDK's TLS cannot set itself up under it)
        HttpsURLConnection c = (HttpsURLConnection) new java.net.URL("https://127.0.0.1:" + httpsPort + path("url__geo_ip")).openConnection();
        c.getInputStream().readAllBytes();
        c.disconnect();
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            Object out;
            synchronized (state) {
                Handler h = routes.get(r.path);
                out = h != null ? h.handle(r) : null;
                for (int i = 0; h == null && out == null && i < fallbacks.size(); i++) out = fallbacks.get(i).handle(r);
            }
            if (Boolean.getBoolean("standin.log")) System.out.println("[standin] " + r.method + " " + r.path + " " + r.params);
            if (out == null) reply = Reply.text(404, "not found");
            else if (out instanceof Reply rp) reply = rp;
            else if (out instanceof org.json.JSONObject || out instanceof org.json.JSONArray)
                reply = new Reply(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            else reply = Reply.text(200, out.toString());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
