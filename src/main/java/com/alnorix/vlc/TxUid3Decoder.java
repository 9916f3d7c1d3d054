/*
 * Runs a VLC decoder's lifecycle as a state machine and reports results to a Handler as messages.
 * start() and stop() move only between IDLE and BUSY, and call the subclass's startCapture and
 * stopCapture. The STARTING, RUNNING, HALTING and ERROR states are entered only through
 * transitionTo, which accepts a fixed set of moves and posts STARTED and STOPPED. Decoded UIDs
 * arrive in retNativeNewUid, which posts UID or LOST only while RUNNING and only when the UID
 * changes.
 */
package com.alnorix.vlc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

abstract class TxUid3Decoder implements VlcDecoder {
	
	protected final static int NO_UID = -1;

	// Class data
	// -------------------------------
	// -------------------------------

	protected enum DecoderState {IDLE, BUSY, STARTING, RUNNING, HALTING, ERROR}

	private final static String LOG_TAG = "VLC_DECODER";
	/**
	 * Both locks are static, so lifecycleLock serialises start() and stop() across every decoder
	 * instance, and stateLock guards each later read and write of state.
	 */
	private final static Object lifecycleLock = new Object();
	private final static Object stateLock = new Object();

	// Instance data
	// -------------------------------
	// -------------------------------

	private int currentUid;
	protected final Context context;
	private final Handler handler;
	/**
	 * When true, RUNNING may step back to STARTING, and the next move to RUNNING posts no STARTED
	 * message; reaching RUNNING clears it.
	 */
	protected boolean skipStartedNotice;
	/**
	 * Set by stop() so that start() is ignored until a move to IDLE clears it.
	 */
	private boolean stopRequested;
	private DecoderState state;
	/**
	 * Holds the UID last posted, or NO_UID after LOST. Unlike currentUid it is not reset by
	 * STARTING or HALTING, so LOST is posted once per posted UID.
	 */
	private int lastSentUid;


	// Constructors
	// -------------------------------
	// -------------------------------

	@SuppressLint("UseSparseArrays")
	public TxUid3Decoder(Context context, Handler handler, String oauth_token, int location) {
		this.handler = handler;
		this.context = context;
		this.state = DecoderState.IDLE;
		lastSentUid = NO_UID;
		System.loadLibrary("vlc_decoder");
	}

	// Public API methods
	// -------------------------------
	// -------------------------------

	public synchronized void start() {
		// Once stop() is called, start() does nothing until the decoder is IDLE again, which
		// clears stopRequested.
		if (stopRequested) return;
		synchronized (lifecycleLock) {
			switch (getState()) {
				// The cases fall through. From IDLE the decoder becomes BUSY and then starts
				// capture, from BUSY it starts capture again, and every other state returns
				// untouched.
				case IDLE: transitionTo(DecoderState.BUSY);
				case BUSY:
					startCapture();
				case STARTING:
				case RUNNING:
				case HALTING:
				case ERROR:
					return;
			}
		}
	}

	public synchronized void stop() {
		stopRequested = true;
		synchronized (lifecycleLock) {
			switch (getState()) {
				case IDLE: stopRequested = false; break;
				case STARTING:
				case RUNNING:  stopCapture(); break;
				// Returning from BUSY to IDLE posts STOPPED and clears stopRequested.
				case BUSY: transitionTo(DecoderState.IDLE); break;
				case HALTING: break;
				// Nothing leaves ERROR, so this only calls stopCapture and stopRequested stays
				// true, which leaves start() ignored from then on.
				case ERROR: stopCapture(); break;
				default: ;
			}
		}
	}

	public final synchronized void addGroupLocation(int location) {
		//Do nothing
	}

	public final synchronized boolean clearDecoderCache() {
		//Do nothing

		return true;
	}


	// Abstract methods
	// -------------------------------
	// -------------------------------

	// Implemented by the concrete decoders
	//
	protected abstract void startCapture();
	protected abstract void stopCapture();
	protected abstract VlcDecoderSource getSource();
	protected abstract String getDecoderVersion();
	protected abstract String getDecoderName();
	protected abstract String getDecoderId();


	// JVM callbacks
	// -------------------------------
	// -------------------------------

	protected void setCurrentUid(int currentUid) {
		this.currentUid = currentUid;
	}

	/**
	 * A fatal error makes the state ERROR for good. A non-fatal one stops capture when STARTING or
	 * RUNNING, or else tries IDLE, which succeeds only from HALTING or BUSY. The ERROR message is
	 * posted after the state change in both cases.
	 */
	protected final void reportError(int error, boolean fatal, String description) {
		if (fatal) transitionTo(DecoderState.ERROR);
		else {
			switch (getState()) {
				case STARTING:
				case RUNNING:  stop(); break;
				default:       transitionTo(DecoderState.IDLE);
			}
		}
		handler.sendMessage(handler.obtainMessage(MsgWhat.ERROR.value, new VlcDecoderError(error, fatal, description)));
	}

	protected final DecoderState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * Returns false and leaves the state unchanged unless the move is: IDLE to BUSY, BUSY to
	 * STARTING (or RUNNING to STARTING when skipStartedNotice is set), STARTING to RUNNING,
	 * STARTING or RUNNING to HALTING, HALTING or BUSY to IDLE, or any state to ERROR. Nothing
	 * leaves ERROR.
	 */
	protected final boolean transitionTo(DecoderState state) {
		boolean stopAfter = false;
		synchronized (stateLock) {
			if (this.state == DecoderState.ERROR) {
				return false;
			}
			switch (state) {
				case BUSY:
					if (this.state != DecoderState.IDLE) return false;
					break;
				case STARTING:
					if (this.state != DecoderState.BUSY &&
							!(this.state == DecoderState.RUNNING && skipStartedNotice)) {
						return false;
					}
					// Clearing the held UID makes the first decoded UID after a start get posted,
					// even if it equals the one seen before.
					setCurrentUid(NO_UID);
					break;
				case RUNNING:
					if (this.state != DecoderState.STARTING) return false;
					if (skipStartedNotice) {
						skipStartedNotice = false;
					} else {
						handler.sendMessage(handler.obtainMessage(MsgWhat.STARTED.value, getSource()));
						Log.i(LOG_TAG, "VLC decoder started [" + getDecoderName() + " v" + getDecoderVersion() + "]");
					}
					break;
				case HALTING:
					if (this.state != DecoderState.STARTING &&
							this.state != DecoderState.RUNNING) {
						return false;
					}
					if (currentUid != NO_UID) {
						setCurrentUid(NO_UID);
					}
					break;
				case IDLE:
					if (this.state != DecoderState.HALTING &&
							this.state != DecoderState.BUSY) {
						return false;
					}
					// getState() re-enters stateLock and still returns the old HALTING or BUSY
					// state, so STOPPED is posted on each move to IDLE.
					if (getState() != DecoderState.IDLE)  {
						Log.i(LOG_TAG, "VLC decoder stopped [" + getDecoderName() + "]");
						handler.sendEmptyMessage(MsgWhat.STOPPED.value);
					}
					if (stopRequested) {
						stopRequested = false;
					}
					break;
				case ERROR:
					if (this.state == DecoderState.STARTING ||
							this.state == DecoderState.RUNNING) {
						// The state is set below before calling stop(), so stop() takes its ERROR
						// branch and calls stopCapture.
						stopAfter = true;
					}
					break;
			}
			this.state = state;
		}
		// stop() waits for this decoder's monitor, which a thread in start() or stop() may hold
		// while it waits for stateLock, so it is called only once stateLock is released.
		if (stopAfter) stop();
		return true;
	}

	// Invoked from native code with the latest decoded UID
	private synchronized final void retNativeNewUid(int uid) {
		// UIDs that arrive outside RUNNING, and repeats of the current UID, are dropped, so each
		// distinct UID is posted once until it changes.
		if (getState() != DecoderState.RUNNING || uid == currentUid) return;
		if (uid == NO_UID) {
			// LOST is posted only if a UID was posted since the last LOST.
			if (lastSentUid != NO_UID) {
				handler.sendEmptyMessage(MsgWhat.LOST.value);
				lastSentUid = NO_UID;
			}
		} else {
			handler.sendMessage(handler.obtainMessage(MsgWhat.UID.value, uidToBytes(uid)));
			lastSentUid = uid;
		}
		setCurrentUid(uid);
	}

	/**
	 * Packs the low 24 bits big-endian, for example 0x0A0B0C gives {0x0A, 0x0B, 0x0C}; any higher
	 * bits are dropped.
	 */
	private final static byte[] uidToBytes(int uid) {
		byte[] bytes = new byte[3];
		bytes[0] = (byte) (uid >>> 16);
		bytes[1] = (byte) (uid >>> 8);
		bytes[2] = (byte) (uid >>> 0);

		return bytes;
	}
}
