package com.prinelio.sipparser;

import java.util.Vector;

/**
 * Static helpers shared by the parser classes and the stack.
 */
public final class CSipUtility
{
	private CSipUtility()
	{
	}

	/**
	 * Parses one "name[=value]" at iStartPos into a new CSipParameter appended to clsList.
	 * Returns the characters consumed, as CSipParameter.Parse does.
	 */
	public static int ParameterParse(Vector <CSipParameter> clsList, String strText, int iStartPos)
	{
		if (clsList == null) return -1;

		CSipParameter clsParam = new CSipParameter();
		int iPos = clsParam.Parse(strText, iStartPos);
		if (iPos > 0) clsList.add(clsParam);

		return iPos;
	}

	/**
	 * Parses parameters from iPos into clsList: blanks and cSeparator are skipped, and cStop or the
	 * end of strText ends the list without being consumed. Returns the position reached, or -1 when
	 * a parameter does not parse.
	 */
	public static int ParameterListParse(Vector <CSipParameter> clsList, String strText, int iPos, char cSeparator, char cStop)
	{
		int iLen = strText.length();
		while (iPos < iLen)
		{
			char cChar = strText.charAt(iPos);
			if (cChar == ' ' || cChar == '\t' || cChar == cSeparator)
			{
				iPos++;
			}
			else if (cChar == cStop)
			{
				break;
			}
			else
			{
				int iCount = ParameterParse(clsList, strText, iPos);
				if (iCount <= 0) return -1;
				iPos += iCount;
			}
		}
		return iPos;
	}

	/**
	 * Returns the value of the first parameter whose name matches, ignoring case, or null.
	 */
	public static String ParameterSearch(Vector <CSipParameter> clsList, String strName)
	{
		if (clsList == null || strName == null) return null;

		for (int i = 0; i < clsList.size(); i++)
		{
			CSipParameter clsParam = clsList.get(i);
			if (clsParam.m_strName != null && clsParam.m_strName.equalsIgnoreCase(strName)) return clsParam.m_strValue;
		}
		return null;
	}

	public static boolean ParameterAdd(Vector <CSipParameter> clsList, String strName, String strValue)
	{
		if (clsList == null || strName == null) return false;

		CSipParameter clsParam = new CSipParameter();
		clsParam.m_strName  = strName;
		clsParam.m_strValue = strValue;

		return clsList.add(clsParam);
	}

	public static String GetFromId(CSipMessage clsMessage)
	{
		if (clsMessage == null || clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null) return null;
		return clsMessage.m_clsFrom.m_clsUri.m_strUser;
	}

	public static String GetFromTag(CSipMessage clsMessage)
	{
		if (clsMessage == null || clsMessage.m_clsFrom == null) return null;
		return clsMessage.m_clsFrom.SelectPramemter("tag");
	}

	public static String GetToId(CSipMessage clsMessage)
	{
		if (clsMessage == null || clsMessage.m_clsTo == null || clsMessage.m_clsTo.m_clsUri == null) return null;
		return clsMessage.m_clsTo.m_clsUri.m_strUser;
	}

	/**
	 * Returns the CSeq number, or -1 when the message has no CSeq.
	 */
	public static int GetSeqNum(CSipMessage clsMessage)
	{
		if (clsMessage == null || clsMessage.m_clsCSeq == null) return -1;
		return clsMessage.m_clsCSeq.m_iDigit;
	}

	/**
	 * Returns the user of the Refer-To address, or null when there is none.
	 */
	public static String GetReferToId(CSipMessage clsMessage)
	{
		if (clsMessage == null || clsMessage.m_strReferTo == null) return null;

		CSipFrom clsReferTo = new CSipFrom();
		if (clsReferTo.Parse(clsMessage.m_strReferTo, 0) == -1 || clsReferTo.m_clsUri == null) return null;

		return clsReferTo.m_clsUri.m_strUser;
	}
}
