/*
 * Process-wide values shared across the package through static fields. PCID and CONFIG_FILE are
 * written by EktpSdkZ90's setters and read during SAM config authentication. MSG_CARD_APDU,
 * MSG_RF_CARD_APDU, KEY_APDU and KEY_RF_CARD_TYPE label the Messages that SmartCard builds for
 * each exchange. The fingerprint flags are set by the second read step.
 */
package com.solbevia.ektp;

public class GlobalVars
{
    public static final boolean DEBUG = false;

    public static final String LOG_TAG = "Reader";

    public static String PCID = "";

    public static String CONFIG_FILE = "";

    public static long[] mHits = new long[6];
    public static byte[] fmd = null;

    /**
     * 30000 * 1000 = 30,000,000, well inside int range.
     */
    public static final int READ_TIMEOUT = 30000 * 1000;

    public static final int MSG_SHOW_PROGRESS_DIALOG = 0x07;
    public static final int MSG_DISMISS_PROGRESS_DIALOG = 0x08;
    /**
     * Same string as ApduCommand.SAM_VERIFY_CONFIG.
     */
    public static String APDU_AUTH = "00F0000020";
	public static final int MSG_CARD_APDU=0x07D3;

	public static final int MSG_RF_CARD_APDU=0x07D7;

    public static final String KEY_RF_CARD_TYPE = "RF_CARD_TYPE";

    /**
     * Same string as ApduCommand.SELECT_DFKTP.
     */
    public static String EKTP_DF = "00A40000027F0A";
    public static String EKTP_EF1 = "00A40000026FF0";
    public static String EKTP_EF2 = "00B0000036";

	public static final String KEY_APDU="APDU";
    /**
     * Byte-array form of ApduCommand.GET_UID.
     */
    public static final byte[] APDU_SEND_RF = new byte[] {(byte)0xff, (byte)0xca, 0x00, 0x00, 0x00 };

    public static String VALUE_ID;
    public static String VALUE_NIK;
    public static String VALUE_NAMA;
    public static String VALUE_TMP_LAHIR;
    public static String VALUE_TGL_LAHIR;
    public static String VALUE_JNS_KELAMIN;
    public static String VALUE_GOL_DARAH;
    public static String VALUE_ALAMAT;
    public static String VALUE_RT;
    public static String VALUE_RW;
    public static String VALUE_KEL;
    public static String VALUE_KEC;
    public static String VALUE_KAB;
    public static String VALUE_PROV;
    public static String VALUE_AGAMA;
    public static String VALUE_STATUS;
    public static String VALUE_PEKERJAAN;
    public static String VALUE_NATIONALITY;
    public static String VALUE_VALID_UNTIL;
    public static String VALUE_FOTO;
    public static String VALUE_SIGNATURE;
    public static String VALUE_BIOMETRIC_LEFT;
    public static String VALUE_BIOMETRIC_RIGHT;

    public static String APDUS = "APDU_SEND";
    public static String APDUR = "APDU_RESPONSE";

    public static boolean mMatchWithLeft = true;
    public static boolean mMatchWithRight = true;

    public static int leftMatchScore = 0;
    public static int rightMatchScore = 0;

    public static int mScore = 0;

    public static String nikadm = "";
    public static final String FP_DB_PATH = "/sdcard/fp.db";

    /**
     * EktpSdkZ90 step two sets these to true after the right and left finger reads succeed; a
     * failed read leaves its flag unchanged.
     */
    public static boolean ektp_fp_right_read_finished = false;
    public static boolean ektp_fp_left_read_finished  = false;
    public static boolean ektp_all_read_finished      = false;
}
