/*
 * Calls named functions across the native boundary in both directions. callFunction builds a Call
 * for a symbol, converts each argument to a native list value with PList, makes the call and
 * converts any result back. callUp runs the other way, letting native code invoke a public Java
 * method by name on a target object. Each Call is used for one call only.
 */
package com.evrinex.ak;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// =============================================================================
//
// The DynamicDispatch class mirrors the C++ DynamicDispatch class
//
// =============================================================================
public class DynamicDispatch
{
	public static Object callFunction(String symbol)
	{
		Call c = new Call(symbol);
		return c.call();
	}
	
	public static Object callFunction(String symbol, Object arg1)
	{
		Call c = new Call(symbol);
		c.add(arg1);
		return c.call();
	}
	
	public static Object callFunction(String symbol, Object arg1, Object arg2)
	{
		Call c = new Call(symbol);
		c.add(arg1);
		c.add(arg2);
		return c.call();
	}
	
	public static Object callFunction(String symbol, Object arg1, Object arg2, Object arg3)
	{
		Call c = new Call(symbol);
		c.add(arg1);
		c.add(arg2);
		c.add(arg3);
		return c.call();
	}
	
	public static Object callFunction(String symbol, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		Call c = new Call(symbol);
		c.add(arg1);
		c.add(arg2);
		c.add(arg3);
		c.add(arg4);
		return c.call();
	}
	
    static public native void registerFunction(String symbol, Object target, String selector);
    
    static public native void unregisterFunction(String symbol);
	
    // Used internally by the C++ DynamicDispatch::call system to call from C++
	private static long callUp(Object target, String methodName, long[] args)
	{
	    // Find a public method with the given name and argument count
	    Class c = target.getClass();
	    // getMethods lists only public methods, inherited ones included. The first one whose name
	    // and parameter count match is taken, whatever its parameter types, so overloads with the
	    // same count are picked by array order.
	    Method[] methods = c.getMethods();
	    Method m = null;
	    for (Method tmp : methods)
	    {
	        if (tmp.getName().equals(methodName) && args.length == tmp.getParameterTypes().length)
	        {
	            m = tmp;
	            break;
	        }
	    }
	    
	    if (m == null)
	    {
	        Log.e("DynamicDispatch", "Error: no method with " + args.length + " arguments found with name '" + methodName + "'");
	        // A null result also gives 0, so callers cannot tell a missing method from a null
	        // return.
	        return 0;
	    }
	    
	    // Prep and make the call
	    Object[] jargs = new Object[args.length];
	    for (int i = 0; i < args.length; i++)
	        jargs[i] = PList.asObject(args[i]);
	    
	    Object o = null;
	    // A failed invoke is logged and leaves o null, so the result is 0.
	    try
	    {
	        o = m.invoke(target, jargs);
	    }
	    catch (IllegalAccessException e)
	    {
	        Log.e("DynamicDispatch", "Error: caught IllegalAccessException when invoking '" + methodName + "'");
	    }
	    catch (InvocationTargetException e)
	    {
	        Log.e("DynamicDispatch", "Error: caught InovcationTargetException when invoking '" + methodName + "'");
	    }
	    
	    // package up the result and return
	    return (o != null) ? PList.asCpp(o) : 0;
	}
    
    
    static class Call
    {
		public Call(String symbol)
		{
			m_data = createData(Application.getInstance(), symbol);
		}
		
		/**
		 * Releases the handle made by asCpp right after handing it to addArg.
		 */
		public void add(Object arg_)
		{
			long arg = PList.asCpp(arg_);
			addArg(m_data, arg);
			PList.unref(arg);
		}
		
		// Nullifies arguments
		public Object call()
		{
			Object o = null;
			// A zero return means no result and yields null. m_data is cleared afterwards, so each
			// Call makes only one call.
			long ret_ = makeCall(m_data);
			if(ret_ != 0)
			{
				o = PList.asObject(ret_);
				PList.unref(ret_);
			}
			m_data = 0;
			return o;
		}
		
		native static long createData(Application app, String symbol);
		native static void addArg(long data, long arg);
		native static long makeCall(long data);
		
		long m_data;
    }
}
