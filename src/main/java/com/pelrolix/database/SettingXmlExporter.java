/*
 * Copies app preferences into five static name/value lists, writes them as an XML file under
 * external storage, and reads such a file back into a shared map. The constructor clears the lists
 * and refills them from AppSettings.mSettings in a fixed order. exportData then turns each list
 * into one table with one row through the inner XmlBuilder, and writeToFile saves the text.
 * exportData clears the lists after a successful write, so each export needs a freshly built
 * instance. importData parses the file with the DOM API, and parseTableNode copies each column's
 * name and text into the static map.
 */
package com.pelrolix.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingXmlExporter {
	private static final String TAG = "SettingXmlExporter";

	private XmlBuilder m_xmlBuilder;
	private SQLiteDatabase st;

	private static final String DATASUBDIRECTORY = "iPECS_Communicator";
	
	/**
	 * These lists are static, so every instance shares them; building a new exporter wipes and
	 * refills them, and two exporters can never hold different snapshots.
	 */
	public static ArrayList<CallOp> CallOptionList = new ArrayList<CallOp>();
	public static ArrayList<Notify> NotifyList = new ArrayList<Notify>();
	public static ArrayList<Stereo> StereoList = new ArrayList<Stereo>();
	public static ArrayList<aStereo> aStereoList = new ArrayList<aStereo>();
	public static ArrayList<Accesscode> Accesscode = new ArrayList<Accesscode>();
	
	/**
	 * Read when the instance is created, so AppSettings.mSettings must already be set before
	 * construction, because the constructor body calls through it at once.
	 */
	public SharedPreferences mSettings = AppSettings.mSettings;
	
	private String SipSetting = "SipSetting";
	/**
	 * These strings become the name attribute of each table element. On import, columns from every
	 * table land in one map, so only the column names need to stay distinct across tables.
	 */
	private String callcoption = "CallOption";
	private String notifyled = "Notify";
	private String stereo_options = "StereoOpiotn";
	private String aStereo_options = "aStereoOption";
	private String AccessCode_options = "AccessCodeOption";

	//여기서 preferencske에 있는 데이터를 ArrayList로 입력함.
	public SettingXmlExporter() {
		// Clearing first keeps each index below equal to the current list size, so every add(i,
		// ...) acts as an append; on a filled list it would insert and shift entries instead.
		Clear();
		// Concatenating with "" turns booleans into the text "true" or "false"; for example, an
		// absent use_wlan key falls back to true and is stored as "true".
		CallOptionList.add(0, new CallOp("use_wlan",""+mSettings.getBoolean("use_wlan", true)));
		CallOptionList.add(1, new CallOp("use_PreferredType",""+mSettings.getBoolean("use_PreferredType", true)));
		CallOptionList.add(2, new CallOp("PreferredType",""+mSettings.getString("PreferredType", "")));
		CallOptionList.add(3, new CallOp("use_IntegratedDialType",""+mSettings.getBoolean("use_IntegratedDialType", true)));
		CallOptionList.add(4, new CallOp("IntegratedDialType",""+mSettings.getString("IntegratedDialType", "")));
		CallOptionList.add(5, new CallOp("use_3g",""+mSettings.getBoolean("use_3g", true)));
		CallOptionList.add(6, new CallOp("use_mobile_alert",""+mSettings.getBoolean("use_mobile_alert", true)));
		CallOptionList.add(7, new CallOp("settings_phone_contact_interlock",""+mSettings.getBoolean("settings_phone_contact_interlock", true)));
		CallOptionList.add(8, new CallOp("auto_on_broadcasting",""+mSettings.getBoolean("auto_on_broadcasting", true)));
		CallOptionList.add(9, new CallOp("auto_reject_CDMAcall",""+mSettings.getBoolean("auto_reject_CDMAcall", true)));
		CallOptionList.add(10, new CallOp("auto_reject_SIPcall",""+mSettings.getBoolean("auto_reject_SIPcall", true)));
		CallOptionList.add(11, new CallOp("SpeakerPhone_OnOff",""+mSettings.getBoolean("SpeakerPhone_OnOff", true)));
		CallOptionList.add(12, new CallOp("DtmfType",""+mSettings.getString("DtmfType", "")));
		CallOptionList.add(13, new CallOp("SRTP",""+mSettings.getString("SRTP", "")));
		CallOptionList.add(14, new CallOp("CodecSeq",""+mSettings.getString("CodecSeq", "")));
		CallOptionList.add(15, new CallOp("DoNotDisturb",""+mSettings.getBoolean("DoNotDisturb", true)));
		CallOptionList.add(16, new CallOp("CallForwardType",""+mSettings.getString("CallForwardType", "")));
		// With no concatenation, the stored string goes in as is, and an absent key gives the
		// empty default.
		CallOptionList.add(17, new CallOp("CallForwardNumber",mSettings.getString("CallForwardNumber", "")));
		CallOptionList.add(18, new CallOp("use_mobile",""+mSettings.getBoolean("use_mobile", true)));
		CallOptionList.add(19, new CallOp("callback_sourcenum",""+mSettings.getString("callback_sourcenum", "")));
		CallOptionList.add(20, new CallOp("callthrough_servercallnum",""+mSettings.getString("callthrough_servercallnum", "")));
		CallOptionList.add(21, new CallOp("VCC_WiFi_RSSI",""+mSettings.getString("VCC_WiFi_RSSI", "")));
		CallOptionList.add(22, new CallOp("VCC_3GOnly",""+mSettings.getBoolean("VCC_3GOnly", true)));
		CallOptionList.add(23, new CallOp(AppSettings.STRCall_B_TKey,""+mSettings.getString(AppSettings.STRCall_B_TKey, "")));
		CallOptionList.add(24, new CallOp("LaunchOnStartup",""+mSettings.getBoolean("LaunchOnStartup", true)));
		// Unlike the other flags, this one defaults to false when the key is absent.
		CallOptionList.add(25, new CallOp("use_whitelist",""+mSettings.getBoolean("use_whitelist", false)));
		// Indices 0 to 4 are read, so STRWifiWhiteListKey needs at least five entries or
		// construction throws ArrayIndexOutOfBoundsException.
		CallOptionList.add(26, new CallOp(AppSettings.STRWifiWhiteListKey[0],""+mSettings.getString(AppSettings.STRWifiWhiteListKey[0], "")));
		CallOptionList.add(27, new CallOp(AppSettings.STRWifiWhiteListKey[1],""+mSettings.getString(AppSettings.STRWifiWhiteListKey[1], "")));
		CallOptionList.add(28, new CallOp(AppSettings.STRWifiWhiteListKey[2],""+mSettings.getString(AppSettings.STRWifiWhiteListKey[2], "")));
		CallOptionList.add(29, new CallOp(AppSettings.STRWifiWhiteListKey[3],""+mSettings.getString(AppSettings.STRWifiWhiteListKey[3], "")));
		CallOptionList.add(30, new CallOp(AppSettings.STRWifiWhiteListKey[4],""+mSettings.getString(AppSettings.STRWifiWhiteListKey[4], "")));
		CallOptionList.add(31, new CallOp("Use_Handover",""+mSettings.getBoolean("Use_Handover", true)));
		CallOptionList.add(32, new CallOp("LTEOnly",""+mSettings.getBoolean("LTEOnly", true)));
		
		NotifyList.add(0, new Notify("notify_missedcall",""+mSettings.getBoolean("notify_missedcall", true)));
		NotifyList.add(1, new Notify("notify_smsrecv",""+mSettings.getBoolean("notify_smsrecv", true)));
		NotifyList.add(2, new Notify("notifysound_smsrecv",""+mSettings.getBoolean("notifysound_smsrecv", true)));
		NotifyList.add(3, new Notify("notify_sipringvibrate",""+mSettings.getBoolean("notify_sipringvibrate", true)));
		NotifyList.add(4, new Notify("dn_voice_message",mSettings.getString("dn_voice_message", "")));
		NotifyList.add(5, new Notify("notify_qos",""+mSettings.getBoolean("notify_qos", true)));
		
		StereoList.add(0, new Stereo("EarpieceGain",mSettings.getString("EarpieceGain", "")));
		StereoList.add(1, new Stereo("MicrophoneGain",mSettings.getString("MicrophoneGain", "")));
		StereoList.add(2, new Stereo("HeadsetGain",mSettings.getString("HeadsetGain", "")));
		StereoList.add(3, new Stereo("HeadsetMic",mSettings.getString("HeadsetMic", "")));
		
		aStereoList.add(0, new aStereo("NsEnable",""+mSettings.getBoolean("NsEnable",true )));
		aStereoList.add(1, new aStereo("NsMode",""+mSettings.getString("NsMode", "")));
		aStereoList.add(2, new aStereo("AgcEnable",""+mSettings.getBoolean("AgcEnable",true )));
		aStereoList.add(3, new aStereo("AgcMode",""+mSettings.getString("AgcMode", "")));
		aStereoList.add(4, new aStereo("EcEnable",""+mSettings.getBoolean("EcEnable", true)));
		aStereoList.add(5, new aStereo("EcMode",""+mSettings.getString("EcMode", "")));
		aStereoList.add(6, new aStereo("EcAesMode",""+mSettings.getString("EcAesMode", "")));
		aStereoList.add(7, new aStereo("EcAesAttn",""+mSettings.getString("EcAesAttn","")));
		aStereoList.add(8, new aStereo("AECMMode",""+mSettings.getString("AECMMode", "")));
		aStereoList.add(9, new aStereo("CNGEnable",""+mSettings.getBoolean("CNGEnable",true )));
		aStereoList.add(10, new aStereo("VadEnable",""+mSettings.getBoolean("VadEnable",true )));
		aStereoList.add(11, new aStereo("VadMode",""+mSettings.getString("VadMode", "")));
		aStereoList.add(12, new aStereo("VadDisableDtx",""+mSettings.getBoolean("VadDisableDtx",true )));
		aStereoList.add(13, new aStereo("VolumeScaling",""+mSettings.getString("VolumeScaling", "")));
		
		// One access code followed by prefix codes 0 through 9, all kept as strings with an empty
		// default.
		Accesscode.add(0,new Accesscode("setAccess_Code0",""+mSettings.getString("setAccess_Code0","")));
		Accesscode.add(1,new Accesscode("setPrefix_Code0",""+mSettings.getString("setPrefix_Code0","")));
		Accesscode.add(2,new Accesscode("setPrefix_Code1",""+mSettings.getString("setPrefix_Code1","")));
		Accesscode.add(3,new Accesscode("setPrefix_Code2",""+mSettings.getString("setPrefix_Code2","")));
		Accesscode.add(4,new Accesscode("setPrefix_Code3",""+mSettings.getString("setPrefix_Code3","")));
		Accesscode.add(5,new Accesscode("setPrefix_Code4",""+mSettings.getString("setPrefix_Code4","")));
		Accesscode.add(6,new Accesscode("setPrefix_Code5",""+mSettings.getString("setPrefix_Code5","")));
		Accesscode.add(7,new Accesscode("setPrefix_Code6",""+mSettings.getString("setPrefix_Code6","")));
		Accesscode.add(8,new Accesscode("setPrefix_Code7",""+mSettings.getString("setPrefix_Code7","")));
		Accesscode.add(9,new Accesscode("setPrefix_Code8",""+mSettings.getString("setPrefix_Code8","")));
		Accesscode.add(10,new Accesscode("setPrefix_Code9",""+mSettings.getString("setPrefix_Code9","")));
	}
	
	//ArrayList Clear 함수
	public void Clear(){
		CallOptionList.clear();
		NotifyList.clear();
		StereoList.clear();
		aStereoList.clear();
		Accesscode.clear();
	}
	
	//preferences XML Table Write 함수/
	public String exportData(String dbName, String exportFileName){
		// Returns null on success and the exception text on an IOException, so callers test the
		// result for null instead of catching.
		Log.i(TAG, "exporting database - " + dbName + ", exportFileName - " + exportFileName);
		try
		{			
			m_xmlBuilder = new XmlBuilder();
			// A new builder is already empty, so both logged sizes show 0; the reset matters only
			// if a builder is reused.
			m_xmlBuilder.initalize();
			// dbName becomes the root name attribute. importData only reads a root named
			// iPECS_Communicator, so a file exported under any other name imports nothing.
			m_xmlBuilder.start(dbName);
			

			// Each list yields one table holding exactly one row, for example <table
			// name='CallOption'> then <row> then <col name='use_wlan'>true</col> and so on, each
			// on its own line.
			m_xmlBuilder.openTable(callcoption);
			m_xmlBuilder.openRow();
			int i;
			for(i=0;i<CallOptionList.size();i++){//CallOption ArrayList Size만큼 for문 돌면서 테이블에 입력
				m_xmlBuilder.addColumn(CallOptionList.get(i).Name, CallOptionList.get(i).Value);
			}
			
			m_xmlBuilder.closeRow();
			m_xmlBuilder.closeTable();

			m_xmlBuilder.openTable(notifyled);
			m_xmlBuilder.openRow();
			for(i=0;i<NotifyList.size();i++){
				m_xmlBuilder.addColumn(NotifyList.get(i).Name, NotifyList.get(i).Value);
			}
			m_xmlBuilder.closeRow();
			m_xmlBuilder.closeTable();

			m_xmlBuilder.openTable(stereo_options);
			m_xmlBuilder.openRow();
			for(i=0;i<StereoList.size();i++){
				m_xmlBuilder.addColumn(StereoList.get(i).Name, StereoList.get(i).Value);
			}
			m_xmlBuilder.closeRow();
			m_xmlBuilder.closeTable();
			
			m_xmlBuilder.openTable(aStereo_options);
			m_xmlBuilder.openRow();
			for(i=0;i<aStereoList.size();i++){
				m_xmlBuilder.addColumn(aStereoList.get(i).Name, aStereoList.get(i).Value);
			}
			m_xmlBuilder.closeRow();
			m_xmlBuilder.closeTable();
			

			m_xmlBuilder.openTable(AccessCode_options);
			m_xmlBuilder.openRow();
			for(i=0;i<Accesscode.size();i++){
				m_xmlBuilder.addColumn(Accesscode.get(i).Name, Accesscode.get(i).Value);
			}
			m_xmlBuilder.closeRow();
			m_xmlBuilder.closeTable();
	

			// end closes the root setting element and returns the whole document text.
			String ExportXml = m_xmlBuilder.end();
			writeToFile(ExportXml, exportFileName);
			// Runs only after a successful write, so a second exportData on the same instance
			// writes five empty tables. On an IOException it is skipped and the lists keep their
			// data.
			Clear();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			return e.toString();
		}
	}

	private void writeToFile(String data, String exportFileName) throws IOException{
		// This folder under external storage is the same directory importData reads from.
		File folder = new File(Environment.getExternalStorageDirectory(), SettingXmlExporter.DATASUBDIRECTORY);
		if (!folder.exists()){ folder.mkdirs(); }

		File out = new File(folder, exportFileName);
		// createNewFile returns false when the file already exists. FileOutputStream then
		// truncates it, so a re-export overwrites the earlier contents.
		out.createNewFile();
		Log.v(TAG, "SettingXmlExporter file == "+out);

		// getBytes uses the platform default charset, which is UTF-8 on Android and matches the
		// encoding the header declares.
		ByteBuffer buff = ByteBuffer.wrap(data.getBytes());
		FileOutputStream f  = new FileOutputStream(out);
		FileChannel ch = f.getChannel();

		try{

		    ch.write(buff);
		    buff.clear();
		    ch.close();
		}finally{
		    // The finally block also closes the channel if write throws; closing a channel that is
		    // already closed has no effect.
		    if (ch != null) ch.close();
		}
	}

	/**
	 * Appends XML fragments to one StringBuilder. Callers must call start, then balanced
	 * openTable/openRow/addColumn/closeRow/closeTable calls, then end, because nothing here checks
	 * the nesting.
	 */
	class XmlBuilder{
	    private final StringBuilder sb = new StringBuilder(1024);

	    /**
	     * Every fragment ends lines with \r\n and quotes attribute values with single quotes.
	     */
	    private static final String OPEN_XML_STANZA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
	    private static final String CLOSE_WITH_TICK = "'>";
	    private static final String CLOSE_WITH_TICKLN = "'>\r\n";
	    private static final String ST_OPEN = "<setting name='";
	    private static final String ST_CLOSE = "</setting>\r\n";
	    private static final String TABLE_OPEN = "<table name='";
	    private static final String TABLE_CLOSE = "</table>\r\n";
	    private static final String ROW_OPEN = "<row>\r\n";
	    private static final String ROW_CLOSE = "</row>\r\n";
	    private static final String COL_OPEN = "<col name='";
	    private static final String COL_CLOSE = "</col>\r\n";

	    public XmlBuilder() throws IOException {
	    }

	    void start(String dbName) {
	        sb.append(OPEN_XML_STANZA);
	        sb.append(ST_OPEN).append(dbName).append(CLOSE_WITH_TICKLN);
	    }

	    String end() throws IOException {
	        sb.append(ST_CLOSE);
	        return sb.toString();
	    }

	    void openTable(String tableName) {
	        sb.append(TABLE_OPEN).append(tableName).append(CLOSE_WITH_TICKLN);
	    }

	    void closeTable() {
	        sb.append(TABLE_CLOSE);
	    }

	    void openRow() {
	        sb.append(ROW_OPEN);
	    }

	    void closeRow() {
	        sb.append(ROW_CLOSE);
	    }

	    void addColumn(String name, String val) throws IOException {
	    	// For example, addColumn("CallForwardNumber", "a<b") appends <col
	    	// name='CallForwardNumber'>a&lt;b</col> plus a line break; only the value is escaped,
	    	// the name goes in verbatim.
	    	sb.append(COL_OPEN).append(name).append(CLOSE_WITH_TICK).append(escapeText(val)).append(COL_CLOSE);
	    }

	    // Escapes XML markup characters so values such as Wi-Fi names keep the file well-formed
	    private String escapeText(String val) {
	    	// A null value passes through, and StringBuilder then appends it as the text null. The
	    	// & is replaced first so the entities added for < and > are not escaped a second time.
	    	if (val == null) return val;
	    	return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	    }

	    void initalize(){
	    	Log.i(TAG, "sb size = " + sb.length());
	    	// Deleting up to the current length empties the buffer while keeping its capacity.
	    	sb.delete(0, sb.length());
	    	Log.i(TAG, "sb delete size = " + sb.length());
	    }
	}
	/**
	 * Holds each imported column as name to text. Because it is a LinkedHashMap, a repeated name
	 * keeps its first position but takes the latest value. Nothing in this class clears it, so
	 * successive imports accumulate entries.
	 */
	public static LinkedHashMap map = new LinkedHashMap();
	/**
	 * Pairs a preference key with its value as text, with the same shape as the list holder
	 * classes below.
	 */
	public static class getValues{
		public String Name = new String();
		public String Value = new String();
		
		getValues(String name, String value) {
			Name = name;
			Value = value;
		}
	}
	/**
	 * Each holder pairs a preference key with its value as text; the five types differ only in the
	 * list that stores them. Only this one has a public constructor.
	 */
	public static class CallOp{
		public String Name = new String();
		public String Value = new String();
		
		public CallOp(String name, String value) {
			Name = name;
			Value = value;
		}
	}
	public static class Notify{
		public String Name = new String();
		public String Value = new String();
		
		Notify(String name, String value) {
			Name = name;
			Value = value;
		}
	}
	public static class Stereo{
		public String Name = new String();
		public String Value = new String();
		
		Stereo(String name, String value) {
			Name = name;
			Value = value;
		}
	}
	public static class aStereo{
		public String Name = new String();
		public String Value = new String();
		
		aStereo(String name, String value) {
			Name = name;
			Value = value;
		}
	}
	public static class Accesscode{
		public String Name = new String();
		public String Value = new String();
		
		Accesscode(String name, String value) {
			Name = name;
			Value = value;
		}
	}

	public String importData(String dbName, String importFileName){
		// Uses the same return convention as exportData, but it catches every Exception, so parse
		// errors and missing attributes also come back as text.
		Log.i(TAG, "exporting database - " + dbName + ", importFileName=" + importFileName);
		try
		{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			// Built by string concatenation, this path matches the folder writeToFile creates.
			File file = new File(Environment.getExternalStorageDirectory()+ "/" + DATASUBDIRECTORY + "/" + importFileName);
			Document doc = builder.parse(file);
			Node node = null;				// setting
			// The Document's direct children include the root element; the XML declaration is not
			// a node, so the loop normally finds just the one setting element.
			NodeList list = doc.getChildNodes();

			for(int i = 0; i < list.getLength(); i++)
			{
				Log.i(TAG, "List size = " + list.getLength());
				node = list.item(i);	// node
				String strNodeName = node.getNodeName();
				if(strNodeName != null && strNodeName.equals("setting") && Node.ELEMENT_NODE == node.getNodeType()) {
					NamedNodeMap nodeMap = node.getAttributes();
					Node nodeName = nodeMap.getNamedItem("name");
					// A setting element without a name attribute makes nodeName null. The
					// resulting exception is caught below and returned as text.
					String strNameValue = nodeName.getNodeValue();
					// Only a root named iPECS_Communicator is read; any other name leaves the map
					// untouched and still returns null.
					if(strNameValue != null && strNameValue.equals("iPECS_Communicator")) {
						NodeList listTable = node.getChildNodes();
						for(int j = 0; j < listTable.getLength(); j++) {
							Log.i(TAG, "List Table size = " + listTable.getLength() + ", j = " + j);
							Node nodeTable = listTable.item(j);		// Table Node
							strNodeName = nodeTable.getNodeName();	
							Log.i(TAG, "strNodeName = " + strNodeName);
							// The line breaks between elements come back as text nodes named
							// #text, so this name test skips them.
							if(strNodeName != null && strNodeName.equals("table")) {
								Log.i(TAG, "j = " + j);
								if(Node.ELEMENT_NODE == nodeTable.getNodeType()) {
									NamedNodeMap tableAttributes = nodeTable.getAttributes();
									Node tableNameAttr = tableAttributes.getNamedItem("name");
									String strTableName = tableNameAttr.getNodeValue();
									Log.i(TAG, ", Table Name == " + strTableName);
									// Exceptions from parseTableNode are rethrown and end up in
									// the catch below, which stops processing of any later tables.
									parseTableNode(nodeTable, strTableName);
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "e=" + e.toString());
			return e.toString();
		}
		Log.i(TAG, "importing database complete");
		return null;
	}

	/**
	 * Walks each row of one table and each col inside it, storing the name attribute and text
	 * content in the static map. The table name plays no part in the key, so columns from all
	 * tables share one namespace.
	 */
	private void parseTableNode(Node nodeTable, String strTableName) throws Exception{
		try
		{
			Node nodeRow = null;
			
			NodeList listRow = nodeTable.getChildNodes();

			Log.i(TAG, "list Row size = "+listRow.getLength());
			
			for(int k = 0; k < listRow.getLength(); k++)
			{
				nodeRow = listRow.item(k);		// ROW
				String strNodeName = nodeRow.getNodeName();
				// Checking the name alone is enough here, because whitespace text nodes are named
				// #text and can never match row.
				if(strNodeName != null && strNodeName.equals("row")) {
					NodeList listCol = nodeRow.getChildNodes();
					Node nodeCol = null; 		// COL
					Log.i(TAG, "listCol size = " + listCol.getLength());
					for(int l = 0; l < listCol.getLength(); l++)
					{
						nodeCol = listCol.item(l);		// COL
						strNodeName = nodeCol.getNodeName();
						if(strNodeName != null && strNodeName.equals("col") && Node.ELEMENT_NODE == nodeCol.getNodeType()) {
							Log.i(TAG, "Count = " + l);
							NamedNodeMap colAttributes = nodeCol.getAttributes();
							Node colNameAttr = colAttributes.getNamedItem("name");
							String strColName = colNameAttr.getNodeValue();
							// getTextContent returns the text with entities decoded, which undoes
							// escapeText: a&lt;b in the file comes back as a<b.
							String strColValue = nodeCol.getTextContent();		// COL VALUES
							Log.i(TAG, "Name = " + strColName + ", Value = "+strColValue);
							// A column name seen again, whether in this table or another, replaces
							// the earlier value.
							map.put(strColName, strColValue);
						}
					}
				}
			}
		}catch(Exception e){
			Log.e(TAG, "e=" + e.toString());
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Rethrowing lets importData return the error text instead of reporting success.
			throw e;
		}
	}

}
