/*
 * Desktop start on aarch64 Linux: prepare() fetches the verified linux-aarch64 library from the
 * stand-in release host, loading it fails (it is not a library), and the failure is recorded and
 * posted to chat. Staging the Windows ARM64 QUIC DLL replaces a same-size file that differs.
 */
package link.e4all.natives;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import standin.ReleaseHost;

class DesktopNativesTest {
	@Test
	void failedLoadIsRecordedAndShown() throws Exception {
		Releases.clean();
		System.setProperty("os.arch", "aarch64");
		String name = "e4all-native-2-linux-aarch64.so";
		Releases.put("natives-2", "manifest-desktop.json", "{\"nativeVersion\":\"2\",\"linux-aarch64\":"
				+ Releases.put("natives-2", name, "not an ELF library\n") + "}");
		ReleaseHost host = Releases.host();
		try {
			DesktopNatives.prepare();
			assertThrows(ExecutionException.class, () -> DesktopNatives.preparation().get(60, SECONDS));
		} finally {
			host.stop();
		}
		assertTrue(DesktopNatives.usesGithubLoader());
		assertFalse(DesktopNatives.isLoaded());
		assertTrue(NativeDownloader.lastError().startsWith("java.lang.UnsatisfiedLinkError"), NativeDownloader.lastError());
		assertEquals(name + "=verified " + Releases.sha256("not an ELF library\n"), NativeDownloader.lastHashResult());
		assertEquals(DesktopNatives.cachePath().resolve(name).toAbsolutePath().toString(), System.getProperty("link.e4mc.dialtone.native_path"));
		// No translations are installed here, so the message reads as its key.
		assertEquals(List.of("text.e4all_minecraft.desktop.nativesUnavailable"),
				Minecraft.getInstance().gui.getChat().getMessages().stream().map(Component::getString).toList());
	}

	@Test
	void stagingReplacesAnAlteredFileOfTheSameSize(@TempDir Path dir) throws Exception {
		Path verified = Files.writeString(dir.resolve("quiche.dll"), "verified bytes");
		Files.writeString(dir.resolve("netty_quiche_windows_aarch_64_74.dll"), "altered bytes!");
		Path staged = DesktopNatives.stageQuicheForLoad(verified);
		assertEquals("verified bytes", Files.readString(staged));
	}
}
