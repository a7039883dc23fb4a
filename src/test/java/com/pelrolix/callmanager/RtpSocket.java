package com.pelrolix.callmanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The media socket of the other phone, the address the scenarios put in their SDP
 * (127.0.0.1:7120): counts the RTP the app's voice engine sends there and can send RTP back.
 */
final class RtpSocket
{
	static final int PORT = 7120;

	private final DatagramSocket m_clsSocket;
	private volatile int m_iPackets = 0;
	private volatile int m_iFromPort = -1;

	RtpSocket() throws SocketException
	{
		m_clsSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
		Thread clsThread = new Thread("RtpSocket") {
			@Override
			public void run() {
				byte[] arrBuf = new byte[2048];
				while (!m_clsSocket.isClosed()) {
					DatagramPacket clsPacket = new DatagramPacket(arrBuf, arrBuf.length);
					try {
						m_clsSocket.receive(clsPacket);
					} catch (IOException e) {
						break;
					}
					if (clsPacket.getLength() >= 12 && (arrBuf[0] & 0xC0) == 0x80) {
						m_iFromPort = clsPacket.getPort();
						m_iPackets++;
					}
				}
			}
		};
		clsThread.setDaemon(true);
		clsThread.start();
	}

	/** RTP packets received so far. */
	int packets()
	{
		return m_iPackets;
	}

	/** The port the last RTP came from. */
	int fromPort()
	{
		return m_iFromPort;
	}

	/** Sends one 20 ms PCMU packet with that sequence number to the app's media port. */
	void send(int iPort, int iSeq) throws IOException
	{
		byte[] arrPacket = new byte[12 + 160];
		arrPacket[0] = (byte) 0x80;
		arrPacket[2] = (byte) (iSeq >> 8);
		arrPacket[3] = (byte) iSeq;
		int iTimestamp = iSeq * 160;
		for (int i = 0; i < 4; i++)
			arrPacket[4 + i] = (byte) (iTimestamp >> (24 - 8 * i));
		arrPacket[11] = 7;
		m_clsSocket.send(new DatagramPacket(arrPacket, arrPacket.length, InetAddress.getByName("127.0.0.1"), iPort));
	}

	void close()
	{
		m_clsSocket.close();
	}
}
