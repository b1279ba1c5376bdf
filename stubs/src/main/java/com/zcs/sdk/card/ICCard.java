package com.zcs.sdk.card;

import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the ZCS terminal driver's contact reader, with a PSAM in it read from the file named
 * by -Dzcs.sam (PCID, CONFIG, UID in hex). No cryptography: it wraps and unwraps card commands as
 * they are and answers the e-KTP commands from its file and from what it was sent.
 */
public class ICCard {

    private Properties sam;
    private boolean signatureKept;
    private byte[] lastAuth;

    /**
     * Powers the SAM up from its file, or fails when there is none.
     */
    public int icCardReset(CardSlotNoEnum slotNo) {
        sam = Apdu.load("zcs.sam");
        signatureKept = false;
        lastAuth = null;
        return sam == null ? Apdu.ERROR : 0;
    }

    public int icExchangeAPDU(CardSlotNoEnum slotNo, byte[] apdu, byte[] recvData, int[] recvLen) {
        recvLen[0] = 0;
        if (sam == null) {
            return Apdu.ERROR;
        }
        return Apdu.give(answer(apdu), recvData, recvLen);
    }

    private byte[] answer(byte[] apdu) {
        if (Apdu.wrongLc(apdu)) {
            return Apdu.sw(0x6700);
        }
        byte[] data = Apdu.data(apdu);
        switch (apdu[1] & 0xFF) {
            case 0xF0:
                // Accepts only CONFIG XOR (PCID + PCID) in a 32-byte block.
                byte[] pcid = Apdu.hex(sam, "PCID");
                byte[] config = Apdu.hex(sam, "CONFIG");
                byte[] block = new byte[32];
                for (int i = 0; i < config.length; i++) {
                    block[i] = (byte) (config[i] ^ pcid[i % pcid.length]);
                }
                return Arrays.equals(block, data) ? Apdu.OK : Apdu.sw(0x6982);
            case 0xF7:
                return Apdu.reply(Apdu.hex(sam, "UID"), Apdu.OK);
            case 0xFF:
                signatureKept = false;
                lastAuth = null;
                return Apdu.OK;
            case 0xF3:
                data[0] = 0x0C;
                return Apdu.reply(data, Apdu.OK);
            case 0xF4:
                return Apdu.reply(data, Apdu.OK);
            case 0xF1:
                // 40 bytes: the mode (P2, 00 active keys) first, the card's challenge last.
                lastAuth = new byte[40];
                lastAuth[0] = apdu[3];
                System.arraycopy(data, data.length - 8, lastAuth, 32, 8);
                return Apdu.reply(lastAuth, Apdu.OK);
            case 0xF2:
                return Arrays.equals(data, lastAuth) ? Apdu.OK : Apdu.sw(0x6300);
            case 0xF8:
                return Apdu.reply(RfCard.ACTIVATE, Apdu.OK);
            case 0xFA:
                if (apdu[2] == 0x06) {
                    signatureKept = true;
                } else if (apdu[2] == 0x04) {
                    return Apdu.sw(signatureKept ? 0x0010 : 0x0000);
                }
                return Apdu.OK;
            case 0xFD:
                return Apdu.OK;
            default:
                return Apdu.sw(0x6D00);
        }
    }
}
