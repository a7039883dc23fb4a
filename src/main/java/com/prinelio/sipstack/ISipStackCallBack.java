package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

/**
 * Managers that CSipStack offers received messages to, in the order they were added. A manager
 * returns true when it handled the message; a request nobody handles is answered 501.
 */
public interface ISipStackCallBack
{
	public boolean RecvRequest(CSipMessage clsMessage);
	public boolean RecvResponse(CSipMessage clsMessage);
}
