/*
 * Counts application launches in a one-record store. Once the stored count reaches
 * MasUrl.MAS_EXPIRATION_LAUNCHES, expirationOnLaunches replaces the MIDlet's display with a form
 * showing MasUrl.DISPLAY_MESSAGE. Only setIsCheckedExpiration raises the count;
 * expirationOnLaunches just reads it.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Launch-count trial. The launches are counted in the record store "trial"; once they have reached
 * MasUrl.MAS_EXPIRATION_LAUNCHES the application is refused with MasUrl.DISPLAY_MESSAGE.
 */
public class TrialOnLaunches {
	private static final String STORE = "trial";

	public static boolean expirationOnLaunches(MIDlet midlet) {
		if (readLaunches() < MasUrl.MAS_EXPIRATION_LAUNCHES) {
			return false;
		}
		Form form = new Form(null);
		form.append(MasUrl.DISPLAY_MESSAGE);
		Display.getDisplay(midlet).setCurrent(form);
		return true;
	}

	public static void setIsCheckedExpiration() {
		// The count lives in one signed byte, so it stops at 127 instead of wrapping negative. A
		// stored 127 is written back as 127.
		byte[] count = { (byte) Math.min(readLaunches() + 1, Byte.MAX_VALUE) };
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(count, 0, 1);
			} else {
				store.setRecord(1, count, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static int readLaunches() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A store with no records yet counts as zero launches.
			int launches = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
			store.closeRecordStore();
			return launches;
		} catch (Exception e) {
			// An unreadable count is taken as used up.
			return Integer.MAX_VALUE;
		}
	}
}
