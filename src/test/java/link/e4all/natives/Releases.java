/*
 * Test helper: the folder the stand-in release host serves (beside the stand-in TLS folder), files
 * put there with their manifest descriptors, and cleanup of it and of the natives cache.
 */
package link.e4all.natives;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import link.e4all.Agnos;
import standin.ReleaseHost;

final class Releases {
	static final Path TLS = Paths.get(System.getProperty("standin.dir"));
	static final Path ROOT = TLS.resolveSibling("release");
	private static final String DIR = "ExampleOwner/e4all-natives/releases/download/";

	static ReleaseHost host() throws Exception {
		return ReleaseHost.start(ROOT, 443, TLS);
	}

	static Path tag(String tag) {
		return ROOT.resolve(DIR + tag);
	}

	static String sha256(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
	}

	/** Serves ASCII text as a release file and returns its manifest descriptor. */
	static String put(String tag, String name, String text) throws Exception {
		Files.createDirectories(tag(tag));
		Files.writeString(tag(tag).resolve(name), text);
		return "{\"name\":\"" + name + "\",\"urls\":[\"https://github.com/" + DIR + tag + "/" + name + "\"],\"sha256\":\""
				+ sha256(text) + "\",\"size\":" + text.length() + "}";
	}

	/** Serves the Android family's arm64 files and returns their manifest descriptors. */
	static List<String> putAndroidFiles() throws Exception {
		List<String> entries = new ArrayList<>();
		for (String name : AndroidNativeFamily.INSTANCE.artifactFilenames(AndroidNativeFamily.ARM64_KEY)) {
			entries.add(put("natives-android-1", name, name + " for arm64\n"));
		}
		return entries;
	}

	/** Serves the Android manifest listing these descriptors for arm64. */
	static void putAndroidManifest(List<String> entries) throws Exception {
		put("natives-android-1", "manifest-android.json", "{\"nativeVersion\":\"1\",\"android-arm64-v8a\":{\"files\":["
				+ String.join(",", entries) + "]}}");
	}

	static void clean() throws Exception {
		delete(ROOT);
		delete(Agnos.configDir().resolve("e4all"));
	}

	static void delete(Path path) throws Exception {
		if (!Files.exists(path)) return;
		try (Stream<Path> walk = Files.walk(path)) {
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
		}
	}
}
