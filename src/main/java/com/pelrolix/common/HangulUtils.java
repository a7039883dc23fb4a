/*
 * Supports initial-consonant search over Korean text. It reduces precomposed Hangul syllables to
 * their leading consonant and builds SQL fragments that match a typed mix of consonants and
 * literal characters position by position. The syllable arithmetic relies on the Unicode layout of
 * 588 syllables per initial, starting at HANGUL_BEGIN_UNICODE. INITIAL_SOUND, getinitial and
 * INITIAL_SOUND_END all list the 19 consonants in the same order. Helper methods round-trip
 * characters through ints and hex strings, and StringLength measures text in EUC-KR bytes.
 */
package com.pelrolix.common;

import java.io.UnsupportedEncodingException;

public class HangulUtils {
	public static final int HANGUL_BEGIN_UNICODE = 44032; // 가
	public static final int HANGUL_END_UNICODE = 55203; // 힣

	/**
	 * Equals 21 vowels times 28 final forms, so (code - HANGUL_BEGIN_UNICODE) / 588 gives the
	 * initial-consonant index 0..18.
	 */
	public static final int HANGUL_BASE_UNIT = 588;// 각자음 마다 가지는 글자수

	// 초성(자음)
	public static final int[] INITIAL_SOUND_UNICODE = { 0x3131, 0x3132, 0x3134,
			0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
			0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
	};

	/**
	 * Position k here pairs with getinitial's k-th case and INITIAL_SOUND_END[k]. Together they
	 * bound the block of syllables that begin with that consonant.
	 */
	public static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ',
			'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	public static final char[] INITIAL_SOUND_END = { '깋', '낗', '닣', '딯', '띻',
			'맇', '밓', '빟', '삫', '싷', '앃', '잏', '짛', '찧', '칳', '킿', '팋', '핗', '힣'
	};

	/*****************************************************************************************************
	 * @brief	Decimal to hexadecimal string 
	 * @param	int iDecimal
	 * @return	String
	******************************************************************************************************/
	private static String toHexString(int iDecimal) {

	    // Widens to long before formatting, so a value of 65 yields "41".
	    Long i = (long) iDecimal;

	    return Long.toHexString(i);
	}
	
	/**
	 * char 형태의 문자열을 unicode 값으로 convert 하는 작업
	 * 
	 * @param ch
	 *            char형태의 문자
	 * @return unicode 값
	 */
	public static int convertCharToUnicode(char ch) {
		return (int) ch;
	}

	/**
	 * 문자열을 unicode 형태로 변환한다.(배열형태로)
	 * 
	 * @param value
	 * @return
	 */
	public static int[] convertStringToUnicode(String value) {
		// Null input returns null, and empty input returns an empty array.
		int[] values = null;
		if (value != null) {
			values = new int[value.length()];
			for (int i = 0; i < value.length(); i++) {
				values[i] = convertCharToUnicode(value.charAt(i));
			}
		}
		return values;
	}

	public static char convertUnicodeToChar(String unicode) {
		// Parses the text as base 16, so "41" gives 'A'. Non-hex text throws
		// NumberFormatException, and values above 0xFFFF are cut down by the char cast.
		return (char) Integer.parseInt(unicode, 16);
	}

	/**
	 * 기본 문자에 대한 변환을 하는 함수
	 * 
	 * @param unicode
	 *            Unicode 값
	 * @return 유니코드를 가지는 문자
	 */
	public static char convertUnicodeToChar(int unicode) {
		// Round-trips through hex text, so 65 becomes "41" and then 'A'.
		return convertUnicodeToChar(toHexString(unicode));
	}
	
	/************************************************************************************************************
	 * @brief	Make sql string then return 
	 * @param	String strField, String strArg
	 * @return	String
	 ***********************************************************************************************************/
	public static String makeSQLCondition(String strField, String strArg) {
		StringBuffer str = new StringBuffer();
		HangulUtils.getHangulInitialSound(strArg);
		for (int i = 0; i < strArg.length(); i++) {
			char c = strArg.charAt(i);
			boolean bFound = false;
			for (int k = 0; k < HangulUtils.INITIAL_SOUND.length; k++) {
				if (c == HangulUtils.INITIAL_SOUND[k]) {
					if (str.length() > 0)
						str.append(" and ");
					str.append(" (substr(" + strField + "," + String.valueOf(i + 1)
							+ ",1) BETWEEN '" + getinitial(HangulUtils.INITIAL_SOUND[k]) + "' AND '"
							+ HangulUtils.INITIAL_SOUND_END[k] + "') ");
					bFound = true;
				}
			}
			if (!bFound) {
				if (str.length() > 0)
					str.append(" and ");
				// single quotes are doubled so the literal stays closed
				str.append(" (substr(" + strField + "," + String.valueOf(i + 1) + ",1) = '"
						+ (c == '\'' ? "''" : String.valueOf(c)) + "') ");
			}
		}
		return str.toString();
	}
	
	/************************************************************************************************************
	 * @brief	Judge character 
	 * @param	char c
	 * @return	String strInitial
	 ***********************************************************************************************************/
	public static String getinitial(char c){
		// Returns the first syllable of the consonant's block, used as the lower bound of the
		// range. For example, 'ㅎ' gives "하", and any other character gives the empty string.
		String strInitial = new String();
		switch(c){
		case 'ㄱ':
			strInitial = "가";
			break;
		case 'ㄲ':
			strInitial = "까";
			break;
		case 'ㄴ':
			strInitial = "나";
			break;
		case 'ㄷ':
			strInitial = "다";
			break;
		case 'ㄸ':
			strInitial = "따";
			break;
		case 'ㄹ':
			strInitial = "라";
			break;
		case 'ㅁ':
			strInitial = "마";
			break;
		case 'ㅂ':
			strInitial = "바";
			break;
		case 'ㅃ':
			strInitial = "빠";
			break;
		case 'ㅅ':
			strInitial = "사";
			break;
		case 'ㅆ':
			strInitial = "싸";
			break;
		case 'ㅇ':
			strInitial = "아";
			break;
		case 'ㅈ':
			strInitial = "자";
			break;
		case 'ㅉ':
			strInitial = "짜";
			break;
		case 'ㅊ':
			strInitial = "차";
			break;
		case 'ㅋ':
			strInitial = "카";
			break;
		case 'ㅌ':
			strInitial = "타";
			break;
		case 'ㅍ':
			strInitial = "파";
			break;
		case 'ㅎ':
			strInitial = "하";
			break;
		default:
			break;
		}
		
		return strInitial;
	}
	
	/************************************************************************************************************
	 * @brief	Make sql string then return 
	 * @param	String strField, String strArg
	 * @return	String
	 ***********************************************************************************************************/
	public static String makeSQLCondition2(String strField, String strArg) {
		StringBuffer str = new StringBuffer();
		HangulUtils.getHangulInitialSound(strArg);
		for (int i = 0; i < strArg.length(); i++) {
			char c = strArg.charAt(i);
			boolean bFound = false;
			for (int k = 0; k < HangulUtils.INITIAL_SOUND.length; k++) {
				if (c == HangulUtils.INITIAL_SOUND[k]) {
					if (str.length() > 0)
						str.append(" and ");
					str.append(" (substr(" + strField + "," + String.valueOf(i + 1)
							+ ",1) BETWEEN '" + getinitial(HangulUtils.INITIAL_SOUND[k]) + "' AND '"
							+ HangulUtils.INITIAL_SOUND_END[k] + "') ");
					System.out.println(" (substr(" + strField + "," + String.valueOf(i + 1)
							+ ",1) BETWEEN '" + getinitial(HangulUtils.INITIAL_SOUND[k]) + "' AND '"
							+ HangulUtils.INITIAL_SOUND_END[k] + "') ");
					bFound = true;
				}
			}
			if (!bFound) {
				if (str.length() > 0)
					str.append(" and ");
				// single quotes are doubled so the literal stays closed
				str.append(" (substr(" + strField + "," + String.valueOf(i + 1) + ",1) = '"
						+ (c == '\'' ? "''" : String.valueOf(c)) + "') ");
			}
		}
		return str.toString();
	}
	/*****************************************************************************************************
	  * @brief	Calc Hangul intial sound 
	  * @param	String value
	  * @return	String result.toString()
	******************************************************************************************************/
	public static String getHangulInitialSound(String value) {
		StringBuffer result = new StringBuffer();
		int[] unicodeList = convertStringToUnicode(value);

		for (int unicode : unicodeList) {
			if (HANGUL_BEGIN_UNICODE <= unicode && unicode <= HANGUL_END_UNICODE) {
				int tmp = (unicode - HANGUL_BEGIN_UNICODE);
				int index = tmp / HANGUL_BASE_UNIT;
				result.append(INITIAL_SOUND[index]);
			} else {
				result.append(convertUnicodeToChar(unicode));
			}
		}

		return result.toString();
	}

	/*****************************************************************************************************
	  * @brief	Calc Hangul intial sound 
	  * @param	String name
	  * @return	boolean[] choList
	******************************************************************************************************/
	public static boolean[] getIsChoSungList(String name) {
		boolean[] choList;

		if (name == null) {
			choList = null;
		} else {
			choList = new boolean[name.length()];
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);

				// 초성인지 확인
				boolean isCho = false;
				for (char cho : INITIAL_SOUND) {
					if (c == cho) {
						isCho = true;
						break;
					}
				}
				choList[i] = isCho;
			}

		}

		return choList;
	}
	
	/*****************************************************************************************************
	  * @brief	Calc Hangul intial sound 
	  * @param	String value, String searchKeyword
	  * @return	String
	******************************************************************************************************/
	public static String getHangulInitialSound(String value, String searchKeyword) {
		return getHangulInitialSound(value, getIsChoSungList(searchKeyword));
	}

	/*****************************************************************************************************
	  * @brief	Calc Hangul intial sound 
	  * @param	String value, boolean[] isChoList
	  * @return	String
	******************************************************************************************************/
	public static String getHangulInitialSound(String value, boolean[] isChoList) {
		StringBuffer result = new StringBuffer();
		int[] unicodeList = convertStringToUnicode(value);

		for (int idx = 0; idx < unicodeList.length; idx++) {
			int unicode = unicodeList[idx];

			// 해당 위치가 초성이면
			if (isChoList != null && idx <= isChoList.length - 1) {
				if (isChoList[idx]) {
					// A flagged position that is not a syllable is also copied as is.
					if (HANGUL_BEGIN_UNICODE <= unicode && unicode <= HANGUL_END_UNICODE) {
						int tmp = (unicode - HANGUL_BEGIN_UNICODE);
						int index = tmp / HANGUL_BASE_UNIT;
						result.append(INITIAL_SOUND[index]);
					} else {
						result.append(convertUnicodeToChar(unicode));
					}

				} else {
					result.append(convertUnicodeToChar(unicode));
				}
			} else {
				result.append(convertUnicodeToChar(unicode));
			}

		}

		return result.toString();
	}
	
	/*****************************************************************************************************
	  * @brief	EUC-KR byte length check 
	  * @param	String strArg
	  * @return	int iLength
	******************************************************************************************************/
	public static int StringLength(String strArg){
		int		iLength = strArg.length();
		try {
			byte []	arrString;
			arrString = strArg.getBytes("EUC-KR");
			iLength = arrString.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iLength;
	}
	
	/*****************************************************************************************************
	  * @brief	isHangul (c >= 0xAC00 && c <= 0xD7A3) 
	  * @param	char c
	  * @return	boolean result
	******************************************************************************************************/
	public static boolean isHangul(char c) {
	    // Covers precomposed syllables only, so a bare consonant such as 'ㄱ' returns false.
	    return (HANGUL_BEGIN_UNICODE<= c && c <= HANGUL_END_UNICODE) ? true : false;
	}
}
