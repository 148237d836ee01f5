/*
 * Drives native setup on desktop JVMs: prepare() starts one asynchronous job that fetches the
 * verified files, stages the Windows ARM64 QUIC DLL and loads the iroh library, while the query
 * methods read the volatile flags that job sets. On x86_64 the job is skipped, and isLoaded
 * instead checks whether the upstream Native class is on the classpath. hasQuicheNative and
 * isLoaded block for up to 20 seconds on an unfinished preparation, so prepare() should run early;
 * before it runs, they just report the flags.
 */
package link.e4all.natives;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import link.e4all.AndroidDetector;
import link.e4all.AndroidPlatform;
import link.e4all.E4allClient;
import link.e4all.Mirror;
import dev.dirs.ProjectDirectories;

/** Prepares, verifies and loads the desktop natives. */
public final class DesktopNatives {
	/**
	 * Set only after System.load succeeds inside the preparation job.
	 */
	private static volatile boolean loaded;
	private static volatile boolean quicheLoaded;
	/**
	 * Null until prepare() runs; assigned under the class lock, so repeated calls reuse the same
	 * future.
	 */
	private static volatile CompletableFuture<Path> preparation;

	private DesktopNatives() {}

	/** Starts non-blocking native preparation. */
	public static synchronized void prepare() {
		if (AndroidDetector.isAndroid() || preparation != null) return;
		NativePlatform platform = platform();
		if (usesUpstreamLoader()) {
			preparation = CompletableFuture.completedFuture(null);
			return;
		}
		preparation = NativeDownloader.prepareFiles(DesktopNativeFamily.INSTANCE, platform).thenApply(files -> {
			try {
				// Where a separate QUIC native is needed, stage it and expose its path before loading iroh.
				String quicheName = DesktopNativeFamily.INSTANCE.quicheFilename(platform.key());
				if (quicheName != null) {
					Path quiche = files.get(quicheName);
					if (quiche == null) throw new IllegalStateException("Desktop manifest did not provide " + quicheName);
					Path loadPath = stageQuicheForLoad(quiche);
					System.setProperty("link.e4mc.native_path", loadPath.toAbsolutePath().toString());
					quicheLoaded = true;
					E4allClient.LOGGER.info("e4all: verified QUIC native for {} at {}", platform, loadPath);
				}
				String irohName = DesktopNativeFamily.INSTANCE.artifactFilename(platform.key());
				Path path = files.get(irohName);
				if (path == null) throw new IllegalStateException("Desktop manifest did not provide " + irohName);
				System.setProperty("link.e4mc.dialtone.native_path", path.toAbsolutePath().toString());
				System.load(path.toAbsolutePath().toString());
				loaded = true;
				E4allClient.LOGGER.info("e4all: loaded verified iroh native for {}", platform);
				return path;
			} catch (Throwable error) {
				NativeDownloader.recordLoadError(error);
				throw new CompletionException(error);
			}
		}).whenComplete((path, failure) -> {
			// Runs for both outcomes but posts the unavailable message only on failure; a
			// successful load produces just the log line.
			if (failure != null) Mirror.addMessage(Mirror.translatable("text.e4all_minecraft.desktop.nativesUnavailable"));
		});
	}

	/** Whether this platform needs the separate QUIC native (Windows ARM64 only). */
	public static boolean requiresQuicheNative() {
		if (AndroidDetector.isAndroid()) return false;
		NativePlatform platform = platform();
		return platform.isSupported()
				&& DesktopNativeFamily.INSTANCE.quicheFilename(platform.key()) != null;
	}

	/** True once the QUIC native has been staged and exposed via link.e4mc.native_path. */
	public static boolean hasQuicheNative() {
		if (!requiresQuicheNative()) return true;  // not needed on this platform
		if (quicheLoaded) return true;
		CompletableFuture<Path> prep = preparation;
		if (prep != null && !prep.isDone()) {
			// A timeout, interruption or failure is swallowed; the flag read afterwards is the
			// answer.
			try { prep.get(20L, TimeUnit.SECONDS); } catch (Throwable ignored) { }
		}
		return quicheLoaded;
	}

	public static boolean isLoaded() {
		if (loaded) return true;
		// On x86_64 no preparation job loads anything, so the answer is whether the upstream
		// link.e4mc.iroh.Native class can be found.
		if (usesUpstreamLoader()) {
			try {
				Class.forName("link.e4mc.iroh.Native");
				return true;
			} catch (ClassNotFoundException ignored) {
				return false;
			}
		}
		CompletableFuture<Path> prep = preparation;
		if (prep != null && !prep.isDone()) {
			try { prep.get(20L, TimeUnit.SECONDS); } catch (Throwable ignored) { }
		}
		return loaded;
	}

	public static boolean usesUpstreamLoader() {
		if (AndroidDetector.isAndroid()) return false;
		NativePlatform platform = platform();
		return platform.isSupported() && "x86_64".equals(platform.arch());
	}

	public static boolean usesGithubLoader() {
		if (AndroidDetector.isAndroid()) return false;
		NativePlatform platform = platform();
		return platform.isSupported() && "aarch64".equals(platform.arch());
	}

	public static Path cachePath() {
		// For the upstream loader the cache is that library's project cache dir, falling back to
		// ~/.e4mc_cache when the dir is empty or the lookup throws; otherwise it is the
		// downloader's per-platform cache.
		if (usesUpstreamLoader()) {
			try {
				String dir = ProjectDirectories.from("link", "e4mc", "e4mc").cacheDir;
				if (dir == null || dir.isEmpty()) {
					return Paths.get(System.getProperty("user.home", "."), ".e4mc_cache");
				}
				return Paths.get(dir);
			} catch (Throwable ignored) {
				return Paths.get(System.getProperty("user.home", "."), ".e4mc_cache");
			}
		}
		return NativeDownloader.cacheDir(DesktopNativeFamily.INSTANCE, platform());
	}

	public static NativePlatform platform() {
		if (AndroidDetector.isAndroid()) {
			// The key is built from the device ABI, so an ABI of arm64-v8a gives
			// "android-arm64-v8a", matching AndroidNativeFamily.ARM64_KEY.
			return NativePlatform.registered("android", AndroidPlatform.arch(), "android-" + AndroidPlatform.abi(), "so");
		}
		return NativePlatform.detect(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
	}

	/** Copies the verified Quiche DLL to the file name the loader expects, unless an identical copy is already there. */
	static Path stageQuicheForLoad(Path verifiedQuiche) throws IOException {
		Path target = verifiedQuiche.resolveSibling("netty_quiche_windows_aarch_64_74.dll");
		long expectedSize = Files.size(verifiedQuiche);
		// A file already at the target is reused only when its bytes equal the verified copy;
		// otherwise the target is overwritten.
		if (!Files.isRegularFile(target) || Files.size(target) != expectedSize || Files.mismatch(target, verifiedQuiche) != -1L)
			Files.copy(verifiedQuiche, target, StandardCopyOption.REPLACE_EXISTING);
		return target.toAbsolutePath();
	}

	/** @return the preparation future, or null before {@link #prepare()}. */
	public static CompletableFuture<Path> preparation() {
		return preparation;
	}
}
