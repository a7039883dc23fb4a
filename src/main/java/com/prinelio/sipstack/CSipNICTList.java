package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.util.Iterator;
import java.util.Vector;

/**
 * Non-INVITE client transactions: sent requests other than INVITE and ACK, and their responses.
 * The request is retransmitted on the timer table until a final response comes; without one, the
 * managers get a 408 at the table's end. Responses of no open transaction, and repeated final
 * responses, are absorbed.
 */
class CSipNICTList extends CSipTransactionList
{
	// Time a completed transaction is kept to absorb repeated final responses
	private static final int m_iCompleteTime = 5000;

	CSipNICTList(CSipStack clsSipStack)
	{
		m_clsSipStack = clsSipStack;
	}

	boolean Insert(CSipMessage clsMessage)
	{
		synchronized (m_clsMap)
		{
			String strKey = GetKey(clsMessage);
			CSipTransaction clsTransaction = m_clsMap.get(strKey);

			if (clsMessage.IsRequest())
			{
				if (clsTransaction != null) return false;

				m_clsMap.put(strKey, new CSipTransaction(clsMessage));
				return true;
			}

			if (clsTransaction == null || clsTransaction.m_iCompleteTime > 0) return false;
			if (clsMessage.m_iStatusCode >= 200) clsTransaction.m_iCompleteTime = System.currentTimeMillis();

			return true;
		}
	}

	void Execute(long iTime)
	{
		Vector<CSipTransaction> clsReSendList = new Vector<CSipTransaction>();
		Vector<CSipTransaction> clsTimeoutList = new Vector<CSipTransaction>();

		synchronized (m_clsMap)
		{
			Iterator<CSipTransaction> itList = m_clsMap.values().iterator();
			while (itList.hasNext())
			{
				CSipTransaction clsTransaction = itList.next();

				if (clsTransaction.m_iCompleteTime > 0)
				{
					if (iTime - clsTransaction.m_iCompleteTime >= m_iCompleteTime) itList.remove();
				}
				else if (iTime - clsTransaction.m_iStartTime >= m_arrICTReSendTime[clsTransaction.m_iReSendIndex])
				{
					if (clsTransaction.m_iReSendIndex == m_iMaxICTReSendCount - 1)
					{
						itList.remove();
						clsTimeoutList.add(clsTransaction);
					}
					else
					{
						if (clsTransaction.IsReSend(clsTransaction.m_clsRequest)) clsReSendList.add(clsTransaction);
						clsTransaction.m_iReSendIndex++;
					}
				}
			}
		}

		for (CSipTransaction clsTransaction : clsReSendList)
		{
			if (m_clsSipStack.SendPacket(clsTransaction.m_clsRequest) == 0) clsTransaction.m_bReSend = false;
		}
		for (CSipTransaction clsTransaction : clsTimeoutList)
		{
			CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
			CSipMessage clsResponse = clsTransaction.m_clsRequest.CreateResponse(408, null, clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
			if (clsResponse != null) m_clsSipStack.RecvResponse(clsResponse);
		}
	}
}
