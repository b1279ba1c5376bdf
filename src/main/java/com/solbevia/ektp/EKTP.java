/*
 * Reads and authenticates an identity card over a contactless channel, using a PSAM reached
 * through the contact-side sendCommand path to run the challenge-response exchange, wrap and
 * unwrap secure-messaging commands, and check data and signatures. Every APDU is a hex string
 * passed through SmartCard, and the send helpers strip a trailing 9000 status word and return null
 * for anything else, so each step is chained and the method stops at the first null. A session
 * runs in order: connectToContactlessReader reads the card UID and card-control data; an
 * authenticate method sets up the exchange and hands the card's signature file to the PSAM; then
 * the read methods fetch files in chunks, and the verify and sign methods query the PSAM. The card
 * UID and PSAM UID live in static fields and are reused when the signed activity log is built.
 * Contact and contactless round-trip times build up in two counters that ShowTime prints and
 * resets.
 */
package com.solbevia.ektp;

import android.text.format.DateFormat;
import android.util.Log;

import com.zcs.sdk.DriverManager;
import com.zcs.sdk.card.CardInfoEntity;
import com.zcs.sdk.card.CardReaderManager;
import com.zcs.sdk.card.CardSlotNoEnum;
import com.zcs.sdk.card.ICCard;
import com.zcs.sdk.card.RfCard;
import com.zcs.sdk.util.StringUtils;

/*
 * Interface ke kartu eKTP melalui smartcard reader
 */
public class EKTP {

    private final static String LOG_TAG = "EKTP";
    private final static boolean DEBUG = false;

    /**
     * File IDs and read sizes on the card. The SELECT and READ BINARY commands below are built
     * from them; for example, ApduCommand.SELECT_EF + EF_DEMOGRAPHIC is 00A40000026FF1.
     */
    private final static String EF_DEMOGRAPHIC = "6FF1";
    private final static String EF_MINUTIAE1 = "6FF4";
    private final static String EF_MINUTIAE2 = "6FF5";
    private final static String EF_SIGNATURESCAN = "6FF3";
    private final static String EF_PHOTOGRAPH = "6FF2";
    private final static String EF_ECDSASIGN = "6FF6";
    private final static String EF_CARDCONTROL = "6FF0";
    /**
     * Used as the Le byte of a READ BINARY at offset 0, so 0x36 asks the card for 54 bytes of the
     * card-control file.
     */
    private final static String EF_CARDCONTROLSIZE = "36";
    /**
     * Le byte for the signature file read, 0x50 = 80 bytes.
     */
    private final static String EF_ECDSASIZE = "50";

    /**
     * Chunk size in bytes for the minutiae reads (0x68 = 104), a multiple of 8, so the rounded-up
     * last chunk never grows past it; the other chunked readers use 208 (0xD0) instead.
     */
    private static int MAXIMUM_BUFFER_SIZE = 0x68;

    /**
     * Total milliseconds spent in contactless round trips since the last ShowTime.
     */
    private long rfid;

    /**
     * Total milliseconds spent in contact-side (sendCommand) round trips since the last ShowTime.
     */
    private long psam;

    /**
     * Scratch timestamps that every send overwrites; only the difference is kept, added to psam or
     * rfid.
     */
    private long startTime;
    private long endTime;
    private static final boolean TRACETIME = true;

    /**
     * Card UID in hex from the last connectToContactlessReader; it is stored before the
     * card-control read, so it stays set even when that later read fails.
     */
    private static String mKtpUid = "";

    private static String mNikOp = "";

    /**
     * A fresh entity that no shown call fills; its card type is only written to the log.
     */
    private static CardInfoEntity cardInfoEntity = new CardInfoEntity();

    /**
     * Static fields start in text order, so the driver, reader and card handles exist before
     * mInstance is built just below.
     */
    private static DriverManager mDriverManager = DriverManager.getInstance();
    private static CardReaderManager mCardReadManager = mDriverManager.getCardReadManager();
    private static ICCard mICCard = mCardReadManager.getICCard();
    private static RfCard mRfCard = mCardReadManager.getRFCard();
    private static EKTP mInstance = new EKTP();

    /**
     * Set by getPsamUid and read back through mPsamUid() when signLogActivatedCard builds the log
     * record.
     */
    public static String mPsamUid = "";

    /**
     * Fixed fields that signLogActivatedCard writes into every log record, in hex as they stand.
     */
    private static final String serialNumber = "30313233343536373839414243";
    private static final String factoryCode = "05";
    private static final String generationCode = "0002";
    private static final String rfuStr = "01";

    /*
     * Returns the singleton instance
     */
    public static EKTP instance() {
        return mInstance;
    }

    public EKTP() {
    }

    private boolean isNullPointer(String tobeVerifiedString) {
        if (tobeVerifiedString == null) {
            return true;
        }
        return false;
    }

    /**
     * A response needs at least four hex chars, room for the two-byte status word that
     * commandResponseAPDU checks.
     */
    private boolean isValidResponseAPDU(String retAPDU) {
        if (isNullPointer(retAPDU)) {
            Log.e(LOG_TAG, "null response APDU");
            return false;
        }

        int len = retAPDU.length();

        if (len < 4) {
            Log.e(LOG_TAG, "Invalid response APDU length (" + retAPDU + ")");
            return false;
        }

        return true;
    }

    /**
     * Reads the first four hex chars as a big-endian 16-bit byte count; for example "0150..."
     * gives 336. Returns -1 when the field is missing or not hex, and every caller treats a
     * negative value as failure.
     */
    private int parseLengthField(String apdu) {
        if (apdu == null || apdu.length() < 4) {
            Log.e(LOG_TAG, "Missing length field in response APDU (" + apdu + ")");
            return -1;
        }
        try {
            return Integer.parseInt(apdu.substring(0, 4), 16);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Invalid length field in response APDU (" + apdu + ")");
            return -1;
        }
    }

    /**
     * Bounds-checked substring; any bad range, not only a too-long length field, logs the same
     * message and returns null, which the read methods pass on to their callers.
     */
    private String substringOrNull(String data, int start, int end) {
        if (data == null || start < 0 || end < start || end > data.length()) {
            Log.e(LOG_TAG, "Length field exceeds response data");
            return null;
        }
        return data.substring(start, end);
    }

    /**
     * Accepts only the ISO 7816 success word 9000 at the end and returns the data before it:
     * "6FF19000" gives "6FF1", "6A82" gives null. A bare "9000" gives "", which is non-null, so
     * callers count a response with no data as success.
     */
    private String commandResponseAPDU(String retAPDU) {
        if (isValidResponseAPDU(retAPDU) == false) {
            return null;
        }

        int len = retAPDU.length();

        if (retAPDU.substring(len - 4, len).equals("9000") == false) {
            Log.e(LOG_TAG, "Invalid response APDU msg (" + retAPDU + ")");
            return null;
        }

        return retAPDU.substring(0, len - 4);
    }

    /**
     * Contact-side send; its time is added to psam, and the result has had its 9000 stripped, or
     * is null.
     */
    private String sendCommand(String cmdAPDU) {
        startTime = System.currentTimeMillis();
        String retAPDU = SmartCard.instance().sendCommand(cmdAPDU);
        endTime = System.currentTimeMillis();
        psam += (endTime - startTime);
        return commandResponseAPDU(retAPDU);

    }

    /**
     * Prints both counters and their sum, then zeroes them so the next round is timed from
     * scratch.
     */
    public void ShowTime() {
        Log.e("TraceTime", "psam = " + psam + " rfid = " + rfid + "  total = " + (psam + rfid));
        rfid = 0;
        psam = 0;
    }

    /**
     * Contactless send; logs every command, adds its time to rfid, and strips 9000 like
     * sendCommand.
     */
    private String sendCommandContactless(String cmdAPDU) {
        Log.e(LOG_TAG, "sendCommandContactless = " + cmdAPDU);

        startTime = System.currentTimeMillis();
        String retAPDU = SmartCard.instance().sendCommandContactless(cmdAPDU);
        endTime = System.currentTimeMillis();
        rfid += (endTime - startTime);
        return commandResponseAPDU(retAPDU);

    }

    /**
     * Three round trips: the PSAM wraps the plain command, the card runs the wrapped form, and the
     * PSAM unwraps the card's reply; a null at any step aborts with null.
     */
    private String sendSecureMessaging(String cmdAPDU) {
        String CAPDU = null;
        String RAPDU = null;

        // Lc is the byte count of the plain command in hex, e.g. a 7-byte SELECT (14 hex chars)
        // gives "07".
        CAPDU = ApduCommand.ENCODE_SM + String.format("%02X", cmdAPDU.length() / 2) + cmdAPDU;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
            return null;
        }

        // The PSAM's reply is itself a complete command APDU for the card and is forwarded
        // unchanged.
        CAPDU = RAPDU;
        RAPDU = sendCommandContactless(RAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");
            return null;
        }

        CAPDU = ApduCommand.DECODE_SM + String.format("%02X", RAPDU.length() / 2) + RAPDU;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
            return null;
        }

        // sendCommand has already stripped the PSAM's own status word; this second pass strips the
        // status word inside the decoded card reply, so the card must also have answered 9000.
        return commandResponseAPDU(RAPDU);
    }

    public static String mKtpUid() {
        return mKtpUid;
    }

    /**
     * for connect mf card
     *
     * @return null fail
     */
    public String connectToContactlessReader() {

        String fullKtpUid = null;
        String RAPDU = null;
        String CAPDU = null;

        // A reset result of 0 means a card answered; any other value skips the whole body and
        // returns null.
        int rfCardType = mRfCard.rfReset();

        if (rfCardType == 0) {
            rfCardType = cardInfoEntity.getRfCardType();
            Log.e(LOG_TAG, "rfCardType(" + rfCardType + ")");

            CAPDU = ApduCommand.SELECT_DFKTP;
            RAPDU = sendCommandContactless(CAPDU);

            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommandContactless(" + CAPDU + ")");
                return null;
            }

            String cardUID = null;

            // A failed GET_CUIDB is not fatal: its null becomes "" below so the GET_UID fallback
            // runs.
            CAPDU = ApduCommand.GET_CUIDB;
            RAPDU = sendCommandContactless(CAPDU);

            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "WARNNINGS: failed to sendCommandContactless(" + CAPDU + ")");
                RAPDU = "";
            }

            // Under 16 hex chars (8 bytes) is too short for a UID, so the plain GET_UID command is
            // tried instead.
            if (RAPDU.length() < 16) {
                CAPDU = ApduCommand.GET_UID;
                RAPDU = sendCommandContactless(CAPDU);

                if (isNullPointer(RAPDU)) {
                    Log.e(LOG_TAG, "Failed to sendCommandContactless(" + CAPDU + ")");
                    return null;
                } else if (RAPDU.length() < 14) {
                    Log.e(LOG_TAG, "Invalid card UID length (" + RAPDU + ")");
                    return null;
                } else {
                    Log.e(LOG_TAG, "Rapdu adalah = " + RAPDU + ")");
                    // Pads the 7-byte UID to 8 bytes with a leading 80, the same width as the
                    // other branch; "04A1B2C3D4E5F6" becomes "8004A1B2C3D4E5F6".
                    cardUID = "80" + RAPDU.substring(0, 14);
                }
            } else {
                // Takes the last 8 bytes of the longer reply as the UID.
                cardUID = RAPDU.substring(RAPDU.length() - 16, RAPDU.length());
            }

            mKtpUid = cardUID;

            Log.d(LOG_TAG, "CardUID=" + cardUID);

            CAPDU = ApduCommand.SELECT_EF + EF_CARDCONTROL;
            RAPDU = sendCommandContactless(CAPDU);

            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommandContactless(" + CAPDU + ")");
                return null;
            }

            // READ BINARY at offset 0 for the card-control size; the reply starts with its own
            // two-byte length field.
            CAPDU = "00B00000" + EF_CARDCONTROLSIZE;
            RAPDU = sendCommandContactless(CAPDU);

            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommandContactless(" + CAPDU + ")");
                return null;
            }

            // The length is in bytes and the data is hex, so it is doubled: a field of 0x0032 (50
            // bytes) takes 100 hex chars starting at index 4, just after the length field.
            int len = parseLengthField(RAPDU);
            if (len < 0) {
                return null;
            }
            len *= 2;

            String cardControl = substringOrNull(RAPDU, 4, 4 + len);
            if (cardControl == null) {
                return null;
            }
            // The result is the card-control data followed by the 16-char UID.
            fullKtpUid = cardControl + cardUID;
        }

        return fullKtpUid;

    }

    /**
     * disconnect from mf card
     */
    public void disconnectFromContactlessReader() {
        SmartCard.instance().disconnectFromContactlessCard();
    }

    /**
     * connect ic card
     *
     * @return 1 on success, otherwise 0
     */
    public int connectToContactReader(CardSlotNoEnum slotNo) {
        int retLen = mICCard.icCardReset(slotNo);

        // Success is reported as 1 and a failed reset as 0, the "not connected" value that
        // EktpSdkZ90 tests.
        if (retLen == 0) {
            retLen = 1;
        } else {
            retLen = 0;
        }

        return retLen;

    }

    /**
     * disconnect ic card
     */
    public void disconnectFromContactReader() {
        SmartCard.instance().disconnectFromContactCard();
    }


    /**
     * get psam uid
     *
     * @return psam uid
     */
    public String getPsamUid() {
        String RAPDU = null;
        String CAPDU = null;

        Log.e(LOG_TAG, "APDUGet the PSAM UID  APDU ");


        try {

            CAPDU = ApduCommand.GET_SAM_UID;
            RAPDU = sendCommand(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
                return null;
            }

            // Drops the first 9 bytes (18 hex chars) of the reply and keeps the rest as the UID; a
            // reply shorter than that throws, and the catch turns it into null.
            String psamUidValue = RAPDU.substring(18, RAPDU.length());
            Log.e(LOG_TAG, "Get the psam uid = " + psamUidValue);

            mPsamUid = psamUidValue;
            return psamUidValue;
        } catch (Exception e) {
            return null;
        }
    }

    private String mPsamUid() {
        return mPsamUid;
    }

    public boolean authenticateSamConfigFile(String PCID, String configFile) {
        String CAPDU = null;
        String RAPDU = null;

        // The PCID is doubled to make the XOR pad, e.g. an 8-byte PCID gives 16 bytes.
        String str = PCID + PCID;

        // Both inputs are hex strings turned into bytes so they can be XORed byte by byte.
        byte[] bPayload = Utils.hexStringToBytes(str);
        byte[] bConfig = Utils.hexStringToBytes(configFile);
        byte[] bXoring = new byte[32];

        Log.e(LOG_TAG, "bitwise = " + StringUtils.convertBytesToHex(bXoring));

        int i = 0;
        // Only the first bConfig.length positions of the 32-byte buffer are written; the payload
        // must be at least that long.
        while (i < bConfig.length) {
            bXoring[i] = (byte) (bPayload[i] ^ bConfig[i]);
            i++;
        }

        // Any '-' separators are removed from the hex text so the command stays plain hex.
        CAPDU = ApduCommand.SAM_VERIFY_CONFIG + Utils.bytesToHexString(bXoring).replace("-", "");
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
            return false;
        }
        // True only means the PSAM answered 9000.
        return true;
    }

    public boolean authenticateCard(String ktpIdentifier, Boolean isActive) {
        String CAPDU = null;
        String RAPDU = null;
        String data = null;

        // The SAM is reset first so each exchange starts from a known state.
        CAPDU = ApduCommand.RESET_SAM;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
            return false;
        }

        CAPDU = ApduCommand.GET_CHALLENGE;
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");
            return false;
        }

        // The identifier and the card's fresh challenge are joined in hex; with an 8-byte
        // identifier and an 8-byte challenge, Lc below is 16, "10".
        data = ktpIdentifier + RAPDU;

        // isActive picks which generate command the PSAM runs; both take the same data.
        if (isActive) {
            CAPDU = ApduCommand.GENERATE_MUTUALAUTH + String.format("%02X", data.length() / 2) + data;
        } else {
            CAPDU = ApduCommand.GENERATE_SECMUTUALAUTH + String.format("%02X", data.length() / 2) + data;
        }

        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        // Each step consumes the last reply: the PSAM's cryptogram becomes the body of
        // EXTERNAL_AUTH for the card, and the card's answer is handed back to the PSAM to check.
        CAPDU = ApduCommand.EXTERNAL_AUTH + RAPDU;
        RAPDU = sendCommandContactless(CAPDU);

        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");
            return false;
        }

        CAPDU = ApduCommand.VERIFY_MUTUALAUTH + RAPDU;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        // Success also depends on reading the signature file and passing it to the PSAM.
        return readDigitalSignature();
    }

    /**
     * authenticate eKTP card with PSAM
     *
     * @param atrContactless contactless card atr
     * @return true = success , false = failure
     */
    @Deprecated
    public boolean authenticateToCard(String atrContactless) {
        String CAPDU = null;
        String RAPDU = null;
        String data = null;

        CAPDU = ApduCommand.RESET_SAM;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.GET_CHALLENGE;
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

            return false;
        }

        // Same sequence as authenticateCard with isActive true, using the contactless ATR as the
        // identifier.
        data = atrContactless + RAPDU;

        CAPDU = ApduCommand.GENERATE_MUTUALAUTH + String.format("%02X", data.length() / 2) + data;

        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.EXTERNAL_AUTH + RAPDU;
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.VERIFY_MUTUALAUTH + RAPDU;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        return readDigitalSignature();
    }

    /**
     * Authenticate card after activedcard lock
     *
     * @param atrContact     contact PSAM ATR
     * @param atrContactless contactless ATR
     * @return true = success , false = failure
     */
    @Deprecated
    public boolean activateCardAuthenticate(String atrContact, String atrContactless) {
        String CAPDU = null;
        String RAPDU = null;
        String data = null;

        CAPDU = ApduCommand.RESET_SAM;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.GET_CHALLENGE;
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

            return false;
        }

        // The first attempt uses the contact-side ATR with the secondary generate command.
        data = atrContact + RAPDU;

        CAPDU = ApduCommand.GENERATE_SECMUTUALAUTH + String.format("%02X", data.length() / 2) + data;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            // A failure here is not fatal: a fresh challenge is fetched and the command is retried
            // with the contactless ATR, since the first challenge is not reused.
            Log.d(LOG_TAG, "(NONFATAL ERROR) Failed to sendCommand (" + CAPDU + ")");

            CAPDU = ApduCommand.GET_CHALLENGE;
            RAPDU = sendCommandContactless(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

                return false;
            }

            data = atrContactless + RAPDU;

            CAPDU = ApduCommand.GENERATE_SECMUTUALAUTH + String.format("%02X", data.length() / 2) + data;

            RAPDU = sendCommand(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

                return false;
            }

        }

        // Whichever branch ran, RAPDU now holds the PSAM cryptogram to forward to the card.
        CAPDU = ApduCommand.EXTERNAL_AUTH + RAPDU;
        RAPDU = sendCommandContactless(CAPDU);

        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.VERIFY_MUTUALAUTH + RAPDU;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        return readDigitalSignature();

    }

    public boolean readDigitalSignature() {
        String CAPDU = null;
        String RAPDU = null;
        String data = null;

        // Both the SELECT and the read go through secure messaging, so an authenticate step must
        // already have run.
        CAPDU = ApduCommand.SELECT_EF + EF_ECDSASIGN;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return false;
        }

        // Reads 0x50 = 80 bytes from the signature file at offset 0.
        CAPDU = "00B00000" + EF_ECDSASIZE;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return false;
        }

        // The decoded file content is kept to pass to the PSAM after the next command.
        data = RAPDU;

        // This PSAM command is sent before the data command below, and both must return 9000.
        CAPDU = "00FA000000";
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        // Lc is the byte count of the read data, e.g. 80 bytes gives "50".
        CAPDU = "00FA0600" + String.format("%02X", data.length() / 2) + data;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        return true;
    }

    public boolean verifyPhotographData(byte[] photographData) {
        // The bytes are converted to hex and checked by the String overload.
        String str = Utils.bytesToHexString(photographData);

        return verifyPhotographData(str);
    }


    public boolean verifyPhotographData(String photographData) {
        // The total includes the two-byte length prefix added on the next line; a 500-byte photo
        // gives "01F4" plus data, 502 bytes in all.
        int dataLength = photographData.length() / 2 + 2;
        photographData = String.format("%04X", photographData.length() / 2) + photographData;
        String str = null;
        // Sends 208-byte chunks, the same size the readers use: for 502 bytes, chunks start at 0,
        // 208 and 416, and the last holds 86 bytes. Offsets count bytes, so each is doubled to
        // index the hex string.
        for (int i = 0; i < dataLength; i += 208) {
            if (i + 208 <= dataLength) {
                str = photographData.substring(i * 2, i * 2 + 416);
            } else {
                str = photographData.substring(i * 2, i * 2 + (dataLength - i) * 2);
            }
            Log.e(LOG_TAG, "str = " + str);
            String s = String.format("%02X", str.length() / 2);
            Log.e(LOG_TAG, "str = " + s);
            // Lc is each chunk's byte count, at most 0xD0; any failed chunk stops the upload with
            // false.
            String CAPDU = "00FA0300" + String.format("%02X", str.length() / 2) + str;
            Log.e(LOG_TAG, "str capdu = " + String.format("%02X", str.length() / 2) + str);
            String RAPDU = sendCommand(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
                return false;
            }
        }
        return true;
    }

    private boolean activateAutoDeciphering() {
        String RAPDU = null;
        String CAPDU = null;

        // Sent by readSignature before it selects the signature-scan file.
        CAPDU = "00FA050000";
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }
        return true;

    }

    /**
     * SAM card activation
     *
     * @return true = success , false = failure
     */
    public boolean activeCard() {
        String RAPDU = null;
        String CAPDU = null;

        // Selects the card-control file over secure messaging before the PSAM builds the
        // activation command.
        CAPDU = ApduCommand.SELECT_EF + EF_CARDCONTROL;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.ACTIVATE_CARD_CONTROL;
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        // The PSAM's reply is a ready-made card command and is forwarded unchanged.
        CAPDU = RAPDU;
        RAPDU = sendCommandContactless(RAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");

            return false;
        }

        CAPDU = ApduCommand.DECODE_SM + String.format("%02X", RAPDU.length() / 2) + RAPDU;

        RAPDU = sendCommand(CAPDU);
        // As in sendSecureMessaging, this strips the status word inside the decoded card reply, so
        // both the PSAM and the card must report 9000.
        RAPDU = commandResponseAPDU(RAPDU);

        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        return true;
    }

    private boolean activateAutoCiphering() {
        String RAPDU = null;
        String CAPDU = null;

        // A fixed PSAM command; returns true only on 9000.
        CAPDU = "00FA080000";
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }
        return true;

    }

    private String getECSignature() {
        String CAPDU = "00FA090000";
        // Returns the PSAM's data without its status word, "" if it returned only 9000.
        String RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");
            return null;
        }
        return RAPDU;
    }

    private boolean activateAutoSigning() {
        String RAPDU = null;
        String CAPDU = null;

        // A fixed PSAM command; returns true only on 9000.
        CAPDU = "00FA070000";
        RAPDU = sendCommand(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }
        return true;

    }

    public String readDemographicData() {
        String RAPDU = null;
        String CAPDU = null;
        String data = null;

        CAPDU = ApduCommand.SELECT_EF + EF_DEMOGRAPHIC;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        // Reads the first 8 bytes, whose first two give the file's data length.
        CAPDU = "00B0000008";

        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        int length = parseLengthField(RAPDU);
        if (length < 0) {
            return null;
        }
        // Two is added so the length counts the length field too, which matches file offsets: a
        // field of 0x0150 (336) gives 338.
        length += 2;
        data = RAPDU;
        // Reads start at offset 8, since the first 8 bytes are already in data.
        int offset = 0x08;
        while (offset < length) {
            // With 338 bytes, offset 8 reads 208, offset 216 reads the last 122, and offset 424
            // ends the loop.
            if (offset + 208 > length) {
                // The last chunk asks for exactly what remains, so its Le always fits in one byte.
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", length - offset);
            } else {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", 208);

            }
            RAPDU = sendSecureMessaging(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

                return null;
            }

            // Chunks are appended in order, so data holds the file from offset 0.
            data += RAPDU;

            offset += 208;
        }
        // Drops the 4-char length field and keeps length minus 2 bytes: for 338, hex chars 4 to
        // 676.
        data = substringOrNull(data, 4, 4 + (length - 2) * 2);
        return data;
    }

    public String readPhotographData() {
        // The card type is only logged.
        int rfCardType = cardInfoEntity.getRfCardType();

        Log.e(LOG_TAG, "rfCardType: " + rfCardType);

        String RAPDU = null;
        String CAPDU = null;
        String data = null;

        Log.e(LOG_TAG, "APDUSelect EF Photograph");

        CAPDU = ApduCommand.SELECT_EF + EF_PHOTOGRAPH;
        // The photograph is read over the plain contactless channel, not secure messaging, but
        // with the same chunk loop and trimming as readDemographicData.
        RAPDU = sendCommandContactless(CAPDU);
        Log.e(LOG_TAG, "APDU = " + RAPDU);
        if (isNullPointer(RAPDU)) {

            Log.e(LOG_TAG, "Failed to sendCommandless (" + CAPDU + ")");

            return null;
        }

        CAPDU = "00B0000008";
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandless (" + CAPDU + ")");

            return null;
        }

        int length = parseLengthField(RAPDU);
        if (length < 0) {
            return null;
        }
        length += 2;
        data = RAPDU;
        int offset = 0x08;
        while (offset < length) {

            if (offset + 208 > length) {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", length - offset);
            } else {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", 208);

            }
            RAPDU = sendCommandContactless(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendCommandless (" + CAPDU + ")");

                return null;
            }

            data += RAPDU;

            offset += 208;
        }

        // Debugging untuk melihat Data foto
        Log.d(LOG_TAG, "photographData "+data);

        // Removes the length field as in readDemographicData; a short response gives null.
        data = substringOrNull(data, 4, 4 + (length - 2) * 2);
        return data;
    }
    
    public String readSignature() {
        String RAPDU = null;
        String CAPDU = null;
        String data = null;

        // Auto deciphering must succeed before the file is selected, or the read is skipped.
        if (activateAutoDeciphering() == false) {
            return null;
        }

        CAPDU = ApduCommand.SELECT_EF + EF_SIGNATURESCAN;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        CAPDU = "00B0000008";
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        int length = parseLengthField(RAPDU);
        if (length < 0) {
            return null;
        }
        length += 2;
        data = RAPDU;
        int offset = 0x08;
        while (offset < length) {
            // Uses >=, so when exactly 208 bytes remain the rounding branch runs and leaves 208
            // unchanged.
            if (offset + 208 >= length) {
                // Last chunk: round the read size up to a multiple of 8
                int number = length - offset;
                // Rounds up, e.g. 122 remaining becomes a read of 128; bytes past the data are cut
                // off by the final substring.
                while (number % 8 != 0) {
                    number++;
                }

                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", number);

            } else {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", 208);

            }
            RAPDU = sendSecureMessaging(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

                return null;
            }

            data += RAPDU;

            offset += 208;
        }
        // Removes the length field and any rounding padding.
        data = substringOrNull(data, 4, 4 + (length - 2) * 2);

        return data;
    }

    public String readMinutiae1() {
        String RAPDU = null;
        String CAPDU = null;
        String data = null;

        CAPDU = ApduCommand.SELECT_EF + EF_MINUTIAE1;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        CAPDU = "00B0000008";
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        int length = parseLengthField(RAPDU);
        if (length < 0) {
            return null;
        }
        length += 2;
        // Logs the total size, length field included.
        Log.e(LOG_TAG, "minutiaeSize (" + length + ")");
        data = RAPDU;
        int offset = 0x08;

        Log.e(LOG_TAG, "MAXIMUM_BUFFER_SIZE " + MAXIMUM_BUFFER_SIZE + ")");
        while (offset < length) {
            // With 250 bytes in all, reads at 8 and 112 take 104 each, and at 216 the remaining 34
            // round up to 40; offset 320 ends the loop.
            if (offset + MAXIMUM_BUFFER_SIZE >= length) {
                // Last chunk: round the read size up to a multiple of 8
                int number = length - offset;
                while (number % 8 != 0) {
                    number++;
                }

                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", number);

            } else {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", MAXIMUM_BUFFER_SIZE);

            }
            RAPDU = sendSecureMessaging(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

                return null;
            }

            data += RAPDU;

            offset += MAXIMUM_BUFFER_SIZE;
        }

        // A total of 10 means a length field of 8; this case returns "" and not the trimmed data,
        // after one 8-byte chunk read has still been made.
        if (length != 10) {
            data = substringOrNull(data, 4, 4 + (length - 2) * 2);

        } else {
            data = "";
        }
        return data;
    }

    public String readMinutiae2() {
        String RAPDU = null;
        String CAPDU = null;
        String data = null;

        CAPDU = ApduCommand.SELECT_EF + EF_MINUTIAE2;
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        CAPDU = "00B0000008";
        RAPDU = sendSecureMessaging(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

            return null;
        }

        int length = parseLengthField(RAPDU);
        if (length < 0) {
            return null;
        }
        length += 2;
        data = RAPDU;
        int offset = 0x08;
        Log.e(LOG_TAG, "MAXIMUM_BUFFER_SIZE " + MAXIMUM_BUFFER_SIZE + ")");
        while (offset < length) {
            // Same chunking and rounding as readMinutiae1.
            if (offset + MAXIMUM_BUFFER_SIZE >= length) {
                // Last chunk: round the read size up to a multiple of 8
                int number = length - offset;
                while (number % 8 != 0) {
                    number++;
                }

                // Sent to the PSAM only before the last chunk; a failure aborts with null.
                CAPDU = "00FA020000";
                RAPDU = sendCommand(CAPDU);
                if (isNullPointer(RAPDU)) {
                    Log.e(LOG_TAG, CAPDU + " failed");
                    return null;
                }

                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", number);

            } else {
                CAPDU = "00B0" + String.format("%04X", offset) + String.format("%02X", MAXIMUM_BUFFER_SIZE);

            }
            RAPDU = sendSecureMessaging(CAPDU);
            if (isNullPointer(RAPDU)) {
                Log.e(LOG_TAG, "Failed to sendSecureMessaging (" + CAPDU + ")");

                return null;
            }

            data += RAPDU;

            offset += MAXIMUM_BUFFER_SIZE;
        }

        // As in readMinutiae1, a total of 10 returns "".
        if (length != 10) {
            data = substringOrNull(data, 4, 4 + (length - 2) * 2);
        } else {
            data = "";
        }
        return data;
    }

    public boolean verifyDigitalSignature() {
        String CAPDU = null;
        String RAPDU = null;

        CAPDU = "00FA040000";
        // Calls SmartCard directly, so the reply keeps its last four hex chars for the checks
        // below and the time is not added to psam.
        RAPDU = SmartCard.instance().sendCommand(CAPDU);
        if (isValidResponseAPDU(RAPDU) == false) {
            Log.e(LOG_TAG, "Failed to sendCommmand (" + CAPDU + ")");

            return false;
        }

        int len = RAPDU.length();
        String s = RAPDU.substring(len - 4, len);

        // Of the three codes checked, only "0010" means success; "0000", "0001" and any other
        // value give false.
        if (s.equals("0000")) {
            Log.e(LOG_TAG, "invalid signature");

            return false;
        } else if (s.equals("0001")) {
            Log.e(LOG_TAG, "valid signature with modified contents");

            return false;
        } else if (s.equals("0010")) {

            return true;
        } else {
            Log.e(LOG_TAG, "Unknown status code: " + s);

            return false;
        }
    }

    /*
     * Signs the activity log with the PSAM
     * Return: false = gagal, true = sukses
     */
    public boolean signLogActivatedCard(String ownerNik, boolean isActiveCard, int matchType, int matchScore, String NikOperator) {
        long dateTime = System.currentTimeMillis();


        String CAPDU = null;
        String RAPDU = null;

        // Timestamp text from the pattern, 14 digits as year, month, day, hour, minute, second.
        String logDateTime = DateFormat.format("yyyyMMddkkmmss", dateTime).toString();
        // Lowercase hex, at least 4 digits, e.g. a score of 75 gives "004b".
        String logHexScore = String.format("%04x", matchScore);

//        ENCODING LOG
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(serialNumber);        // Reader S/N
        strBuilder.append(";");
        strBuilder.append(mPsamUid());          // PSAM ID uid
        strBuilder.append(";");
        strBuilder.append(logDateTime);         // Date Time
        strBuilder.append(";");
        // Uses the UID from the last connectToContactlessReader and the PSAM UID from the last
        // getPsamUid, so both must have run first.
        strBuilder.append(mKtpUid());           // eKTP UID
        strBuilder.append(";");
        strBuilder.append(ownerNik);            // Card owner NIK
        strBuilder.append(";");
        strBuilder.append(getTrueMatchType(matchType, isActiveCard));  // Match Type
        strBuilder.append(";");
        strBuilder.append(logHexScore);         // Hex Matching Score
        strBuilder.append(";");
        strBuilder.append(NikOperator);         // Operator NIK
        strBuilder.append(";");
        strBuilder.append(factoryCode);         // Factory code
        strBuilder.append(";");
        strBuilder.append(generationCode);      // Reader Generation
        strBuilder.append(";");
        strBuilder.append(rfuStr);              // RFU
        String strLog = strBuilder.toString();

        // Every ';' is removed, so the fields are sent joined with no separators; Lc is fixed at
        // 0x3A (58 bytes) and not worked out from the fields.
        CAPDU = "00FD00003A" + strLog.replace(";", "");


        RAPDU = sendCommand(CAPDU);

        if (isNullPointer(RAPDU)) {

            Log.e(LOG_TAG, "Failed to sendCommand (" + CAPDU + ")");

            return false;
        }

        return true;
    }

    /*
     * Get true match type of log
     */
    private String getTrueMatchType(int rawMatchType, Boolean isActiveCard) {
        String convertedMatchType;
        // Match types 1, 2 and 3 give 00 or 01 and all others give 02 or 03, with the higher code
        // of each pair for an active card; the Boolean is unboxed here.
        if (rawMatchType == 1 || rawMatchType == 2 || rawMatchType == 3) {
            if (isActiveCard == false) {
                convertedMatchType = "00";
            } else {
                convertedMatchType = "01";
            }
        } else {
            if (isActiveCard == false) {
                convertedMatchType = "02";
            } else {
                convertedMatchType = "03";
            }
        }
        return convertedMatchType;
    }

    public boolean deactiveCard() {
        String RAPDU = null;
        String CAPDU = null;

        // Sent first; if it fails, the write below is never tried.
        CAPDU = "00AA000000";
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");
            return false;
        }

        // UPDATE BINARY at offset 0 with Lc 0x1F (31 bytes); the body starts with the two-byte
        // length field 001D, the layout the read methods parse.
        CAPDU = "00D600001F001D1111111111111111111111111111111111111111111111111111111111";
        RAPDU = sendCommandContactless(CAPDU);
        if (isNullPointer(RAPDU)) {
            Log.e(LOG_TAG, "Failed to sendCommandContactless (" + CAPDU + ")");
            return false;
        }
        return true;
    }

}
