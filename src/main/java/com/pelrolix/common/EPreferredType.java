/*
 * Enumerates four call-preference choices with integer codes 0 to 3, exposed through getType.
 */
package com.pelrolix.common;

public enum EPreferredType {
	E_iPECS_Communicator_Only(0),
	E_iPECS_Communicator_Available(1),	
	E_GeneralCall_Only(2),
	E_Always_Ask(3);
	
	private final int iType ;
	 
	EPreferredType(int iType) 
	{
		this.iType = iType; 
	}
	
	public int getType() 
	{ 
		return iType; 
	}
}
