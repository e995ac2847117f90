/*
 * Maps a base library name to this platform's shared-library file name by matching the lowercased
 * JVM "os.name" property against Windows, Linux and macOS prefixes, checked in that order.
 */
package de.norrivia.eric.wrapper;

import de.norrivia.eric.wrapper.exception.WrapperException;

/**
 * Ermoeglicht die Bestimmung des Betriebssystems und die Ermittlung des Namens der ERiC Bibliothek.
 */
public final class OsHelper {

	private OsHelper() {
	}

	public static String getOsSharedLibraryName(String libraryName) throws WrapperException {
		if (OsHelper.isWindows()) {
			return libraryName + ".dll";
		}
		if (OsHelper.isLinux()) {
			// For example, "eric" becomes "liberic.so" here, but "eric.dll" on Windows.
			return "lib" + libraryName + ".so";
		}
		if (OsHelper.isMacOsX()) {
			return "lib" + libraryName + ".dylib";
		}
		// Any other system, such as one reporting "SunOS", ends here.
		throw new WrapperException("Betriebssystem nicht unterstuetzt: " + libraryName);
	}

	static boolean isWindows() {
		return osStartsWith("windows");
	}

	static boolean isLinux() {
		return osStartsWith("linux");
	}

	static boolean isMacOsX() {
		return osStartsWith("mac os x");
	}

	private static boolean osStartsWith(String prefix) {
		String osName = System.getProperty("os.name");
		// Lowercasing lets "Windows 10" or "Mac OS X" match the lowercase prefixes.
		return osName.toLowerCase().startsWith(prefix);
	}
}
