/*
 * Builds a Digest Authorization or Proxy-Authorization value for a request from a challenge and
 * the setup's user id and password. AddAuthorization picks the challenge, derives the MD5 response
 * from the realm, the nonce and the request's method and URI, and appends the result to the
 * matching list of the request. Md5 does the hashing into lowercase hex.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipChallenge;
import com.prinelio.sipparser.CSipMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Digest credentials (RFC 2617, MD5, qop=auth when the challenge offers it) for a request.
 */
class CSipAuthUtility
{
	/**
	 * Shared by every call; supplies the client nonce.
	 */
	private static SecureRandom m_clsRandom = new SecureRandom();

	/**
	 * Answers the first challenge of a 401 (WWW-Authenticate) or 407 (Proxy-Authenticate)
	 * response, or the setup's stored challenge when there is no response, and adds the
	 * credentials to the request as Authorization or Proxy-Authorization.
	 */
	static boolean AddAuthorization(CSipStackSetup clsSetup, CSipMessage clsRequest, CSipMessage clsResponse)
	{
		CSipChallenge clsChallenge = null;
		boolean bProxy;

		if (clsRequest == null || clsRequest.m_clsReqUri == null) return false;

		if (clsResponse == null)
		{
			clsChallenge = clsSetup.m_clsChallenge;
			bProxy = clsChallenge != null && clsChallenge.m_bProxy;
		}
		else
		{
			// Any status other than 407 is answered from WWW-Authenticate.
			bProxy = clsResponse.m_iStatusCode == 407;
			if (bProxy)
			{
				if (clsResponse.m_clsProxyAuthenticateList != null && clsResponse.m_clsProxyAuthenticateList.size() > 0)
					clsChallenge = clsResponse.m_clsProxyAuthenticateList.get(0);
			}
			else if (clsResponse.m_clsWwwAuthenticateList != null && clsResponse.m_clsWwwAuthenticateList.size() > 0)
			{
				clsChallenge = clsResponse.m_clsWwwAuthenticateList.get(0);
			}
		}
		if (clsChallenge == null) return false;

		String strRealm = clsChallenge.SelectPramemter("realm");
		String strNonce = clsChallenge.SelectPramemter("nonce");
		String strOpaque = clsChallenge.SelectPramemter("opaque");
		String strQop = clsChallenge.SelectPramemter("qop");
		// A missing realm or nonce is hashed and sent as an empty string.
		if (strRealm == null) strRealm = "";
		if (strNonce == null) strNonce = "";

		boolean bQopAuth = false;
		if (strQop != null)
		{
			for (String strItem : strQop.split(","))
			{
				// The qop value is a comma list, so "auth,auth-int" turns on qop=auth, while a
				// list with only "auth-int" falls back to the form without qop.
				if (strItem.trim().equalsIgnoreCase("auth")) bQopAuth = true;
			}
		}

		String strUri = clsRequest.m_clsReqUri.toString();
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), with the URI text the same as
		// the one sent in the uri parameter.
		String strHa1 = Md5(clsSetup.m_strAuthUserId + ":" + strRealm + ":" + clsSetup.m_strUserPassWord);
		String strHa2 = Md5(clsRequest.m_strSipMethod + ":" + strUri);
		String strNc = "00000001";
		// The nonce count is always 00000001 and the cnonce is new on each call; %08x writes a
		// negative int as unsigned, so the cnonce is always eight hex digits.
		String strCnonce = String.format("%08x", m_clsRandom.nextInt());
		String strResponse;

		// With qop the response hashes HA1:nonce:nc:cnonce:auth:HA2, otherwise HA1:nonce:HA2.
		if (bQopAuth)
			strResponse = Md5(strHa1 + ":" + strNonce + ":" + strNc + ":" + strCnonce + ":auth:" + strHa2);
		else
			strResponse = Md5(strHa1 + ":" + strNonce + ":" + strHa2);

		CSipChallenge clsCredentials = new CSipChallenge();
		clsCredentials.m_strType = "Digest";
		clsCredentials.m_bProxy = bProxy;
		clsCredentials.AddParameter("username", "\"" + clsSetup.m_strAuthUserId + "\"");
		clsCredentials.AddParameter("realm", "\"" + strRealm + "\"");
		clsCredentials.AddParameter("nonce", "\"" + strNonce + "\"");
		clsCredentials.AddParameter("uri", "\"" + strUri + "\"");
		clsCredentials.AddParameter("response", "\"" + strResponse + "\"");
		clsCredentials.AddParameter("algorithm", "MD5");
		if (strOpaque != null) clsCredentials.AddParameter("opaque", "\"" + strOpaque + "\"");
		if (bQopAuth)
		{
			clsCredentials.AddParameter("qop", "auth");
			clsCredentials.AddParameter("nc", strNc);
			clsCredentials.AddParameter("cnonce", "\"" + strCnonce + "\"");
		}

		// A 407 or a stored proxy challenge fills Proxy-Authorization; every other case fills
		// Authorization.
		if (bProxy)
		{
			if (clsRequest.m_clsProxyAuthorizationList == null) clsRequest.m_clsProxyAuthorizationList = new Vector<CSipChallenge>();
			clsRequest.m_clsProxyAuthorizationList.add(clsCredentials);
		}
		else
		{
			if (clsRequest.m_clsAuthorizationList == null) clsRequest.m_clsAuthorizationList = new Vector<CSipChallenge>();
			clsRequest.m_clsAuthorizationList.add(clsCredentials);
		}

		return true;
	}

	private static String Md5(String strInput)
	{
		MessageDigest clsMd5;
		try {
			clsMd5 = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException ne) {
			return null;
		}

		// getBytes uses the platform's default charset.
		byte arrBuf[] = clsMd5.digest(strInput.getBytes());
		StringBuffer clsBuffer = new StringBuffer();
		for (int i = 0; i < arrBuf.length; i++) {
			// Masking with 0xFF keeps negative bytes as two digits, so a digest gives 32 lowercase
			// hex characters.
			clsBuffer.append(String.format("%02x", arrBuf[i] & 0xFF));
		}

		return clsBuffer.toString();
	}
}
