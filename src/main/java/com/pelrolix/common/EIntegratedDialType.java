/*
 * Enumerates four dialing modes, each holding a fixed integer code from 0 to 3 that getType
 * returns.
 */
package com.pelrolix.common;

public enum EIntegratedDialType {
	E_IntegratedDial_Sip(0),
	E_IntegratedDial_CallBack(1),	
	E_IntegratedDial_CallThrough(2),
	E_IntegratedDial_VCC(3);
	
	private final int iType ;
	 
	EIntegratedDialType(int iType) 
	{
		this.iType = iType; 
	}
	
	public int getType() 
	{ 
		return iType; 
	}

}
