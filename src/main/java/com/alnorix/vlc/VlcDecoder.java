package com.alnorix.vlc;

public interface VlcDecoder {

	//Message types
	//-------------------------------------------------------
	//-------------------------------------------------------

	//The message types that the decoder may generate
	//
	enum MsgWhat {
		/**
		 * The numeric values are the Message.what codes that handlers switch on, so they must stay
		 * stable.
		 */
		STARTED (0), //The obj field contains the decoder capture source
		UID     (1), //The obj field contains the VLC UID as a 3-byte array
		LOST    (2), //No obj field
		STOPPED (3), //No obj field
		ERROR   (4), //The obj field is a record containing error info
		/**
		 * Its obj field is expected to be a VlcDecoderInfo.
		 */
		INFO    (5);

		//---
		public final int value;

		MsgWhat(int value) {
			this.value = value;
		}
	}

	enum VlcDecoderSource {
		AUTO,
		AUDIO,
		CAMERA_ANY,
		CAMERA_BACK,
		CAMERA_FRONT;
	}


	// Interface data for any decoder class
	// -------------------------------
	// -------------------------------

	//The abstract API a decoder class must implement
	//

	void start();
	void stop();
	/**
	 * This has no effect in the TxUid3Decoder implementation.
	 */
	@Deprecated void addGroupLocation(int gpsLocation);
	/**
	 * TxUid3Decoder always returns true from this and does nothing else.
	 */
	@Deprecated boolean clearDecoderCache();
}
