package com.alnorix.vlc;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Stands in for the camera device in tests, with ShadowCaptureSession: an image of the reader has
 * one plane, the Y plane, over the frame the test set, with a row stride of its length over the
 * height.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {

	/**
	 * Set on the test thread and read on the thread that takes the images.
	 */
	static volatile byte[] frame;

	@RealObject
	private Image realImage;

	@Implementation
	protected Image.Plane[] getPlanes() throws ClassNotFoundException {
		// SurfacePlane is not public, so it is looked up by name through the image's own class
		// loader.
		Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
				realImage.getClass().getClassLoader());
		Image.Plane plane = (Image.Plane) ReflectionHelpers.callConstructor(planeClass,
				ClassParameter.from(realImage.getClass(), realImage),
				ClassParameter.from(int.class, frame.length / getHeight()),
				ClassParameter.from(int.class, 1),
				ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame)));
		return new Image.Plane[] {plane};
	}
}
