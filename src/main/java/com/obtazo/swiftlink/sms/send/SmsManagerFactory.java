/*
 * Reaches SmsManager's auto-persisting accessors through reflection and returns the default
 * SmsManager. The class is loaded once and Method objects are cached by name. createSmsManager
 * reads the flag, and when it is true it invokes the setter with false and re-reads it.
 * getAutoPersisting keeps the last value it read in a static field.
 */
package com.obtazo.swiftlink.sms.send;

import android.telephony.SmsManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SmsManagerFactory {
	private static final String LOG_TAG = SmsManagerFactory.class.getSimpleName();

    private static final String CLASSNAME = "android.telephony.SmsManager";

    /**
     * Loaded lazily on first use and kept for the process.
     */
    private static Class InstanceClass = null;

    /**
     * Keyed by method name alone, so overloads sharing a name would share whichever Method was
     * cached first.
     */
    private static HashMap<String, Method> MethodsIndexer = new HashMap<String, Method>();

    private static boolean IsAutoPersisting = false;
	
	private static Class getInstanceClass() {
		if (InstanceClass == null) {
            synchronized (SmsManager.class) {
                if (InstanceClass == null) {
                	try
                    {
                		InstanceClass = SmsManager.class.getClassLoader().loadClass(SmsManagerFactory.CLASSNAME);
                    }
                    catch (ClassNotFoundException ex)
                    {
                        Log.e(SmsManagerFactory.LOG_TAG,
                                "failed to get the class of " + SmsManagerFactory.CLASSNAME, ex);
                    }
                }
            }
        }
        
		return InstanceClass;
	}

    /**
     * synchronized guards the HashMap lookups and insertions.
     */
    private synchronized static Method getInstanceMethod(String methodName,
            Class... parameterTypes) {
        Method method = null;
        
        if ((method = MethodsIndexer.get(methodName)) != null)
        {
            return method;
        }
        
        try
        {
            // If the class failed to load, the null dereference is caught here and null is
            // returned; the caller's invoke then throws into its own Throwable catch.
            method = getInstanceClass().getMethod(methodName, parameterTypes);
        }
        catch (Exception ex)
        {
            Log.e(SmsManagerFactory.LOG_TAG, "Failed to load method " + methodName, ex);
        }
        
        if (method != null)
        {
            SmsManagerFactory.MethodsIndexer.put(methodName, method);
        }
        return method;
    }
    
    public static void setAutoPersisting()
    {
        Method method;
        try
        {
            method = getInstanceMethod("setAutoPersisting", boolean.class);
            // The setter is always invoked with false, and the flag is then re-read to refresh
            // IsAutoPersisting.
            method.invoke(SmsManager.getDefault(), false);
            getAutoPersisting();
            Log.e(SmsManagerFactory.LOG_TAG, "Success to setAutoPersisting");
        }
        catch (Throwable ex)
        {
            Log.e(SmsManagerFactory.LOG_TAG, "Failed to setAutoPersisting", ex);
        }
    }

    public static boolean getAutoPersisting()
    {
        Method method = null;
        try
        {
            method = getInstanceMethod("getAutoPersisting");
            // On any failure the previous value is kept, and it starts as false.
            SmsManagerFactory.IsAutoPersisting = (Boolean) method.invoke(SmsManager.getDefault());
            Log.e(SmsManagerFactory.LOG_TAG, "Success to getAutoPersisting");
        }
        catch (Throwable ex)
        {
            Log.e(SmsManagerFactory.LOG_TAG, "Failed to setAutoPersisting", ex);
        }

        return SmsManagerFactory.IsAutoPersisting;
    }
    
    public static SmsManager createSmsManager()
    {
        // The setter runs only when the flag reads true.
        if (SmsManagerFactory.getAutoPersisting())
        {
        	SmsManagerFactory.setAutoPersisting();
        }
        
        return SmsManager.getDefault();
    }
}
