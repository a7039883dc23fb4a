/*
 * Reads a line-based provisioning file and applies its settings to a SIP stack setup and to the
 * app settings held by the Receiver singleton. ReadProvisioning skips blank, one-character and ';'
 * lines, remembers bracketed section names, splits each other line on single spaces and passes the
 * tokens to SetSetup. SetSetup matches the first token and writes both the passed CSipStackSetup
 * and Receiver's mAppSetting, then SetSetting is called once the whole file has been read. Line
 * order matters: some keys read values that earlier keys set, so transport_mode, srtp_use and
 * tls_crypto must come before the keys that depend on them. The getCertPath pair uses the same
 * reading loop but handles only "include" lines.
 */
package com.pelrolix.net;

import android.util.Log;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.callmanager.Receiver;
import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipStackSetup;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PhoneProvisioning {
	public static final String TAG = "PhoneProvisioning";

	public String m_strPhoneCfgFileName = new String("sysconf_icomm_sip.cfg");

	/**
	 * ReadProvisioning and getCertPath disconnect this and clsHttpConn after a file has been read,
	 * when they are non-null.
	 */
	public HttpsURLConnection clsHttpsConn = null;

	public HttpURLConnection clsHttpConn = null;

	/**
	 * Both file readers declare a local reader with this same name, so they do not read through
	 * this field.
	 */
	public BufferedReader clsInputStream = null;

	private static class CustomizedHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * Ignores lines with fewer than two tokens or an empty key or first value, and ignores keys it
	 * does not know. The section name is passed in but never checked, so a key means the same in
	 * every section. A non-numeric port value makes Integer.parseInt throw, and that ends
	 * ReadProvisioning's loop early.
	 */
	private void SetSetup(final CSipStackSetup clsSetup, final String strCategory, String[] arrData) {
		if (arrData.length < 2) {
			Log.e(TAG, "arrData.length == 1");
		} else if (arrData[0] == null || arrData[0].equals("") || arrData[0].length() == 0 
				|| arrData[1] == null || arrData[1].equals("") || arrData[1].length() == 0) {
			Log.e(TAG, "arrData == null");
		} else if (arrData.length >= 2) {

			if (arrData[0].equals("timer_register_expires")) {
				clsSetup.m_iRegisterTimeout = Integer.parseInt(arrData[1]);
			}

			else if (arrData[0].equals("line1_proxy_port")) {
				clsSetup.m_iSipServerPort = Integer.parseInt(arrData[1]);
			}

			else if (arrData[0].equals("transport_mode")) {
				// Values other than udp, tcp or tls leave both the protocol and the stored
				// transport unchanged.
				if (arrData[1].toLowerCase().equalsIgnoreCase("udp")) {
					clsSetup.m_eProtocol = ESipProtocol.E_UDP;
					Receiver.getInstance().mAppSetting.m_strTransport = "UDP";
				} else if (arrData[1].toLowerCase().equalsIgnoreCase("tcp")) {
					clsSetup.m_eProtocol = ESipProtocol.E_TCP;
					Receiver.getInstance().mAppSetting.m_strTransport = "TCP";
				} else if (arrData[1].toLowerCase().equalsIgnoreCase("tls")) {
					clsSetup.m_eProtocol = ESipProtocol.E_TLS;
					Receiver.getInstance().mAppSetting.m_strTransport = "TLS";
				}
			}  else if (arrData[0].equals("local_udp_port") && 
					Receiver.getInstance().mAppSetting.m_strTransport.equals("UDP")) {
				// Each local port key applies only when it matches the transport already chosen,
				// so it must follow transport_mode. For example, with UDP chosen, "local_udp_port
				// 5070" sets the local UDP port, the server port and the settings string to 5070.
				// Whichever line comes later sets the server port, this one or line1_proxy_port.
				clsSetup.m_iLocalUdpPort = Integer.parseInt(arrData[1]);
				clsSetup.m_iSipServerPort = Integer.parseInt(arrData[1]);
				
				Receiver.getInstance().mAppSetting.m_strSipServerPort = arrData[1];
			} else if (arrData[0].equals("local_tcp_port") && 
					Receiver.getInstance().mAppSetting.m_strTransport.equals("TCP")) {
				clsSetup.m_iLocalTcpPort = Integer.parseInt(arrData[1]);
				clsSetup.m_iSipServerPort = Integer.parseInt(arrData[1]);
				
				Receiver.getInstance().mAppSetting.m_strSipServerPort = arrData[1];
			} else if (arrData[0].equals("local_tls_port") && 
					Receiver.getInstance().mAppSetting.m_strTransport.equals("TLS")){
				clsSetup.m_iLocalTlsPort = Integer.parseInt(arrData[1]);
				clsSetup.m_iSipServerPort = Integer.parseInt(arrData[1]);
				
				Receiver.getInstance().mAppSetting.m_strSipServerPort = arrData[1];
			} else if (arrData[0].equals("rtp_port")) {
				// The RTP range spans five ports from the given start: "rtp_port 10000" gives
				// 10000 to 10004.
				clsSetup.m_iRtpStartPort = Integer.parseInt(arrData[1]);
				clsSetup.m_iRtpEndPort = Integer.parseInt(arrData[1]) + 4;
			} else if (arrData[0].equals("tls_crypto")) {
				// Only the two ARIA names select ARIA_ECC; any other value selects AES_ECC. A
				// later "function tls_ecc disable" line can change this to an RSA mode.
				if(arrData[1].equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80") || arrData[1].equalsIgnoreCase("ARIA_128_CBC_SHA")) {
					clsSetup.m_strTLSMode = "ARIA_ECC";
					Receiver.getInstance().mAppSetting.m_strTLS = "ARIA_ECC";	
				} else {
					clsSetup.m_strTLSMode = "AES_ECC";
					Receiver.getInstance().mAppSetting.m_strTLS = "AES_ECC";
				}
			} else if (arrData[0].equals("srtp_use")) {
				// Any value other than "enable", compared without case, turns SRTP off.
				if (arrData[1].equalsIgnoreCase("enable")) {
					clsSetup.m_bUseSrtp = true;
				} else {
					clsSetup.m_bUseSrtp = false;
					Receiver.getInstance().mAppSetting.m_strUseSrtp = "None";
				}
			} else if (arrData[0].equals("srtp_crypto")) {
				// Reads the flag set by srtp_use, so srtp_use must come first. An unknown crypto
				// name sets the settings value to None and leaves m_strSRTPMode unchanged.
				if (clsSetup.m_bUseSrtp == false) {
					Receiver.getInstance().mAppSetting.m_strUseSrtp = "None";
				} else {
					Log.i(TAG, "born srtp_crypto");
					Log.i(TAG, "born arrData[1]"+arrData[1]);
					if (arrData[1].equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80")) {
						clsSetup.m_strSRTPMode = "ARIA_CM_128_HMAC_SHA1_80";
						Receiver.getInstance().mAppSetting.m_strUseSrtp = "ARIA";
					} else if (arrData[1].equalsIgnoreCase("AES_CM_128_HMAC_SHA1_80")) {
						clsSetup.m_strSRTPMode = "AES_CM_128_HMAC_SHA1_80";
						Receiver.getInstance().mAppSetting.m_strUseSrtp = "AES";
					} else {
						Receiver.getInstance().mAppSetting.m_strUseSrtp = "None";
					}
				}
			} else if (arrData[0].equals("preferred_codec")) {
				// m_iCodecSeq comes from the first codec only, and is forced to 18 when SRTP is
				// on. The audio codec array then lists every recognised codec in file order and
				// skips unknown names. For example, "preferred_codec pcmu g729 foo" with SRTP off
				// gives m_iCodecSeq 0 and an array of {0, 18}. Codec names are matched with case.
				// If no name is recognised, the existing array is kept.
				int iCodecCount = 0;
				
				if (Receiver.getInstance().mAppSetting != null) {
					if (clsSetup.m_bUseSrtp == true) {
						Receiver.getInstance().mAppSetting.m_iCodecSeq = 18;
					} else {
						if (arrData[1].equals("pcma")) {
							Receiver.getInstance().mAppSetting.m_iCodecSeq = 8;
						} else if (arrData[1].equals("pcmu")) {
							Receiver.getInstance().mAppSetting.m_iCodecSeq = 0;
						} else if (arrData[1].equals("g729")) {
							Receiver.getInstance().mAppSetting.m_iCodecSeq = 18;
						}
					}
				}
					
				for (int i = 1; i < arrData.length; i++) {
		            if (arrData[i].equals("pcma")) {
		                iCodecCount++;
		            } else if (arrData[i].equals("pcmu")) {
		                iCodecCount++;
		            } else if (arrData[i].equals("g729")) {
		                iCodecCount++;
		            }
		        }

				if (iCodecCount > 0) {
					clsSetup.m_arrAudioCodec = new int[iCodecCount];
					int iIndex = 0;
					for (int i = 1; i < arrData.length; i++) {
						if (arrData[i].equals("pcmu")) {
							clsSetup.m_arrAudioCodec[iIndex] = 0;
							iIndex++;
						} else if (arrData[i].equals("pcma")) {
							clsSetup.m_arrAudioCodec[iIndex] = 8;
							iIndex++;
						} else if (arrData[i].equals("g729")) {
							clsSetup.m_arrAudioCodec[iIndex] = 18;
							iIndex++;
						}
					}
				}
			} else if (arrData[0].equals("message_url")) {
				Receiver.getInstance().mAppSetting.m_strVoiceMessage = arrData[1];
			} else if (arrData[0].equals("http_svc_url")) {
				// The same URL is stored both on the call service and in the settings.
				Receiver.getInstance().mCallService.strHTTPS_URL = arrData[1];
				Receiver.getInstance().mAppSetting.m_strCall_b_tServer = arrData[1];
			} else if (arrData[0].equals("function")) {
				// Needs a third token. With only "function tls_ecc", arrData[2] throws, and
				// ReadProvisioning's general catch ends the read. "disable" switches the current
				// mode to its RSA variant: ARIA_ECC becomes ARIA_RSA and every other mode becomes
				// AES_RSA. Any other value leaves the mode as it is.
				if (arrData[1].equals("tls_ecc")) {
					if(!arrData[2].equals("enable")) {
						if(arrData[2].equals("disable")) {
							if(clsSetup.m_strTLSMode.equals("ARIA_ECC")) {
								clsSetup.m_strTLSMode = "ARIA_RSA";
								Receiver.getInstance().mAppSetting.m_strTLS = "ARIA_RSA";
							} else {
								clsSetup.m_strTLSMode = "AES_RSA";
								Receiver.getInstance().mAppSetting.m_strTLS = "AES_RSA";
							}
						}
					}
				}
			} else if (arrData[0].equals("include")) {
				Log.i(TAG,"20140319 arrData[1] = " + arrData[1]);
				// The part before the first '$' is the path, and the last eight characters
				// identify the kind of file. "certs/$MAC.pem" gives the local CA path "certs/".
				// "certs/otca.pem" has no '$', so the whole value becomes the root path. A value
				// shorter than eight characters leaves the suffix empty, so nothing is set.
				String[] split = arrData[1].split("\\$", 2);
				Log.i(TAG,"20140319 split = " + split[0]);
				
				String strSplit = new String();
				if (split[0] != null && arrData[1].length() >= 8) {
					strSplit = arrData[1].substring(arrData[1].length()-8, arrData[1].length());
					Log.i(TAG,"20140319 " + split[0]);
				} else {
					split[0] = arrData[1];
				}
				SipStack sip = new SipStack();
				if (strSplit.equals("$MAC.pem")) {
					sip.m_strLocal_CA = split[0];
					Log.i(TAG,"20140320 local ca = " + strSplit);
				} else if (strSplit.equals("$MAC.key")) {
					sip.m_strLocal_KEY = split[0];
					Log.i(TAG,"20140320 local key = " + strSplit);
				} else if (strSplit.equals("inca.pem")) {
					sip.m_strChain = split[0];
					Log.i(TAG,"20140320 chain = " + strSplit);
				} else if (strSplit.equals("otca.pem")) {
					sip.m_strRoot = split[0];
					Log.i(TAG,"20140320 root = " + strSplit);
				}
			} 
		}
	}

	/**
	 * Always returns true, even when the file is missing or reading fails. A missing file is only
	 * printed, while other I/O errors also show the wrongServerAddress toast.
	 */
	public boolean ReadProvisioning(final CSipStackSetup clsSetup, String filePath) {
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(filePath);

			BufferedReader clsInputStream = new BufferedReader(new InputStreamReader(fileInput));

			String strLine = new String();
			String strCategory = new String();

			while ((strLine = clsInputStream.readLine()) != null) {
				Log.i(TAG,"strLine"+strLine);
				
				// Lines of length 0 or 1 and lines that start with ';' are skipped.
				if (strLine.length() > 1 && strLine.charAt(0) != ';') {
					if (strLine.charAt(0) == '[') {
						// Drops the first and last characters, so "[sip]" becomes "sip".
						strCategory = strLine.substring(1, strLine.length() - 1);
						Log.i(TAG, "born provisioning Category" + strCategory);
					} else {
						// Splits on single spaces only, so a doubled space leaves an empty token.
						// "rtp_port  10000" gives ["rtp_port", "", "10000"], and SetSetup rejects
						// that line because its second token is empty.
						String arrData[] = strLine.split(" ");
						if (arrData.length > 1) {
							for (int i = 0;i < arrData.length; i++) {
								Log.i(TAG, "born provisioning arrData[" + i +"] = " + arrData[i]);
							}
						} else if (arrData.length == 1) {
							Log.i(TAG, "born provisioning arrData[0]" + arrData[0]);
						}
						this.SetSetup(clsSetup, strCategory, arrData);
					}
				}
			}

			clsInputStream.close();
			fileInput.close();

			if (clsHttpConn != null)
				clsHttpConn.disconnect();
			if (clsHttpsConn != null)
				clsHttpsConn.disconnect();
			// Reached only when the loop finishes without an exception, so a failed read never
			// calls SetSetting.
			if (Receiver.getInstance().mAppSetting != null) {
				Receiver.getInstance().mAppSetting.SetSetting();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Receiver.getInstance().displayToast(R.string.wrongServerAddress, Toast.LENGTH_LONG);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is usually closed already at this point. Closing a closed FileInputStream
			// has no effect, so this call matters only on the exception paths.
			closeQuietly(fileInput);
		}

		return true;
	}

	/**
	 * Same include handling as in SetSetup, but without the length check. A value shorter than
	 * eight characters, or an "include" line with no value, throws an index exception, and the
	 * file-reading overload below does not catch it.
	 */
	public void getCertPath(final CSipStackSetup clsSetup, final String strCategory, String[] arrData) {
		if (arrData[0].equals("include")) {
			Log.i(TAG,"20140319 arrData[1] = " + arrData[1]);
			String[] split = arrData[1].split("\\$", 2);
			Log.i(TAG,"20140319 split = " + split[0]);
			
			String strSplit = new String();
			if (split[0] != null) {
				strSplit = arrData[1].substring(arrData[1].length()-8, arrData[1].length());
				Log.i(TAG,"20140319 " + split[0]);
			} else {
				split[0] = arrData[1];
			}
			SipStack sip = new SipStack();
			if (strSplit.equals("$MAC.pem")) {
				sip.m_strLocal_CA = split[0];
				Log.i(TAG,"20140320 local ca = " + strSplit);
			} else if (strSplit.equals("$MAC.key")) {
				sip.m_strLocal_KEY = split[0];
				Log.i(TAG,"20140320 local key = " + strSplit);
			} else if (strSplit.equals("inca.pem")) {
				sip.m_strChain = split[0];
				Log.i(TAG,"20140320 chain = " + strSplit);
			} else if (strSplit.equals("otca.pem")) {
				sip.m_strRoot = split[0];
				Log.i(TAG,"20140320 root = " + strSplit);
			}
		} 
	}
	
	/**
	 * Calls SetSetting with no null check. Runtime exceptions from line handling pass straight out
	 * to the caller, because only FileNotFoundException and IOException are caught.
	 */
	public boolean getCertPath(final CSipStackSetup clsSetup, String filePath) {
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(filePath);

			BufferedReader clsInputStream = new BufferedReader(new InputStreamReader(fileInput));

			String strLine = new String();
			String strCategory = new String();

			while ((strLine = clsInputStream.readLine()) != null) {
				Log.i(TAG,"strLine"+strLine);
				
				if (strLine.length() > 1 && strLine.charAt(0) != ';') {
					if (strLine.charAt(0) == '[') {
						strCategory = strLine.substring(1, strLine.length() - 1);
						Log.i(TAG, "born provisioning Category" + strCategory);
					} else {
						String arrData[] = strLine.split(" ");
						if (arrData.length > 1) {
							for (int i = 0;i < arrData.length; i++) {
								Log.i(TAG, "born provisioning arrData[" + i +"] = " + arrData[i]);
							}
						} else {
							Log.i(TAG, "born provisioning arrData[0]" + arrData[0]);
						}
						this.getCertPath(clsSetup, strCategory, arrData);
					}
				}
			}

			clsInputStream.close();
			fileInput.close();

			if (clsHttpConn != null)
				clsHttpConn.disconnect();
			if (clsHttpsConn != null)
				clsHttpsConn.disconnect();
			Receiver.getInstance().mAppSetting.SetSetting();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Receiver.getInstance().displayToast(R.string.wrongServerAddress, Toast.LENGTH_LONG);
			e.printStackTrace();
		} finally {
			closeQuietly(fileInput);
		}

		return true;
	}

	/**
	 * Closes the stream if it is non-null and only prints any IOException, so cleanup never
	 * throws.
	 */
	private static void closeQuietly(FileInputStream fileInput) {
		if (fileInput != null) {
			try {
				fileInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			 return true;
		}
	};

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Trust every server - don't check for any certificate
	 */

	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			Log.i(TAG, "20151202 4");
			TLSVersions tlsVersion = new TLSVersions();
			tlsVersion.getTLSVersion();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
