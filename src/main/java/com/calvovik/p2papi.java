/*
 * Declares the Java entry points into the native p2papi library and the data holders passed across
 * that boundary. The static initializer loads the library once, when the class is initialised. The
 * native methods cover server setup with up to four addresses, connection IDs, reading and writing
 * byte buffers, connecting to modules, EasyLink, and finding and configuring modules on the LAN.
 * Connection IDs are plain ints passed between these calls.
 */
package com.calvovik;

import com.obdevan.purifiers.util.MyLog;

/**
 *<h3>Overview</h3><p>This class is used to declare the methods for native p2p library</p>
 */
public class p2papi {
	

	
	
	
	static {

		try {

			System.loadLibrary("p2papi");

		} catch (UnsatisfiedLinkError e) {
			// A failed load is only logged, so the class still initialises. Any native method
			// called afterwards then throws UnsatisfiedLinkError.
			MyLog.i("P2P_APIp2p library not found!");
		}

	}
	
    public static native int P2PInit (String strP2PServerAddr1, String strP2PServerAddr2, String strP2PServerAddr3, String strP2PServerAddr4);
    public static native long P2PGetElapsedTimeOfLastPacket(int nConnectID);
    public static native int P2PGetConnID ();
    public static native int P2PFreeConnID (int nConnectID);
    public static native int P2PWrite (int nConnectID, byte[] bData, int nLen);
    public static native int P2PRead (int nConnectID, byte[] bData, int nBufferSize, long nTimeout);
    public static native int P2PConnectServer ();
    public static native int P2PValidateMID (String szMID);
    public static native int P2PConnectModule (short nTimeout,String szMID, String szMPass,
                                               int nDeviceType);
    public static native int P2PDisconnectAllModules ();

    public static native int P2PEasyLinkStart (String szSSID, String szKey);
    public static native int P2PEasyLinkStop ();
    
    /**
     * SearchResult is a non-static inner class, so Java code needs an enclosing p2papi instance to
     * create one.
     */
    public static native SearchResult P2PSearchModulesFromLAN ();
    public static native int P2PConfigModuleFromLAN (ConfigParameter ConfigParam);
    public static native int P2PChangePassword (int nConnID, String szMPass);
    public static native int P2PSyncParameter(int nConnID);
    
    
    /**
     * Holds only public fields, as the single argument to P2PConfigModuleFromLAN.
     */
    static public class ConfigParameter
    {
    	public int nAuthMode;
    	public int nEncryType;
    	public int nKeyFomrat;
    	public int nChannel;
    	public String strSSID;
    	public String strKey;
    	public String strMID;
    	public String strMPass;
    	public String strP2PServerAddr1;
    	public String strP2PServerAddr2;
    	public String strP2PServerAddr3;
    	public String strP2PServerAddr4;
    	public int nP2PServerPort;
    	
    	/**
    	 * With a void return type this is an ordinary method named like the class, not a
    	 * constructor; the implicit no-argument constructor is used.
    	 */
    	public void ConfigParameter()
    	{
    	}
    	
    	public void Init()
    	{
    		
    	}
    	
    };
    
    
    
    /**
     * Has eight numbered MID and MPass slots, with nCount stored alongside them.
     */
    public class SearchResult
    {
    public int nCount;
    public String MID1;
    public String MID2;
    public String MID3;
    public String MID4;
    public String MID5;
    public String MID6;
    public String MID7;
    public String MID8;
    public String MPass1;
    public String MPass2;
    public String MPass3;
    public String MPass4;
    public String MPass5;
    public String MPass6;
    public String MPass7;
    public String MPass8;

    public void Init()
    {
    	
    }
}
    
    
}
