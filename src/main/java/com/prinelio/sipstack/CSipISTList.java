package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.util.Iterator;
import java.util.Vector;

/**
 * INVITE server transactions: received INVITEs and ACKs, sent INVITE responses. A repeated INVITE
 * is absorbed and the last response sent again. The final response is retransmitted on the timer
 * table until the ACK comes; the ACK of an error response ends here, the ACK of a 2xx goes on to
 * the managers once.
 */
class CSipISTList extends CSipTransactionList
{
	CSipISTList(CSipStack clsSipStack)
	{
		m_clsSipStack = clsSipStack;
	}

	boolean Insert(CSipMessage clsMessage)
	{
		CSipMessage clsReSend;

		synchronized (m_clsMap)
		{
			String strKey = GetKey(clsMessage);
			CSipTransaction clsTransaction = m_clsMap.get(strKey);

			if (clsMessage.IsRequest())
			{
				if (clsMessage.IsMethod("ACK"))
				{
					// the ACK of a 2xx carries a new branch: found by Call-ID and CSeq number
					if (clsTransaction == null) clsTransaction = SelectInvite(clsMessage);
					if (clsTransaction == null) return true;
					if (clsTransaction.m_bAck) return false;

					clsTransaction.m_bAck = true;
					return clsTransaction.m_clsResponse != null && clsTransaction.m_clsResponse.m_iStatusCode < 300;
				}
				if (clsTransaction == null)
				{
					m_clsMap.put(strKey, new CSipTransaction(clsMessage));
					return true;
				}
				clsReSend = clsTransaction.m_clsResponse;
			}
			else
			{
				if (clsTransaction != null && clsTransaction.m_iCompleteTime == 0)
				{
					clsTransaction.m_clsResponse = clsMessage;
					if (clsMessage.m_iStatusCode >= 200)
					{
						clsTransaction.m_iCompleteTime = clsTransaction.m_iStartTime = System.currentTimeMillis();
					}
				}
				return true;
			}
		}

		if (clsReSend != null) m_clsSipStack.SendPacket(clsReSend);
		return false;
	}

	private CSipTransaction SelectInvite(CSipMessage clsAck)
	{
		if (clsAck.m_clsCallId == null || clsAck.m_clsCSeq == null) return null;

		for (CSipTransaction clsTransaction : m_clsMap.values())
		{
			CSipMessage clsInvite = clsTransaction.m_clsRequest;
			if (clsInvite.m_clsCSeq != null && clsInvite.m_clsCSeq.m_iDigit == clsAck.m_clsCSeq.m_iDigit
					&& clsAck.m_clsCallId.Equal(clsInvite.m_clsCallId)) return clsTransaction;
		}
		return null;
	}

	void Execute(long iTime)
	{
		Vector<CSipMessage> clsReSendList = new Vector<CSipMessage>();

		synchronized (m_clsMap)
		{
			Iterator<CSipTransaction> itList = m_clsMap.values().iterator();
			while (itList.hasNext())
			{
				CSipTransaction clsTransaction = itList.next();

				// waits without end for the final response, which the managers always send
				if (clsTransaction.m_iCompleteTime == 0) continue;
				if (iTime - clsTransaction.m_iStartTime >= m_arrICTReSendTime[clsTransaction.m_iReSendIndex])
				{
					if (clsTransaction.m_iReSendIndex == m_iMaxICTReSendCount - 1)
					{
						itList.remove();
					}
					else
					{
						if (clsTransaction.m_bAck == false && clsTransaction.IsReSend(clsTransaction.m_clsResponse)) clsReSendList.add(clsTransaction.m_clsResponse);
						clsTransaction.m_iReSendIndex++;
					}
				}
			}
		}

		for (CSipMessage clsMessage : clsReSendList)
		{
			m_clsSipStack.SendPacket(clsMessage);
		}
	}
}
