/*
 * Reads the card on the reader with credentials taken from system properties. It prints the 21
 * demographic fields and the byte sizes of the hex photo, signature and minutiae, then runs both
 * verifications on that same result.
 */
package com.solbevia.ektp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: reads the card on the reader with the credentials given as -Dektp.pcid and
 * -Dektp.config, and prints what it holds. Surefire's default includes leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCard() {
        EktpSdkZ90 sdk = EktpSdkZ90.instance();
        // When -Dektp.pcid or -Dektp.config is not given, getProperty returns null and null is
        // passed on.
        sdk.setPCID(System.getProperty("ektp.pcid"));
        sdk.setConfigFile(System.getProperty("ektp.config"));

        IndonesianIdentityCard iic = sdk.readIndonesianIdentifyCard();
        // The SDK reports a failed read as null; the tests show this for a missing card, a missing
        // SAM and a wrong PCID.
        if (iic == null) {
            System.out.println("The read failed");
            return;
        }
        for (int i = 0; i < iic.mKtpDataArray.length; i++) {
            System.out.println("Field " + (i + 1) + ": " + iic.mKtpDataArray[i]);
        }
        // Each byte takes two hex digits, so half the length is the byte count: a 2000-digit
        // photograph prints as 1000 bytes.
        System.out.println("Photo: " + iic.mPhotographData.length() / 2 + " bytes");
        System.out.println("Signature: " + iic.mSignature.length() / 2 + " bytes");
        System.out.println("Right finger: " + iic.mRightFinger.length() / 2 + " bytes");
        System.out.println("Left finger: " + iic.mLeftFinger.length() / 2 + " bytes");
        System.out.println("Photo verified: " + sdk.verifyPhotographData(iic));
        System.out.println("Signature verified: " + sdk.verifyDigitalSignature(iic));
    }
}
