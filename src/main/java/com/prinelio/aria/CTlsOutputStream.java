/*
 * Adapts a native TLS descriptor to OutputStream by handing bytes to CTlsFactory.Send. Any count
 * other than the full buffer length becomes an IOException, without retrying the remainder.
 */
package com.prinelio.aria;

import java.io.IOException;
import java.io.OutputStream;

public class CTlsOutputStream extends OutputStream
{
	private int m_iFd = -1;
	public CTlsOutputStream(int fd)
	{
		this.m_iFd = fd;
	}


	@Override
	public void write(byte[] buffer) throws IOException
	{
		System.out.println("buffer.length = " + buffer.length + ", m_iFd = " + m_iFd);
		int iNum = CTlsFactory.Send(m_iFd, buffer);
		System.out.println("buffer.length = " + buffer.length + ", n = " + iNum);
		if(iNum != buffer.length)
		{
			throw new IOException("socket(" + m_iFd + ") send error");
		}
	}

	@Override
	public void write(int arg0) throws IOException
	{
		byte[] arrByte = new byte[1];
		if(arrByte == null)
		{
			throw new IOException("byte array new error");
		}

		// The cast keeps only the low 8 bits, so 0x1FF is sent as 0xFF.
		arrByte[0] = (byte)arg0;
		int iNum = CTlsFactory.Send(m_iFd, arrByte);
		System.out.println("20151203 n: " + iNum + ", length: " + arrByte.length);
		if(iNum != arrByte.length)
		{
			throw new IOException("socket(" + m_iFd + ") send error");
		}
	}

}
