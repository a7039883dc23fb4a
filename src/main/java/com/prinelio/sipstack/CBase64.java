/*
 * Converts between bytes and standard Base64 text for the stack. Encode turns each three bytes
 * into four table characters and pads a short last group with '='; Decode reverses this while
 * skipping characters outside the alphabet.
 */
package com.prinelio.sipstack;

/**
 * Base64 with the standard alphabet and '=' padding, on one line (RFC 4648).
 */
class CBase64
{
	private static final char[] m_arrTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	static String Encode(byte[] arrData)
	{
		// Four characters per started group of three bytes: 5 bytes give ((5 + 2) / 3) * 4 = 8.
		StringBuffer clsBuffer = new StringBuffer(((arrData.length + 2) / 3) * 4);

		for (int i = 0; i < arrData.length; i += 3)
		{
			int iBits = (arrData[i] & 0xFF) << 16;
			if (i + 1 < arrData.length) iBits |= (arrData[i + 1] & 0xFF) << 8;
			if (i + 2 < arrData.length) iBits |= (arrData[i + 2] & 0xFF);

			clsBuffer.append(m_arrTable[(iBits >> 18) & 0x3F]);
			clsBuffer.append(m_arrTable[(iBits >> 12) & 0x3F]);
			// Missing bytes count as zero bits and their characters become '=': bytes 0x4D 0x61
			// give "TWE=".
			clsBuffer.append(i + 1 < arrData.length ? m_arrTable[(iBits >> 6) & 0x3F] : '=');
			clsBuffer.append(i + 2 < arrData.length ? m_arrTable[iBits & 0x3F] : '=');
		}

		return clsBuffer.toString();
	}

	/**
	 * Characters outside the alphabet, such as line breaks, are skipped; decoding ends at '='.
	 */
	static byte[] Decode(String strText)
	{
		// Room for every full group plus one short one, since at most strText.length() characters
		// are counted.
		byte[] arrBuf = new byte[(strText.length() / 4) * 3 + 3];
		int iBits = 0, iCount = 0, iLen = 0;

		for (int i = 0; i < strText.length(); i++)
		{
			char cChar = strText.charAt(i);
			int  iValue;

			if (cChar == '=') break;
			if (cChar >= 'A' && cChar <= 'Z') iValue = cChar - 'A';
			else if (cChar >= 'a' && cChar <= 'z') iValue = cChar - 'a' + 26;
			else if (cChar >= '0' && cChar <= '9') iValue = cChar - '0' + 52;
			else if (cChar == '+') iValue = 62;
			else if (cChar == '/') iValue = 63;
			else continue;

			iBits = (iBits << 6) | iValue;
			iCount++;
			if (iCount == 4)
			{
				arrBuf[iLen++] = (byte)(iBits >> 16);
				arrBuf[iLen++] = (byte)(iBits >> 8);
				arrBuf[iLen++] = (byte)iBits;
				iBits = 0;
				iCount = 0;
			}
		}

		// Two leftover characters hold 12 bits, one byte; three hold 18 bits, two bytes, so "TWE"
		// gives 0x4D 0x61; a single leftover character is dropped. The byte casts keep only the
		// low 8 bits.
		if (iCount == 2)
		{
			arrBuf[iLen++] = (byte)(iBits >> 4);
		}
		else if (iCount == 3)
		{
			arrBuf[iLen++] = (byte)(iBits >> 10);
			arrBuf[iLen++] = (byte)(iBits >> 2);
		}

		byte[] arrResult = new byte[iLen];
		System.arraycopy(arrBuf, 0, arrResult, 0, iLen);

		return arrResult;
	}
}
