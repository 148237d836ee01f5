/*
 * Parses a native manifest JSON into an immutable version plus a per-platform list of downloadable
 * files, rejecting any file that lacks an HTTPS URL, a 64-hex-digit SHA-256 or a size. Platforms
 * may sit under a "platforms" object or directly at the root beside nativeVersion. Each platform
 * either lists several named files in a files array or describes a single unnamed file inline.
 */
package link.e4all.natives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NativeManifest {
	public static final class FileArtifact {
		/**
		 * Null when the platform entry describes a single file inline rather than through a files
		 * array.
		 */
		public final String name;
		public final List<String> urls;
		public final String remoteSha256;

		/**
		 * Always zero or more, because parseFile rejects a missing or negative size.
		 */
		public final long size;

		private FileArtifact(String name, List<String> urls, String remoteSha256, long size) {
			this.name = name;
			this.urls = Collections.unmodifiableList(urls);
			this.remoteSha256 = remoteSha256;
			this.size = size;
		}
	}

	public static final class Artifact {
		public final List<FileArtifact> files;

		private Artifact(List<FileArtifact> files) {
			this.files = Collections.unmodifiableList(files);
		}
	}

	public final String nativeVersion;
	public final Map<String, Artifact> platforms;

	private NativeManifest(String nativeVersion, Map<String, Artifact> platforms) {
		this.nativeVersion = nativeVersion;
		this.platforms = Collections.unmodifiableMap(platforms);
	}

	public static NativeManifest parse(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		String version = requiredString(root, "nativeVersion");
		// In the flat layout the root itself holds the platforms, which is why the nativeVersion
		// key is skipped in the loop below.
		JsonObject entries = root.has("platforms") ? root.getAsJsonObject("platforms") : root;
		Map<String, Artifact> artifacts = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> item : entries.entrySet()) {
			if (item.getKey().equals("nativeVersion")) continue;
			JsonObject entry = item.getValue().getAsJsonObject();
			List<FileArtifact> files = new ArrayList<>();
			if (entry.has("files")) {
				JsonElement fileList = entry.get("files");
				// An empty or non-array files value fails the whole parse instead of yielding a
				// platform with no files.
				if (!fileList.isJsonArray() || fileList.getAsJsonArray().isEmpty())
					throw new IllegalArgumentException("platform " + item.getKey() + " has no files");
				for (JsonElement file : fileList.getAsJsonArray()) {
					JsonObject descriptor = file.getAsJsonObject();
					files.add(parseFile(item.getKey(), requiredString(descriptor, "name"), descriptor));
				}
			} else {
				files.add(parseFile(item.getKey(), null, entry));
			}
			artifacts.put(item.getKey(), new Artifact(files));
		}
		return new NativeManifest(version, artifacts);
	}

	private static FileArtifact parseFile(String platform, String name, JsonObject descriptor) {
		// Names are restricted to letters, digits and _ . + -, and "." or ".." are refused, so a
		// name never holds a path separator.
		if (name != null && (!name.matches("[A-Za-z0-9_.+\\-]+") || name.equals(".") || name.equals("..")))
			throw new IllegalArgumentException("platform " + platform + " has invalid file name");
		JsonElement urlElement = descriptor.get("urls");
		if (urlElement == null || !urlElement.isJsonArray() || urlElement.getAsJsonArray().isEmpty())
			throw new IllegalArgumentException("platform " + platform + " has no urls");
		List<String> urls = new ArrayList<>();
		for (JsonElement value : urlElement.getAsJsonArray()) {
			URI uri = URI.create(value.getAsString());
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
				throw new IllegalArgumentException("non-HTTPS native URL for " + platform);
			urls.add(uri.toString());
		}
		// Lowercased before the check, so uppercase hex is accepted and stored in lowercase.
		String remoteHash = requiredString(descriptor, "sha256").toLowerCase(Locale.ROOT);
		if (!remoteHash.matches("[0-9a-f]{64}"))
			throw new IllegalArgumentException("platform " + platform + " has invalid sha256");
		long size = descriptor.has("size") ? descriptor.get("size").getAsLong() : -1L;
		if (size < 0) throw new IllegalArgumentException("platform " + platform + " has invalid size");
		return new FileArtifact(name, urls, remoteHash, size);
	}

	private static String requiredString(JsonObject obj, String name) {
		JsonElement value = obj.get(name);
		// Blank or whitespace-only values count as missing; the untrimmed value is what gets
		// returned.
		if (value == null || value.getAsString().trim().isEmpty())
			throw new IllegalArgumentException("manifest missing " + name);
		return value.getAsString();
	}
}
