/*
 * Keeps client SIP transactions in a map under a key made from the top Via branch and CSeq,
 * falling back to Call-ID. Every access to the map is synchronized on it. ExecuteClient is the
 * periodic timer: it walks the map under the lock and only collects transactions to resend or time
 * out. It then sends the resends and reports 408 responses after releasing the lock. SetReSend
 * flags a transaction whose send failed, so the timer pass retries it.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class CSipTransactionList {
    // open and recently completed transactions, by GetKey
    protected HashMap<String, CSipTransaction> m_clsMap = new HashMap<String, CSipTransaction>();

    // marks the transaction of a request whose sending failed, to retry it on the timer table
    void SetReSend(CSipMessage clsMessage)
    {
        synchronized (m_clsMap)
        {
            CSipTransaction clsTransaction = m_clsMap.get(GetKey(clsMessage));
            if (clsTransaction != null) clsTransaction.m_bReSend = true;
        }
    }

    /**
     * The client lists' timer: a request with no response (no provisional one either, for INVITE) is
     * sent again on the timer table, and at the table's end the managers get a 408 for it. A
     * completed transaction is kept iKeepTime ms to absorb repeated final responses, then dropped.
     */
    protected void ExecuteClient(long iTime, long iKeepTime)
    {
        // The work is split so that SendPacket and RecvResponse run outside the map lock, which
        // SetReSend also takes.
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
                    if (iTime - clsTransaction.m_iCompleteTime >= iKeepTime) itList.remove();
                }
                else if (clsTransaction.m_bProvisional == false && iTime - clsTransaction.m_iStartTime >= m_arrICTReSendTime[clsTransaction.m_iReSendIndex])
                {
                    // At the last index, 10, with 32000 ms elapsed, the transaction is removed and
                    // reported as timed out instead of being sent again.
                    if (clsTransaction.m_iReSendIndex == m_iMaxICTReSendCount - 1)
                    {
                        itList.remove();
                        clsTimeoutList.add(clsTransaction);
                    }
                    else
                    {
                        if (clsTransaction.IsReSend(clsTransaction.m_clsRequest)) clsReSendList.add(clsTransaction);
                        // The index moves on whether or not a resend was queued, so the timeout
                        // schedule keeps running.
                        clsTransaction.m_iReSendIndex++;
                    }
                }
            }
        }

        for (CSipTransaction clsTransaction : clsReSendList)
        {
            // The resend flag is cleared only when SendPacket returns 0; otherwise the next step
            // retries it.
            if (m_clsSipStack.SendPacket(clsTransaction.m_clsRequest) == 0) clsTransaction.m_bReSend = false;
        }
        for (CSipTransaction clsTransaction : clsTimeoutList)
        {
            CSipStackSetup clsSetup = m_clsSipStack.m_clsSetup;
            // A local 408 is built from the original request with this stack's user id, IP and
            // port. It is fed to RecvResponse as if it had come from the network.
            CSipMessage clsResponse = clsTransaction.m_clsRequest.CreateResponse(408, null, clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
            if (clsResponse != null) m_clsSipStack.RecvResponse(clsResponse);
        }
    }

    /**
     * Must equal the number of entries filled into m_arrICTReSendTime below.
     */
    protected static final int m_iMaxICTReSendCount = 11;
    
    // Via Prefix
    static String m_strViaPrefix = "z9hG4bK";
    
    protected static final int[] m_arrICTReSendTime = new int[m_iMaxICTReSendCount];
    static {
        m_arrICTReSendTime[0] = 500;
        m_arrICTReSendTime[1] = 1500;
        m_arrICTReSendTime[2] = 3500;
        m_arrICTReSendTime[3] = 7500;
        m_arrICTReSendTime[4] = 11500;
        m_arrICTReSendTime[5] = 15500;
        m_arrICTReSendTime[6] = 19500;
        m_arrICTReSendTime[7] = 23500;
        m_arrICTReSendTime[8] = 27500;
        m_arrICTReSendTime[9] = 31500;
        m_arrICTReSendTime[10] = 32000;
    }
    
    protected CSipStack   m_clsSipStack;

    /**
     * Builds the key from the branch minus its 7-character "z9hG4bK" prefix, then a space and the
     * CSeq. For ACK it uses the CSeq number and "INVITE", so an ACK with branch "z9hG4bKabc" and
     * CSeq number 1 gives "abc 1 INVITE", matching its INVITE. Without a prefixed branch it uses
     * the Call-ID, and with neither it returns an empty string.
     */
    protected static  String    GetKey(CSipMessage clsMessage)
    {
        StringBuffer clsKey;
        String      strBranch;
         
        clsKey = new StringBuffer();
        if ( null == clsKey)
        {
            return "";
        }
 
        // Check Via Branch
        if ( null != clsMessage.m_clsViaList && 0 < clsMessage.m_clsViaList.size() )
        {
            strBranch = clsMessage.m_clsViaList.get(0).SelectPramemter("branch");
            if ( null != strBranch)
            {
                if (strBranch.startsWith(m_strViaPrefix))
                {
                    clsKey.append(strBranch.substring(7));
                    
                    if (null != clsMessage.m_clsCSeq)
                    {
                        clsKey.append(' ');  
                        if (clsMessage.GetMethod().equals("ACK"))
                        {                            
                            clsKey.append(clsMessage.m_clsCSeq.m_iDigit);
                            clsKey.append(' ');
                            clsKey.append("INVITE"); 
                        }
                        else 
                        {
                            clsKey.append(clsMessage.m_clsCSeq.toString());
                        }
                    }
                }
            }
        }
        if (0 == clsKey.length() )
        {
             if ( null != clsMessage.m_clsCallId) clsKey.append(clsMessage.m_clsCallId.toString());
        }
        return clsKey.toString();
    }
}
