/*
 * Describes the Android native family as a singleton: fixed identifiers for the manifest and
 * release tag, one registered ABI key, and the shared libraries that key ships with. Version and
 * owner come from the native config first, then JVM system properties, then built-in defaults.
 */
package link.e4all.natives;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AndroidNativeFamily implements NativeFamily {
	public static final AndroidNativeFamily INSTANCE = new AndroidNativeFamily();
	public static final String ARM64_KEY = "android-arm64-v8a";
	private static final List<String> FILES = Collections.unmodifiableList(Arrays.asList(
			"libc++_shared.so",
			"libcxxpreload.so",
			"libiroh_java.so",
			"libnetty_quiche.so"));
	/**
	 * LinkedHashSet keeps insertion order for callers that iterate platformKeys().
	 */
	private static final Set<String> KEYS = Collections.unmodifiableSet(
			new LinkedHashSet<>(Collections.singletonList(ARM64_KEY)));

	private AndroidNativeFamily() {}

	@Override
	public String id() {
		return "android";
	}

	@Override
	public String manifestName() {
		return "manifest-android.json";
	}

	@Override
	public String releaseTagPrefix() {
		return "natives-android-";
	}

	@Override
	public String nativeVersion() {
		return property("nativeVersion", "1");
	}

	@Override
	public String releaseOwner() {
		return property("nativesOwner", "ExampleOwner");
	}

	@Override
	public Set<String> platformKeys() {
		return KEYS;
	}

	@Override
	public List<String> artifactFilenames(String platformKey) {
		if (!KEYS.contains(platformKey)) throw new IllegalArgumentException("Unregistered Android platform key: " + platformKey);
		return FILES;
	}

	/**
	 * Unlike artifactFilenames, which returns all four libraries for the key, this names just the
	 * one primary library.
	 */
	@Override
	public String artifactFilename(String platformKey) {
		if (!KEYS.contains(platformKey)) throw new IllegalArgumentException("Unregistered Android platform key: " + platformKey);
		return "libnetty_quiche.so";
	}

	/**
	 * Lookup order is the NativeDownloader config value, else the system property
	 * e4all.native.<key>, else the fallback; e.g. nativeVersion with neither set yields "1".
	 */
	private static String property(String key, String fallback) {
		String configured = NativeDownloader.nativeConfigProperty(key);
		return configured != null ? configured : System.getProperty("e4all.native." + key, fallback);
	}
}
