/*
 * Maps os.name/os.arch values to a normalized OS, architecture, family key and library extension;
 * a null key marks the platform unsupported, which isSupported and toString report. detect builds
 * desktop descriptors, while registered accepts externally supplied ones and insists on a key and
 * extension.
 */
package link.e4all.natives;

import java.util.Locale;

public final class NativePlatform {
	private final String os;
	private final String arch;
	private final String key;
	private final String extension;

	private NativePlatform(String os, String arch, String key, String extension) {
		this.os = os;
		this.arch = arch;
		this.key = key;
		this.extension = extension;
	}

	public static NativePlatform detect(String osName, String osArch) {
		String osValue = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
		// Hyphens become underscores, so "x86-64" reaches normalizeArch as "x86_64".
		String archValue = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT).replace('-', '_');
		String os;
		// Matched by prefix after lowercasing, so "Mac OS X" becomes macos; any other OS gets key
		// null and extension "bin".
		if (osValue.startsWith("windows")) os = "windows";
		else if (osValue.startsWith("mac") || osValue.startsWith("darwin")) os = "macos";
		else if (osValue.startsWith("linux")) os = "linux";
		else return new NativePlatform("unknown", normalizeArch(archValue), null, "bin");

		String arch = normalizeArch(archValue);
		// A recognized OS with another architecture, e.g. riscv64 on Linux, keeps its extension
		// but gets no key.
		if (!arch.equals("x86_64") && !arch.equals("aarch64")) {
			return new NativePlatform(os, arch, null, os.equals("windows") ? "dll" : os.equals("macos") ? "dylib" : "so");
		}
		// E.g. Windows with amd64 gives key "windows-x64" and extension "dll".
		return new NativePlatform(
				os,
				arch,
				os + "-" + (arch.equals("x86_64") ? "x64" : "aarch64"),
				os.equals("windows") ? "dll" : os.equals("macos") ? "dylib" : "so");
	}

	/** Creates a descriptor for an externally published family such as Android. */
	public static NativePlatform registered(String os, String arch, String key, String extension) {
		if (key == null || key.trim().isEmpty() || extension == null || extension.trim().isEmpty())
			throw new IllegalArgumentException("platform key and extension are required");
		return new NativePlatform(os, arch, key, extension);
	}

	private static String normalizeArch(String arch) {
		if (arch.equals("amd64") || arch.equals("x64") || arch.equals("x86_64") || arch.equals("x86-64"))
			return "x86_64";
		if (arch.equals("aarch64") || arch.equals("arm64")) return "aarch64";
		return arch.isEmpty() ? "unknown" : arch;
	}

	public String os() { return os; }
	public String arch() { return arch; }
	public String key() { return key; }
	public boolean isSupported() { return key != null; }
	public String extension() { return extension; }

	@Override
	public String toString() {
		// E.g. "linux/aarch64 (linux-aarch64)" or "linux/riscv64 (unsupported)".
		return os + "/" + arch + (key == null ? " (unsupported)" : " (" + key + ")");
	}
}
