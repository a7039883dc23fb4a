/*
 * Writes chosen SQLite tables into an XML file in a subdirectory of external storage, and reads
 * such a file back into the app's database. Export walks sqlite_master and sends each table whose
 * name pairs with the requested file name through the inner XmlBuilder. The builder gathers the
 * whole document in one string, which writeToFile then stores. Import parses the file with DOM and
 * walks database, table, row and col elements. Each row's column map goes to the shared adapter
 * from DatabaseManager.engine, capped by AppSettings limits minus the rows already stored.
 */
package com.pelrolix.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class to facilitate exporting a database instance to an XML file and
 * importing it back.
 */
public class DataXmlExporter {
    private static final String TAG = "DataXmlExporter";
    private static final String DATASUBDIRECTORY = "iPECS_Communicator";
	/**
	 * Filled only by ContactsList, which adds to it without clearing it first.
	 */
	private ArrayList<String> conList = new ArrayList<String>();
	/**
	 * Source for every export query; it comes from the constructor and is never closed here, so
	 * its owner stays the caller.
	 */
	private SQLiteDatabase db;
	/**
	 * Resolved when each instance is built; engine(null) returns null when no context is
	 * available, and the chained GetDatabase call then throws during construction.
	 */
	private SQLiteDatabase Readdb = DatabaseManager.engine(null).GetDatabase();
	/**
	 * Replaced on each exportData call; exportTable writes into whichever builder exportData last
	 * created.
	 */
	private XmlBuilder m_xmlBuilder;
	
    /** A builder for an XML document. */
    class XmlBuilder  {
        /**
         * Every stanza ends in CRLF, and all attribute values are wrapped in single quotes.
         */
        private static final String OPEN_XML_STANZA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
        private static final String DB_OPEN = "<database name='";
 
        /**
         * CLOSE_WITH_TICK keeps a column's value on the same line, while CLOSE_WITH_TICKLN ends
         * database and table open tags with a line break.
         */
        private static final String CLOSE_WITH_TICK = "'>";
        private static final String CLOSE_WITH_TICKLN = "'>\r\n";
        private static final String DB_CLOSE = "</database>\r\n";
        private static final String TABLE_OPEN = "<table name='";
        private static final String TABLE_CLOSE = "</table>\r\n";
        private static final String ROW_OPEN = "<row>\r\n";
        private static final String ROW_CLOSE = "</row>\r\n";
        private static final String COL_OPEN = "<col name='";
        private static final String COL_CLOSE = "</col>\r\n";
        /**
         * One buffer per builder instance; calls append in order and nothing checks nesting, so
         * each open call needs its matching close.
         */
        private final StringBuilder sb= new StringBuilder();
 
        /**
         * The constructor does no work; its throws clause only makes callers handle IOException.
         */
        public XmlBuilder() throws IOException {
 

        }
 
        /**
         * Must run first so the prolog leads the buffer; start("db") gives the XML declaration
         * followed by <database name='db'>.
         */
        void start(String dbName){
             sb.append(OPEN_XML_STANZA);
             sb.append(DB_OPEN + dbName + CLOSE_WITH_TICKLN);

        }
 
        /**
         * Close the xml for the database.
         *
         * @return the completed xml document.
         */
        String end() throws IOException {
            // The buffer is not reset, so a second end() call would append another closing tag.
            sb.append(DB_CLOSE);
            
            return sb.toString();
 
        }
 
        void openTable(String tableName) {
             sb.append(TABLE_OPEN + tableName + CLOSE_WITH_TICKLN);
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
 
        /**
         * The "message" column is wrapped in CDATA so its text keeps any markup characters. Every
         * other column is escaped instead. A null value writes no column, so the import reads it
         * as missing again.
         */
        void addColumn(String name, String val) throws IOException {
        	if (val == null)
        		return;
        	
        	// For "a<b", the message column writes <![CDATA[a<b]]>, while any other column writes
        	// a&lt;b.
        	if(name.equals("message"))
        		sb.append(COL_OPEN + name + "'><![CDATA["+ val +"]]></col>\r\n");
        	else 
        		sb.append(COL_OPEN + name + CLOSE_WITH_TICK + escapeXml(val) + COL_CLOSE);
        	
        }

        // escape markup characters so that values stay well-formed text content
        private String escapeXml(String val) {
        	// Null passes through. Ampersand is replaced first so the entities added after it are
        	// not escaped again.
        	if (val == null)
        		return null;
        	// For "a&<b" this gives "a&amp;&lt;b".
        	return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
	
    /**
     * The connection is only read from; nothing here closes it.
     */
    public DataXmlExporter(SQLiteDatabase db_acc) {
        this.db = db_acc;
    }
  
    /**
     * Export data to XML.
     *
     * @param dbName the database name
     * @return null on success, otherwise the error text
     */
    public String exportData(String dbName, String exportFileName) {
        Log.i(TAG, "exporting database - " + dbName + " exportFileName="+exportFileName);
        Cursor c = null;
        try {
        	
        	// A fresh builder keeps output from an earlier export out of this file.
        	m_xmlBuilder = new XmlBuilder();
        	m_xmlBuilder.start(dbName);
      
        	// sqlite_master lists indexes, views and triggers as well as tables; the name checks
        	// below let only three table names through.
        	String sql = "select * from sqlite_master";
            c = db.rawQuery(sql, new String[0]);
 
            Log.d(TAG, "select * from sqlite_master, cur size " + c.getCount());
 
            // With no rows, no table is written, but the file still gets the empty database
            // element.
            if (c.moveToFirst()) {
                do {
                    String tableName = c.getString(c.getColumnIndex("name"));
                    
                    Log.d(TAG, "table name " + tableName +
                    		", exportFileName = " + exportFileName);
                    
                    // Each table is exported only for its own file name; "User_Calls_Data.xml"
                    // writes only calls, and any other file name gives a document with no tables.
                    if (tableName.equals("contacts") && exportFileName.equals("User_Contacts_Data.xml")) {
                    	Log.i(TAG, "table name " + tableName);
                        exportTable(tableName);
                    } else if(tableName.equals("calls") && exportFileName.equals("User_Calls_Data.xml") ) {
                    	Log.i(TAG, "table name " + tableName);
                    	exportTable(tableName);
                    } else if(tableName.equals("smsbox") && exportFileName.equals("User_Smsbox_Data.xml") ) {
                    	Log.i(TAG, "table name " + tableName);
                    	exportTable(tableName);
                    }
                    
                } while (c.moveToNext());
 
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
 
            // write it out to disk
            String xmlString = m_xmlBuilder.end();
            writeToFile(xmlString, exportFileName);
            Log.i(TAG, "exporting database complete");
        } catch (IOException e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
            // Error text is returned instead of thrown; a null return means success.
            return e.toString();
        }

        return null;
    }
 
    // export an indiv table
    private void exportTable(String tableName) throws IOException {
        Log.d(TAG, "exporting table - " + tableName);
 
        // open the table stanza
        m_xmlBuilder.openTable(tableName);
 
        // The name is joined into the SQL as given; from exportData only the three fixed table
        // names arrive here.
        String sql = "select * from " + tableName;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[0]);
 
            // An empty table still produces a table element with no rows.
            if (c.moveToFirst()) {
                int cols = c.getColumnCount();
                Log.i("BORN","col Count = "+cols);
                do {
                    // indicate a new row
                    m_xmlBuilder.openRow();
 
                    // Columns follow cursor order; a null value from getString makes addColumn
                    // leave that column out.
                    for (int i = 0; i < cols; i++) {
                    	Log.i(TAG, "born getColumnName = " + c.getColumnName(i) 
                        		+", getString" + c.getString(i) );
                        m_xmlBuilder.addColumn(c.getColumnName(i),
                                c.getString(i));                  
                        
                    }
                    // end this row
                    m_xmlBuilder.closeRow();
 
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }
 
        // end the table
        m_xmlBuilder.closeTable();
    }
 
    // this takes the xml string and write it to a file
    private void writeToFile(String xmlString, String exportFileName) throws IOException {
        // Same directory that importData later reads from.
        File dir = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
 
        // Make sure the path directory exists.
        if (!dir.exists()) {
            // Creates missing parent directories too.
            dir.mkdirs();
        }
 
        // create the file...
        File file = new File(dir, exportFileName);
        // If the file already exists, FileOutputStream below truncates it, so old content does not
        // remain.
        file.createNewFile();
 
        // Do the file write
        ByteBuffer buff = ByteBuffer.wrap(xmlString.getBytes());
        FileChannel channel = new FileOutputStream(file).getChannel();
        
        try {
            // A channel write can take fewer bytes than remain, so the loop repeats until the
            // buffer is drained.
            while (buff.hasRemaining())
                channel.write(buff);
        } catch(Exception e) {
        	// Wrapping the error keeps it within exportData's IOException handler.
        	throw new IOException(e);
        } finally {
            // Closing the channel also closes the stream it came from.
            if (channel != null)
                channel.close();
        }
    }
 
    /**
     * Import data from XML.
     *
     * @param dbName the name of the database
     * @param importFileName the file to import
     * @return null on success, otherwise the error text
     */
    public String importData(String dbName, String importFileName) throws IOException {
    	Log.i(TAG, "exporting database - " + dbName + " importFileName="+importFileName);
    	
       
    	try {
    		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    		// refuse DOCTYPE declarations so the file cannot pull in external entities
    		try {
    			dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    		} catch (ParserConfigurationException ignored) {
    		}
    		// If the DOCTYPE feature is unsupported, that exception is ignored and parsing goes
    		// on; entity references are also left unexpanded.
    		dbfactory.setExpandEntityReferences(false);
    		DocumentBuilder builder = dbfactory.newDocumentBuilder();
    		// Path is the storage root, DATASUBDIRECTORY and the file name, matching where
    		// writeToFile writes.
    		Document doc = builder.parse(new File(Environment.getExternalStorageDirectory() + "/" + DATASUBDIRECTORY + "/" + importFileName));
    		
    		
    		NodeList list = doc.getChildNodes();
    		for(int i=0; i<list.getLength(); i++) {
    			Node node = list.item(i);
    			String strNodeName = node.getNodeName();
    			if(strNodeName!=null && strNodeName.equals("database")) {
    				if(Node.ELEMENT_NODE == node.getNodeType()) {
    					NamedNodeMap nodeMap = node.getAttributes();
    					Node nodeName = nodeMap.getNamedItem("name");
    					// A database element with no name attribute makes nodeName null; the
    					// exception that follows is caught below and returned as error text.
    					String strNameValue = nodeName.getNodeValue();
    					// Only a database element named exactly as the fixed subdirectory string
    					// is imported; a file exported under another dbName imports nothing and
    					// still returns null.
    					if(strNameValue!=null && strNameValue.equals("iPECS_Communicator")) {
    						NodeList listTable = node.getChildNodes();

    						for(int j=0; j<listTable.getLength(); j++) {
    							Node nodeTable = listTable.item(j);
    							strNodeName = nodeTable.getNodeName();
    							if(strNodeName!=null && strNodeName.equals("table")) {
    								if(Node.ELEMENT_NODE == nodeTable.getNodeType()) {
    									NamedNodeMap tableNodeMap = nodeTable.getAttributes();
    									Node tableNameNode = tableNodeMap.getNamedItem("name");
    									String strTableName = tableNameNode.getNodeValue();
    									// An exception here stops the remaining tables, and rows
    									// already inserted stay in the database.
    									parseTableNode(nodeTable, strTableName);
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	
    	} catch(Exception e) {
                e.printStackTrace();
    		Log.e(TAG,"e="+e.toString());
    		return e.toString();
    	}
        Log.i(TAG, "importing database complete");
        return null;
    }
    
    private void parseTableNode(Node nodeTable, String strTableName) throws Exception {
    	Log.i("BORN", "node = "+ nodeTable + ", strtable = " + strTableName);
    	try {
    		// The child list includes the whitespace text nodes between rows, so n exported rows
    		// give 2n+1 nodes.
    		NodeList listRow = nodeTable.getChildNodes();
    		
    		// Any other table name leaves maxSize at 0, so the row loop does not run.
    		int maxSize = 0;
    		if(strTableName.equals("calls")) {
    			int iCallsDB = DatabaseManager.engine(null).getCountCalls();
    			// Room left below the limit: with a limit of 100 and 95 stored calls, at most 5
    			// rows are imported.
    			maxSize = AppSettings.m_iScreenMaxCallLog - iCallsDB;
    			if(maxSize <= 0) {
    				Log.i("BORN", "m_iScreenMaxCallLog MAXsize over");
    				return;
    			}
    			// getLength()/2 equals the row count; 3 rows give 7 nodes and 7/2 = 3, and an
    			// empty table's single text node gives 0.
    			if(maxSize > (listRow.getLength()/2)) {
    				maxSize = listRow.getLength()/2;
    			}
    			Log.i("BORN", "m_iScreenMaxCallLog MAXsize = "+ maxSize + ", listRow = " + listRow.getLength());
    		} else if(strTableName.equals("contacts")) {
    			int iContactDB = DatabaseManager.engine(null).getCountContacts();
    			Log.i(TAG,"born getCountContacts() = "+iContactDB +", listRow = " + listRow.getLength());
    			maxSize = AppSettings.m_iScreenMaxContacts - iContactDB;

    			// Length 1 or less means the table holds no row element.
    			if(maxSize <= 0 || listRow.getLength() <= 1) {
    				Log.i("BORN", "m_iScreenMaxContacts MAXsize over");
    				return;
    			}
    			if(maxSize > (listRow.getLength()/2)) {
    				maxSize = listRow.getLength()/2;
    			}
    			Log.i("BORN", "m_iScreenMaxContacts MAXsize = "+ maxSize);
    		} else if(strTableName.equals("smsbox")) {
    			int iSMSDB = DatabaseManager.engine(null).getCountSMS();

    			maxSize = AppSettings.m_iScreenMaxSMSBox - iSMSDB;
    			Log.i(TAG,"born maxsize "+ maxSize +"= " + AppSettings.m_iScreenMaxSMSBox + " - " + iSMSDB);
    			if(maxSize <= 0 || listRow.getLength() <= 1) {
    				Log.i("BORN", "m_iScreenMaxSMSBox MAXsize over");
    				return;
    			}
    			if(maxSize > (listRow.getLength()/2)) {
    			    maxSize = listRow.getLength()/2;
    			}
    			Log.i("BORN", "m_iScreenMaxSMSBox MAXsize = "+ maxSize + " lentgh = " + (listRow.getLength()/2));
    		}
    			
    		Log.i(TAG,"born maxsize =="+ maxSize);
    			// rows sit at odd indexes, between whitespace text nodes
    			for(int k=1; k<(maxSize*2); k+=2) {
        			Log.i("BORN", "k = "+ k);
        		
        			// With maxSize 3, k takes 1, 3 and 5; when the cap is below the row count, the
        			// first rows in file order are the ones imported.
        			Node nodeRow = listRow.item(k);
        			String strNodeName = nodeRow.getNodeName();
        
        			// Index positions are fixed, so a node at k that is not a row is skipped and
        			// is not replaced by a later row.
        			if(strNodeName!=null && strNodeName.equals("row")) {
        				NodeList listCol = nodeRow.getChildNodes();
        				// Keeps column order; a repeated col name keeps its last value.
        				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        				for(int l=0; l<listCol.getLength(); l++) {
        					Node nodeCol = listCol.item(l);
        					String colNodeName = nodeCol.getNodeName();
        		
        					if(colNodeName!=null && colNodeName.equals("col")) {
        						if(Node.ELEMENT_NODE == nodeCol.getNodeType()) {
        							NamedNodeMap colNodeMap = nodeCol.getAttributes();
        							Node colNameNode = colNodeMap.getNamedItem("name");
        							String strColName = colNameNode.getNodeValue();
        							// getTextContent returns CDATA text as written and decodes
        							// escaped entities, which undoes addColumn; a column left out
        							// on export stays absent, so map.get gives null.
        							String strColValue = nodeCol.getTextContent();
           		
        							map.put(strColName, strColValue);
        				     			
        						}
        					}
        				}
        				
        				if(strTableName.equals("smsbox")) {

        					String id 	= (String)map.get("_id");
        					// The date is read as epoch milliseconds; a missing or non-numeric
        					// value throws NumberFormatException, which ends the import with error
        					// text.
        					Date date	= new Date(Long.parseLong((String)map.get("date")));
        		
        					// type and new must be present integers, or the parse throws in the
        					// same way.
        					DatabaseManager.engine(null).insertSMSBox(
    	           						(String)map.get("number"), 
    	           						(String)map.get("display_name"), 
    	           						(Date)date,
    	           						(String)map.get("message"),
    	           						Integer.parseInt((String)map.get("type")), 
    	           						Integer.parseInt((String)map.get("new")),
    	           						(String)map.get("key"));
        				}
        				else if(strTableName.equals("calls")) {

        					String id 	= (String)map.get("_id");
        					Date date	= new Date(Long.parseLong((String)map.get("date")));
        		
        					// duration, type, new and numbertype are all required here, since each
        					// is parsed without a null check.
        					DatabaseManager.engine(null).insertCalls(
        							(String)map.get("number"), 
        							(String)map.get("display_name"), 
        							(Date)date, 
        							Long.parseLong((String)map.get("duration")),
        							Integer.parseInt((String)map.get("type")), 
        							Integer.parseInt((String)map.get("new")), 
        							(String)map.get("name"), 
        							Integer.parseInt((String)map.get("numbertype")), 
        							(String)map.get("numberlabel"), 
        							(String)map.get("key"));
        				}
        				else if(strTableName.equals("contacts")) {

        					String id = (String)map.get("_id");
        					// Each missing number column becomes a null entry in the four-slot
        					// array.
        					String[] strNumber = new String[]{(String)map.get("number1"), (String)map.get("number2"), (String)map.get("number3"), (String)map.get("number4")};
        					int iNumberType[] = new int[4];
        					// Unlike the sms and calls branches, a missing type here defaults to 0
        					// instead of failing.
        					iNumberType[0] = ((map.get("number1_type")!=null) ? Integer.parseInt((String)map.get("number1_type")) : 0);
        					iNumberType[1] = ((map.get("number2_type")!=null) ? Integer.parseInt((String)map.get("number2_type")) : 0);
        					iNumberType[2] = ((map.get("number3_type")!=null) ? Integer.parseInt((String)map.get("number3_type")) : 0);
        					iNumberType[3] = ((map.get("number4_type")!=null) ? Integer.parseInt((String)map.get("number4_type")) : 0);
        					int iMainPhone = ((map.get("main_phone")!=null) ? Integer.parseInt((String)map.get("main_phone")) : 0);
        					int emailType = ((map.get("email_type")!=null) ? Integer.parseInt((String)map.get("email_type")) : 0);
        					DatabaseManager.engine(null).insertContacts((String)map.get("account_name"), 
        							(String)map.get("account_type"), 
        							(String)map.get("contact_id"), 
        							strNumber,
        							iNumberType,
        							iMainPhone,
        							
       								(String)map.get("email"), 
        							emailType, 
        							(String)map.get("groupname"), 
        							(String)map.get("notes"));
        				}
        			}
        		}
        
        } catch(Exception e) {
        	e.printStackTrace();
        	// Rethrown so importData returns the error text; rows inserted before the failure
        	// remain.
        	throw e;
        }
    }
    
    /**
     * Gathers the number1 value of every contacts row through Readdb. Because count resets to 0
     * for each row, every value is inserted at index 0, so rows A then B leave conList as [B, A].
     */
    private void ContactsList() throws IOException {
        Log.d(TAG, "exporting table - ");
 
        String sql = "select * from contacts";
        Cursor c = null;
        try {
            c = Readdb.rawQuery(sql, new String[0]);
 
            if (c.moveToFirst()) {
                int cols = c.getColumnCount();
 
                do {
                	int count = 0;
                    for (int i = 0; i < cols; i++) {
                        // check column names.
                        if(c.getColumnName(i).equals("number1")) {
                        	conList.add(count++, c.getString(i));
                        	Log.i(TAG,"number = "+ conList.get(count-1));
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }
	}
}
