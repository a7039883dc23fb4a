/*
 * Enumerates three connection choices, each carrying a fixed integer code from 0 to 2 that getType
 * returns.
 */
package com.pelrolix.common;

public enum ECallConnectType {
	Wlan(0),
	Mobile(1),	
	Wlan_Mobile(2);
	
	private final int iType ;
	 
	ECallConnectType(int iType) 
	{
		this.iType = iType; 
	}
	
	public int getType() 
	{ 
		return iType; 
	}
	
	/*****************************************************************************************************
	  * @brief	Check call connect type
	  * @param	String strType
	  * @return	boolean result
  	******************************************************************************************************/	
	public static boolean checkType(String strType) {
		// Matches the constant names exactly and case-sensitively. A null argument throws
		// NullPointerException.
		return strType.equals("Wlan") || strType.equals("Mobile") || strType.equals("Wlan_Mobile");		
	}
}
