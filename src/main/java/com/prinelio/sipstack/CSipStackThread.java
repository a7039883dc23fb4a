/*
 * Runs the SIP stack's background loop: it waits for the register callback, sends the first
 * REGISTER, then on each pass calls the stack's Execute with the current time and fires timed
 * jobs. The jobs are re-registration, call-forward and do-not-disturb SUBSCRIBE refreshes, and a
 * UDP keep-alive. Each job keeps its own last-run timestamp, local to run, and the loop sleeps the
 * configured milliseconds between passes. Only SetStop, through the volatile flag, ends the loop.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.ESipProtocol;

import java.util.Date;

class CSipStackThread
    extends Thread
{
    
    private volatile boolean m_bStop = false;
    private CSipStack m_clsSipStack;
    
    CSipStackThread(CSipStack clsSipStack)
    {
        m_clsSipStack = clsSipStack;
        setName("SipStackThread");
    }
    
    void SetStop()
    {
        m_bStop = true;
    }
    
    public void run()
    {
        // Clearing the flag here means a SetStop called before the thread starts running is
        // overwritten and does not stop the loop.
        m_bStop = false;
        
        long iPingTime = 0;
        long iCallForwardSubscribeTime = 0;
        long iDoNotDisturbSubscirbeTime = 0;
        if(m_clsSipStack != null)
        {
        	// The first registration is sent before the loop, and the re-register timer below is
        	// measured from after it. It waits for the callback that the caller sets after Start,
        	// so that an answer from a fast server finds it.
        	while (!m_bStop && m_clsSipStack.m_clsRegisterManager.m_clsCallBack == null) {
        		try { sleep(10); } catch (InterruptedException e) { break; }
        	}
        	m_clsSipStack.m_clsRegisterManager.ExecuteRegister(null, false);
        }
        else if(m_clsSipStack.m_clsSipLog != null)
        {
            m_clsSipStack.m_clsSipLog.DebugLog("First ExecuteRegistere m_clsSipStack Null");
        }
        
        long iRegisterTime = new Date().getTime();
        
        long iCurrentTime = new Date().getTime(); 
        while (!m_bStop) {
            long iTime = new Date().getTime();
            // The same iTime is used by the stack's own work and by every timer check in this
            // pass.
            m_clsSipStack.Execute(iTime);
            long iTimeout;
            
            if(m_clsSipStack.m_clsSetup.m_iRegisterTimeout > 0)
            {
                // m_iRegisterTimeout is in seconds; for example, 3600 re-registers once more than
                // 3,600,000 ms have passed since the last REGISTER.
                iTimeout = iRegisterTime + (m_clsSipStack.m_clsSetup.m_iRegisterTimeout * 1000);
                if(iTime > iTimeout)
                {
                	m_clsSipStack.m_clsRegisterManager.ExecuteRegister(null, true);
                    iRegisterTime = iTime;
                }
            }
            
            if(m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 0 && m_clsSipStack.m_clsSetup.m_bCallForwarding)
            {
                // A timestamp of 0 means "not started", so the first qualifying pass only records
                // the time, and the first SUBSCRIBE waits a full interval.
                if(iCallForwardSubscribeTime == 0)
                	iCallForwardSubscribeTime = iTime;
                else
                {
                    // The refresh goes out 60 s before the period ends, or at half the period when
                    // the period is short. For example, 3600 gives 3540 s and 40 gives 20 s.
                    if(m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 60)
                        iTimeout = iCallForwardSubscribeTime + ((m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod - 60) * 1000);
                    else
                        iTimeout = iCallForwardSubscribeTime + ((m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod / 2) * 1000);
                    
                    if(iTime > iTimeout)
                    {
                        m_clsSipStack.m_clsServiceManager.ExecuteCallForwardSubscirbe();
                        iCallForwardSubscribeTime = iTime;
                    }
                }
            }
            
            if(m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 0 && m_clsSipStack.m_clsSetup.m_bDoNotDisturb)
            {
                if(iDoNotDisturbSubscirbeTime == 0)
                	iDoNotDisturbSubscirbeTime = iTime;
                else
                {
                    if(m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 60)
                        iTimeout = iDoNotDisturbSubscirbeTime + ((m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod - 60) * 1000);
                    else
                        iTimeout = iDoNotDisturbSubscirbeTime + ((m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod / 2) * 1000);
                    
                    if(iTime > iTimeout)
                    {
                        m_clsSipStack.m_clsServiceManager.ExecuteDoNotDisturbSubscirbe();
                        iDoNotDisturbSubscirbeTime = iTime;
                    }
                }
            }
            
            if(m_clsSipStack.m_clsSetup.m_iSipPingPeriod > 0 && m_clsSipStack.m_clsSetup.m_eProtocol == ESipProtocol.E_UDP)
            {
                if(iPingTime == 0)
                    iPingTime = iTime;
                else if(iTime > iPingTime + (3 * 1000 * m_clsSipStack.m_clsSetup.m_iSipPingPeriod))
                {
                    m_clsSipStack.SendText("\r\n", m_clsSipStack.m_clsSetup.m_eProtocol);
                    iPingTime = iTime;
                }
            }
            else if(m_clsSipStack.m_clsSetup.m_iSipPingPeriod > 0 && m_clsSipStack.m_clsSetup.m_eProtocol == ESipProtocol.E_TCP)
            {
            }
            
            try {
                sleep(m_clsSipStack.m_clsSetup.m_iSipStackExecuteMiliSecond);
            } catch (InterruptedException e) {
                // An interrupt only logs; the loop goes on until m_bStop is set.
                System.out.println("CSipStackThread InterruptedException");
                e.printStackTrace();
            }
        } 
    }
}
