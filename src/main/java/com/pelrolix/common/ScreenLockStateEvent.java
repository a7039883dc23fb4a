/*
 * Declares a single callback that receives an integer state and a user string.
 */
package com.pelrolix.common;

public interface ScreenLockStateEvent{
	public void setStateEvent(int iState, String strUser);
}
