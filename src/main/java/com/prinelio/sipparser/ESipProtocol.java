package com.prinelio.sipparser;

/**
 * Transport of a SIP message. E_NONE means not yet decided.
 */
public enum ESipProtocol
{
	E_NONE,
	E_UDP,
	E_TCP,
	E_TLS
}
