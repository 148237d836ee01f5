/*
 * Platform mapping: os.arch to Android ABI, os.name/os.arch to desktop keys, platforms registered
 * from outside, and the Android platform DesktopNatives builds on an Android runtime.
 */
package link.e4all.natives;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import link.e4all.AndroidPlatform;

class NativePlatformTest {
	@Test
	void mapsPlatforms() {
		assertEquals("arm64-v8a", AndroidPlatform.abi(" ARM64-V8A "));
		assertEquals("armeabi-v7a", AndroidPlatform.abi("armv7l"));
		assertEquals("x86", AndroidPlatform.abi("i686"));
		assertEquals("mips", AndroidPlatform.abi(" MIPS "));
		assertEquals("unknown", AndroidPlatform.abi(null));
		assertTrue(AndroidPlatform.isSupported("arm64-v8a"));
		assertFalse(AndroidPlatform.isSupported("x86_64"));

		assertEquals("windows/x86_64 (windows-x64)", NativePlatform.detect("Windows 11", "amd64").toString());
		NativePlatform mac = NativePlatform.detect("Mac OS X", "arm64");
		assertEquals("macos-aarch64", mac.key());
		assertEquals("dylib", mac.extension());
		assertEquals("linux/riscv64 (unsupported)", NativePlatform.detect("Linux", "riscv64").toString());
		NativePlatform bsd = NativePlatform.detect("FreeBSD", "x86-64");
		assertFalse(bsd.isSupported());
		assertEquals("unknown/x86_64 bin", bsd.os() + "/" + bsd.arch() + " " + bsd.extension());
		assertThrows(IllegalArgumentException.class, () -> NativePlatform.registered("android", "x86", " ", "so"));

		// An Android runtime (ART names its VM Dalvik) gets the registered ABI key instead.
		System.setProperty("java.vm.name", "Dalvik");
		System.setProperty("os.arch", "aarch64");
		assertEquals("android/arm64-v8a (android-arm64-v8a)", DesktopNatives.platform().toString());
		assertFalse(DesktopNatives.usesUpstreamLoader());
	}
}
