/*
 * Acquiring natives from the stand-in release host: pinned hashes decide what is cached, a cache
 * that matches its pins needs no host, probes and status strings report on both, and the Android
 * family stages its four files only into an app-internal folder.
 */
package link.e4all.natives;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ReleaseHost;

/**
 * One release host is started for the whole class and stopped only after both tests, so both tests
 * read and write the same release folder and natives cache.
 */
class NativeDownloaderTest {
	private static ReleaseHost host;

	@BeforeAll
	static void start() throws Exception {
		// Clearing the release folder and the e4all config folder first means no file or cached
		// entry from an earlier run is present, so the tampered attempt below has to fetch and
		// cannot be served from the cache.
		Releases.clean();
		host = Releases.host();
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	/**
	 * Unwraps the ExecutionException thrown by the future's get, so a caller checks the cause
	 * prepareFiles failed with; the 60-second bound keeps a stalled download from hanging the run.
	 */
	private static Throwable failure(NativeFamily family, NativePlatform platform) {
		return assertThrows(ExecutionException.class, () -> NativeDownloader.prepareFiles(family, platform).get(60, SECONDS)).getCause();
	}

	/**
	 * Writes the linux and macos files under tag natives-2, then a "platforms" manifest built from
	 * the descriptors put returns, so each entry's sha256 and size always match the bytes served;
	 * only the linux text varies between calls.
	 */
	private static void desktopRelease(String linuxText) throws Exception {
		Releases.put("natives-2", "manifest-desktop.json", "{\"nativeVersion\":\"2\",\"platforms\":{\"linux-x64\":"
				+ Releases.put("natives-2", "e4all-native-2-linux-x64.so", linuxText) + ",\"macos-x64\":"
				+ Releases.put("natives-2", "e4all-native-2-macos-x64.dylib", "mac") + "}}");
	}

	@Test
	void desktopFilesArePinnedCachedAndProbed() throws Exception {
		NativeFamily desktop = DesktopNativeFamily.INSTANCE;
		NativePlatform linux = NativePlatform.detect("Linux", "amd64");
		NativePlatform mac = NativePlatform.detect("Mac OS X", "x86_64");
		String name = "e4all-native-2-linux-x64.so";
		String text = "desktop native linux-x64\n";
		Path cached = NativeDownloader.cacheDir(desktop, linux).resolve(name);

		// Same size, other bytes, and a manifest that vouches for them: the pin still refuses them.
		desktopRelease(text.toUpperCase());
		Throwable tampered = failure(desktop, linux);
		assertInstanceOf(SecurityException.class, tampered);
		assertEquals(tampered.toString(), NativeDownloader.lastError());
		assertEquals("failed: " + tampered, NativeDownloader.lastHashResult());
		assertEquals("github.com=failed(SecurityException), github.com=failed(SecurityException)", NativeDownloader.lastHostResults());
		// The refused bytes must not reach the cache; otherwise the cache-only run further down
		// could serve them.
		assertFalse(Files.exists(cached));

		// No pin for macos-x64: refused before anything is fetched.
		assertTrue(failure(desktop, mac).getMessage().startsWith("No build-pinned SHA-256 is embedded for macos-x64/"));
		assertEquals("no build-pinned SHA-256 embedded for e4all-native-2-macos-x64.dylib", NativeDownloader.cacheHashStatus(desktop, mac));
		// File.list returns null for a missing folder, so this check also requires the mac cache
		// folder to exist while holding zero files.
		assertEquals(0, NativeDownloader.cacheDir(desktop, mac).toFile().list().length);

		desktopRelease(text);
		// Hex SHA-256 of the exact served text; a successful run reports it after "verified", and
		// cacheHashStatus reports it after "matches".
		String pin = Releases.sha256(text);
		assertEquals(Map.of(name, cached.toAbsolutePath()), NativeDownloader.prepareFiles(desktop, linux).get(60, SECONDS));
		assertEquals(text, Files.readString(cached));
		assertEquals("none", NativeDownloader.lastError());
		assertEquals(name + "=verified " + pin, NativeDownloader.lastHashResult());
		assertEquals("github.com=reachable", NativeDownloader.lastHostResults());
		assertEquals(name + "=matches " + pin, NativeDownloader.cacheHashStatus(desktop, linux));
		assertEquals("github.com=reachable, github.com=reachable", NativeDownloader.probeHosts(desktop, linux));
		// A path the host does not serve answers 404, which probeHost reports as unreachable with
		// the status code, keyed by host name only.
		assertEquals("github.com=unreachable(HTTP 404)", NativeDownloader.probeHost("https://github.com/none"));

		// With the release gone, the verified cache alone serves.
		Releases.delete(Releases.tag("natives-2"));
		assertEquals(Map.of(name, cached.toAbsolutePath()), NativeDownloader.prepareFiles(desktop, linux).get(60, SECONDS));
		assertEquals(name + "=cache verified", NativeDownloader.lastHashResult());
		// With the tag folder gone the manifest fetch fails, yet prepareFiles just succeeded, so
		// serving from a verified cache does not need the manifest.
		assertEquals("manifest host=unreachable(IOException)", NativeDownloader.probeHosts(desktop, linux));
	}

	@Test
	void androidFilesNeedAnAppInternalFolder() throws Exception {
		NativeFamily android = AndroidNativeFamily.INSTANCE;
		NativePlatform arm = NativePlatform.registered("android", "arm64-v8a", AndroidNativeFamily.ARM64_KEY, "so");
		List<String> names = android.artifactFilenames(AndroidNativeFamily.ARM64_KEY);
		List<String> entries = Releases.putAndroidFiles();

		// At this point io.netty.native.workdir is unset, and prepareFiles fails with this
		// message.
		assertTrue(failure(android, arm).getMessage().startsWith("No accessible app-internal Android directory"));

		Path data = Paths.get("/data");
		Path base = data.resolve("e4all-test");
		// hadData decides the cleanup in finally: when /data already existed only e4all-test is
		// deleted, otherwise the whole /data tree this test created.
		boolean hadData = Files.exists(data);
		System.setProperty("io.netty.native.workdir", base.resolve("netty").toString());
		try {
			List<String> twice = new ArrayList<>(entries);
			// Overwrites the second descriptor with a copy of the first, so the manifest lists
			// libc++_shared.so twice; the whole manifest is refused, not just the extra entry.
			twice.set(1, entries.get(0));
			Releases.putAndroidManifest(twice);
			assertEquals("manifest contains an unregistered or duplicate file: libc++_shared.so", failure(android, arm).getMessage());

			Releases.putAndroidManifest(entries);
			Map<String, Path> files = NativeDownloader.prepareFiles(android, arm).get(60, SECONDS);
			// Comparing key lists checks order too, so the map must keep artifactFilenames order.
			assertEquals(names, List.copyOf(files.keySet()));
			for (String name : names) {
				Path staged = base.resolve("e4all-natives/1/android-arm64-v8a").resolve(name);
				assertEquals(staged, files.get(name));
				assertEquals(name + " for arm64\n", Files.readString(staged));
				// Each file must be staged executable in the app-internal folder and also remain
				// in the cache folder, so staging copies rather than moves.
				assertTrue(Files.isExecutable(staged));
				assertTrue(Files.isRegularFile(NativeDownloader.cacheDir(android, arm).resolve(name)));
			}
		} finally {
			System.clearProperty("io.netty.native.workdir");
			Releases.delete(hadData ? base : data);
		}
	}
}
