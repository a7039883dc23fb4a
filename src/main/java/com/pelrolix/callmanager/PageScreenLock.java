/*
 * Shows a full-screen activity over the keyguard that turns the screen on and keeps it on while
 * the intent's "iLock" extra is non-zero; a zero or absent extra closes it at once. It registers
 * itself with Receiver as the ScreenLockStateEvent handler and sets m_bShowLockScreen, so Receiver
 * can close it by sending the "finish" state. A static reference to the newest instance decides
 * which destroyed instance may undo that registration. The activity finishes itself on pause, so
 * it lives only while in the foreground.
 */
package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.pelrolix.app.R;
import com.pelrolix.common.ScreenLockStateEvent;

public class PageScreenLock extends Activity implements ScreenLockStateEvent
{
    public static final String TAG = "PageScreenLock";
    
    private ScreenLockManager m_clsScreenLockManager = null;
    
    /**
     * Compared in onDestroy: if instance A is replaced by a newer B and A is destroyed later, A
     * leaves B's registration in place.
     */
    private static PageScreenLock m_clsCurrentInstance = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: ");
        
        setContentView(R.layout.screenlock);
        int iLock = getIntent().getIntExtra("iLock",0);
        
        // These flags let the window appear above the keyguard, dismiss a non-secure keyguard,
        // turn the screen on and keep it on while shown.
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD|
                LayoutParams.FLAG_KEEP_SCREEN_ON|
                LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                LayoutParams.FLAG_TURN_SCREEN_ON);

        // Registers this activity for lock-state events. onDestroy of the latest instance clears the
        // handler and flag so Receiver stops calling into a destroyed activity.
        m_clsCurrentInstance = this;
        Receiver.getInstance().defineScreenLockStateEvent(this);        
        Receiver.getInstance().m_bShowLockScreen = true;
        
        // A missing extra defaults to 0, so a launch without "iLock" registers the activity and
        // then closes it right away.
        if(iLock==0)
        {
            finishActivity();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        Log.d(TAG, "onDestroy: ");
        
        if(m_clsCurrentInstance == this)
        {
            m_clsCurrentInstance = null;
            Receiver.getInstance().m_bShowLockScreen = false;
            Receiver.getInstance().defineScreenLockStateEvent(null);
        }
        
        releaseUnlock();
    }
    
    private void getUnlock()
    {
        Log.d(TAG, "getUnlock: ");
    }
    
    /**
     * Called from onStop, onPause and onDestroy; the null check and reset mean only the first call
     * releases anything.
     */
    private void releaseUnlock()
    {
        Log.d(TAG, "releaseUnlock: ");
        
        if(m_clsScreenLockManager!=null)
        {
            m_clsScreenLockManager.releaseUnlock();
            m_clsScreenLockManager = null;
        }        
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(TAG, "onStart: ");
        
        getUnlock();        
    }    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        Log.d(TAG, "onResume: ");
        
        getUnlock();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        releaseUnlock();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        Log.d(TAG, "onPause: ");
        
        releaseUnlock();
        
        // Finishing on every pause means the lock screen never stays in the background; a later
        // launch creates a new instance.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Log.d(TAG, "onNewIntent: ");
        
        // On a repeated launch, a zero or absent "iLock" closes the running instance, and a
        // non-zero value leaves it showing.
        int iLock = intent.getIntExtra("iLock",0);
        if(iLock==0)
        {
            finishActivity();
        }
    }
    
    private void finishActivity()
    {
        Log.d(TAG, "finishActivity: ");
        
        // The full wake lock is acquired and released at once with ON_AFTER_RELEASE, which resets
        // the user-activity timer so the screen stays lit a while after the activity closes.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(   
            PowerManager.ON_AFTER_RELEASE |   
            PowerManager.FULL_WAKE_LOCK, "Phonean.full_wake_lock");
    
        wl.acquire();
        wl.release();
        
        finish();
    }
    
    @Override
    public void setStateEvent(int type, String state)
    {
        Log.d(TAG, "setStateEvent: type=" + type +", state=" + state);
        
        // Only the state "finish" is acted on; type appears in the log and is otherwise ignored.
        if(state.equals("finish"))
        {
            finishActivity();
        }
    }    
}
