/*
 * Tests the camera decoders: addCamera registers fake cameras with the shadow CameraManager,
 * ShadowCaptureSession records the repeating request the decoder sets, and send pushes a Y plane
 * through that request's surfaces so the image reader hands back ShadowCameraImage's plane. Chips
 * are bands of CHIP_ROWS pixel rows, bright at 200 or dark at 40. setUp selects a profiled model
 * and clears the shadow statics so no session from an earlier test is seen. Tests await Inbox
 * messages with send as the step, so a frame is posted before each look.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraDecoderTest {

	/**
	 * Matches the one output size addCamera declares.
	 */
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;
	/**
	 * 480 rows over 4 give 120 chips a picture, room for a whole 56-chip frame twice.
	 */
	private static final int CHIP_ROWS = 4;
	private static final String BACK_ID = "0";
	private static final String FRONT_ID = "1";
	/**
	 * A one-chip pattern of false makes every row 40, with no change for the decoder to find.
	 */
	private static final byte[] BLANK = frame(new boolean[] {false}, WIDTH);

	private Context context;
	private final TestHost.Inbox inbox = new TestHost.Inbox();
	private VlcDecoder decoder;

	@Before
	public void setUp() {
		context = TestHost.grant(Manifest.permission.CAMERA);
		// A model with a device profile, without which the factory lists no camera.
		ShadowBuild.setManufacturer("LGE");
		ShadowBuild.setModel("Nexus 5X");
		// These statics outlive a test; clearing them keeps openCameraId and send from seeing the
		// last test's session.
		ShadowCaptureSession.session = null;
		ShadowCaptureSession.repeatingRequest = null;
	}

	@After
	public void tearDown() {
		if (decoder != null) decoder.stop();
	}

	/** A camera as the decoder needs it: manual exposure and a 640x480 YUV output. */
	private void addCamera(String id, int facing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
				CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		// The OFF mode is what lets the decoder set its own exposure time.
		shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
				CameraCharacteristics.CONTROL_AE_MODE_ON, CameraCharacteristics.CONTROL_AE_MODE_OFF});
		int[] formats = {ImageFormat.YUV_420_888, ImageFormat.PRIVATE};
		StreamConfiguration[] configurations = new StreamConfiguration[2];
		StreamConfigurationDuration[] durations = new StreamConfigurationDuration[2];
		for (int i = 0; i < 2; i++) {
			configurations[i] = new StreamConfiguration(formats[i], WIDTH, HEIGHT, false);
			// A least frame duration of 33333333 ns, about 30 frames a second, for both formats.
			durations[i] = new StreamConfigurationDuration(formats[i], WIDTH, HEIGHT, 33333333L);
		}
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
				configurations, durations, new StreamConfigurationDuration[0],
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		// The 125 us exposure the decoder sets, 125000 ns, lies inside this range of 13611 to
		// 683709000 ns.
		shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
		shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(13611L, 683709000L));
		shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
	}

	/**
	 * The Y plane of a frame whose rows carry the chips, CHIP_ROWS rows a chip, over and over; a
	 * row stride past the width leaves the rest of each row 0.
	 */
	private static byte[] frame(boolean[] chips, int rowStride) {
		// ShadowCameraImage takes the row stride as length over height, e.g. (640 + 64) x 480 /
		// 480 = 704.
		byte[] pixels = new byte[rowStride * HEIGHT];
		for (int row = 0; row < HEIGHT; row++) {
			// Row over 4, modulo the pattern length, gives the chip, e.g. row 13 is chip 3; only
			// WIDTH bytes are filled, so padding stays 0.
			Arrays.fill(pixels, row * rowStride, row * rowStride + WIDTH, chips[row / CHIP_ROWS % chips.length] ? (byte) 200 : 40);
		}
		return pixels;
	}

	/** Sends the frame to the surfaces of the camera's repeating request. */
	private static Runnable send(byte[] frame) {
		return () -> {
			// Set before posting, so the image the reader yields serves this frame.
			ShadowCameraImage.frame = frame;
			CaptureRequest request = ShadowCaptureSession.repeatingRequest;
			// No session has set a repeating request yet, so there is nowhere to send.
			if (request == null) return;
			for (Surface surface : request.getTargets()) {
				// The canvas is posted empty; the image's pixels come from
				// ShadowCameraImage.frame, not from it.
				Canvas canvas = surface.lockCanvas(null);
				surface.unlockCanvasAndPost(canvas);
			}
		};
	}

	private static String openCameraId() {
		// The id of the device whose session set the last repeating request, or null before any
		// did.
		return ShadowCaptureSession.session == null ? null : ShadowCaptureSession.session.getDevice().getId();
	}

	/** Waits until the camera thread has run what was posted to it. */
	private static void idleCameraThread() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Idles only a live looper of that name, so callbacks posted there run before the test
			// goes on.
			if (looper.getThread().getName().equals("CameraThread") && looper.getThread().isAlive()) shadowOf(looper).idle();
		}
	}

	private VlcDecoder start(VlcDecoderSource source) throws InterruptedException {
		decoder = VlcDecoderFactory.getDecoder(source, context, inbox);
		decoder.start();
		assertEquals(source, inbox.await(MsgWhat.STARTED, 5000).obj);
		return decoder;
	}

	@Test
	public void theBackCameraDecodesTheUidThenLosesItAndStops() throws InterruptedException {
		addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK);
		start(VlcDecoderSource.CAMERA_BACK);
		// The exposure setting is a rate of 8000 a second: 125 us.
		assertEquals(Long.valueOf(125000L), ShadowCaptureSession.repeatingRequest.get(CaptureRequest.SENSOR_EXPOSURE_TIME));

		// A frame is sent before each look until the UID comes.
		assertArrayEquals(new byte[] {(byte) 0xA5, (byte) 0xC3, (byte) 0xF0},
				(byte[]) inbox.await(MsgWhat.UID, 5000, send(frame(TestHost.frame(0xA5C3F0), WIDTH))).obj);
		// Blank frames until the decoder reports the UID lost.
		inbox.await(MsgWhat.LOST, 5000, send(BLANK));

		decoder.stop();
		inbox.await(MsgWhat.STOPPED, 5000);
	}

	@Test
	public void anyCameraChangesFromTheFrontToTheBackWhenTheFrontSeesNoUid() throws InterruptedException {
		addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK);
		addCamera(FRONT_ID, CameraCharacteristics.LENS_FACING_FRONT);
		start(VlcDecoderSource.CAMERA_ANY);
		// CAMERA_ANY opens the front camera first.
		assertEquals(FRONT_ID, openCameraId());

		long end = System.currentTimeMillis() + 10000;
		// Keeps sending blank frames for up to 10 s until the back camera's session takes over.
		while (!BACK_ID.equals(openCameraId()) && System.currentTimeMillis() < end) {
			send(BLANK).run();
			Thread.sleep(20);
		}
		assertEquals(BACK_ID, openCameraId());

		assertArrayEquals(new byte[] {0x12, 0x34, 0x56},
				(byte[]) inbox.await(MsgWhat.UID, 5000, send(frame(TestHost.frame(0x123456), WIDTH))).obj);
		// The switch between cameras posts no second STARTED.
		assertEquals(1, inbox.count(MsgWhat.STARTED));
	}

	@Test
	public void rowsPaddedPastTheWidthAreReadDownToTheLowRows() throws InterruptedException {
		addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK);
		start(VlcDecoderSource.CAMERA_BACK);
		// One frame, ending two chips above the last row.
		boolean[] chips = new boolean[HEIGHT / CHIP_ROWS];
		// Chips 120 - 2 - 56 = 62 to 117, rows 248 to 471; chips 118 and 119 stay dark.
		System.arraycopy(TestHost.frame(0x123456), 0, chips, chips.length - 2 - TestHost.FRAME_CHIPS, TestHost.FRAME_CHIPS);

		assertArrayEquals(new byte[] {0x12, 0x34, 0x56},
				(byte[]) inbox.await(MsgWhat.UID, 5000, send(frame(chips, WIDTH + 64))).obj);
	}

	@Test
	public void aProfiledModelWithoutAFitCameraGivesAFatalErrorOnStart() throws InterruptedException {
		// Kept from tearDown: after a fatal error there is nothing to stop.
		VlcDecoder unfit = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, inbox);
		// No camera was added, so even on a profiled model no camera fits.
		unfit.start();

		assertTrue(((VlcDecoderError) inbox.await(MsgWhat.ERROR, 5000).obj).fatalError);
	}

	@Test
	public void aDisconnectedCameraStopsAndStartsAgain() throws InterruptedException {
		addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK);
		start(VlcDecoderSource.CAMERA_BACK);
		shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
		// Lets the decoder handle the disconnect before the stop.
		idleCameraThread();

		decoder.stop();
		inbox.await(MsgWhat.STOPPED, 5000);
		// After a disconnect and a stop, a new start must decode again.
		decoder.start();
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56},
				(byte[]) inbox.await(MsgWhat.UID, 5000, send(frame(TestHost.frame(0x123456), WIDTH))).obj);
	}
}
