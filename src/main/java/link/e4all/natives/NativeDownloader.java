/*
 * Fetches a family's native library files for one platform, checks each against a SHA-256 pinned
 * in a bundled resource, keeps them in a versioned cache directory and stages load-ready copies.
 * prepareFiles runs acquire on a new daemon thread. acquire first tries a cache-only fast path,
 * and otherwise reads the release manifest and downloads each missing file through download or,
 * after a DNS failure on Android, downloadViaNetDns. Three volatile status strings record the
 * outcome of the last download, hash check and host probe for diagnostics. probeHosts and
 * cacheHashStatus report on the same cache and mirrors without staging anything.
 */
package link.e4all.natives;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import link.e4all.Agnos;
import link.e4all.AndroidDetector;
import link.e4all.E4allClient;
import link.e4all.NetDns;

/** Downloads, verifies, caches, and stages native libraries for load. */
public final class NativeDownloader {
    /**
     * Per-connection limits for real downloads, set on both HttpURLConnection and the raw socket
     * path.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Shorter per-connection limits used only by probeHost's HEAD requests.
     */
    private static final int PROBE_CONNECT_TIMEOUT_MS = 4_000;
    private static final int PROBE_READ_TIMEOUT_MS = 5_000;
    /**
     * Upper bound on how long probeHosts waits for all parallel probes together, whatever the
     * per-connection timeouts add up to.
     */
    private static final long PROBE_OVERALL_TIMEOUT_MS = 12_000;

    /**
     * Loaded once at class initialisation; a missing resource or read error leaves an empty
     * Properties rather than failing class loading.
     */
    private static final Properties NATIVE_CONFIG = loadPropertiesResource("/e4all-native-config.properties");
    /**
     * If this resource is absent or empty, expectedHash returns null for every file, so acquire
     * always throws before downloading anything.
     */
    private static final Properties NATIVE_HASHES = loadPropertiesResource("/e4all-native-hashes.properties");
    /**
     * Four daemon threads, so pending probes never keep the JVM alive; shared with other code
     * through probeExecutor.
     */
    private static final ExecutorService PROBE_EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "e4all-probe");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because the download thread and probe callers write them while other threads read
     * them through the accessors; each holds only the most recent result.
     */
    private static volatile String lastError = "none";
    private static volatile String lastHashResult = "not checked";
    private static volatile String lastHostResults = "not checked";

    private NativeDownloader() {}

    /** Acquires the family's single main library file. */
    public static CompletableFuture<Path> prepare(NativeFamily family, NativePlatform platform) {
        // If the main artifact name is missing from the returned map, the result is null rather
        // than an error.
        return prepareFiles(family, platform).thenApply(files ->
                files.get(family.artifactFilename(platform.key())));
    }

    /** The single acquisition path accepting one or more registered native files. */
    public static CompletableFuture<Map<String, Path>> prepareFiles(NativeFamily family, NativePlatform platform) {
        // Each call starts its own daemon thread through the inline executor, so concurrent calls
        // for the same family run acquire in parallel on the same directories.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<String, Path> result = acquire(family, platform);
                lastError = "none";
                return result;
            } catch (Throwable error) {
                // Records the failure, then wraps it so the future completes exceptionally with
                // the original error as its cause.
                lastError = error.toString();
                E4allClient.LOGGER.warn("e4all: {} native unavailable: {}", family.id(), error.toString());
                throw new CompletionException(error);
            }
        }, task -> {
            Thread thread = new Thread(task, "e4all-native-download");
            thread.setDaemon(true);
            thread.start();
        });
    }

    private static Map<String, Path> acquire(NativeFamily family, NativePlatform platform) throws Exception {
        // Rejects platforms without a key in the family's list before any directory is created.
        if (!platform.isSupported() || !family.platformKeys().contains(platform.key())) {
            throw new IllegalStateException("Unsupported native platform: " + platform);
        }
        // The cache directory is created even on the Android path, because downloads land there
        // and are then copied into loadDir.
        Path cacheDir = cacheDir(family, platform.key());
        Files.createDirectories(cacheDir);
        Path loadDir = loadDir(family, platform.key());
        // loadDir falls back to the cache directory when no exec directory qualifies; this check
        // turns that fallback into an error whenever the resolved path is not under an
        // app-internal prefix.
        if ((AndroidDetector.isAndroid() || "android".equals(family.id())) && !isAccessibleAndroidDir(loadDir)) {
            throw new IllegalStateException("No accessible app-internal Android directory found for native libraries " +
                    "(resolved " + loadDir + ")");
        }
        Files.createDirectories(loadDir);

        // Cache-only fast path: every registered file must already be cached with the pinned hash,
        // otherwise the loop stops at the first miss and no network access is skipped.
        List<String> registeredNames = family.artifactFilenames(platform.key());
        Map<String, Path> ready = new LinkedHashMap<>();
        List<String> cachedStates = new ArrayList<>();
        boolean completeCache = true;
        for (String filename : registeredNames) {
            // The multiFile flag selects the property form. With two registered files, only
            // "family.key.filename" is consulted.
            String expectedHash = expectedHash(family, platform.key(), filename, registeredNames.size() > 1);
            if (expectedHash == null) {
                throw new IllegalStateException("No build-pinned SHA-256 is embedded for " +
                        platform.key() + "/" + filename);
            }
            Path cached = cacheDir.resolve(filename);
            // A missing file or any hash difference (for example a truncated earlier download)
            // sends control to the manifest path below.
            if (!Files.isRegularFile(cached) || !expectedHash.equals(sha256(cached))) {
                completeCache = false;
                break;
            }
            cachedStates.add(filename + "=cache verified");
            ready.put(filename, copyForLoad(cached, loadDir, filename, expectedHash));
        }
        // Only true when every registered file was verified. An empty registered list also counts
        // as complete and returns an empty map.
        if (completeCache) {
            lastHashResult = String.join(", ", cachedStates);
            return ready;
        }
        // Files staged in the fast path are dropped from the map and staged again below;
        // copyForLoad reuses a load copy that still matches its hash.
        ready.clear();
        NativeManifest manifest = fetchManifest(family);
        // The manifest must belong to exactly the native version this family expects; the cache
        // directory is keyed by that version.
        if (!family.nativeVersion().equals(manifest.nativeVersion)) {
            throw new IllegalStateException("manifest nativeVersion mismatch");
        }
        NativeManifest.Artifact artifact = manifest.platforms.get(platform.key());
        if (artifact == null) throw new IllegalStateException("manifest has no entry for " + platform.key());

        // First pass validates names only. An unnamed manifest entry means the family's main
        // artifact. Combined with the size check, each registered file must appear exactly once.
        List<String> manifestNames = new ArrayList<>();
        for (NativeManifest.FileArtifact file : artifact.files) {
            String name = file.name == null ? family.artifactFilename(platform.key()) : file.name;
            if (!registeredNames.contains(name) || manifestNames.contains(name)) {
                throw new IllegalStateException("manifest contains an unregistered or duplicate file: " + name);
            }
            manifestNames.add(name);
        }
        if (manifestNames.size() != registeredNames.size()) {
            throw new IllegalStateException("manifest does not list every registered file for " + platform.key());
        }
        List<String> hashStates = new ArrayList<>();
        List<String> hostStates = new ArrayList<>();
        Exception last = null;
        // Second pass acquires files in manifest order. Already-cached, matching files are staged
        // without touching the network.
        for (NativeManifest.FileArtifact file : artifact.files) {
            String filename = file.name == null ? family.artifactFilename(platform.key()) : file.name;
            if (!registeredNames.contains(filename)) {
                throw new IllegalStateException("manifest contains unregistered file " + filename);
            }
            // artifact.files.size() equals registeredNames.size() after the check above, so this
            // picks the same property form as the fast path.
            String expectedHash = expectedHash(family, platform.key(), filename, artifact.files.size() > 1);
            if (expectedHash == null) throw new IllegalStateException("No build-pinned SHA-256 is embedded for " + platform.key() + "/" + filename);
            Path cached = cacheDir.resolve(filename);
            if (Files.isRegularFile(cached) && expectedHash.equals(sha256(cached))) {
                hashStates.add(filename + "=cache verified");
                ready.put(filename, copyForLoad(cached, loadDir, filename, expectedHash));
                continue;
            }

            // Mirrors are tried in manifest order, two attempts each, with a fresh temp file per
            // attempt in the cache directory so a failed attempt never leaves partial data behind.
            for (String mirror : file.urls) {
                for (int attempt = 0; attempt < 2; attempt++) {
                    Path temp = Files.createTempFile(cacheDir, ".download-", ".tmp");
                    try {
                        // The copy limit is one byte over the declared size, capped at 128 MiB.
                        // For a declared size of 5,000,000 the limit is 5,000,001, so a body one
                        // byte long is caught by the size check and anything longer aborts during
                        // the copy.
                        download(mirror, temp, Math.min(128L * 1024L * 1024L, file.size + 1L));
                        if (Files.size(temp) != file.size) throw new IllegalStateException("size mismatch from " + mirror);
                        String actual = sha256(temp);
                        if (!expectedHash.equals(actual)) throw new SecurityException("SHA-256 mismatch from " + mirror);
                        // The cache file is replaced only after both size and hash pass, so a
                        // verified cache entry is never overwritten with unverified bytes.
                        moveAtomic(temp, cached);
                        hashStates.add(filename + "=verified " + actual);
                        hostStates.add(new URL(mirror).getHost() + "=reachable");
                        ready.put(filename, copyForLoad(cached, loadDir, filename, expectedHash));
                        // Clearing last marks success; break leaves the attempt loop, and the
                        // containsKey check below leaves the mirror loop.
                        last = null; break;
                    } catch (Exception attemptError) {
                        // Each failed attempt is logged as a host state, so one mirror can appear
                        // twice. Only the most recent error is kept for rethrow.
                        last = attemptError;
                        String host;
                        try { host = new URL(mirror).getHost(); } catch (Exception ignored) { host = mirror; }
                        hostStates.add(host + "=failed(" + attemptError.getClass().getSimpleName() + ")");
                        Files.deleteIfExists(temp);
                    }
                }
                if (ready.containsKey(filename)) break;
            }
            // If no mirror delivered this file, later files are not attempted and the size check
            // below fails.
            if (!ready.containsKey(filename)) break;
        }
        // Host results are published on both success and failure paths.
        lastHostResults = String.join(", ", hostStates);
        // Rethrows the last attempt's own exception, for example a SecurityException for a hash
        // mismatch. If no attempt ran at all, for example because every mirror list was empty, it
        // throws a generic error instead.
        if (ready.size() != artifact.files.size()) {
            lastHashResult = "failed: " + (last == null ? "no mirrors" : last.toString());
            throw last == null ? new IllegalStateException("No native mirrors configured") : last;
        }
        lastHashResult = String.join(", ", hashStates);
        return ready;
    }

    private static NativeManifest fetchManifest(NativeFamily family) throws Exception {
        // The tag is the family's prefix joined directly to its native version, for example prefix
        // "v" and version "1.2" give "v1.2".
        String tag = family.releaseTagPrefix() + family.nativeVersion();
        String url = "https://github.com/" + family.releaseOwner() + "/e4all-natives/releases/download/" + tag +
                "/" + family.manifestName();
        // The temp file lives in the default temp directory and is removed in the finally block
        // even when the download or parsing fails. The body is capped at 1 MiB.
        Path temp = Files.createTempFile("e4all-manifest-", ".json");
        try {
            download(url, temp, 1024L * 1024L);
            // The manifest only lists names, sizes and mirrors; every file is
            // still checked against the bundled build-pinned SHA-256.
            return NativeManifest.parse(new String(Files.readAllBytes(temp), StandardCharsets.UTF_8));
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Looks up the build-pinned SHA-256 for {@code family}/{@code key} from
     * the bundled hashes resource.
     */
    private static String expectedHash(NativeFamily family, String key) throws Exception {
        // Passes no file name and the single-file flag, so only the family.key property form is
        // meant to apply.
        return expectedHash(family, key, null, false);
    }

    /**
     * Never throws: a missing resource returns empty properties, and an IOException keeps whatever
     * was loaded before it.
     */
    private static Properties loadPropertiesResource(String resourcePath) {
        Properties properties = new Properties();
        try (InputStream in = NativeDownloader.class.getResourceAsStream(resourcePath)) {
            if (in != null) properties.load(in);
        } catch (IOException ignored) {}
        return properties;
    }

    /**
     * Returns null when the key is absent or the config resource was not found.
     */
    public static String nativeConfigProperty(String key) {
        return NATIVE_CONFIG.getProperty(key);
    }

    public static ExecutorService probeExecutor() {
        return PROBE_EXECUTOR;
    }

    /**
     * Returns null when no pin resource was loaded, so callers treat "no hashes at all" the same
     * as "no hash for this file".
     */
    private static String expectedHash(NativeFamily family, String key, String filename, boolean multiFile) {
        if (NATIVE_HASHES.isEmpty()) return null;
        // Single-file families use the family.platform property (falling back
        // to the per-file form); multi-file payloads use the per-file form.
        String property = multiFile ? family.id() + "." + key + "." + filename : family.id() + "." + key;
        // For family "fam", key "k" and file "a.so", single-file lookup tries "fam.k" and then
        // "fam.k.a.so"; multi-file lookup tries only "fam.k.a.so". Values are trimmed and
        // lowercased so they compare directly with sha256 output.
        String hash = NATIVE_HASHES.getProperty(property, "").trim().toLowerCase(Locale.ROOT);
        if (hash.isEmpty() && !multiFile) {
            hash = NATIVE_HASHES.getProperty(family.id() + "." + key + "." + filename, "")
                    .trim().toLowerCase(Locale.ROOT);
        }
        // Anything other than exactly 64 lowercase hex characters, including an empty value,
        // counts as no pin.
        return hash.matches("[0-9a-f]{64}") ? hash : null;
    }

    /**
     * Redirects are followed by hand so every hop, including the first URL, is checked for HTTPS.
     * Six requests are allowed in total, so a chain of six redirects ends in the "too many
     * redirects" error.
     */
    private static void download(String raw, Path target, long maxBytes) throws Exception {
        String current = raw;
        for (int redirect = 0; redirect < 6; redirect++) {
            URL url = new URL(current);
            if (!"https".equalsIgnoreCase(url.getProtocol())) throw new SecurityException("HTTPS required");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                // A relative Location is resolved against the URL that returned it, not against
                // the original URL.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) throw new IOException("HTTP " + status + " missing Location");
                    URL next = new URL(url, location);
                    if (!"https".equalsIgnoreCase(next.getProtocol())) {
                        throw new SecurityException("redirected to non-HTTPS URL");
                    }
                    current = next.toString();
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                // newOutputStream truncates the target, so a retried request never appends to
                // bytes from an earlier response.
                try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
                    copyBounded(in, out, maxBytes);
                }
                return;
            } catch (UnknownHostException dnsError) {
                if (!AndroidDetector.isAndroid()) throw dnsError;
                // System DNS lookup failed on Android — resolve via NetDns and
                // connect over a raw TLS socket. The resolved IP carries no trust;
                // the TLS handshake verifies the certificate against the
                // requested hostname.
                String redirected = downloadViaNetDns(url, target, maxBytes);
                if (redirected == null) return;
                current = redirected;
            } finally {
                // Runs on the return, continue and exception paths alike, so each hop's connection
                // is released before the next one opens.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects while downloading " + raw);
    }

    /**
     * Sends a minimal HTTP/1.1 GET over a TLS socket connected to the address from NetDns, using
     * the original host name for the TLS layer. It returns the next HTTPS redirect URL, or null
     * once the body is written to target.
     */
    private static String downloadViaNetDns(URL url, Path target, long maxBytes) throws Exception {
        String host = url.getHost();
        // URL.getPort() is -1 when the URL names no port, so the default HTTPS port is used.
        int port = url.getPort() > 0 ? url.getPort() : 443;
        InetAddress addr = NetDns.resolve(host);
        // getFile includes the query string, so the request line keeps any query parameters.
        String path = url.getFile() == null || url.getFile().isEmpty() ? "/" : url.getFile();
        try (Socket rawSocket = new Socket()) {
            rawSocket.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS);
            rawSocket.setSoTimeout(READ_TIMEOUT_MS);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Passing host to createSocket lets the TLS layer present the requested host name.
            // autoClose true makes closing the SSL socket also close rawSocket.
            try (SSLSocket ssl = (SSLSocket) factory.createSocket(rawSocket, host, port, true)) {
                // A bare SSLSocket handshake validates the certificate chain but not the host
                // name, so HTTPS endpoint identification makes the handshake check the
                // certificate against host as well.
                SSLParameters parameters = ssl.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                OutputStream out = ssl.getOutputStream();
                // Connection: close lets a non-chunked body end at end of stream, since
                // Content-Length is never read. Host carries a port only when the URL named one.
                String req = "GET " + path + " HTTP/1.1\r\nHost: " + host + (url.getPort() > 0 ? ":" + port : "") +
                        "\r\nUser-Agent: e4all\r\nConnection: close\r\n\r\n";
                out.write(req.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = new BufferedInputStream(ssl.getInputStream());
                String statusLine = readHeaderLine(in);
                if (statusLine == null) throw new IOException("Empty HTTP response from " + host);
                // "HTTP/1.1 302 Found" splits into three parts with "302" as the code. A line with
                // no space yields status 0 and falls to the HTTP error below, while a non-numeric
                // code throws NumberFormatException.
                String[] parts = statusLine.split(" ", 3);
                int status = parts.length >= 2 ? Integer.parseInt(parts[1]) : 0;
                String location = null;
                boolean chunked = false;
                String line;
                // Headers are read until the blank line or end of stream. Lines without a name
                // before a colon are ignored, and a repeated Location header overrides earlier
                // ones.
                while ((line = readHeaderLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) continue;
                    String key = line.substring(0, colon).trim();
                    String val = line.substring(colon + 1).trim();
                    if ("location".equalsIgnoreCase(key)) location = val;
                    else if ("transfer-encoding".equalsIgnoreCase(key) && val.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
                }
                // Applies the same HTTPS-only redirect rule as download, resolving relative
                // locations against this URL.
                if (status >= 300 && status < 400) {
                    if (location == null || location.isBlank()) throw new IOException("HTTP " + status + " missing Location");
                    URL next = new URL(url, location);
                    if (!"https".equalsIgnoreCase(next.getProtocol())) {
                        throw new SecurityException("redirected to non-HTTPS URL");
                    }
                    return next.toString();
                }
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                // The same buffered stream that parsed the headers is used for the body, so no
                // body bytes already buffered are lost.
                try (OutputStream fileOut = Files.newOutputStream(target)) {
                    if (chunked) {
                        copyChunkedBounded(in, fileOut, maxBytes);
                    } else {
                        copyBounded(in, fileOut, maxBytes);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Reads one byte at a time so it never consumes bytes past the line end. CR bytes are dropped
     * wherever they appear, and the line is capped at 16384 bytes. ISO-8859-1 maps every byte to
     * one character. Returns null only at end of stream with nothing read; a partial last line is
     * returned as is.
     */
    private static String readHeaderLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') buf.write(b);
            if (buf.size() > 16384) throw new IOException("HTTP header line too long");
        }
        if (b == -1 && buf.size() == 0) return null;
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * The total is checked before each write, so at most maxBytes reach the output. With maxBytes
     * 100 and reads of 64 and 64, the second read trips the limit and only 64 bytes are written.
     */
    private static void copyBounded(InputStream in, OutputStream out, long maxBytes) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        for (int read; (read = in.read(buffer)) >= 0; ) {
            total += read;
            if (total > maxBytes) throw new IOException("download exceeds size limit");
            out.write(buffer, 0, read);
        }
    }

    /**
     * Each chunk starts with a hex size line, and any ";extension" part is stripped first, so
     * "1a;x=y" means 26 bytes. A size line that is not valid hex within int range throws
     * NumberFormatException.
     */
    private static void copyChunkedBounded(InputStream in, OutputStream out, long maxBytes) throws IOException {
        long total = 0;
        byte[] buffer = new byte[16 * 1024];
        while (true) {
            String sizeLine = readHeaderLine(in);
            if (sizeLine == null) throw new IOException("Unexpected EOF in chunked stream");
            int semi = sizeLine.indexOf(';');
            if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
            int chunkSize = Integer.parseInt(sizeLine.trim(), 16);
            // The zero-size chunk ends the body; any trailer lines after it are left unread, and
            // the socket is closed afterwards anyway.
            if (chunkSize == 0) break;
            int remaining = chunkSize;
            while (remaining > 0) {
                int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("Unexpected EOF inside HTTP chunk");
                total += read;
                if (total > maxBytes) throw new IOException("download exceeds size limit");
                out.write(buffer, 0, read);
                remaining -= read;
            }
            // Consumes the CRLF that follows every chunk's data so the next read starts at a size
            // line.
            readHeaderLine(in);
        }
    }

    /**
     * The returned path is absolute. Callers pass a cache file that has already been verified, and
     * the hash is checked again on the staged copy.
     */
    private static Path copyForLoad(Path cached, Path dir, String filename, String expectedHash) throws Exception {
        // Reuse an already verified copy in the load directory; otherwise stage
        // a fresh, re-verified copy of the cached file there.
        Path target = dir.resolve(filename);
        if (Files.isRegularFile(target) && expectedHash.equals(sha256(target))) {
            try {
                Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"));
            } catch (UnsupportedOperationException ignored) {}
            return target.toAbsolutePath();
        }
        // When the load directory is the cache directory, the file already sits in its load
        // location and needs no copy.
        if (target.equals(cached)) return target.toAbsolutePath();
        // The temp copy keeps the file's extension, or ".so" when the name has no dot; "lib.x.so"
        // keeps ".so".
        String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".so";
        Path temp = Files.createTempFile(dir, ".load-", extension);
        try {
            Files.copy(cached, temp, StandardCopyOption.REPLACE_EXISTING);
            if (!expectedHash.equals(sha256(temp))) throw new SecurityException("load copy failed SHA-256 verification");
            try {
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rwxr-xr-x"));
            } catch (UnsupportedOperationException ignored) {}
            // An atomic rename is tried first; if the file store does not support it, a plain
            // overwrite copy is used instead.
            try { moveAtomic(temp, target); }
            catch (Exception moveError) { Files.copy(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            // After a successful move the temp file is already gone and this is a no-op; after a
            // failure it removes the partial copy.
            Files.deleteIfExists(temp);
        }
        // Applied again on the target because the fallback copy does not set these permissions on
        // the target; non-POSIX file systems skip this silently.
        try {
            Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (UnsupportedOperationException ignored) {}
        return target.toAbsolutePath();
    }

    public static Path cacheDir(NativeFamily family, String key) {
        // Layout is configDir/e4all/natives/<nativeVersion>/<key>, so each native version keeps
        // its own cache and old versions are never reused.
        return Agnos.configDir().resolve("e4all").resolve("natives").resolve(family.nativeVersion()).resolve(key);
    }

    /** On Android, a directory under the picked app-internal exec dir; otherwise the cache directory. */
    public static Path loadDir(NativeFamily family, String key) {
        // Also taken when the family id is "android" on a non-Android host; if no exec directory
        // qualifies, the cache directory is used.
        if (AndroidDetector.isAndroid() || "android".equals(family.id())) {
            Path execBase = pickAndroidExecDir();
            if (execBase != null) {
                return execBase.resolve("e4all-natives").resolve(family.nativeVersion()).resolve(key);
            }
        }
        return cacheDir(family, key);
    }

    /**
     * Searches for a writable Android directory where native libraries can be
     * loaded. Candidates are tried in order and must be app-internal
     * directories (see {@link #isAccessibleAndroidDir(Path)}).
     *
     * Candidate order:
     * 1. java.io.tmpdir (System property).
     * 2. TMPDIR and MOD_ANDROID_RUNTIME environment variables.
     * 3. jna.tmpdir, io.netty.native.workdir and
     *    org.lwjgl.system.SharedLibraryExtractPath, each preceded by its parent.
     * 4. LD_LIBRARY_PATH entries, each followed by its parent.
     *
     * Returns null when no candidate qualifies.
     */
    public static Path pickAndroidExecDir() {
        // Candidates keep insertion order and duplicates; the first one that passes every check
        // below wins.
        List<String> rawCandidates = new ArrayList<>();

        addIfNonEmpty(rawCandidates, System.getProperty("java.io.tmpdir"));

        addIfNonEmpty(rawCandidates, System.getenv("TMPDIR"));
        addIfNonEmpty(rawCandidates, System.getenv("MOD_ANDROID_RUNTIME"));

        // Native extraction dirs of common libraries, plus their parents.
        addWithParent(rawCandidates, System.getProperty("jna.tmpdir"));
        addWithParent(rawCandidates, System.getProperty("io.netty.native.workdir"));
        addWithParent(rawCandidates, System.getProperty("org.lwjgl.system.SharedLibraryExtractPath"));

        // Try both each library path directory and its parent.
        String ldPath = System.getenv("LD_LIBRARY_PATH");

        if (ldPath != null && !ldPath.isBlank()) {
            // Entries are split on the platform path separator. Each entry comes before its
            // parent, the reverse of addWithParent.
            for (String entry : ldPath.split(File.pathSeparator)) {
                if (entry != null && !entry.isBlank()) {
                    rawCandidates.add(entry.trim());
                    try {
                        Path p = Path.of(entry.trim()).getParent();
                        if (p != null) rawCandidates.add(p.toString());
                    } catch (Throwable ignored) {}
                }
            }
        }

        // The checks have side effects: a candidate that passes the prefix test gets created,
        // along with an e4all-natives subdirectory, even if a later writability check rejects it.
        // Any exception just moves on to the next candidate.
        for (String raw : rawCandidates) {
            try {
                Path candidate = Path.of(raw);
                if (!isAccessibleAndroidDir(candidate)) continue;
                // Ensure the directory exists and is writable.
                Files.createDirectories(candidate);
                if (!Files.isWritable(candidate)) continue;
                // Test subdirectory creation.
                Path testDir = candidate.resolve("e4all-natives");
                Files.createDirectories(testDir);
                if (!Files.isWritable(testDir)) continue;
                return candidate;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static void addIfNonEmpty(List<String> list, String value) {
        if (value != null && !value.isBlank()) list.add(value.trim());
    }

    /**
     * Ignores null or blank values. A value whose parent cannot be computed is still added on its
     * own.
     */
    private static void addWithParent(List<String> list, String value) {
        if (value != null && !value.isBlank()) {
            String trimmed = value.trim();
            // Add the parent first, then the value itself.
            try {
                Path p = Path.of(trimmed).getParent();
                if (p != null) list.add(p.toString());
            } catch (Throwable ignored) {}
            list.add(trimmed);
        }
    }

    /** True for app-internal data paths (/data, /mnt/expand); false for shared storage and anything else. */
    public static boolean isAccessibleAndroidDir(Path path) {
        if (path == null) return false;
        // The path is made absolute with forward slashes first. The shared-storage prefixes are
        // tested before the allow list, so a path matching both is rejected.
        String abs = path.toAbsolutePath().toString().replace('\\', '/');
        // Strip a single leading Windows drive letter ("C:/...").
        if (abs.length() >= 2 && abs.charAt(1) == ':') abs = abs.substring(2);
        if (abs.startsWith("/storage/") || abs.startsWith("/storage") ||
                abs.startsWith("/sdcard/") || abs.startsWith("/sdcard") ||
                abs.startsWith("/mnt/sdcard/") || abs.startsWith("/mnt/sdcard") ||
                abs.startsWith("/mnt/user/") || abs.startsWith("/mnt/runtime/") ||
                abs.startsWith("/mnt/media_rw/")) {
            return false;
        }
        // Examples: "/data/user/0/app/cache" gives true, "/storage/emulated/0" gives false, and
        // "/tmp" gives false because it matches neither list.
        return abs.startsWith("/data/") || abs.startsWith("/data") ||
                abs.startsWith("/mnt/expand/") || abs.startsWith("/mnt/expand");
    }

    /**
     * Streams the whole file through the digest and returns 64 lowercase hex characters, the same
     * form expectedHash normalises pins to.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] b = new byte[16 * 1024]; int n;
            while ((n = in.read(b)) >= 0) digest.update(b, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * REPLACE_EXISTING lets a fresh download overwrite a stale cache file. An unsupported atomic
     * move throws, and acquire treats that as a failed attempt.
     */
    private static void moveAtomic(Path source, Path target) throws Exception {
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public static Path cacheDir(NativeFamily family, NativePlatform platform) {
        // Unlike the String overload, this accepts platforms without a key by building a name such
        // as "unsupported-<os>-<arch>" from the platform's fields.
        return cacheDir(family, platform.key() == null ? "unsupported-" + platform.os() + "-" + platform.arch() : platform.key());
    }

    public static Path loadDir(NativeFamily family, NativePlatform platform) {
        return loadDir(family, platform.key() == null ? "unsupported-" + platform.os() + "-" + platform.arch() : platform.key());
    }

    /**
     * The three getters return the latest values written by acquire, probeHosts or
     * recordLoadError, initially "none" or "not checked".
     */
    public static String lastError() { return lastError; }

    public static String lastHashResult() { return lastHashResult; }

    public static String lastHostResults() { return lastHostResults; }

    /** Records a native load failure as the last error. */
    static void recordLoadError(Throwable error) {
        // Overwrites any earlier download result; a later successful prepareFiles resets it to
        // "none".
        lastError = error.toString();
    }

    /** Synchronously verifies whether the cached artifact exactly matches its build pin. */
    public static String cacheHashStatus(NativeFamily family, NativePlatform platform) {
        // Read-only: downloads nothing and creates no directories, but hashes every cached file on
        // the calling thread.
        if (!platform.isSupported() || !family.platformKeys().contains(platform.key())) {
            return "unsupported platform";
        }
        try {
            List<String> results = new ArrayList<>();
            List<String> names = family.artifactFilenames(platform.key());
            for (String filename : names) {
                String expected = expectedHash(family, platform.key(), filename, names.size() > 1);
                // The first file without a valid pin ends the check, discarding results already
                // gathered for earlier files.
                if (expected == null) return "no build-pinned SHA-256 embedded for " + filename;
                Path cache = cacheDir(family, platform.key()).resolve(filename);
                if (!Files.isRegularFile(cache)) { results.add(filename + "=absent"); continue; }
                String actual = sha256(cache);
                // A mismatch reports the actual hash so it can be compared with the pin by hand.
                results.add(filename + (expected.equals(actual) ? "=matches" : "=mismatch") + " " + actual);
            }
            return String.join(", ", results);
        }
        catch (Exception error) { return "check failed: " + error; }
    }

    /** Probes the exact manifest and every embedded mirror URL for this platform. */
    public static String probeHosts(NativeFamily family, NativePlatform platform) {
        List<String> states = new ArrayList<>();
        try {
            // The manifest host counts as reachable only if the full manifest was downloaded and
            // parsed. Any failure there ends the probe with a single manifest-host entry.
            NativeManifest manifest = fetchManifest(family);
            String manifestHost = new URL("https://github.com/" + family.releaseOwner() + "/e4all-natives/releases/download/" +
                    family.releaseTagPrefix() + family.nativeVersion() + "/" + family.manifestName()).getHost();
            states.add(manifestHost + "=reachable");
            NativeManifest.Artifact artifact = manifest.platforms.get(platform.key());
            if (artifact == null) states.add("artifact host=manifest missing " + platform.key());
            else {
                // Expand every URL of every file so the probe reports each
                // mirror host individually (duplicates across files are kept).
                List<String> mirrorUrls = new ArrayList<>();
                for (NativeManifest.FileArtifact file : artifact.files) {
                    if (file.urls != null) mirrorUrls.addAll(file.urls);
                }

                // Parallel probe with an overall deadline. The per-connection
                // timeouts (connect 4 s, read 5 s) bound each attempt; this
                // overall budget bounds the total diagnostic time.
                List<CompletableFuture<String>> futures = new ArrayList<>(mirrorUrls.size());
                for (String raw : mirrorUrls) {
                    // Probes run on the shared four-thread pool, so with more than four URLs some
                    // start only after earlier ones finish.
                    futures.add(CompletableFuture.supplyAsync(() -> probeHost(raw), PROBE_EXECUTOR));
                }
                try {
                    // A timeout or other failure of the combined wait is swallowed; probes still
                    // running after the deadline are reported as timeouts below.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                            .get(PROBE_OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    // Per-future completion below still surfaces each result.
                }
                for (int i = 0; i < futures.size(); i++) {
                    CompletableFuture<String> future = futures.get(i);
                    if (future.isDone()) {
                        // probeHost catches its own exceptions, so a finished future always holds
                        // a status string and the default applies only if one completed
                        // exceptionally.
                        states.add(future.getNow("probe failed"));
                    } else {
                        String raw = mirrorUrls.get(i);
                        String host;
                        try { host = new URL(raw).getHost(); } catch (Exception ignored) { host = raw; }
                        states.add(host + "=unreachable(Timeout)");
                    }
                }
            }
        } catch (Exception error) {
            states.add("manifest host=unreachable(" + error.getClass().getSimpleName() + ")");
        }
        // Overwrites any host results from the last download with this probe's output.
        lastHostResults = String.join(", ", states);
        return lastHostResults;
    }

    /** HEAD-probes a single mirror URL, bounded by a short connect/read timeout. */
    public static String probeHost(String raw) {
        // A HEAD request, so no file body is transferred. Any exception, including a malformed
        // URL, becomes an "unreachable" entry named after the host when it can be parsed.
        try {
            URL url = new URL(raw);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(PROBE_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("HEAD");
            try {
                int status = connection.getResponseCode();
                // Redirects are followed automatically here, so the final URL must still be HTTPS;
                // any status from 200 through 399 counts as reachable.
                if (!"https".equalsIgnoreCase(connection.getURL().getProtocol()) ||
                        status < 200 || status >= 400) {
                    return url.getHost() + "=unreachable(HTTP " + status + ")";
                }
                return url.getHost() + "=reachable";
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            String host;
            try { host = new URL(raw).getHost(); } catch (Exception ignored) { host = raw; }
            return host + "=unreachable(" + error.getClass().getSimpleName() + ")";
        }
    }
}
