/*
 * Fixed values shared across the stack; the User-Agent string is not final, and
 * CSipStackSetup.Check may replace it.
 */
package com.prinelio.sipstack;

class CSipStackDefine
{
    static final String m_strSipVersion  = "SIP/2.0";
    static final String m_strStackVersion  = "0.48";

    static String m_strUserAgent    = "Prinelio-" + m_strStackVersion;
    static final int    m_iMaxCall          = 2;
    static final int    m_iMaxForward = 70;
}
