/*
 * Tests the audio decoder by feeding it a made-up microphone signal through ShadowAudioRecord's
 * source and reading the messages it posts to a TestHost.Inbox. Each test builds the signal as a
 * function of the running sample index, starts a decoder from the factory and waits for STARTED.
 * It then awaits UID, LOST, ERROR or STOPPED, or counts UID messages once several reads have run.
 * The decoder is kept in a field so tearDown can stop it after each test. BusyMicrophone is
 * applied to one test only and makes startRecording throw.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.media.AudioRecord;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.LongToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

	/**
	 * Each chip lasts 8 samples, so one 56-chip frame spans 448 samples.
	 */
	private static final int CHIP_SAMPLES = 8;
	/**
	 * The read length the straddle test takes for the decoder when it places its frame across a
	 * read boundary.
	 */
	private static final int READ_SAMPLES = 22050;
	/**
	 * Gives a swing of 2 x 8000 = 16000, well above the least swing of 2048.
	 */
	private static final int LEVEL = 8000;

	/**
	 * The microphone input: each read goes on with the signal where the last one ended.
	 */
	private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Volatile because a test swaps it on the test thread while the decoder's reads call it on
		 * another thread.
		 */
		volatile LongToIntFunction signal;
		/**
		 * Counted so uidsAfterReads can wait until the decoder has taken enough buffers.
		 */
		volatile int reads;
		/**
		 * Only readInShortArray advances it, so the index runs on unbroken across reads.
		 */
		private long sample;

		Microphone(LongToIntFunction signal) {
			this.signal = signal;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			// Every value the tests give lies within ±8000, so the short cast keeps it unchanged.
			for (int i = 0; i < size; i++) data[offset + i] = (short) signal.applyAsInt(sample++);
			reads++;
			return size;
		}
	}

	/**
	 * A microphone that another app holds: its recorder is made but cannot start recording.
	 */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		/**
		 * Static so the test can reach the recorder the decoder built; it is set just before the
		 * throw.
		 */
		static volatile AudioRecord recorder;

		@RealObject
		private AudioRecord realRecorder;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 4096;
		}

		@Implementation
		protected void startRecording() {
			// Keeps the real recorder first, so the test can later check that the decoder released
			// it.
			recorder = realRecorder;
			throw new IllegalStateException("The microphone is busy");
		}
	}

	private Context context;
	private TestHost.Inbox inbox;
	private VlcDecoder decoder;

	@Before
	public void setUp() {
		// The factory refuses an audio decoder without RECORD_AUDIO.
		context = TestHost.grant(Manifest.permission.RECORD_AUDIO);
		inbox = new TestHost.Inbox();
	}

	@After
	public void tearDown() {
		if (decoder != null) decoder.stop();
	}

	/** Frames of the UID back to back, as levels of the given height above and below 0. */
	private static LongToIntFunction frames(boolean[] frame, int level) {
		// The sample index over 8 gives the chip, and the chip taken modulo 56 repeats the frame,
		// e.g. sample 450 is chip 56, which wraps to chip 0, an on sync chip.
		return sample -> frame[(int) (sample / CHIP_SAMPLES % TestHost.FRAME_CHIPS)] ? level : -level;
	}

	private Microphone start(LongToIntFunction signal) throws InterruptedException {
		Microphone microphone = new Microphone(signal);
		ShadowAudioRecord.setSource(microphone);
		decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, inbox);
		decoder.start();
		// The STARTED message carries the source that started.
		assertEquals(VlcDecoderSource.AUDIO, inbox.await(MsgWhat.STARTED, 5000).obj);
		return microphone;
	}

	/** Lets the decoder read and process several buffers, then counts the UID messages. */
	private int uidsAfterReads(Microphone microphone) throws InterruptedException {
		while (microphone.reads < 6) Thread.sleep(5);
		// count idles the main looper first, so UID messages already posted are counted too.
		return inbox.count(MsgWhat.UID);
	}

	@Test
	public void decodesTheUidThenLosesItAndStops() throws InterruptedException {
		Microphone microphone = start(frames(TestHost.frame(0x123456), LEVEL));

		// UID 0x123456 comes back as three bytes, most significant first.
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, (byte[]) inbox.await(MsgWhat.UID, 5000).obj);

		// Silence has no swing at all, so the decoder should report the UID as lost.
		microphone.signal = sample -> 0;
		inbox.await(MsgWhat.LOST, 5000);

		decoder.stop();
		inbox.await(MsgWhat.STOPPED, 5000);
		// The frame repeated many times before LOST, yet exactly one UID message was sent.
		assertEquals(1, inbox.count(MsgWhat.UID));
	}

	@Test
	public void findsAFrameThatStraddlesTwoReads() throws InterruptedException {
		// The warm-up skips the first read; the one frame starts 200 samples before the end of
		// the second read and ends in the third.
		boolean[] frame = TestHost.frame(0xA5C3F0);
		// 2 x 22050 - 200 = 43900; the 448-sample frame ends at 44348, 248 samples into the third
		// read.
		long start = 2 * READ_SAMPLES - 200;
		start(sample -> {
			// floorDiv keeps samples before the start negative, e.g. sample 43899 gives chip -1;
			// plain division would give chip 0 and light it.
			long chip = Math.floorDiv(sample - start, CHIP_SAMPLES);
			return chip >= 0 && chip < TestHost.FRAME_CHIPS && frame[(int) chip] ? LEVEL : -LEVEL;
		});

		assertArrayEquals(new byte[] {(byte) 0xA5, (byte) 0xC3, (byte) 0xF0},
				(byte[]) inbox.await(MsgWhat.UID, 5000).obj);
	}

	@Test
	public void aBrokenManchesterPairGivesNoUid() throws InterruptedException {
		boolean[] frame = TestHost.frame(0x123456);
		// Bit 5 is 0 (off,on); on,on is neither pair.
		frame[8 + 2 * 5] = true;

		// The broken frame repeats, so no buffer holds a whole valid frame.
		assertEquals(0, uidsAfterReads(start(frames(frame, LEVEL))));
	}

	@Test
	public void aSwingUnderTheLeastGivesNoUid() throws InterruptedException {
		// 2 x 1000 is under the audio's least swing of 2048.
		assertEquals(0, uidsAfterReads(start(frames(TestHost.frame(0x123456), 1000))));
	}

	@Test
	public void aStopBeforeTheFirstStartLeavesStartWorking() throws InterruptedException {
		// A silent source, since only the start is checked.
		ShadowAudioRecord.setSource(new Microphone(sample -> 0));
		decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, inbox);
		// A stop on a decoder that never started must not keep the later start from posting
		// STARTED.
		decoder.stop();
		decoder.start();

		inbox.await(MsgWhat.STARTED, 5000);
	}

	@Test
	public void aFailedReadStopsWithAnError() throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				// Every read fails with ERROR_DEAD_OBJECT.
				return AudioRecord.ERROR_DEAD_OBJECT;
			}
		});
		decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, inbox);
		decoder.start();

		// A failed read is expected as a non-fatal error, followed by STOPPED.
		assertFalse(((VlcDecoderError) inbox.await(MsgWhat.ERROR, 5000).obj).fatalError);
		inbox.await(MsgWhat.STOPPED, 5000);
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aMicrophoneThatCannotStartGivesAFatalErrorAndIsReleased() throws InterruptedException {
		decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, inbox);
		decoder.start();

		assertTrue(((VlcDecoderError) inbox.await(MsgWhat.ERROR, 5000).obj).fatalError);
		// A released AudioRecord reports STATE_UNINITIALIZED, which shows that the busy recorder
		// was freed.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, BusyMicrophone.recorder.getState());
	}
}
