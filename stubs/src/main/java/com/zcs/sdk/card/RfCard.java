package com.zcs.sdk.card;

import com.zcs.sdk.util.StringUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the ZCS terminal driver's contactless reader, with an e-KTP on it read from the file
 * named by -Dzcs.card (UID, ACTIVE, and the files 6FF0 to 6FF6 in hex). The card is read when it is
 * reset; its activation and writes last while the same file stays on the reader.
 */
public class RfCard {

    /**
     * The wrapped command that the PSAM's F8 gives: ACTIVATE FILE under secure messaging.
     */
    static final byte[] ACTIVATE = {0x0C, 0x44, 0x00, 0x00, 0x00};

    private String path;
    private byte[] uid;
    private boolean active;
    private Map<String, byte[]> files;
    private String selected;
    private byte[] challenge;
    private boolean powered;

    private boolean reset() {
        String name = System.getProperty("zcs.card");
        if (name == null || !name.equals(path)) {
            Properties card = Apdu.load("zcs.card");
            path = card == null ? null : name;
            if (card != null) {
                uid = Apdu.hex(card, "UID");
                active = Boolean.parseBoolean(card.getProperty("ACTIVE"));
                files = new HashMap<>();
                for (String ef : card.stringPropertyNames()) {
                    if (ef.startsWith("6FF")) {
                        files.put(ef, Apdu.hex(card, ef));
                    }
                }
            }
        }
        selected = null;
        challenge = null;
        powered = path != null;
        return powered;
    }

    public int rfReset() {
        return reset() ? 0 : Apdu.ERROR;
    }

    public int rfReset(byte[] atq, int[] len) {
        if (!reset()) {
            return Apdu.ERROR;
        }
        System.arraycopy(uid, 0, atq, 0, uid.length);
        len[0] = uid.length;
        return 0;
    }

    public int rfSearchCard(byte cardType, byte[] type, byte[] uidOut) {
        if (!reset()) {
            return Apdu.ERROR;
        }
        System.arraycopy(uid, 0, uidOut, 0, uid.length);
        return 0;
    }

    public int rfExchangeAPDU(byte[] apdu, byte[] recvData, int[] recvLen) {
        recvLen[0] = 0;
        if (!powered) {
            return Apdu.ERROR;
        }
        return Apdu.give(answer(apdu), recvData, recvLen);
    }

    public byte[] rfExchangeAPDU(byte[] apdu) {
        return powered ? answer(apdu) : null;
    }

    public int rfCardPowerDown() {
        powered = false;
        return 0;
    }

    private byte[] answer(byte[] apdu) {
        if (Apdu.wrongLc(apdu)) {
            return Apdu.sw(0x6700);
        }
        if (apdu[0] == 0x0C) {
            byte[] inner = apdu.clone();
            inner[0] = 0x00;
            return Apdu.reply(answer(inner), Apdu.OK);
        }
        byte[] data = Apdu.data(apdu);
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                String id = StringUtils.convertBytesToHex(data);
                if (!id.equals("7F0A") && !files.containsKey(id)) {
                    return Apdu.sw(0x6A82);
                }
                selected = files.containsKey(id) ? id : null;
                return Apdu.OK;
            case 0xB0:
                if (selected == null) {
                    return Apdu.sw(0x6986);
                }
                byte[] ef = files.get(selected);
                int end = Math.min(ef.length, offset + (apdu[4] & 0xFF));
                return Apdu.reply(Arrays.copyOfRange(ef, Math.min(offset, end), end), Apdu.OK);
            case 0xD6:
                if (selected == null) {
                    return Apdu.sw(0x6986);
                }
                byte[] updated = files.get(selected);
                updated = Arrays.copyOf(updated, Math.max(updated.length, offset + data.length));
                System.arraycopy(data, 0, updated, offset, data.length);
                files.put(selected, updated);
                return Apdu.OK;
            case 0xDF:
                return Apdu.reply(uid, Apdu.OK);
            case 0xCA:
                return Apdu.reply(Arrays.copyOfRange(uid, uid.length - 7, uid.length), Apdu.OK);
            case 0x84:
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                return Apdu.reply(challenge, Apdu.OK);
            case 0x82:
                // Only the 40 bytes that carry this card's mode (00 when active) and its last challenge.
                boolean accepted = data.length == 40 && challenge != null && data[0] == (active ? 0 : 1)
                        && Arrays.equals(Arrays.copyOfRange(data, 32, 40), challenge);
                return accepted ? Apdu.reply(data, Apdu.OK) : Apdu.sw(0x6300);
            case 0x44:
                active = true;
                return Apdu.OK;
            case 0xAA:
                active = false;
                selected = "6FF0";
                return Apdu.OK;
            default:
                return Apdu.sw(0x6D00);
        }
    }
}
