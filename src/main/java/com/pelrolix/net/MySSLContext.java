/*
 * Builds a TLS SSLContext once per instance, for mutual authentication. Trust comes from two CA
 * certificates, and the client key and certificate come from files named after the device's Wi-Fi
 * MAC address. InitSslContext gathers the inputs in a fixed order: MAC address, trust store,
 * private key, client certificate, key manager and then the context. It caches the outcome in
 * m_bInit, so repeated calls are cheap and only a failed call is retried. The context it builds is
 * kept in m_clsSslContext.
 */
package com.pelrolix.net;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelrolix.callmanager.Receiver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class MySSLContext {
	  public static final String		TAG = "MySSLContext";
	
	
	  /**
	   * Stays null until InitSslContext completes; it is assigned only after every key and
	   * certificate has loaded.
	   */
	  SSLContext    m_clsSslContext = null;
	  
	  /**
	   * Becomes true only on the last step of a successful build, so it also serves as the
	   * method's return value.
	   */
	  boolean       m_bInit = false;
	  
	  public boolean    InitSslContext() {
	  if( m_bInit ) return m_bInit;
	  
	    try{
	      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

	      // The Wi-Fi service is looked up through the context held by the Receiver singleton.
	      WifiManager  wifiMan        = (WifiManager)(Receiver.getInstance().mContext.getSystemService(Receiver.getInstance().mContext.WIFI_SERVICE)); 
	      WifiInfo     clsWifiConInfo = wifiMan.getConnectionInfo();
	      String strMacAddr = null;
	      // With a MAC of "AA:BB:CC:DD:EE:FF" this gives "aabbccddeeff", which names the files
	      // below. If there is no connection info or no MAC, the value stays null and the paths
	      // become "null.key.der" and "null.pem.der".
	      if( clsWifiConInfo != null && clsWifiConInfo.getMacAddress() != null ) {
	        strMacAddr = clsWifiConInfo.getMacAddress().replace(":", "");
	        strMacAddr = strMacAddr.toLowerCase();
	      }
	      Log.v(TAG, "macAddress=" + strMacAddr );
	      
	      
	      KeyStore  trustStore = KeyStore.getInstance("BKS");
	      // A KeyStore must be loaded before entries can be set; loading with null input creates
	      // it empty and in memory.
	      trustStore.load(null, null);
	      InputStream clsKeyInput = new BufferedInputStream(new FileInputStream("/sdcard/Phonean/chainca.pem.der"));
	      if( clsKeyInput == null ) throw new IOException("cannot find chainca.pem file");
	      Certificate clsCa = certFactory.generateCertificate(clsKeyInput);
	      // The intermediate is stored under alias "ca" and the root under "root". Both are needed
	      // in the store the trust manager is built from.
	      trustStore.setCertificateEntry("ca", clsCa);
	      clsKeyInput.close();
	      clsKeyInput = new BufferedInputStream(new FileInputStream("/sdcard/Phonean/rootca.pem.der"));
	      if( clsKeyInput == null ) throw new IOException("cannot find rootca.pem file");
	      clsCa = certFactory.generateCertificate(clsKeyInput);
	      trustStore.setCertificateEntry("root", clsCa);
	      clsKeyInput.close();
	      
	      KeyStore keyStore = KeyStore.getInstance("BKS");
	      keyStore.load(null, null);
	      clsKeyInput = new BufferedInputStream(new FileInputStream("/sdcard/Phonean/" + strMacAddr + ".key.der"));
	      if( clsKeyInput == null ) throw new IOException("cannot find macaddr.key file");
	      byte[] arrFileByte = new byte[clsKeyInput.available()];
	      clsKeyInput.read(arrFileByte, 0, clsKeyInput.available());
	      // The key file must be raw PKCS#8 DER, not PEM. Otherwise generatePrivate throws
	      // InvalidKeySpecException.
	      PKCS8EncodedKeySpec clsKeySpec = new PKCS8EncodedKeySpec(arrFileByte);
	      clsKeyInput.close();
	      RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(clsKeySpec);
	      clsKeyInput = new BufferedInputStream(new FileInputStream("/sdcard/Phonean/" + strMacAddr + ".pem.der"));
	      if( clsKeyInput == null ) throw new IOException("cannot find macaddr.pem file");
	      clsCa = certFactory.generateCertificate(clsKeyInput);
	      clsKeyInput.close();
	      // Pairs the private key with the device certificate as a one-element chain. The password
	      // passed to keyManagerFactory.init must match the one used here, or the key cannot be
	      // recovered (UnrecoverableKeyException).
	      keyStore.setKeyEntry("mykey", privKey, "changeit".toCharArray(), new Certificate[] {clsCa});
	      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	      keyManagerFactory.init(keyStore, "changeit".toCharArray());
	      
	      Log.d("SSL", "Key " + keyStore.size());
	      Log.d("SSL", "Trust " + trustStore.size());
	      
	      
	      Log.i(TAG, "20151202 3");

	      new TLSVersions();
	      TLSVersions.getTLSVersion();
	      
	      m_clsSslContext = SSLContext.getInstance("TLS");
	      
	      // Passing null for the SecureRandom makes the provider pick its default randomness
	      // source. Server certificates are checked by EasyX509TrustManager, built over
	      // trustStore.
	      m_clsSslContext.init( keyManagerFactory.getKeyManagers(), new TrustManager[]{new EasyX509TrustManager(trustStore)}, null);
	      Log.d("SSL", "keyManagerFactory " + keyManagerFactory.getKeyManagers().length);
	      
	      m_bInit = true;
	    }catch(KeyStoreException e){
	      Log.e("SSL", "KeyStoreException" + e);
	    }
	    catch(NoSuchAlgorithmException e){
	      Log.e("SSL", "NoSuchAlgorithmException" + e);
	    }
	    catch(KeyManagementException e){
	    	Log.e("SSL", "KeyManagementException" + e);
	    }
	    catch(CertificateException e){
	    	Log.e("SSL", "CertificateException" + e);
	    }
	    catch(UnrecoverableKeyException e){
	    	Log.e("SSL", "UnrecoverableKeyException" + e);
	    }
	    catch(UnknownHostException e){
	    	Log.e("SSL", "UnknownHostException" + e);
	    }
	    catch(IOException e){
	    	Log.e("SSL", "IOException" + e);
	    }
	    catch(InvalidKeySpecException e){
	      Log.e("SSL", "InvalidKeySpecException" + e);
	    }
	    
	    return m_bInit;
	  } 
}
