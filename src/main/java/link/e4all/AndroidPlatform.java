/*
 * Maps the JVM's os.arch property to an Android ABI name and reports whether a given ABI is
 * supported.
 */
package link.e4all;

import java.util.Locale;

public final class AndroidPlatform {
	private AndroidPlatform() {
	}

	public static String abi() {
		return abi(System.getProperty("os.arch", ""));
	}

	public static String arch() {
		return abi();
	}

	// Maps an os.arch value to the matching Android ABI name, or returns it normalized if unknown.
	public static String abi(String osArch) {
		// Normalizing first lets spellings such as "ARM64-V8A" and "arm64_v8a" reach the same
		// branch: input is trimmed, lowercased with Locale.ROOT, and hyphens become underscores.
		String arch = osArch == null ? "" : osArch.trim().toLowerCase(Locale.ROOT).replace('-', '_');
		if (arch.equals("aarch64") || arch.equals("arm64") || arch.equals("arm64_v8a") || arch.equals("armv8") || arch.equals("armv8l")) {
			return "arm64-v8a";
		} else if (arch.equals("x86_64") || arch.equals("amd64") || arch.equals("x64")) {
			return "x86_64";
		} else if (arch.equals("arm") || arch.equals("armv7") || arch.equals("armv7l") || arch.equals("armeabi_v7a")) {
			return "armeabi-v7a";
		} else if (arch.equals("x86") || arch.equals("i686") || arch.equals("i386")) {
			return "x86";
		}
		// An unrecognized value comes back normalized, so " MIPS " yields "mips". Null or blank
		// input yields "unknown".
		return arch.isEmpty() ? "unknown" : arch;
	}

	public static boolean isSupported(String abi) {
		// Only "arm64-v8a" counts, compared exactly and case-sensitively; null gives false.
		return "arm64-v8a".equals(abi);
	}
}
