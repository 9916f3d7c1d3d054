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

@RunWith(RobolectricTestRunner.class)
public class VlcDecoderFactoryTest {

	private final TestHost.Inbox inbox = new TestHost.Inbox();

	private VlcDecoderError awaitError() throws InterruptedException {
		VlcDecoderError error = (VlcDecoderError) inbox.await(MsgWhat.ERROR, 1000).obj;
		assertTrue(error.fatalError);
		return error;
	}

	@Test
	public void listsAudioOnlyWithRecordAudio() {
		assertFalse(VlcDecoderFactory.getCompatibleDecoders(TestHost.grant()).contains(VlcDecoderSource.AUDIO));
		assertTrue(VlcDecoderFactory.getCompatibleDecoders(TestHost.grant(Manifest.permission.RECORD_AUDIO))
				.contains(VlcDecoderSource.AUDIO));
	}

	@Test
	public void audioWithoutRecordAudioIsRefused() throws InterruptedException {
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, TestHost.grant(), inbox));
		VlcDecoderError error = awaitError();
		assertEquals(VlcDecoderError.ERROR_PERMISSION_MISSING, error.errorType);
		assertEquals("The RECORD_AUDIO permission is missing.", error.errorDescription);
	}

	@Test
	public void autoWithNothingGrantedIsRefused() throws InterruptedException {
		assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, TestHost.grant(), inbox));
		assertEquals("The RECORD_AUDIO and CAMERA permission are missing.", awaitError().errorDescription);
	}

	@Test
	public void autoWithOnlyRecordAudioGivesTheAudioDecoder() {
		VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO,
				TestHost.grant(Manifest.permission.RECORD_AUDIO), inbox);
		assertTrue(decoder instanceof TxUid3AudioDecoder);
	}
}
