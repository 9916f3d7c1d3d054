package com.alnorix.vlc;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stands in for the camera device in tests, with ShadowCameraImage: keeps the session and its
 * repeating request, whose targets are the surfaces a test sends frames to.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

	/**
	 * Static so that tests can reach them with no handle on the session; CameraDecoderTest clears
	 * both before each test.
	 */
	static volatile CameraCaptureSession session;
	static volatile CaptureRequest repeatingRequest;

	@RealObject
	private CameraCaptureSession realSession;

	@Implementation
	@Override
	protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
			Handler handler) throws CameraAccessException {
		// Kept before the real call, so the test sees the request whatever that call does.
		session = realSession;
		repeatingRequest = request;
		// The real call still runs, so the session behaves as it would without the shadow.
		return super.setRepeatingRequest(request, callback, handler);
	}
}
