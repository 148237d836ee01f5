/*
 * Manifest parsing: the flat and the "platforms" layout, single inline files and files arrays,
 * and the entries it refuses.
 */
package link.e4all.natives;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class NativeManifestTest {
	/**
	 * A valid descriptor: one HTTPS URL, 64 upper-case hex digits and size 3; each refusal case
	 * corrupts one part by replacement, e.g. "AB" to "AG" makes every byte pair non-hex.
	 */
	private static final String FILE = "\"urls\":[\"https://example.org/a\"],\"sha256\":\"" + "AB".repeat(32) + "\",\"size\":3";

	/**
	 * Wraps descriptors in a files array under platform key "k"; an empty argument yields an empty
	 * array, which parse refuses with "has no files".
	 */
	private static NativeManifest files(String entries) {
		return NativeManifest.parse("{\"nativeVersion\":\"1\",\"platforms\":{\"k\":{\"files\":[" + entries + "]}}}");
	}

	@Test
	void parsesBothLayouts() {
		NativeManifest flat = NativeManifest.parse("{\"nativeVersion\":\"2\",\"linux-x64\":{" + FILE + "}}");
		assertEquals("2", flat.nativeVersion);
		assertEquals(List.of("linux-x64"), List.copyOf(flat.platforms.keySet()));
		NativeManifest.FileArtifact single = flat.platforms.get("linux-x64").files.get(0);
		// The inline file of the flat layout has no name, and its upper-case hash comes back
		// lower-cased.
		assertNull(single.name);
		assertEquals("ab".repeat(32), single.remoteSha256);
		assertEquals(3, single.size);
		assertEquals(List.of("https://example.org/a"), single.urls);

		List<NativeManifest.FileArtifact> named = files("{\"name\":\"a.so\"," + FILE + "},{\"name\":\"lib+b.so\"," + FILE + "}")
				.platforms.get("k").files;
		// A "+" is accepted in a file name, while ".." and a "/" are refused below.
		assertEquals("lib+b.so", named.get(1).name);
	}

	@Test
	void refusesBadEntries() {
		String[][] cases = {
				{"{\"name\":\"a\"," + FILE.replace("https", "http") + "}", "non-HTTPS"},
				{"{\"name\":\"a\"," + FILE.replace("AB", "AG") + "}", "invalid sha256"},
				{"{\"name\":\"a\"," + FILE.replace(":3", ":-1") + "}", "invalid size"},
				{"{\"name\":\"..\"," + FILE + "}", "invalid file name"},
				{"{\"name\":\"x/a\"," + FILE + "}", "invalid file name"},
				{"", "has no files"}};
		for (String[] c : cases) {
			// Only part of each message is matched, and c[1] doubles as the failure message naming
			// the case.
			assertTrue(assertThrows(IllegalArgumentException.class, () -> files(c[0])).getMessage().contains(c[1]), c[1]);
		}
	}
}
