/*
 * Holds and reads the CSeq header value, a sequence number followed by a method name.
 */
package com.prinelio.sipparser;

/**
 * The CSeq header: a sequence number and a method, written "1 INVITE".
 */
public class CSipCSeq
{
	public int			m_iDigit;
	public String		m_strMethod;

	public CSipCSeq()
	{
	}

	/**
	 * Parses "number method" and returns the characters consumed, or -1.
	 */
	public int Parse(String strText, int iStartPos)
	{
		int   i, iLen = strText.length(), iDigitStart;

		// Leading blanks are skipped; e.g. "  1 INVITE" from 0 gives 1 and "INVITE" and returns
		// 10, blanks included.
		for (i = iStartPos; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);
		iDigitStart = i;
		for (; i < iLen && Character.isDigit(strText.charAt(i)); i++);
		if (i == iDigitStart) return -1;

		try
		{
			// A digit run too long for int, such as "99999999999", throws here and gives -1 with
			// m_iDigit unchanged.
			m_iDigit = Integer.parseInt(strText.substring(iDigitStart, i));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}

		for (; i < iLen && (strText.charAt(i) == ' ' || strText.charAt(i) == '\t'); i++);
		int iMethodStart = i;
		for (; i < iLen && strText.charAt(i) != ' ' && strText.charAt(i) != '\t' && strText.charAt(i) != '\r'; i++);
		// A number with no method after it gives -1, though m_iDigit was already set.
		if (i == iMethodStart) return -1;
		m_strMethod = strText.substring(iMethodStart, i);

		return i - iStartPos;
	}

	public String toString()
	{
		return m_iDigit + " " + m_strMethod;
	}

	public static CSipCSeq Create(int iDigit, String strMethod)
	{
		if (strMethod == null) return null;

		CSipCSeq clsCSeq = new CSipCSeq();
		clsCSeq.m_iDigit    = iDigit;
		clsCSeq.m_strMethod = strMethod;

		return clsCSeq;
	}
}
