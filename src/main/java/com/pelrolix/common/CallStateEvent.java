/*
 * A callback that receives an integer call state and a number string.
 */
package com.pelrolix.common;

public interface CallStateEvent
{	
	public void setStateEvent(int nCallState, String NumberFrom); 
}
