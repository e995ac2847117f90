/*
 * Bridges the native progress callbacks of the ERiC library to console output. The constructor
 * registers two callbacks and close removes them again. The global callback prints one "pos/max:
 * step" line per call. The other draws a 78-column bar of '#' characters, using lastId and
 * lastColumn as state kept between native calls. close first finishes any open bar, then
 * unregisters both callbacks.
 */
package de.norrivia.eric.wrapper;

import com.sun.jna.Pointer;

import de.norrivia.eric.wrapper.jna.EricapiLibrary;

import java.util.Arrays;

public class CallbackHandler implements AutoCloseable {
	private static final int SCREEN_WIDTH = 78;
	/**
	 * Step ids recognised by mapIdToString. Any other id prints as an unknown step.
	 */
	private static final int ID_EINLESEN = 10;
	private static final int ID_VORBEREITEN = 20;
	private static final int ID_VALIDIEREN = 30;
	private static final int ID_SENDEN = 40;
	private static final int ID_DRUCKEN = 50;

	private EricapiLibrary ericapiLib;
	/**
	 * Id of the step whose bar is open, or 0 when none is open. lastColumn counts the '#' already
	 * printed on that bar.
	 */
	private int lastId;
	private int lastColumn;
	// Held while registered: JNA frees a callback's native stub once the object is collected.
	private EricapiLibrary.EricFortschrittCallback globalerCallback;
	private EricapiLibrary.EricFortschrittCallback fortschrittCallback;

	public CallbackHandler(EricapiLibrary ericapiLib) {
		this.ericapiLib = ericapiLib;
		registerCallbacks();
	}

	@Override
	public void close() {
		// Finishes an open bar with its closing bracket before the callbacks are removed.
		closeFortschrittCallback();
		unregisterCallbacks();
	}

	private void registerCallbacks() {
		globalerCallback = new EricapiLibrary.EricFortschrittCallback() {
			@Override
			public void invoke(int id, int pos, int max, Pointer userData) {
				callGlobalenFortschrittCallback(id, pos, max);
			}
		};
		fortschrittCallback = new EricapiLibrary.EricFortschrittCallback() {
			@Override
			public void invoke(int id, int pos, int max, Pointer userData) {
				callFortschrittCallback(id, pos, max);
			}
		};
		// Both callbacks are registered with null user data, which they ignore.
		ericapiLib.EricRegistriereGlobalenFortschrittCallback(globalerCallback, null);
		ericapiLib.EricRegistriereFortschrittCallback(fortschrittCallback, null);
	}

	private void unregisterCallbacks() {
		ericapiLib.EricRegistriereGlobalenFortschrittCallback(null, null);
		ericapiLib.EricRegistriereFortschrittCallback(null, null);
	}

	private void callGlobalenFortschrittCallback(int id, int pos, int max) {
		System.out.printf("%d/%d: %s\n", pos, max, mapIdToString(id));
	}

	private void callFortschrittCallback(int id, int pos, int max) {
		// Draws into the open bar when no bar is open or the id matches. A different id closes the
		// current bar first.
		if (lastId == 0 || lastId == id) {
			// pos 0 is tested before pos == max, so max 0 never reaches the division below.
			if (pos == 0) {
				System.out.print("[");
				lastId = id;
				lastColumn = 0;
			} else if (pos == max) {
				System.out.println(repeat('#', SCREEN_WIDTH - lastColumn) + "]");
				lastId = 0;
				lastColumn = 0;
			} else {
				// Example: max 200 at pos 100 gives 100*78/200 = 39 columns. Only 39 - lastColumn
				// new '#' are printed, and at pos == max the remaining 78 - 39 are printed.
				int numChars = pos * SCREEN_WIDTH / max;
				System.out.print(repeat('#', numChars - lastColumn));
				lastColumn = numChars;
			}
		} else {
			// Ein neuer Verarbeitungsschritt beginnt: laufenden Balken abschliessen
			closeFortschrittCallback();
			// After closing, lastId is 0, so this call takes the first branch and recurses only
			// once.
			callFortschrittCallback(id, pos, max);
		}
	}

	private void closeFortschrittCallback() {
		if (lastId != 0) {
			System.out.println(repeat('#', SCREEN_WIDTH - lastColumn) + "]");
			lastId = 0;
			lastColumn = 0;
		}
	}

	private static String mapIdToString(int id) {
		switch (id) {
		case ID_EINLESEN:
			return "XML einlesen";
		case ID_VORBEREITEN:
			return "Versand vorbereiten";
		case ID_VALIDIEREN:
			return "Validieren";
		case ID_SENDEN:
			return "Versenden";
		case ID_DRUCKEN:
			return "Drucken";
		default:
			return "Unbekannter Verarbeitungsschritt";
		}
	}

	/**
	 * count must not be negative, or the array allocation throws.
	 */
	private static String repeat(char ch, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, ch);
		return new String(chars);
	}

}
