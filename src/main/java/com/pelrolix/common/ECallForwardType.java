/*
 * Enumerates five forwarding modes with integer codes 0 to 4, plus a check that a string spells
 * one of the constant names.
 */
package com.pelrolix.common;

public enum ECallForwardType {
	None(0),
	ClientSlideForward(1),
	forwardImmediate(2),
	forwardBusy(3),
	forwardNoAns(4);
	
	private final int iType ;
	 
	ECallForwardType(int iType) 
	{
		this.iType = iType; 
	}
	
	public int getType() 
	{ 
		return iType; 
	}
	
	/*****************************************************************************************************
	  * @brief	Check call forward type
	  * @param	String strType
	  * @return	boolean result
  	******************************************************************************************************/	
	public static boolean checkType(String strType) {
		// The comparison is exact and case-sensitive, so "ForwardBusy" returns false. A null
		// argument throws NullPointerException.
		return strType.equals("None") || strType.equals("ClientSlideForward") || strType.equals("forwardImmediate") || strType.equals("forwardBusy") || strType.equals("forwardNoAns");		
	}
}
