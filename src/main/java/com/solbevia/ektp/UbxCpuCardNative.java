/*
 * Thin wrapper over the terminal's RF card reader. The constructor fetches the reader, searchCard
 * finds and resets a card, transmit exchanges raw APDU bytes, and closeDevice powers the card
 * down. Several methods return fixed values without touching hardware: openDevice returns true,
 * isCardPresent returns false, and getProperty and getCid return null.
 */
package com.solbevia.ektp;

import android.util.Log;

import com.zcs.sdk.DriverManager;
import com.zcs.sdk.Sys;
import com.zcs.sdk.card.CardReaderManager;
import com.zcs.sdk.card.RfCard;

public class UbxCpuCardNative {

    /**
     * Static but assigned in the constructor, so every instance shares the reader of the most
     * recently constructed one.
     */
    private  static CardReaderManager mCardReadManager;
    private static  RfCard piccReader ;
    
    private DriverManager mDriverManager = DriverManager.getInstance();
    private static final String LOG_TAG = "UbxCpuCardNative";
	private static final boolean DEBUG = false;

    public UbxCpuCardNative (){

        mCardReadManager = mDriverManager.getCardReadManager();
        piccReader = mCardReadManager.getRFCard();
    }


    public boolean openDevice()
    {
        return true;
    }

    public int initDevice()
    {
		// Returns the SDK's init result code unchanged.
		Sys sys=DriverManager.getInstance().getBaseSysDevice();
//init device
        return sys.sdkInit();
    }

    public void closeDevice()
    {
        piccReader.rfCardPowerDown();
    }

    public void deselectDevice()
    {
    }

    public boolean searchCard()
    {
        byte [] CardType = new byte[1];
        byte [] Atq =new byte[128];
        int [] dataLength = new int [1] ;
        byte [] UID =new byte[128];
        // Succeeds only when both the search and the reset return 0; the reset fills Atq and its
        // length.
        int scan_card = piccReader.rfSearchCard((byte)0x03,CardType,UID);

        if (scan_card == 0) {
            scan_card = piccReader.rfReset(Atq, dataLength);
            if (scan_card == 0) {
                Log.d(LOG_TAG, "SNLen = " + dataLength[0]);
                Log.e(LOG_TAG, "search card success !");
                return true;
            }
        }
        Log.e(LOG_TAG, "search card fail !");
        return false;
    }


    /**
     * Copies count bytes starting at index begin, so ({1,2,3,4}, 1, 2) gives {2,3}; a range past
     * the end of src throws from System.arraycopy.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Returns null for a null command or reader. Otherwise it returns exactly what rfExchangeAPDU
     * gave.
     */
    public  byte[] transmit(byte[] cmdAPDU) {

        if ((cmdAPDU == null) || (piccReader == null))
        {
            return null;
        }
        return piccReader.rfExchangeAPDU(cmdAPDU);
    }

    public boolean isCardPresent()
    {
        return false;
    }

    public String getProperty(String prop)
    {
        return null;
    }

    public String getCid()
    {
        return null;
    }




}
