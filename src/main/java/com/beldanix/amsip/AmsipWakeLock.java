/*
 * Drives two partial CPU wake locks, one for incoming and one for outgoing SIP transactions, from
 * integer state codes. All state is static and shared, so configureAmsipWakeLock must run first to
 * store the context. callback_sip_state then creates the power manager and both locks on its first
 * call and acquires or releases a lock according to the code. acquireOutgoingWakeLock does nothing
 * until that first callback has created the outgoing lock.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

public class AmsipWakeLock{
	private static String mTag = "AmsipWakeLock";

	private static PowerManager mPowerManager = null;
	private static WakeLock    mIncomingWakeLock = null;
	private static WakeLock    mOutgoingWakeLock = null;
	private static Context     mContext = null;
	/**
	 * Only stores the context; no lock exists yet, and the method always returns 0.
	 */
	public static  int configureAmsipWakeLock(Context context){
		mContext = context;
		return 0;
	}
	
	/**
	 * This is a timed acquire, and the lock is not reference counted, so a new timeout replaces
	 * any earlier one rather than adding to it.
	 */
	public static int acquireOutgoingWakeLock(int mililiseconds){
		if(mOutgoingWakeLock!=null){
			mOutgoingWakeLock.acquire(mililiseconds);
		}
		return 0;
	}
	
	/**
	 * Any other code passed to callback_sip_state still runs the lazy setup but changes no lock.
	 */
	static final int STATE_NO_ACTIVE_INCOMING_TRANSATION   = 0;
	static final int STATE_ACTIVE_INCOMING_TRANSATION_PENDING = 1;
	static final int STATE_NO_ACTIVE_OUTGOING_TRANSATION   = 2;
	static final int STATE_ACTIVE_OUTGOING_TRANSATION_PENDING = 3;

	public static int callback_sip_state(int sip_state)
	{
		if(mPowerManager == null){
			mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		}
		if(mPowerManager != null && mIncomingWakeLock == null)
		{
			mIncomingWakeLock = 
				mPowerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "com.vbyantsip.cpu_pending_incoming_transaction");
			if(mIncomingWakeLock!=null){
				// Without reference counting, one release undoes any number of earlier acquires.
				mIncomingWakeLock.setReferenceCounted(false);
			}
		}
		if(mPowerManager != null && mOutgoingWakeLock == null)
		{
			mOutgoingWakeLock = 
				mPowerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "com.vbyantsip.cpu_pending_outgoing_transaction");
			if(mOutgoingWakeLock!=null){
				mOutgoingWakeLock.setReferenceCounted(false);
			}	
		}
		switch(sip_state){
		case STATE_NO_ACTIVE_INCOMING_TRANSATION:
			Log.i(mTag, "mIncomingWakeLock -> STATE_NO_ACTIVE_INCOMING_TRANSATION");
			if(mIncomingWakeLock!=null){
				mIncomingWakeLock.release();
			}
			break;
		case STATE_ACTIVE_INCOMING_TRANSATION_PENDING:
			Log.i(mTag, "mIncomingWakeLock -> STATE_ACTIVE_INCOMING_TRANSATION_PENDING");
			if(mIncomingWakeLock!=null){
				// This acquire has no timeout, so the lock is held until code 0 arrives.
				mIncomingWakeLock.acquire();
			}
			break;
		case STATE_NO_ACTIVE_OUTGOING_TRANSATION:
			Log.i(mTag, "mOutgoingWakeLock -> STATE_NO_ACTIVE_OUTGOING_TRANSATION");
			if(mOutgoingWakeLock!=null){
				// The outgoing lock is never released explicitly; a one-second timeout replaces
				// any 32-second timeout still running.
				mOutgoingWakeLock.acquire(1000);
			}
			break;
		case STATE_ACTIVE_OUTGOING_TRANSATION_PENDING:
			//keep the CPU awake for up to 32 seconds while the transaction is pending
			Log.i(mTag, "mOutgoingWakeLock -> STATE_ACTIVE_OUTGOING_TRANSATION_PENDING");
			if(mOutgoingWakeLock!=null){
				mOutgoingWakeLock.acquire(32000);
			}
			break;
		}
		return 0;
	}

}
