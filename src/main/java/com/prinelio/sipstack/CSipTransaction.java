package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;

/**
 * One transaction held by a transaction list: the request, what was answered or acknowledged, and
 * where it stands on the timer table. Times are in ms, as CSipStackThread passes them to Execute.
 */
class CSipTransaction
{
	CSipMessage		m_clsRequest;
	// Last response sent (server lists) or first final response received (client lists)
	CSipMessage		m_clsResponse;
	// ACK sent for the final response (ICT)
	CSipMessage		m_clsAck;
	// Start of the timer table: the first send, or the final response for server lists
	long			m_iStartTime;
	// 0 until a final response
	long			m_iCompleteTime = 0;
	// Next entry of the timer table
	int				m_iReSendIndex = 0;
	boolean			m_bProvisional = false;
	boolean			m_bAck = false;
	// Set by SetReSend when sending failed: retried on the table whatever the transport
	boolean			m_bReSend = false;

	CSipTransaction(CSipMessage clsRequest)
	{
		m_clsRequest = clsRequest;
		m_iStartTime = System.currentTimeMillis();
	}

	/**
	 * Only UDP is retransmitted, unless a failed send asked for another try.
	 */
	boolean IsReSend(CSipMessage clsMessage)
	{
		return m_bReSend || clsMessage.m_eProtocol == ESipProtocol.E_UDP;
	}
}
