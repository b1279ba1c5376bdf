/*
 * Drives an e-KTP read through one shared singleton. It opens a SAM in contact slot SDK_ICC_SAM1
 * and a contactless card, then runs a fixed chain of calls on the EKTP object: SAM config
 * authentication, SAM UID, photo, card authentication, demographic data, signature, right
 * fingerprint, then left fingerprint. The chain stops at the first failed step and returns null.
 * Each read stores its result in an IndonesianIdentityCard. The chain runs whole or split in two
 * calls, and step two continues on the card step one returned while the readers stay open.
 */
package com.solbevia.ektp;

import android.util.Log;

import com.zcs.sdk.card.CardSlotNoEnum;

public class EktpSdkZ90
{
	private static final String TAG = "IDRIdentifyCardReader";
	private static final boolean DEBUG = false;

	/**
	 * Every card and SAM command goes through this one EKTP object, so all methods here work on
	 * the same session.
	 */
	private EKTP mEKTP = new EKTP();

	/**
	 * Contact ATR cached by connectToContactCardReader; 0 means the SAM is not connected, and each
	 * disconnect sets it back to 0.
	 */
	private int mATRContact = 0;
	private String mATRContactless = null;
	private String mSamReaderName = "";
	private String mKtpReaderName = "";
	private String mPCID = "";
	private String mConfigFile = "";
	/**
	 * Set by authenticateCard: true when active-mode authentication succeeded; activeCard refuses
	 * to run while it is true.
	 */
	private Boolean mAuthActiveCard = false;
	private String mPsamUid = "";
	private String mKtpUid = "";
    
    CardSlotNoEnum slotNo;

	/**
	 * Eager singleton; instance() always returns this object, so all callers share its reader
	 * state.
	 */
	private static EktpSdkZ90 mInstance = new EktpSdkZ90();

	public Boolean getCardActiveStatus()
	{
		return mAuthActiveCard;
	}

	public static EktpSdkZ90 instance()
	{
		return mInstance;
	}

	public void setSamReaderName(String readerName)
	{
		// A null name is ignored, so the previous value is kept.
		if (readerName != null)
			mSamReaderName = readerName;
	}
	public void setKtpReaderName(String readerName)
	{
		if (readerName != null)
			mKtpReaderName = readerName;
	}	
	public void setPCID(String PCID)
	{
		// Writes both the field and GlobalVars.PCID; authSamConfigFile reads only the GlobalVars
		// copy.
		if (PCID != null)
			mPCID = GlobalVars.PCID = PCID;
	}
	public void setConfigFile(String configFile)
	{
		if (configFile != null)
			mConfigFile = GlobalVars.CONFIG_FILE = configFile;
	}
	/**
	 * Runs all eight steps in a fixed order, with card authentication after the photo read and
	 * before demographic data. Any failed step aborts with null, and fields already filled are
	 * lost with the discarded card object. Callers open the readers first.
	 */
	private IndonesianIdentityCard doReadIndonesianIdentifyCard()
	{
		IndonesianIdentityCard iic = new IndonesianIdentityCard();

        Log.d(TAG, "authSamConfigFile");
		if (!authSamConfigFile(iic))
			return null;
        Log.d(TAG, "getPsamUid");
		if (!getPsamUid())
			return null;


        Log.d(TAG, "readPhotographData");
		if (!readPhotographData(iic))
			return null;

		Log.d(TAG, "authenticateCard");
		if (!authenticateCard(iic))
			return null;
		
        Log.d(TAG, "readDemographicData");
		if (!readDemographicData(iic))
			return null;
        
        Log.d(TAG, "readSignature");
        if (!readSignature(iic))
            return null;

        Log.d(TAG, "readRightFinger");
		if (!readRightFinger(iic))
			return null;

        Log.d(TAG, "readLeftFinger");
		if (!readLeftFinger(iic))
			return null;
        
        Log.d(TAG, "--- all end ");
        
		return iic;
	}

	/**
	 * First half of the chain, up to demographic data; returns the partly filled card, which is
	 * then passed to step two.
	 */
	public IndonesianIdentityCard doReadIndonesianIdentifyCard_step1()
	{
		IndonesianIdentityCard iic = new IndonesianIdentityCard();

        Log.d(TAG, "authSamConfigFile");
		if (!authSamConfigFile(iic))
			return null;
        Log.d(TAG, "getPsamUid");
		if (!getPsamUid())
			return null;

        Log.d(TAG, "readPhotographData");
		if (!readPhotographData(iic))
			return null;

		Log.d(TAG, "authenticateCard");
		if (!authenticateCard(iic))
			return null;

        Log.d(TAG, "readDemographicData");
		if (!readDemographicData(iic))
			return null;

		return iic;
	}

	public IndonesianIdentityCard doReadIndonesianIdentifyCard_step2(IndonesianIdentityCard iic)
	{
        Log.d(TAG, "readSignature");
        if (!readSignature(iic))
            return null;

        Log.d(TAG, "readRightFinger");
		if (!readRightFinger(iic))
			return null;

        // Set only after the right finger read succeeds, so other code can see progress before the
        // left finger finishes.
        GlobalVars.ektp_fp_right_read_finished = true;

        Log.d(TAG, "readLeftFinger");
		if (!readLeftFinger(iic))
			return null;

        GlobalVars.ektp_fp_left_read_finished = true;
 
        Log.d(TAG, "--- all end ");

		return iic;
	}
	/**
	 * Opens both readers, runs the full chain, and closes both readers whether the read succeeded
	 * or not.
	 */
	public IndonesianIdentityCard readIndonesianIdentifyCard()
	{
		if (!openPsamAndRfidReaders())
			return null;

		IndonesianIdentityCard iic = doReadIndonesianIdentifyCard();
        
        closePsamAndRfidReaders();
        mEKTP.ShowTime();

		return iic;
	}

	public void logConnectPsam(int contactAtr)
	{
		if (contactAtr==0)
			Log.d(TAG, "SAM --> ATRSAM None | False");
		else
			Log.d(TAG, "Psam Atr = " + contactAtr);
	}

    public void closePsamAndRfidReaders()
    {
        disconnectFromContactlessCardReader();
        disconnectFromContactCardReader();
    }
	/**
	 * Connects the SAM first, then the card. On either failure both sides are disconnected, so the
	 * cached ATRs return to 0 and null and the next attempt reconnects from scratch.
	 */
	public boolean openPsamAndRfidReaders()
	{
		if (!connectToContactCardReader())
		{
			Log.d(TAG, "No contact card found");
			logConnectPsam(mATRContact);
            disconnectFromContactCardReader();
			return false;
		}
		logConnectPsam(mATRContact);

        if (!connectToContactlessCardReader())
        {
            Log.d(TAG, "No contactless card found");
            disconnectFromContactCardReader();
            disconnectFromContactlessCardReader();
            return false;
        }

		return true;
	}
    
    /**
     * Expects the readers to be open already; on failure it closes them, and on success it leaves
     * them open for the caller to close.
     */
    public IndonesianIdentityCard readIndonesianIndetifyCardWithoutCloserReader_whole()
    {
        IndonesianIdentityCard iic = doReadIndonesianIdentifyCard();
        mEKTP.ShowTime();

        if (iic == null)
            closePsamAndRfidReaders();
        
        return iic;
    }

    public IndonesianIdentityCard EktpReadCardStepOne()
    {
		if (!openPsamAndRfidReaders())
			return null;

        return doReadIndonesianIdentifyCard_step1();
    }

    /**
     * Continues on the card from step one with the readers still open; they are closed here only
     * when a read fails.
     */
    public IndonesianIdentityCard EktpReadCardStepTwo(IndonesianIdentityCard iic_input)
    {
        IndonesianIdentityCard iic = doReadIndonesianIdentifyCard_step2(iic_input);
        
        mEKTP.ShowTime();
        
        if (iic == null)
            closePsamAndRfidReaders();

        return iic;
    }



	public boolean connectToContactCardReader()
	{
		// Connects only when no ATR is cached, so a repeat call reuses the open SAM; success means
		// a nonzero ATR.
		if (mATRContact==0)
			mATRContact = mEKTP.connectToContactReader(CardSlotNoEnum.SDK_ICC_SAM1);
		return mATRContact != 0;
	}
	
	public void disconnectFromContactCardReader()
	{
        Boolean atrIsNull = (mATRContact==0);
        Log.e("wangfeng", "close the psam reader,atr is null:" + atrIsNull.toString());
        if(!atrIsNull) {
            Log.e("wangfeng", "psam atr value is :" + mATRContact);
        }
        
			// The disconnect runs even when no ATR is cached, and the cache is then cleared.
			mEKTP.disconnectFromContactReader();
			mATRContact = 0;
	}

	public boolean connectToContactlessCardReader()
	{
		if (mATRContactless==null)
			mATRContactless = mEKTP.connectToContactlessReader();
		return mATRContactless!=null;
	}

	public void disconnectFromContactlessCardReader()
	{
        Boolean atrIsNull = (mATRContactless==null);
        Log.e("wangfeng", "close the rfid reader,atr is null:" + atrIsNull.toString());
        if(!atrIsNull) {
            Log.e("wangfeng", "rfid atr value is :" + mATRContactless);
        }
        
			mEKTP.disconnectFromContactlessReader();
        
			mATRContactless = null;
	}

	public boolean getPsamUid()
	{
		// Stores the SAM UID; success means the EKTP object returned a non-null UID.
		mPsamUid = mEKTP.getPsamUid();
		return mPsamUid!=null;
	}

	/**
	 * Credentials come from GlobalVars.PCID and CONFIG_FILE, which setPCID and setConfigFile also
	 * set.
	 */
	public boolean authSamConfigFile(IndonesianIdentityCard iic)
	{
        boolean ret = mEKTP.authenticateSamConfigFile(GlobalVars.PCID, GlobalVars.CONFIG_FILE);
		Log.e(TAG, "authSamConfigFile send");
		return ret;
	}
	public boolean readPhotographData(IndonesianIdentityCard iic)
	{
		String photographData = mEKTP.readPhotographData();
		if (photographData!=null)
			iic.mPhotographData = photographData;
		return photographData!=null;
	}

	private boolean authNotActiveCard(IndonesianIdentityCard iic)
	{
		return mEKTP.authenticateCard(String.valueOf(mATRContactless), false);
	}
	private boolean authActiveCard(IndonesianIdentityCard iic)
	{
		return mEKTP.authenticateCard(String.valueOf(mATRContactless), true);
	}

	public boolean authenticateCard(IndonesianIdentityCard iic)
	{
		// Active mode is tried first, and non-active mode only if it fails; mAuthActiveCard
		// records which mode took effect.
		if (authActiveCard(iic))
		{
			mAuthActiveCard = true;
			return true;
		}
		mAuthActiveCard = false;
		return authNotActiveCard(iic);
	}

	public boolean readDemographicData(IndonesianIdentityCard iic)
	{
		String demographic = mEKTP.readDemographicData();
		if (demographic == null)
			return false;

		// Fixed at 21 slots; any field the data does not supply stays null.
		String[] demographicArray = new String[21];

		int index = 0;

		byte[] data = Utils.hexStringToBytes(demographic);
		// The text between each pair of double quotes becomes one field. For example, the bytes
		// "A","B" give A and B: after a field, i jumps to its closing quote, so the comma between
		// fields is skipped. An unclosed quote takes the rest of the data. Each byte is cast
		// straight to char, so only ASCII maps one-to-one.
		for (int i = 0; i < data.length; i++)
		{
			if (data[i]=='\"')
			{
				StringBuilder builder = new StringBuilder();
				for (int j = i+1; j < data.length; j++)
				{
					if (data[j]=='\"')
					{
						i = j;
						break;
					}
					builder.append((char)data[j]);
				}
				demographicArray[index++] = builder.toString();
				// Stops at 21 fields, so extra quoted values are ignored instead of overrunning
				// the array.
				if (index>=demographicArray.length)
					break;
			}
		}
		iic.mKtpDataArray = demographicArray;

		return true;
	}
    
	public boolean verifyPhotographData(IndonesianIdentityCard iic)
	{
		return mEKTP.verifyPhotographData(iic.mPhotographData);
	}

	public boolean readSignature(IndonesianIdentityCard iic)
	{
		String signature = mEKTP.readSignature();
		if (signature!=null)
			iic.mSignature = signature;
		return signature!=null;
	}

	public boolean readRightFinger(IndonesianIdentityCard iic)
	{
		String rightfinger = mEKTP.readMinutiae1();
		if (rightfinger!=null)
			iic.mRightFinger = rightfinger;
		return rightfinger!=null;
	}

	public boolean readLeftFinger(IndonesianIdentityCard iic)
	{
		String leftfinger = mEKTP.readMinutiae2();
		if (leftfinger!=null)
			iic.mLeftFinger = leftfinger;
		return leftfinger!=null;
	}

	public boolean verifyDigitalSignature(IndonesianIdentityCard iic)
	{
		return mEKTP.verifyDigitalSignature();
	}

	public boolean activeCard(IndonesianIdentityCard iic)
	{
        if (getCardActiveStatus())
            return false;

		return mEKTP.activeCard();
	}
	public boolean deactiveCard()
	{
        return mEKTP.deactiveCard();
	}
}
