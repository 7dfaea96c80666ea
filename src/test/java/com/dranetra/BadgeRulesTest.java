package com.dranetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranetra.entities.CommandProc;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Registration;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The badge data rules the scanning and activation jobs rest on, on badge strings made here. */
@RunWith(RobolectricTestRunner.class)
public class BadgeRulesTest {

    @Test
    public void scanDataIsTrimmedSplitAndItsIdPicked() {
        // Start/end characters cut the frame; ignored characters go; 0 slots of the ignore list match nothing.
        String filtered = MiscUtils.filterScanData("noise\u0002100001|Ann|Lee\r\n|Acme\u0003tail",
                '\u0002', '\u0003', new char[]{'\r', '\n', 0, 0, 0, 0});
        assertEquals("100001|Ann|Lee|Acme", filtered);
        String[] fields = MiscUtils.parseLeadIntoFields(filtered, '|');
        assertArrayEquals(new String[]{"100001", "Ann", "Lee", "Acme"}, fields);
        assertEquals("Lee", MiscUtils.getLeadID(fields, 3));
        assertEquals("100001", MiscUtils.getLeadID(fields, 0));
        assertEquals("100001", MiscUtils.getLeadID(fields, 9));
        // Without start and end characters the whole text is kept.
        assertEquals("A]B", MiscUtils.filterScanData("A]B", (char) 0, (char) 0, new char[6]));
        // Single-byte badge text becomes UTF-8 text; the zero bytes that fill the buffer are dropped.
        assertEquals("Caf\u00e9", MiscUtils.convertWindows1252ToUTF8(new byte[]{'C', 'a', 'f', (byte) 0xE9, 0, 0}));
    }

    @Test
    public void commandBarcodeSetsCodeProfileAndRoom() {
        CommandProc cmd = new CommandProc();
        cmd.processCmdBarcode("ELMCMD]ACEXPO2026]PRFNBooth]PRLNStaff]>RMHall A", ']');
        assertEquals("EXPO2026", cmd.getRegCode());
        assertEquals("Booth Staff", cmd.getDefaultProfileFirstName() + " " + cmd.getDefaultProfileLastName());
        assertEquals("Hall A", cmd.getRoomName());
        // A later session command replaces the room; unknown segments change nothing.
        cmd.processCmdBarcode("XYZ]>SKeynote", ']');
        assertEquals("Keynote", cmd.getRoomName());
        assertEquals("EXPO2026", cmd.getRegCode());
    }

    @Test
    public void withoutAnEventDatabaseSettingsAndRegistrationUseDefaults() {
        EventSettings settings = new EventSettings(null);
        assertEquals(0, settings.getDelimiter());
        assertEquals(1, settings.getIdField());
        assertEquals(0x1F, settings.getPaddingChar());
        assertEquals(0, settings.getEncryptChar());
        assertArrayEquals(new char[6], settings.getIgnoreChars());
        assertEquals("0123456789ABCDEF", settings.getEncryptionKey());
        assertEquals(EventSettings.BADGE_PRIORITY_SERVER_FIRST, settings.getBadgePriority());
        assertEquals(EventSettings.BADGE_ENCODING_WINDOWS1252, settings.getBadgeEncoding());
        assertTrue(settings.getIdNumericOnly() && settings.getSymbologyAztecEnabled() && settings.getSymbologyQREnabled());
        assertFalse(settings.getAutoPop());
        assertEquals("America/Montreal", settings.getTimezone());

        Registration none = new Registration(null);
        assertEquals("", none.getRegCode());
        assertEquals(Registration.RENTAL_TYPE_STANDARD, none.getRentalType());
        assertFalse(none.isTestExhibitor() || none.isConsignmentExhibitor());
        assertTrue(none.getCustomQualifiers() && none.getCustomSurveys() && none.getAllowDuplicates());
        // A registration built from the server's values allows duplicates too.
        assertTrue(new Registration("EXPO2026", 1, false, false, true, true).getAllowDuplicates());
    }

    @Test
    public void cryptoPassesNullAndEmptyAndRoundTripsWithAnyKey() {
        assertNull(Crypto.encrypt(null, "k"));
        assertNull(Crypto.decrypt(null, "k"));
        assertEquals("", Crypto.encrypt("", "k"));
        assertEquals("", Crypto.decrypt("", "k"));
        String text = "Chlo\u00e9 Tremblay, Caf\u00e9 Soleil, +1 514 555 0104, chloe@cafesoleil.example";
        for (String key : new String[]{"k", "expo-2026-key-5d21", "a key much longer than sixteen bytes \u2013 \u00e9"}) {
            String cipher = Crypto.encrypt(text, key);
            assertNotEquals(text, cipher);
            assertFalse(cipher.contains("\n"));
            assertEquals(text, Crypto.decrypt(cipher, key));
        }
        // Text that is not ciphertext of this key (a plain stored value) comes back unchanged.
        assertEquals("Ann", Crypto.decrypt("Ann", "k"));
        String other = Crypto.encrypt("Ann", "other");
        assertEquals(other, Crypto.decrypt(other, "k"));
    }
}
