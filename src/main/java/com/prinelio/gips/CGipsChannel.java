/*
 * An IRtp implementation whose only state is the public channel id.
 */
package com.prinelio.gips;

import com.prinelio.sipstack.IRtp;

public class CGipsChannel implements IRtp
{
	public int m_iChannelId;
}
