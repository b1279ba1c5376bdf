package com.zcs.sdk.card;

import com.zcs.sdk.util.StringUtils;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

/**
 * Part of the stand-in for the ZCS terminal driver: what its PSAM and card share. The SAM and the
 * card are Java properties files, with hex values, named by a system property.
 */
class Apdu {

    static final int ERROR = -1;
    static final byte[] OK = sw(0x9000);

    /**
     * The file named by the system property, or null when none is named or it can't be read.
     */
    static Properties load(String property) {
        String path = System.getProperty(property);
        if (path == null) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = new FileReader(path)) {
            properties.load(reader);
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    static byte[] hex(Properties properties, String key) {
        return StringUtils.convertHexToBytes(properties.getProperty(key, ""));
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] reply(byte[] data, byte[] sw) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        System.arraycopy(sw, 0, reply, data.length, 2);
        return reply;
    }

    /**
     * A command longer than its header carries Lc and that many bytes of data.
     */
    static boolean wrongLc(byte[] apdu) {
        return apdu.length > 5 && (apdu[4] & 0xFF) != apdu.length - 5;
    }

    static byte[] data(byte[] apdu) {
        return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
    }

    /**
     * Copies the reply into the caller's buffer, as the driver's exchanges do.
     */
    static int give(byte[] reply, byte[] recvData, int[] recvLen) {
        System.arraycopy(reply, 0, recvData, 0, reply.length);
        recvLen[0] = reply.length;
        return 0;
    }
}
