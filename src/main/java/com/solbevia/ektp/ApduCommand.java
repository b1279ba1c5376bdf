/*
 * Holds hex-encoded APDU command strings as public constants for this package's card and SAM
 * exchanges, where each pair of hex digits is one command byte.
 */
package com.solbevia.ektp;

public class ApduCommand {

   public static final String SELECT_MF = "00A4000000";   

   public static final String SELECT_EVMF = "00A40000023F00"; 

   public static final String SELECT_DFKTP = "00A40000027F0A";

   public static final String SELECT_EF = "00A4000002";

   public static final String GET_CHALLENGE = "0084000008";

   public static final String EXTERNAL_AUTH = "0082000028";
   public static final String GENERATE_MUTUALAUTH = "00F10000";
   public static final String GENERATE_SECMUTUALAUTH = "00F10001";
   public static final String VERIFY_MUTUALAUTH = "00F2000028";

   public static final String RESET_SAM = "00FF000000";

   public static final String ENCODE_SM = "00F30000";
   public static final String DECODE_SM = "00F40000";

   public static final String SET_SIGNMODE = "0091010000";

   public static final String SAM_VERIFY_CONFIG = "00F0000020";
   
   public static final String GET_SAM_UID = "00F7000000"; 
   
   public static final String ACTIVATE_CARD_CONTROL = "00F8000000"; 
   public static final String SET_KEY = "0090000003"; 
   
   public static final String GET_CUIDB = "00DF000000";

    /**
     * GET_UID holds the same five bytes that GlobalVars.APDU_SEND_RF spells out as a byte array.
     */
    public static final String GET_UID = "FFCA000000";
    
    public static final String GET_UIDA =  "FD00000001";
    
    /**
     * Holds the same string as GET_CUIDB, so both names send an identical command.
     */
    public static final String GET_CARDTYPE =  "00DF000000";
}
