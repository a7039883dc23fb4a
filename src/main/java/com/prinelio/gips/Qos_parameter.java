package com.prinelio.gips;

public class Qos_parameter
{
	public int fractionLost;//Fraction of RTP data packets lost from source
	public int cumulativeLost;//Total number of RTP data packets lost from source since the beginning of reception
	public int extendedMax;//Highest ordinal sequence number received
	public int jitterSamples;//Packet interarrival jitter in samples
	public int rttMs;//A rough estimate of the RTT (round-trip time) in [ms]
	public int bytesSent;//Total number of bytes sent
	public int packetsSent;//Total number of packets sent
	public int bytesReceived;//Total number of bytes received
	public int packetsReceived;//Total number of packets received

	/**
	 * Every counter starts at zero. All are 32-bit ints, so a total such as bytesSent wraps
	 * negative past 2147483647.
	 */
	public Qos_parameter()
	{
		this.fractionLost = this.cumulativeLost = this.extendedMax = this.jitterSamples = this.rttMs = this.bytesSent = this.packetsSent = this.bytesReceived = this.packetsReceived = 0;
	}
}
