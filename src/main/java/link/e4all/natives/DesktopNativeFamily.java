/*
 * Describes the desktop native family: six OS/architecture keys, each with one versioned library,
 * plus an extra Quiche DLL on Windows ARM64. File names embed nativeVersion(), so they change
 * whenever the configured version changes. artifactFilenames lists the main library before the
 * Quiche one.
 */
package link.e4all.natives;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DesktopNativeFamily implements NativeFamily {
	public static final DesktopNativeFamily INSTANCE = new DesktopNativeFamily();
	private static final Set<String> KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			"windows-x64", "windows-aarch64", "linux-x64", "linux-aarch64", "macos-x64", "macos-aarch64")));

	private DesktopNativeFamily() {}

	@Override
	public String id() {
		return "desktop";
	}

	@Override
	public String manifestName() {
		return "manifest-desktop.json";
	}

	@Override
	public String releaseTagPrefix() {
		return "natives-";
	}

	/** Prefer a desktop-only version, then the shared native version. */
	@Override
	public String nativeVersion() {
		String desktop = NativeDownloader.nativeConfigProperty("desktopNativeVersion");
		if (desktop != null && !desktop.trim().isEmpty()) return desktop.trim();

		// Only reached when the desktop-only value is null or blank; the shared value is returned
		// untrimmed, and without either the system property e4all.nativeVersion decides,
		// defaulting to "2".
		String configured = NativeDownloader.nativeConfigProperty("nativeVersion");
		return configured != null ? configured : System.getProperty("e4all.nativeVersion", "2");
	}

	@Override
	public String releaseOwner() {
		// Unlike the Android family, no system property is consulted here.
		String owner = NativeDownloader.nativeConfigProperty("nativesOwner");
		return owner != null ? owner : "ExampleOwner";
	}

	@Override
	public Set<String> platformKeys() {
		return KEYS;
	}

	@Override
	public String artifactFilename(String platformKey) {
		if (!KEYS.contains(platformKey)) throw new IllegalArgumentException("Unregistered desktop platform key: " + platformKey);
		// The key was checked above, so split always yields os and arch; e.g. "macos-aarch64" with
		// version "2" gives "e4all-native-2-macos-aarch64.dylib", and Linux keys get ".so".
		String[] pieces = platformKey.split("-");
		String arch = pieces[1].equals("x64") ? "x64" : "aarch64";
		String extension = pieces[0].equals("windows") ? "dll" : pieces[0].equals("macos") ? "dylib" : "so";
		return "e4all-native-" + nativeVersion() + "-" + pieces[0] + "-" + arch + "." + extension;
	}

	/** The Windows ARM64 Quiche DLL name, or null on every other platform. */
	public String quicheFilename(String platformKey) {
		if ("windows-aarch64".equals(platformKey))
			return "e4all-quiche-" + nativeVersion() + "-windows-aarch64.dll";
		return null;
	}

	@Override
	public List<String> artifactFilenames(String platformKey) {
		// An unregistered key gets a null Quiche name here and then fails in artifactFilename with
		// IllegalArgumentException.
		String quiche = quicheFilename(platformKey);
		if (quiche != null)
			return Collections.unmodifiableList(Arrays.asList(artifactFilename(platformKey), quiche));
		return Collections.singletonList(artifactFilename(platformKey));
	}
}
