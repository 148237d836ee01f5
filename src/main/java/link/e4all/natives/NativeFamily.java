/*
 * What NativeDownloader needs to know about a family of native libraries: its id (the prefix of
 * its hash pins), where its release manifest lives (owner, tag prefix, version, manifest name),
 * the platform keys it publishes and the file names each key ships. DesktopNativeFamily and
 * AndroidNativeFamily implement it.
 */
package link.e4all.natives;

import java.util.List;
import java.util.Set;

public interface NativeFamily {
	String id();

	String manifestName();

	String releaseTagPrefix();

	String nativeVersion();

	String releaseOwner();

	Set<String> platformKeys();

	/**
	 * Every file the key ships, in the family's own order: the desktop family lists its main library
	 * first, the Android family libc++_shared.so first.
	 */
	List<String> artifactFilenames(String platformKey);

	/** The main library, which an unnamed manifest entry stands for. */
	String artifactFilename(String platformKey);
}
