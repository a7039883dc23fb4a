package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.util.Iterator;
import java.util.Vector;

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
					// kept for repeated final responses, then dropped
					if (iTime - clsTransaction.m_iCompleteTime >= m_arrICTReSendTime[m_iMaxICTReSendCount - 1]) itList.remove();
				}
				else if (clsTransaction.m_bProvisional == false && iTime - clsTransaction.m_iStartTime >= m_arrICTReSendTime[clsTransaction.m_iReSendIndex])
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
