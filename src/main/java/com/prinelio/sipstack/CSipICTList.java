package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

/**
 * INVITE client transactions: sent INVITEs and their ACKs, received INVITE responses. The INVITE
 * is retransmitted on the timer table until a response comes; without any, the managers get a
 * 408 at the table's end. A repeated final response is absorbed and its ACK sent again.
 */
class CSipICTList extends CSipTransactionList
{
	CSipICTList(CSipStack clsSipStack)
	{
		m_clsSipStack = clsSipStack;
	}

	boolean Insert(CSipMessage clsMessage)
	{
		CSipMessage clsAck;

		synchronized (m_clsMap)
		{
			String strKey = GetKey(clsMessage);
			CSipTransaction clsTransaction = m_clsMap.get(strKey);

			if (clsMessage.IsRequest())
			{
				if (clsMessage.IsMethod("ACK"))
				{
					if (clsTransaction != null) clsTransaction.m_clsAck = clsMessage;
					return true;
				}
				if (clsTransaction != null) return false;

				m_clsMap.put(strKey, new CSipTransaction(clsMessage));
				return true;
			}

			if (clsTransaction == null) return true;
			if (clsTransaction.m_clsResponse == null)
			{
				if (clsMessage.m_iStatusCode < 200)
				{
					clsTransaction.m_bProvisional = true;
				}
				else
				{
					clsTransaction.m_clsResponse = clsMessage;
					clsTransaction.m_iCompleteTime = System.currentTimeMillis();
				}
				return true;
			}
			if (clsMessage.m_iStatusCode < 200) return false;

			clsAck = clsTransaction.m_clsAck;
		}

		if (clsAck != null) m_clsSipStack.SendPacket(clsAck);
		return false;
	}

	void Execute(long iTime)
	{
		// a completed INVITE transaction is kept for the whole timer table
		ExecuteClient(iTime, m_arrICTReSendTime[m_iMaxICTReSendCount - 1]);
	}
}
