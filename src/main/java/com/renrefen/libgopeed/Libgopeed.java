package com.renrefen.libgopeed;

import go.Seq;

// Java class Libgopeed is a proxy for talking to a Go program.

public abstract class Libgopeed {
	// make sure the Go runtime is loaded before any native call
	static {
		Seq.touch();
		// Runs once, when the class is first loaded, and must follow Seq.touch, so the first use
		// of any static member here triggers both.
		_init();
	}
	
	private Libgopeed() {} // uninstantiable
	
	// touch is called from other bound packages to initialize this package
	public static void touch() {}
	
	private static native void _init();
	
	public static native String getAPIServerState();
	
	public static native void invokeAsync(String method, String url, String headersJson, String bodyJson, long timeout, InvokeResultListener callback);
	
	public static native long liveActivityTaskEventMask();
	
	public static native long start(String bridgePort) throws Exception;
	
	public static native String startAPIServer();
	
	public static native void stop();
	
	public static native String stopAPIServer();
	
	public static native void subscribeTaskEvents(long mask, TaskEventListener listener);
	
	public static native String restartAPIServer();
	
	private static final class proxyTaskEventListener implements Seq.Proxy, TaskEventListener {
		private final int refnum;
		
		@Override public final int incRefnum() {
			// Each call adds a Go-side reference before returning the same refnum.
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		/**
		 * The refnum is registered at construction, tying this proxy to its Go object, and never
		 * changes afterwards.
		 */
		proxyTaskEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override public native void onTaskEvent(String data);
		
	}
	
	private static final class proxyInvokeResultListener implements Seq.Proxy, InvokeResultListener {
		private final int refnum;
		
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyInvokeResultListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override public native void onResult(long id, boolean ok, String dataJson);
		
	}
}
