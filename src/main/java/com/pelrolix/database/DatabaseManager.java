/*
 * Keeps one process-wide PhoneanDbAdapter, created and opened on first request and dropped by
 * close(). engine chooses a Context in order: the Receiver's, then the argument, then the
 * application's; that context matters only when the adapter is first built.
 */
package com.pelrolix.database;

import android.content.Context;
import android.util.Log;

import com.pelrolix.app.PhoneanApp;
import com.pelrolix.callmanager.Receiver;

public class DatabaseManager {
    private static final String TAG                       = "DatabaseManager";
    public static PhoneanDbAdapter mDatabaseAdapter = null;
    
    public synchronized static PhoneanDbAdapter engine(
                                                                Context context
                                                            ) {
        // With no context from any source, this returns null even if an adapter already exists.
        if (   Receiver.getInstance().mContext != null
            || context != null
            || PhoneanApp.mContext != null) {
            Context mContext = null;
            
            if (Receiver.getInstance().mContext != null) {
                mContext = Receiver.getInstance().mContext;
            }
            else if (context != null) {
                mContext = context;
            }
            else if (PhoneanApp.mContext != null) {
                mContext = PhoneanApp.mContext;
            }
            
            // Later calls reuse the existing adapter and ignore the context they pass.
            if (mDatabaseAdapter == null) {
            	mDatabaseAdapter = new PhoneanDbAdapter(mContext);
            	mDatabaseAdapter.open();                    
            }
            
            return mDatabaseAdapter;
        }
        
        return null;
    }
        
    public synchronized static void close()
    {    
        Log.v(TAG, "close()");
        
        if (mDatabaseAdapter != null) {
        	mDatabaseAdapter.close();
        	// Clearing the field lets the next engine call build and open a new adapter.
        	mDatabaseAdapter = null;
            
            Log.v(TAG, "close() mDatabaseAdapter.close()");
        }    
    }        
}
