package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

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
		ExecuteClient(iTime, m_iCompleteTime);
	}
}
