/*
 * Runs one HTTPS server that answers for every host name named by the StubService classes it finds
 * by scanning this package's compiled classes in name order, and it keys each service under its
 * lower-cased host names. start() runs once per JVM: it makes a keytool key store whose
 * certificate lists every host, plus a JKS trust store holding that certificate, and remakes both
 * only when the saved host list changes. It then binds port 443 on a loopback address derived from
 * a hash of the hosts file's path, trying the next last octet on each bind failure, and writes the
 * hosts file pointing every host at that address. Each request is logged in a synchronized list
 * capped at 2000 entries, then offered to that host's services in order until one replies; no
 * reply gives 404, and an exception gives 500 with its text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's outside servers (login, org, media, store support, files, feeds, content
 * URLs): one HTTPS server on port 443 of a loopback address of its own, answering every host name
 * that a StubService in this package names, with replies computed from the request and the data
 * files under stubs/server/data. The app's host names reach it through the JVM hosts file
 * (-Djdk.net.hosts.file), which start() writes, and its self-signed certificate (made with keytool
 * for all the host names) is trusted through the test trust store (-Djavax.net.ssl.trustStore),
 * which start() writes too. Binding port 443 needs root.
 */
public final class StubServer
{
    private static final String KEY_PASSWORD = "stubserver";

    private static String _address;
    private static final long _startedAt = System.currentTimeMillis();
    private static final Map<String, List<StubService>> _services = new HashMap<>();
    private static final List<Map<String, String>> _requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer()
    {
    }

    /**
     * Starts the server once per JVM and returns its loopback address; later calls return the same
     * address.
     */
    public static synchronized String start() throws Exception
    {
        if (_address != null)
        {
            return _address;
        }
        String hostsFile = requiredProperty("jdk.net.hosts.file");
        String trustStore = requiredProperty("javax.net.ssl.trustStore");
        String trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");

        for (StubService service : discoverServices())
        {
            for (String host : service.hosts())
            {
                _services.computeIfAbsent(host.toLowerCase(Locale.ROOT), h -> new ArrayList<>()).add(service);
            }
        }
        TreeSet<String> hosts = new TreeSet<>(_services.keySet());

        File keyStoreFile = new File(new File(trustStore).getAbsoluteFile().getParentFile(), "stubserver-key.p12");
        File hostsListFile = new File(keyStoreFile.getParentFile(), "stubserver-hosts.txt");
        String hostsList = String.join(",", hosts);
        if (!keyStoreFile.exists() || !hostsListFile.exists() || !hostsList.equals(Files.readString(hostsListFile.toPath())))
        {
            makeKeyStore(keyStoreFile, hosts);
            writeTrustStore(keyStoreFile, new File(trustStore), trustPassword.toCharArray());
            Files.writeString(hostsListFile.toPath(), hostsList);
        }
        else if (!new File(trustStore).exists())
        {
            writeTrustStore(keyStoreFile, new File(trustStore), trustPassword.toCharArray());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile))
        {
            keyStore.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, KEY_PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", tlsProvider());
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        serverContext.createSSLEngine();

        HttpsServer server = bind(hostsFile);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "stubserver");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        _address = server.getAddress().getAddress().getHostAddress();

        StringBuilder hostsText = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts)
        {
            hostsText.append(_address).append(' ').append(host).append('\n');
        }
        File hostsPath = new File(hostsFile).getAbsoluteFile();
        hostsPath.getParentFile().mkdirs();
        Files.writeString(hostsPath.toPath(), hostsText.toString());
        return _address;
    }

    /** Milliseconds since the server class was loaded. */
    public static long upTime()
    {
        return System.currentTimeMillis() - _startedAt;
    }

    /** The folder of the data files: stubs/server/data, or the stubserver.data property. */
    public static File dataDir()
    {
        String configured = System.getProperty("stubserver.data");
        if (configured != null)
        {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null)
        {
            File candidate = new File(dir, "stubs/server/data");
            if (candidate.isDirectory())
            {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
    }

    /** The .json files of every area's folder of this name: data/<area>/<folder>/*.json, sorted by path. */
    public static List<File> dataFiles(String folder)
    {
        List<File> files = new ArrayList<>();
        File[] areas = dataDir().listFiles(File::isDirectory);
        if (areas != null)
        {
            for (File area : areas)
            {
                File[] found = new File(area, folder).listFiles((dir, name) -> name.endsWith(".json"));
                if (found != null)
                {
                    files.addAll(Arrays.asList(found));
                }
            }
        }
        files.sort(null);
        return files;
    }

    public static String readText(File file) throws IOException
    {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The requests served so far (the last 2000), oldest first, each as method, host, path, query,
     * body, and part:NAME for each multipart part (text) or file:NAME (its file name).
     */
    public static List<Map<String, String>> requests()
    {
        synchronized (_requests)
        {
            return new ArrayList<>(_requests);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException
    {
        StubResponse response;
        try
        {
            URI uri = exchange.getRequestURI();
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            byte[] body = exchange.getRequestBody().readAllBytes();
            StubRequest request = new StubRequest(exchange.getRequestMethod(), host, uri.getPath(), uri.getRawQuery(), headers, body);
            record(request);
            response = null;
            for (StubService service : _services.getOrDefault(host, Collections.emptyList()))
            {
                response = service.handle(request);
                if (response != null)
                {
                    break;
                }
            }
            if (response == null)
            {
                response = StubResponse.status(404, "Not Found");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response = StubResponse.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response.body);
        }
    }

    private static void record(StubRequest request)
    {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("method", request.method);
        entry.put("host", request.host);
        entry.put("path", request.path);
        entry.put("query", request.rawQuery);
        entry.put("body", request.bodyText());
        request.parts().forEach((name, part) ->
        {
            if (part.filename != null)
            {
                entry.put("file:" + name, part.filename);
            }
            else
            {
                entry.put("part:" + name, part.text());
            }
        });
        synchronized (_requests)
        {
            _requests.add(entry);
            if (_requests.size() > 2000)
            {
                _requests.remove(0);
            }
        }
    }

    /**
     * Port 443 on a loopback address of this checkout (picked from the hosts file's path), so that
     * JVMs of other copies don't meet and a hosts file left by an earlier run stays right.
     */
    private static HttpsServer bind(String hostsFile) throws IOException
    {
        long n = Math.abs((long) new File(hostsFile).getAbsolutePath().hashCode());
        IOException last = null;
        for (int attempt = 0; attempt < 50; attempt++)
        {
            InetAddress address = InetAddress.getByAddress(new byte[]{127, (byte) (1 + n % 250), (byte) (n / 250 % 250), (byte) (1 + attempt)});
            try
            {
                return HttpsServer.create(new InetSocketAddress(address, 443), 64);
            }
            catch (BindException e)
            {
                last = e;
            }
        }
        throw last;
    }

    private static List<StubService> discoverServices() throws Exception
    {
        List<StubService> services = new ArrayList<>();
        File dir = new File(StubServer.class.getResource("StubServer.class").toURI()).getParentFile();
        String[] names = dir.list((d, name) -> name.endsWith(".class") && !name.contains("$"));
        Arrays.sort(names);
        for (String name : names)
        {
            Class<?> type = Class.forName("stubserver." + name.substring(0, name.length() - 6), true, StubServer.class.getClassLoader());
            if (StubService.class.isAssignableFrom(type) && !type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers()))
            {
                services.add((StubService) type.getDeclaredConstructor().newInstance());
            }
        }
        return services;
    }

    private static void makeKeyStore(File keyStoreFile, TreeSet<String> hosts) throws IOException, InterruptedException
    {
        keyStoreFile.getParentFile().mkdirs();
        keyStoreFile.delete();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String host : hosts)
        {
            san.append(",dns:").append(host);
        }
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
        {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static void writeTrustStore(File keyStoreFile, File trustStoreFile, char[] password) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile))
        {
            keyStore.load(in, KEY_PASSWORD.toCharArray());
        }
        Certificate certificate = keyStore.getCertificate("stubserver");
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stubserver", certificate);
        trustStoreFile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(trustStoreFile))
        {
            trustStore.store(out, password);
        }
    }

    /**
     * The TLS provider of the server: the JDK's, or Conscrypt when a test has put it among the
     * security providers (the JDK's TLS can't run beside it).
     */
    private static Provider tlsProvider()
    {
        Provider conscrypt = Security.getProvider("Conscrypt");
        return conscrypt != null ? conscrypt : Security.getProvider("SunJSSE");
    }

    private static String requiredProperty(String name)
    {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty())
        {
            throw new IllegalStateException("Start the JVM with -D" + name + "=<file> (pom.xml's surefire argLine sets it)");
        }
        return value;
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception
    {
        System.out.println("Stand-in server on " + start() + ":443 for " + new TreeSet<>(_services.keySet()));
        Thread.currentThread().join();
    }
}
