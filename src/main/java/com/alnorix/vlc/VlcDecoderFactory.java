/*
 * Chooses and builds a decoder for a capture source after checking the CAMERA and RECORD_AUDIO
 * permissions through the PackageManager. getCompatibleDecoders lists the usable sources, and
 * every getDecoder overload ends in the five-argument one. That overload resolves AUTO, checks the
 * permission and camera compatibility the source needs, and returns an audio or camera decoder.
 * When no decoder can be built it posts a fatal ERROR message carrying a VlcDecoderError to the
 * handler and returns null, so callers must check for null.
 */
package com.alnorix.vlc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Handler.Callback;
import android.util.Log;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import java.util.HashSet;
import java.util.Set;

public final class VlcDecoderFactory {

	// Class data
	// -------------------------------
	// -------------------------------

	private final static String LOG_TAG = "VLC_DECODER_FACTORY";


	// Constructors
	// -------------------------------
	// -------------------------------

	private VlcDecoderFactory() { }

	// Public access methods
	// -------------------------------
	// -------------------------------

	public static Set<VlcDecoderSource> getCompatibleDecoders(Context context) {
		// The set is empty when no permission is granted and no camera qualifies. AUDIO depends
		// only on RECORD_AUDIO being granted.
		Set<VlcDecoderSource> decoders = new HashSet<VlcDecoderSource>();
		decoders.addAll(getCameraDecoders(context));
		if (hasRecordAudioPermission(context)) decoders.add(VlcDecoderSource.AUDIO);

		return decoders;
	}


	/**
	 * @return the decoder for the given source, or null if it cannot be created
	 * (an ERROR message is then sent to the callback)
	 */
	public static VlcDecoder getDecoder(VlcDecoderSource source, Context context, Callback callback) {
		// Handler(Callback) binds to the calling thread's Looper, so the Callback overloads need a
		// thread that has one. An empty token and a zero location are passed on.
		return getDecoder(source, context, new Handler(callback),"",0);
	}

	/**
	 * @return the decoder for the given source, or null if it cannot be created
	 * (an ERROR message is then sent to the callback)
	 */
	@Deprecated
	public static VlcDecoder getDecoder(VlcDecoderSource source, Context context, Callback callback, String oauth_token, int initialGroupToken) {
		return getDecoder(source, context, new Handler(callback), oauth_token, initialGroupToken);
	}

	/**
	 * @return the decoder for the given source, or null if it cannot be created
	 * (an ERROR message is then sent to the handler)
	 */
	public static VlcDecoder getDecoder(VlcDecoderSource source, Context context, Handler handler) {
		return getDecoder(source, context, handler,"" , 0);
	}

	/**
	 * @return the decoder for the given source, or null if it cannot be created
	 * (an ERROR message is then sent to the handler)
	 */
	@Deprecated
	public static VlcDecoder getDecoder(VlcDecoderSource source, Context context, Handler handler, String oauth_token, int initialGroupToken) {
		PackageManager manager = context.getPackageManager();

		if (source == VlcDecoderSource.AUTO) {
			Set<VlcDecoderSource> candidates = getCompatibleDecoders(context);

			// AUTO prefers any camera, then the back camera, then the front camera, and uses audio
			// only when no camera qualifies.
			if (candidates.contains(VlcDecoderSource.CAMERA_ANY)) {
				source = VlcDecoderSource.CAMERA_ANY;
			} else if (candidates.contains(VlcDecoderSource.CAMERA_BACK)) {
				source = VlcDecoderSource.CAMERA_BACK;
			} else if (candidates.contains(VlcDecoderSource.CAMERA_FRONT)) {
				source = VlcDecoderSource.CAMERA_FRONT;
			} else if (candidates.contains(VlcDecoderSource.AUDIO)) {
				source = VlcDecoderSource.AUDIO;
			} else {
				// No candidate means RECORD_AUDIO is missing. The message then tells whether
				// CAMERA is also denied, or was granted while no camera qualified.
				int errorCode = VlcDecoderError.ERROR_PERMISSION_MISSING;
				if (manager.checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
					handler.sendMessage(handler.obtainMessage(
							MsgWhat.ERROR.value,
							new VlcDecoderError(errorCode, true,
									"The RECORD_AUDIO and CAMERA permission are missing.")));
				} else {
					handler.sendMessage(handler.obtainMessage(
							MsgWhat.ERROR.value,
							new VlcDecoderError(errorCode, true,
									"The RECORD_AUDIO permission is missing and device has no compatible camera.")));
				}
				return null;
			}
		}

		if (source == VlcDecoderSource.AUDIO) {
			if (!hasRecordAudioPermission(context)) {
				handler.sendMessage(handler.obtainMessage(
						MsgWhat.ERROR.value,
						new VlcDecoderError(VlcDecoderError.ERROR_PERMISSION_MISSING,
								true, "The RECORD_AUDIO permission is missing.")));
				return null;
			}
			return new TxUid3AudioDecoder(context, handler, oauth_token, initialGroupToken);
		}

		// Every remaining source is a camera. Checking the permission first reports
		// ERROR_PERMISSION_MISSING rather than ERROR_DECODER when CAMERA is denied.
		if (manager.checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
			handler.sendMessage(handler.obtainMessage(
					MsgWhat.ERROR.value,
					new VlcDecoderError(VlcDecoderError.ERROR_PERMISSION_MISSING,
							true, "The CAMERA permission is missing.")));
			return null;
		}
		// The source must be in the compatible set, which is empty below LOLLIPOP, so there every
		// camera request ends in ERROR_DECODER.
		if (getCameraDecoders(context).contains(source)) {
			return new TxUid3CameraDecoder(context, handler, oauth_token, initialGroupToken, source);
		}
		handler.sendMessage(handler.obtainMessage(
				MsgWhat.ERROR.value,
				new VlcDecoderError(VlcDecoderError.ERROR_DECODER,
						true, "The requested camera is not compatible with Geo-VLC.")));
		return null;
	}	


	// Private access methods
	// -------------------------------
	// -------------------------------

	private static boolean hasRecordAudioPermission(Context context) {
		PackageManager manager = context.getPackageManager();

		// An error is logged whenever the permission is missing, including when
		// getCompatibleDecoders only queries it.
		if (manager.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			Log.e(LOG_TAG, "The RECORD_AUDIO permission is missing");
			return false;
		}
	}

	private static Set<VlcDecoderSource> getCameraDecoders(Context context) {
		PackageManager manager = context.getPackageManager();

		if (manager.checkPermission(Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// Camera decoders need API 21 or higher. Below that the empty set is returned without
			// a log, unlike when the permission is missing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return TxUid3CameraDecoder.getCompatibleCameras(context);
			}
		} else {
			Log.e(LOG_TAG, "The CAMERA permission is missing");
		}

		return new HashSet<VlcDecoderSource>();
	}
}
