/*
 * Exercises EktpSdkZ90 against the ICCard and RfCard classes of com.zcs.sdk.card, which take their
 * SAM and card from the files named by the system properties zcs.sam and zcs.card. Every expected
 * value is read from the loaded card Properties rather than written out, so the checks follow
 * whatever the sample file holds. Some tests let a read open and close the readers itself, and
 * others open the readers first and keep them open; tearDown closes them in both cases. RfCard
 * reloads only when the zcs.card path changes, so every putCard writes a new temporary file.
 */
package com.solbevia.ektp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's jobs on the terminal stand-in, with stubs/sam.properties in SAM1 and a fresh copy of
 * stubs/card.properties on the reader for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class EktpSdkZ90Test {

    /**
     * With a PCID one digit off from this, a read gives null (see
     * credentialsFromSetterOrGlobalVarsReachTheSam), so PCID and CONFIG have to agree with the SAM
     * file. fullReadGivesEveryFileAsStored checks that neither of them appears in the log.
     */
    private static final String PCID = "0123456789ABCDEFFEDCBA9876543210";
    private static final String CONFIG = "A5A5A5A5111122223333444455556666778899AABBCCDDEEFF00112233445566";
    /**
     * The sample card's first demographic field: sixteen digits, the length that
     * signLogActivatedCard accepts.
     */
    private static final String NIK = "3171010101900001";

    private final EktpSdkZ90 sdk = EktpSdkZ90.instance();
    private Properties card;

    @Before
    public void setUp() throws IOException {
        // Given again before each test, because credentialsFromSetterOrGlobalVarsReachTheSam sets
        // a different PCID on sdk.
        sdk.setPCID(PCID);
        sdk.setConfigFile(CONFIG);
        // ICCard.icCardReset loads this path on every reset, so a test can clear it and set it
        // again between reads.
        System.setProperty("zcs.sam", "stubs/sam.properties");
        putCard();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that left the readers open on purpose.
        sdk.closePsamAndRfidReaders();
    }

    /** Puts a copy of the sample card on the reader, with the given keys and values changed. */
    private void putCard(String... changes) throws IOException {
        // Loaded fresh on each call, so changes from an earlier putCard do not pile up; stored()
        // and the UID checks read this field.
        card = new Properties();
        try (Reader reader = new FileReader("stubs/card.properties")) {
            card.load(reader);
        }
        // changes holds key, value pairs: putCard("UID", "04A1B2C3D4E5F6") replaces UID. An odd
        // count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            card.setProperty(changes[i], changes[i + 1]);
        }
        // A new file gives a new path, and RfCard.reset reloads the card only when the zcs.card
        // path differs from the one it last loaded. The file is deleted when the JVM exits.
        File file = File.createTempFile("card", ".properties");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            card.store(writer, null);
        }
        // Takes effect at RfCard's next reset, so at the next read or search rather than at once.
        System.setProperty("zcs.card", file.getPath());
    }

    /** A card file holding the text, with its length first. */
    private static String ef(String text) {
        // The length is the character count as four hex digits, followed by the text's bytes in
        // the platform charset: ef("AB") gives "00024142". The count matches the byte count only
        // for text whose characters take one byte each.
        return String.format("%04X", text.length()) + Utils.bytesToHexString(text.getBytes());
    }

    /** A file on the card as the SDK gives it: without its length field. */
    private String stored(String ef) {
        // Drops the first four hex digits, the two-byte length field: "00024142" gives "4142".
        return card.getProperty(ef).substring(4);
    }

    @Test
    public void fullReadGivesEveryFileAsStored() {
        IndonesianIdentityCard iic = sdk.readIndonesianIdentifyCard();

        assertEquals(stored("6FF2"), iic.mPhotographData);
        assertEquals(21, iic.mKtpDataArray.length);
        assertEquals(NIK, iic.mKtpDataArray[0]);
        assertEquals("BUDI SANTOSO", iic.mKtpDataArray[1]);
        assertEquals("A1B2C3", iic.mKtpDataArray[20]);
        assertEquals(stored("6FF3"), iic.mSignature);
        assertEquals(stored("6FF4"), iic.mRightFinger);
        assertEquals(stored("6FF5"), iic.mLeftFinger);
        // For the sample card, mKtpUid equals the UID in the card file; a seven-byte UID gets 80
        // in front instead (see sevenByteUidComesFromGetUid).
        assertEquals(card.getProperty("UID"), EKTP.mKtpUid());
        // Under Robolectric, ShadowLog collects android.util.Log output. No message may contain
        // either credential or the right finger's hex.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(PCID) || item.msg.contains(CONFIG)
                    || item.msg.contains(stored("6FF4")));
        }
    }

    @Test
    public void twoStepReadEndsWithBothFingers() {
        // The GlobalVars flags are static. Clearing them first makes the asserts below reflect
        // this test's step two rather than an earlier read.
        GlobalVars.ektp_fp_right_read_finished = false;
        GlobalVars.ektp_fp_left_read_finished = false;

        // Step one gives the demographic fields but no signature yet; step two is passed that
        // object and returns it completed with signature and fingers.
        IndonesianIdentityCard iic = sdk.EktpReadCardStepOne();
        assertEquals(NIK, iic.mKtpDataArray[0]);
        assertNull(iic.mSignature);

        iic = sdk.EktpReadCardStepTwo(iic);
        assertEquals(stored("6FF3"), iic.mSignature);
        assertEquals(stored("6FF5"), iic.mLeftFinger);
        assertTrue(GlobalVars.ektp_fp_right_read_finished);
        assertTrue(GlobalVars.ektp_fp_left_read_finished);
    }

    @Test
    public void readWithReadersLeftOpen() {
        // The readers are opened once here, and the second read succeeds without another open.
        assertTrue(sdk.openPsamAndRfidReaders());
        IndonesianIdentityCard iic = sdk.readIndonesianIndetifyCardWithoutCloserReader_whole();
        assertEquals(stored("6FF4"), iic.mRightFinger);
        assertNotNull(sdk.readIndonesianIndetifyCardWithoutCloserReader_whole());
    }

    @Test
    public void credentialsFromSetterOrGlobalVarsReachTheSam() {
        // One digit off from PCID, so the SAM rejects the credentials and the read gives null.
        sdk.setPCID("0123456789ABCDEFFEDCBA9876543211");
        assertNull(sdk.readIndonesianIdentifyCard());

        // With GlobalVars.PCID right, the read works again even though the setter's value is still
        // wrong.
        GlobalVars.PCID = PCID;
        assertNotNull(sdk.readIndonesianIdentifyCard());
    }

    @Test
    public void photographVerifies() {
        assertTrue(sdk.verifyPhotographData(sdk.readIndonesianIdentifyCard()));
    }

    @Test
    public void digitalSignatureVerifiesOnlyWhileTheSamKeepsIt() {
        IndonesianIdentityCard iic = sdk.readIndonesianIdentifyCard();
        assertTrue(sdk.verifyDigitalSignature(iic));

        // Only ICCard answers FF with 9000 (RfCard gives 6D00), which shows the command went to
        // the SAM. The SAM clears its kept-signature flag and its last authentication, after which
        // the same card no longer verifies.
        assertEquals("9000", SmartCard.instance().sendCommand("00FF000000"));
        assertFalse(sdk.verifyDigitalSignature(iic));
    }

    @Test
    public void activationDecidesTheAuthenticationMode() {
        // The sample card starts inactive, so activeCard succeeds; RfCard then keeps it active for
        // as long as the same card file stays on the reader.
        assertTrue(sdk.openPsamAndRfidReaders());
        IndonesianIdentityCard iic = sdk.readIndonesianIndetifyCardWithoutCloserReader_whole();
        assertFalse(sdk.getCardActiveStatus());
        assertTrue(sdk.activeCard(iic));
        sdk.closePsamAndRfidReaders();

        assertTrue(sdk.openPsamAndRfidReaders());
        // RfCard accepts an authentication whose first byte is 00 only from an active card, and 01
        // only from an inactive one. This read succeeding after the activation shows that the SDK
        // chose the mode from the card's state.
        iic = sdk.readIndonesianIndetifyCardWithoutCloserReader_whole();
        assertTrue(sdk.getCardActiveStatus());
        // The card is already active, so a second activation is refused.
        assertFalse(sdk.activeCard(iic));
        assertTrue(sdk.deactiveCard());
        sdk.closePsamAndRfidReaders();

        // A card that was deactivated reads as inactive at the next read as well.
        assertNotNull(sdk.readIndonesianIdentifyCard());
        assertFalse(sdk.getCardActiveStatus());
    }

    @Test
    public void activityLogTakesSixteenDigitNiks() {
        assertNotNull(sdk.readIndonesianIdentifyCard());
        EKTP ektp = EKTP.instance();

        // The last argument is the NIK the log entry is for; a fifteen-digit one is refused.
        assertTrue(ektp.signLogActivatedCard(NIK, true, 1, 80, "3171010101900002"));
        assertFalse(ektp.signLogActivatedCard(NIK, true, 1, 80, "317101010190000"));
    }

    @Test
    public void rawCommandsReturnTheReplyWithItsStatus() {
        assertTrue(sdk.openPsamAndRfidReaders());

        // ICCard answers F7 with the SAM file's UID and 9000, and RfCard answers DF with the
        // card's UID and 9000. Both replies come back as hex with the status bytes last.
        assertEquals("0000000000000000005A3190001234569000",
                SmartCard.instance().sendCommand("00F7000000"));
        assertEquals(card.getProperty("UID") + "9000", SmartCard.instance().sendCommandContactless("00DF000000"));
    }

    @Test
    public void lowLevelRfAccess() {
        // Talks to the contactless reader directly, without the SDK: initDevice gives 0 on
        // success, and searchCard needs a card file to be named.
        UbxCpuCardNative reader = new UbxCpuCardNative();
        assertEquals(0, reader.initDevice());
        assertTrue(reader.searchCard());
        // Selecting 7F0A is answered 9000 even though it names no file on the card: RfCard then
        // only clears its selection.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, reader.transmit(Utils.hexStringToBytes("00A40000027F0A")));
        reader.closeDevice();
        // After closeDevice the reader is powered down, and RfCard's byte[] exchange gives null in
        // that state.
        assertNull(reader.transmit(Utils.hexStringToBytes("00A40000027F0A")));

        // With no card file named, RfCard.reset fails, so the search reports no card.
        System.clearProperty("zcs.card");
        assertFalse(reader.searchCard());
    }

    @Test
    public void deprecatedAuthenticationsFollowTheCardMode() {
        assertTrue(sdk.openPsamAndRfidReaders());
        EKTP ektp = EKTP.instance();
        String uid = EKTP.mKtpUid();

        // The card is still inactive, so authenticateToCard is refused. activateCardAuthenticate
        // is accepted, and once activeCard has made the card active, authenticateToCard succeeds,
        // as RfCard's mode check requires.
        assertFalse(ektp.authenticateToCard(uid));
        assertTrue(ektp.activateCardAuthenticate(uid, uid));
        assertTrue(ektp.activeCard());
        assertTrue(ektp.authenticateToCard(uid));
    }

    @Test
    public void noCardOrNoSamFailsAndClosesTheReaders() throws IOException {
        // Without a card file the read gives null; after a new putCard the next read works with no
        // manual reopening of the readers.
        System.clearProperty("zcs.card");
        assertNull(sdk.readIndonesianIdentifyCard());
        putCard();
        assertNotNull(sdk.readIndonesianIdentifyCard());

        System.clearProperty("zcs.sam");
        // ICCard.icCardReset finds no SAM file and returns an error, so opening fails and so does
        // the read.
        assertFalse(sdk.openPsamAndRfidReaders());
        assertNull(sdk.readIndonesianIdentifyCard());
        System.setProperty("zcs.sam", "stubs/sam.properties");
        assertNotNull(sdk.readIndonesianIdentifyCard());
    }

    @Test
    public void sevenByteUidComesFromGetUid() throws IOException {
        // For a seven-byte UID the SDK reports 80 followed by those bytes, the same seven that
        // RfCard's CA command returns as the last seven bytes of the UID.
        putCard("UID", "04A1B2C3D4E5F6");
        assertNotNull(sdk.readIndonesianIdentifyCard());
        assertEquals("8004A1B2C3D4E5F6", EKTP.mKtpUid());
    }

    @Test
    public void demographicFieldsAreTheQuotedRuns() throws IOException {
        // The fields are the text between quotes, with commas inside quotes kept: "A","","B,C
        // gives A, an empty field, and B,C, whose closing quote is missing. The fourth of the 21
        // fields stays null.
        putCard("6FF1", ef("\"A\",\"\",\"B,C"));
        String[] fields = sdk.readIndonesianIdentifyCard().mKtpDataArray;
        assertEquals(Arrays.asList("A", "", "B,C", null), Arrays.asList(fields).subList(0, 4));

        // Twenty-two quoted fields: only the first 21 are kept, so index 20 holds "21" and "22" is
        // dropped.
        putCard("6FF1", ef("\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\",\"12\","
                + "\"13\",\"14\",\"15\",\"16\",\"17\",\"18\",\"19\",\"20\",\"21\",\"22\""));
        fields = sdk.readIndonesianIdentifyCard().mKtpDataArray;
        assertEquals(21, fields.length);
        assertEquals("21", fields[20]);
    }

    @Test
    public void minutiaeWithLengthEightReadAsEmpty() throws IOException {
        // The length 0008 followed by eight bytes: both fingers read as empty strings, whatever
        // those bytes are.
        putCard("6FF4", "00080102030405060708", "6FF5", "00080102030405060708");
        IndonesianIdentityCard iic = sdk.readIndonesianIdentifyCard();
        assertEquals("", iic.mRightFinger);
        assertEquals("", iic.mLeftFinger);
    }
}
