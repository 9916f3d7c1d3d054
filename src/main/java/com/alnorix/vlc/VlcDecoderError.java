package com.alnorix.vlc;

/**
 * This is the obj of an ERROR message. The error codes are the ints sent in errorType, so their
 * values must not change.
 */
public class VlcDecoderError {

	// Overview of possible errors to be sent in a VlcDecoderError object.
	// See the VlcDecoder.MsgWhat enum object as well.
	//
	@Deprecated
	public final static int ERROR_LICENSE_EXPIRED = 0;
	public final static int ERROR_PERMISSION_MISSING = 1;
	@Deprecated
	public final static int ERROR_INTERNET_ACCESS = 2;
	@Deprecated
	public final static int ERROR_NO_AUTHORIZED_DEVICES = 3;
	public final static int ERROR_DECODER = 4;

	// Error data
	// -------------------------------
	// -------------------------------
	
	public final int errorType;
	/**
	 * When this is true, the decoder that sent it has entered its terminal ERROR state and will
	 * not start again.
	 */
	public final boolean fatalError;
	public final String errorDescription;

	VlcDecoderError(int errorType, boolean fatalError, String errorDescription) {
		this.errorType = errorType;
		this.fatalError = fatalError;
		this.errorDescription = errorDescription;
	}
}
