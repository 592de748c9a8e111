/*
 * Watches the shared MMS/SMS content URI and reports each newly arrived inbox MMS to PhoneManager.
 * start registers the observer and records a baseline inbox count. run hands each check to a
 * single background thread: it re-counts the inbox, and when the count has grown it loads the
 * newest row through getMMSMessage (message row, then address rows, then part rows). The baseline
 * mMmsCount is shared between setCurrentMmsCount on the caller's thread and the background check.
 */
package com.obtazo.swiftlink.sms.receive;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony.Mms;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.phone.PhoneManager;
import com.obtazo.swiftlink.sms.entity.SimpleMmsMessage;

import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class MmsObserverManager implements  Runnable {
    protected final Logger Log4j = Logger.getLogger(MmsObserverManager.class);
	
	/**
	 * Set true once the observer is registered in start and false in stop; it is public, so
	 * callers read it directly.
	 */
	public boolean mIsObserver = false;
	/**
	 * Inbox row count seen at the last check; -1 means no baseline yet, which makes any non-empty
	 * inbox count as growth.
	 */
	private int    mMmsCount = -1;
	public static  int    WaitTime = 1000;	
	
	private static final String[] GET_ID_PROJECTION = {
        Mms._ID,
    };
	/**
	 * A null projection asks the provider for every column.
	 */
	private static final String[] GET_ALL_FIELDS_PROJECTION = null;

	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile MmsObserverManager _instance = null;
	private Context mContext;
	private MmsObserver mObserver;
	private Uri mMmsUri = Mms.CONTENT_URI;
	private ContentResolver mContentResolver;
	/**
	 * One worker thread runs the checks one at a time in order, so each check sees the count
	 * stored by the one before it.
	 */
	private final Executor mExecutor = Executors.newSingleThreadExecutor();
	
	public static MmsObserverManager getInstance()
	{
		if(MmsObserverManager._instance == null)
		{
			synchronized(MmsObserverManager.class)
			{
				if(MmsObserverManager._instance == null)
				{
					// Built from the application context, so the singleton holds no shorter-lived
					// context.
					MmsObserverManager._instance = new MmsObserverManager(APShareApplication.getInstance().getApplicationContext(), APShareApplication.getInstance().getApplicationContext().getContentResolver());
				}
			}
		}
		
		return MmsObserverManager._instance;
	}
	
	private MmsObserverManager(Context context, ContentResolver contentResolver) 
	{	
		mContext = context;
		// new Handler() binds to the calling thread's Looper, so the first getInstance call must
		// come from a thread that has one.
		mObserver = new MmsObserver(new Handler());
		mContentResolver = contentResolver;
	}

    public void start() {     //开启彩信监听功能
    	try
    	{
    		// Unregistering first means a repeated start leaves a single registration.
    		mContentResolver.unregisterContentObserver(mObserver);
    		// With notifyForDescendants false, only changes reported for this URI itself (or its
    		// ancestors) reach the observer.
    		mContentResolver.registerContentObserver(Uri.parse("content://mms-sms"), false, mObserver);
    		mIsObserver = true; 
    	
    		// The baseline is taken after registering.
    		setCurrentMmsCount();
    		
    	}catch(Exception e)
    	{
    		Log4j.info("start MMS listening,  error:"+ e.getMessage());
    	}
    }

    public void stop() 
    {     //停止彩信监听功能
    	try
    	{
    		APShareApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
    	}
    	catch(Exception e)
    	{
    		Log4j.info("stop MMS listening,  error:"+ e.getMessage());
    	}
    	
    	mIsObserver = false;
    }

	@Override
	public void run() {
		Log4j.info("new message notify coming");
		
		mExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				
				Cursor cursor = null;
				try {
					// Inbox rows are sorted by _ID ascending, so the last row has the highest id.
					cursor = mContentResolver.query(mMmsUri,
							GET_ALL_FIELDS_PROJECTION, "msg_box = 1", null,   // 收信箱
							Mms._ID);
					
					if(cursor != null)
					{
						int currMmsCount = cursor.getCount();
						Log4j.info("currMmsCount:" + currMmsCount);
						
						Log4j.info("get last MMS count:" + mMmsCount);
						
						// Example: baseline 5, inbox now 6 gives the last row and reports it. If
						// two arrive between checks (5 to 7), only the last row is reported.
						if(currMmsCount > 0 && currMmsCount > mMmsCount)
						{
							 // Returning here skips the baseline update, but finally still closes
							 // the cursor.
							 if (!cursor.moveToLast())
				             {
				                return;
				             }
							 
							 
							 int inx = cursor.getColumnIndex(Mms._ID);
							 if(inx == -1 )
							 {
								 Log4j.info("new mms message coming, BUT INDEX ERROR");
								 return;
							 }
							 else
							 {
								 Log4j.info("current index:" + inx);
								 
								 // A non-numeric id throws into the catch below, which leaves the
								 // baseline unchanged.
								 int mmsId = Integer.parseInt(cursor.getString(inx));							 
								 // getMMSMessage returns null when the row is missing or the main
								 // query fails.
								 SimpleMmsMessage mmsNew = SimpleMmsMessage.instanceFrom(getMMSMessage(mmsId));
								 Log4j.info("TO send new mms message");
								 PhoneManager.getInstance().notifyMMS(mmsNew);
							 }
						}
						
						// The baseline also follows a drop: after deletions from 6 to 4, the next
						// arrival (5) still counts as new.
						mMmsCount = currMmsCount;
					}
					
				} catch (Exception e) {
					Log4j.info("MMS sending,  error:"+ e.getMessage());
				} 
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});
	}
	
	
    public void setCurrentMmsCount()
    {
    	// Only the first call sets a baseline; later starts keep the count already tracked by run.
    	if(mMmsCount != -1)
		 {
			 return;
		 }
    	
    	Cursor cursor = null;
		try {
			cursor = mContentResolver.query(mMmsUri,
					GET_ALL_FIELDS_PROJECTION, "msg_box = 1", null,
					Mms._ID);
			
			int currMmsCount = cursor != null ? cursor.getCount() : 0;	
			// An empty inbox leaves -1, so the first message to arrive (count 1) is still
			// reported.
			if(cursor != null && currMmsCount > 0)
			{
				mMmsCount = currMmsCount;
			}
				
			Log4j.info("get last MMS count:" + mMmsCount);
				
		} catch (Exception e) {
			Log4j.info("get current MMS count,  error:"+ e.getMessage());
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
	
	/**
	 * Builds the message from its row in MMSMessages, then adds its address rows and part rows
	 * read from sub-paths of that row's URI.
	 */
	public MMSMessage getMMSMessage(long msgId)
	{
		MMSMessage mms = null;
		Uri mms_uri = MMSMessages.CONTENT_URI;
		Cursor cursor = null;
        try {
            cursor = mContentResolver.query(mms_uri,
            		GET_ALL_FIELDS_PROJECTION, Mms._ID + "=?",
                    new String[] { String.valueOf(msgId) }, null);

            // Returns null when no row has this id.
            if (cursor == null || !cursor.moveToFirst()) {
                Log4j.info("failed to get SMS id: " + msgId);
                
                return null;
            }
            
            mms = MessageUtils.toPDU(cursor);
            
            // get the address of it
            // Address and part rows are read from this message URI plus "/addr" and "/part".
            Uri murl = ContentUris.withAppendedId(mms_uri, mms._ID);
            Uri url = murl.buildUpon().appendPath("addr").build();
            Cursor subCursor = null;
            try
            {
            	subCursor = mContentResolver.query(url, GET_ALL_FIELDS_PROJECTION, null, null, null);
            	// Mmsaddrs stays null when the message has no address rows.
            	if(subCursor !=  null && subCursor.moveToFirst())
            	{
            		do
            		{
            			if(mms.Mmsaddrs == null)
            			{
            				mms.Mmsaddrs = new Vector<>();
            			}
            			
            			mms.Mmsaddrs.add(MessageUtils.toMMSAddr(subCursor));
            			
            		}while(subCursor.moveToNext());
            	}
            	
            }catch(Exception e)
            {
            	Log4j.info("get current MMS address,  error:"+ e.getMessage());
            }
            finally {
				if (subCursor != null) {
					subCursor.close();
				}
			}
            
            
            // get the part of it 
            subCursor = null;
            try
            {
            	url = murl.buildUpon().appendPath("part").build();
            	subCursor = mContentResolver.query(url, GET_ALL_FIELDS_PROJECTION, null, null, null);
            	if(subCursor != null && subCursor.moveToFirst())
            	{
            		do
            		{
            			// Mmsparts likewise stays null when there are no part rows.
            			if(mms.Mmsparts == null)
            			{
            				mms.Mmsparts = new Vector<>();
            			}
            			
            			mms.Mmsparts.add(MessageUtils.toMMSPart(subCursor));
            			
            		}while(subCursor.moveToNext());
            	}
            }catch(Exception e)
            {
            	Log4j.info("get current MMS parts,  error:"+ e.getMessage());
            }
            finally {
				if (subCursor != null) {
					subCursor.close();
				}
			}
            
        } catch (Throwable t) {
            Log4j.info("Failed to get the SMS", t);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mms;
	}
}
