package com.pelrolix.database;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The account counterpart of SettingXmlExporter: writes and reads the account keys (the ones
 * SettingXmlExporter leaves out) in the same &lt;setting&gt;&lt;table&gt;&lt;row&gt;&lt;col&gt; file format.
 * Only keys stored in the preferences are written, each as its stored value's text, so an import
 * puts back exactly what was saved.
 */
public class SettingXmlExporterAccount {
	private static final String TAG = "SettingXmlExporterAccount";

	private static final String[] ACCOUNT_KEYS = {
		"UserId", "AuthId", "UserPassWord", "DisplayName",
		"SipServerIp", "SipServerIp_Backup",
		"SipServerIp_Sub1", "SipServerIp_Sub2", "SipServerIp_Sub3", "SipServerIp_Sub4",
		"SipServerIp_Sub5", "SipServerIp_Sub6", "SipServerIp_Sub7", "SipServerIp_Sub8",
		"SipServerPort", "CustomerSipServerPort", "Transport", "TLS",
		"UseProvisioning", "PorvisioningServer" };

	private static final String ACCOUNT_TABLE = "Account";

	/** Filled by importData; BackupDatabase hands it to AppSettings.AccountData_Restore. */
	public static LinkedHashMap map = new LinkedHashMap();

	public SharedPreferences mSettings = AppSettings.mSettings;

	public SettingXmlExporterAccount() {
	}

	/**
	 * Writes the account keys to fileName in the folder named after dbName (the folder
	 * SettingXmlExporter writes to). Returns null on success, else the error.
	 */
	public String exportData(String dbName, String fileName) {
		Log.i(TAG, "exporting account - " + dbName + ", fileName - " + fileName);
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<setting name='").append(dbName).append("'>\r\n");
		sb.append("<table name='").append(ACCOUNT_TABLE).append("'>\r\n");
		sb.append("<row>\r\n");
		Map<String, ?> mapStored = mSettings.getAll();
		for (String strKey : ACCOUNT_KEYS) {
			if (mapStored.containsKey(strKey)) {
				String strValue = String.valueOf(mapStored.get(strKey));
				sb.append("<col name='").append(strKey).append("'>").append(escapeText(strValue)).append("</col>\r\n");
			}
		}
		sb.append("</row>\r\n");
		sb.append("</table>\r\n");
		sb.append("</setting>\r\n");

		try {
			File folder = new File(Environment.getExternalStorageDirectory(), dbName);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File out = new File(folder, fileName);
			Log.v(TAG, "SettingXmlExporterAccount file == " + out);
			FileOutputStream output = new FileOutputStream(out);
			try {
				output.write(sb.toString().getBytes("UTF-8"));
			} finally {
				output.close();
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	private String escapeText(String val) {
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Reads the columns of the dbName setting in fileName into map, emptied first so no key of an
	 * earlier import is applied again. Returns null on success, else the error.
	 */
	public String importData(String dbName, String fileName) {
		Log.i(TAG, "importing account - " + dbName + ", fileName=" + fileName);
		map.clear();
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			File file = new File(Environment.getExternalStorageDirectory() + "/" + dbName + "/" + fileName);
			Document doc = builder.parse(file);

			NodeList listSetting = doc.getElementsByTagName("setting");
			for (int i = 0; i < listSetting.getLength(); i++) {
				Node nodeSetting = listSetting.item(i);
				Node nodeName = nodeSetting.getAttributes().getNamedItem("name");
				if (nodeName == null || !dbName.equals(nodeName.getNodeValue())) {
					continue;
				}
				NodeList listCol = nodeSetting.getChildNodes();
				readColumns(listCol);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "e=" + e.toString());
			return e.toString();
		}
		Log.i(TAG, "importing account complete, " + map.size() + " keys");
		return null;
	}

	/** Walks table → row → col below a setting node. */
	private void readColumns(NodeList list) {
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (node.getNodeName().equals("col")) {
				Node colName = node.getAttributes().getNamedItem("name");
				if (colName != null) {
					Log.i(TAG, "Name = " + colName.getNodeValue());
					map.put(colName.getNodeValue(), node.getTextContent());
				}
			} else {
				readColumns(node.getChildNodes());
			}
		}
	}
}
