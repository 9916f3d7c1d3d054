package com.alnorix.vlc;

/**
 * This is the obj of an INFO message. Both of its codes are deprecated.
 */
public class VlcDecoderInfo {

	// Overview of possible info to be sent in a VlcDecoderInfo object.
	//
	@Deprecated
	public final static int INFO_INTERNET_ACCESS = 0;
	@Deprecated
	public final static int INFO_DECODER_NOT_STOPPED = 1;

	// Info data
	// -------------------------------
	// -------------------------------
	
	public final int infoType;
	public final String infoDescription;

	/**
	 * The constructor is package-private, so only decoders in this package can create these.
	 */
	VlcDecoderInfo(int infoType, String infoDescription) {
		this.infoType = infoType;
		this.infoDescription = infoDescription;
	}
}
