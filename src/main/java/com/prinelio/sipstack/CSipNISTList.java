package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.util.Iterator;

/**
 * Non-INVITE server transactions: received requests other than INVITE and ACK, and the responses
 * sent to them. A repeated request is absorbed and the last response sent again. A transaction is
 * kept until the end of the timer table after its final response.
 */
class CSipNISTList extends CSipTransactionList
{
	CSipNISTList(CSipStack clsSipStack)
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

			if (clsMessage.IsRequest() == false)
			{
				if (clsTransaction != null && clsTransaction.m_iCompleteTime == 0)
				{
					clsTransaction.m_clsResponse = clsMessage;
					if (clsMessage.m_iStatusCode >= 200) clsTransaction.m_iCompleteTime = System.currentTimeMillis();
				}
				return true;
			}

			if (clsTransaction == null)
			{
				m_clsMap.put(strKey, new CSipTransaction(clsMessage));
				return true;
			}
			clsReSend = clsTransaction.m_clsResponse;
		}

		if (clsReSend != null) m_clsSipStack.SendPacket(clsReSend);
		return false;
	}

	void Execute(long iTime)
	{
		int iLifeTime = m_arrICTReSendTime[m_iMaxICTReSendCount - 1];

		synchronized (m_clsMap)
		{
			Iterator<CSipTransaction> itList = m_clsMap.values().iterator();
			while (itList.hasNext())
			{
				CSipTransaction clsTransaction = itList.next();
				long iStart = clsTransaction.m_iCompleteTime > 0 ? clsTransaction.m_iCompleteTime : clsTransaction.m_iStartTime;

				if (iTime - iStart >= iLifeTime) itList.remove();
			}
		}
	}
}
