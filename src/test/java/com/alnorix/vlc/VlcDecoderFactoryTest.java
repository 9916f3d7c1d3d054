/*
 * Tests the factory's gates: which sources getCompatibleDecoders lists for the granted permissions
 * and the Build model, and that getDecoder returns null and posts a fatal ERROR message with a
 * type and description when a permission or a device profile is missing. device sets the
 * manufacturer and model that the profile lookup reads. The last test checks that two close model
 * names get their own DeviceProfiles values.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class VlcDecoderFactoryTest {

	private final TestHost.Inbox inbox = new TestHost.Inbox();

	private static void device(String manufacturer, String model) {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
	}

	/**
	 * Waits up to 1000 ms and requires the error to be fatal.
	 */
	private VlcDecoderError awaitError() throws InterruptedException {
		VlcDecoderError error = (VlcDecoderError) inbox.await(MsgWhat.ERROR, 1000).obj;
		assertTrue(error.fatalError);
		return error;
	}

	@Test
	public void listsAudioOnlyWithRecordAudio() {
		// grant with no arguments leaves no permission requested or granted.
		assertFalse(VlcDecoderFactory.getCompatibleDecoders(TestHost.grant()).contains(VlcDecoderSource.AUDIO));
		assertTrue(VlcDecoderFactory.getCompatibleDecoders(TestHost.grant(Manifest.permission.RECORD_AUDIO))
				.contains(VlcDecoderSource.AUDIO));
	}

	@Test
	public void audioWithoutRecordAudioIsRefused() throws InterruptedException {
		// The null comes back at once; the reason arrives as a message.
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, TestHost.grant(), inbox));
		VlcDecoderError error = awaitError();
		assertEquals(VlcDecoderError.ERROR_PERMISSION_MISSING, error.errorType);
		assertEquals("The RECORD_AUDIO permission is missing.", error.errorDescription);
	}

	@Test
	public void autoWithNothingGrantedIsRefused() throws InterruptedException {
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, TestHost.grant(), inbox));
		// AUTO needs either permission, so with neither both are named.
		assertEquals("The RECORD_AUDIO and CAMERA permission are missing.", awaitError().errorDescription);
	}

	@Test
	public void autoWithOnlyRecordAudioGivesTheAudioDecoder() {
		VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO,
				TestHost.grant(Manifest.permission.RECORD_AUDIO), inbox);
		// With only RECORD_AUDIO, AUTO falls back to the audio decoder.
		assertTrue(decoder instanceof TxUid3AudioDecoder);
	}

	@Test
	public void listsTheCamerasOnlyOnAProfiledModel() {
		device("LGE", "Nexus 5X");
		// Exactly the three camera sources: without RECORD_AUDIO neither AUDIO nor AUTO is listed.
		assertEquals(EnumSet.of(VlcDecoderSource.CAMERA_FRONT, VlcDecoderSource.CAMERA_BACK, VlcDecoderSource.CAMERA_ANY),
				VlcDecoderFactory.getCompatibleDecoders(TestHost.grant(Manifest.permission.CAMERA)));
		device("Acme", "Phone 1");
		// An unprofiled model lists nothing, even with CAMERA granted.
		assertTrue(VlcDecoderFactory.getCompatibleDecoders(TestHost.grant(Manifest.permission.CAMERA)).isEmpty());
	}

	@Test
	public void aCameraWithoutCameraPermissionIsRefused() throws InterruptedException {
		device("LGE", "Nexus 5X");
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, TestHost.grant(), inbox));
		VlcDecoderError error = awaitError();
		assertEquals(VlcDecoderError.ERROR_PERMISSION_MISSING, error.errorType);
		assertEquals("The CAMERA permission is missing.", error.errorDescription);
	}

	@Test
	public void aCameraOnAModelWithoutAProfileIsRefused() throws InterruptedException {
		device("Acme", "Phone 1");
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK,
				TestHost.grant(Manifest.permission.CAMERA), inbox));
		// Here the permission is present, so the refusal is a decoder error, not a permission
		// error.
		assertEquals(VlcDecoderError.ERROR_DECODER, awaitError().errorType);
	}

	@Test
	public void theNexus5XHasItsOwnCalibration() {
		device("LGE", "Nexus 5X");
		DeviceProfiles.Profile nexus5X = DeviceProfiles.getProfile(VlcDecoderSource.CAMERA_BACK);
		// Nexus 5 and Nexus 5X must resolve to different profiles, so one model name is not taken
		// for the other.
		device("LGE", "Nexus 5");
		DeviceProfiles.Profile nexus5 = DeviceProfiles.getProfile(VlcDecoderSource.CAMERA_BACK);
		assertEquals(731, nexus5X.width);
		assertEquals(-0.3f, nexus5X.shift, 0);
		assertEquals(642, nexus5.width);
	}
}
