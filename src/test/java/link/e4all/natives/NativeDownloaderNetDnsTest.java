/*
 * The Android fallback for a failed system lookup of the release host, as an Android launcher's
 * JVM meets it: its own surefire run sets MOD_ANDROID_RUNTIME (an app-internal folder) and a hosts
 * file without the release host, and the DNS stand-in answers NetDns. The TLS handshake must check
 * the host name: a mirror that the stand-in certificate does not name is refused.
 */
package link.e4all.natives;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import standin.DnsServer;
import standin.ReleaseHost;

class NativeDownloaderNetDnsTest {
	@Test
	void androidFilesComeThroughNetDnsWhenTheSystemLookupFails() throws Exception {
		assertThrows(UnknownHostException.class, () -> InetAddress.getByName("github.com"));
		Releases.clean();
		Path dnsHosts = Files.createTempFile("e4all-dns-", ".hosts");
		Files.writeString(dnsHosts, "127.0.0.1 github.com mirror.test\n");
		ReleaseHost host = Releases.host();
		DnsServer dns = DnsServer.start(dnsHosts, 0);
		Path data = Paths.get("/data");
		boolean hadData = Files.exists(data);
		try {
			System.setProperty("e4all.dns.server", "127.0.0.1:" + dns.port());
			NativeFamily android = AndroidNativeFamily.INSTANCE;
			NativePlatform arm = NativePlatform.registered("android", "arm64-v8a", AndroidNativeFamily.ARM64_KEY, "so");
			List<String> names = android.artifactFilenames(AndroidNativeFamily.ARM64_KEY);
			List<String> entries = Releases.putAndroidFiles();

			// NetDns answers for mirror.test too, but the certificate does not name it.
			List<String> misnamed = new ArrayList<>(entries);
			misnamed.set(0, entries.get(0).replace("https://github.com/", "https://mirror.test/"));
			Releases.putAndroidManifest(misnamed);
			Throwable refused = assertThrows(ExecutionException.class, () -> NativeDownloader.prepareFiles(android, arm).get(60, SECONDS)).getCause();
			assertInstanceOf(SSLHandshakeException.class, refused);
			assertEquals("mirror.test=failed(SSLHandshakeException), mirror.test=failed(SSLHandshakeException)", NativeDownloader.lastHostResults());

			Releases.putAndroidManifest(entries);
			List<String> verified = new ArrayList<>();
			for (String name : names) verified.add(name + "=verified " + Releases.sha256(name + " for arm64\n"));
			assertEquals(names, List.copyOf(NativeDownloader.prepareFiles(android, arm).get(60, SECONDS).keySet()));
			assertEquals(String.join(", ", verified), NativeDownloader.lastHashResult());
			assertEquals(String.join(", ", Collections.nCopies(names.size(), "github.com=reachable")), NativeDownloader.lastHostResults());

			// The second run is served from the cache.
			List<String> cached = new ArrayList<>();
			for (String name : names) cached.add(name + "=cache verified");
			assertEquals(names, List.copyOf(NativeDownloader.prepareFiles(android, arm).get(60, SECONDS).keySet()));
			assertEquals(String.join(", ", cached), NativeDownloader.lastHashResult());
		} finally {
			System.clearProperty("e4all.dns.server");
			dns.stop();
			host.stop();
			Files.delete(dnsHosts);
			Releases.delete(hadData ? data.resolve("e4all-test") : data);
		}
	}
}
