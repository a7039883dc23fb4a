package com.prinelio.sipstack;

/**
 * How DTMF digits are sent: in the audio, as RFC 2833 events, or as SIP INFO requests.
 */
public enum EDtmfType
{
	E_IN_BAND,
	E_RFC_2833,
	E_INFO
}
