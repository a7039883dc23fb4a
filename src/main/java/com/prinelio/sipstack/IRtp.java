package com.prinelio.sipstack;

/**
 * Handle of one media channel, returned by IRtpFactory.Open and passed back on every later call.
 */
public interface IRtp
{
}
