package com.pelrolix.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * Caps a field at a number of encoded bytes rather than characters. With "KSC5601" (EUC-KR) a
 * Hangul syllable counts 2 and ASCII 1, as HangulUtils.StringLength counts for the SMS counter.
 * Input that does not fit is cut to the part that does.
 */
public class ByteLengthFilter implements InputFilter {

	private int mMaxByte;
	private String mCharsetName;

	public ByteLengthFilter(int iMaxByte, String strCharsetName) {
		mMaxByte = iMaxByte;
		mCharsetName = strCharsetName;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// bytes left once source[start,end) replaces dest[dstart,dend)
		String strKept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
		int iAvailable = mMaxByte - getByteLength(strKept);

		if (getByteLength(source.subSequence(start, end).toString()) <= iAvailable) {
			return null;
		}
		if (iAvailable <= 0) {
			return "";
		}

		int iKeep = start;
		while (iKeep < end) {
			int iNext = iKeep + Character.charCount(Character.codePointAt(source, iKeep));
			int iBytes = getByteLength(source.subSequence(iKeep, iNext).toString());
			if (iBytes > iAvailable) {
				break;
			}
			iAvailable -= iBytes;
			iKeep = iNext;
		}
		return source.subSequence(start, iKeep);
	}

	private int getByteLength(String strText) {
		try {
			return strText.getBytes(mCharsetName).length;
		} catch (UnsupportedEncodingException e) {
			// a platform without the alias counts as EUC-KR
			return HangulUtils.StringLength(strText);
		}
	}
}
