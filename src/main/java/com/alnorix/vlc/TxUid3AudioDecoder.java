package com.alnorix.vlc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

final class TxUid3AudioDecoder extends TxUid3Decoder {

	private static final String LOG_TAG = "VlcAudioDecoder";

	private static final String VERSION = "4.0";

	private static final String DONGLE_NAME = "AudioDongle";
	private static final int WARMUP_SAMPLES = 1500;

	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

	private final int m_BufferSize;
	private Thread m_RecordThread = null;
	private AudioRecord m_Recorder;
	private boolean m_NativeInitialized = false;
	private boolean m_Reserved = false;
	private int m_LastReadCount;
	private int m_WarmupSamples;

	private static final Object LOCK = new Object();

	/**
	 * Initialize a VLC Tx audio decoder that triggers the provided callback method.
	 *
	 * @param context
	 *            Application context.
	 * @param callback
	 *            A callback method.
	 * @param oauth_token
	 *            Token used for authentication.
	 * @param locationGroup
	 *            The location group to filter VLCs of interest.
	 **/
    public TxUid3AudioDecoder(Context context, Handler.Callback callback, String oauth_token, int locationGroup) {
        this(context, new Handler(callback), oauth_token, locationGroup);
    }

	/**
	 * Initialize a VLC Tx audio decoder that dispatches messages to the provided handler.
	 *
	 * @param context
	 *            Application context.
	 * @param handler
	 *            Handler associated to the current thread.
	 * @param oauth_token
	 *            Token used for authentication.
	 * @param locationGroup
	 *            The location group to filter VLCs of interest.
     */
	@SuppressLint("MissingPermission")
    public TxUid3AudioDecoder(Context context, Handler handler, String oauth_token, int locationGroup) {
		super(context, handler, oauth_token, locationGroup);
		// The read buffer and the native decoder are both sized from this minimum, counted in
		// samples of 16-bit mono at 44100 Hz.
		m_BufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
	}

	@Override
	protected final VlcDecoder.VlcDecoderSource getSource() {
		return VlcDecoder.VlcDecoderSource.AUDIO;
	}

	@Override
	protected String getDecoderId() {
		return DONGLE_NAME;
	}

	@Override
	protected String getDecoderName() {
		return LOG_TAG;
	}

	@Override
	protected String getDecoderVersion() { return VERSION; }

	@Override
	protected void startCapture() {
		synchronized (LOCK) {
			// A refused transition means capture is already starting or running, so no second
			// thread is created.
			if (!transitionTo(DecoderState.STARTING)) {
				return;
			}
		}
		m_RecordThread = new Thread(m_RecordRunnable);
		m_RecordThread.start();
	}

	@Override
	protected void stopCapture() {
		synchronized (LOCK) {
			DecoderState state = getState();
			// A fatal error reaches here in ERROR, which no transition leaves, and the recorder is
			// released all the same.
			if (state == DecoderState.RUNNING || state == DecoderState.STARTING || state == DecoderState.ERROR) {
				transitionTo(DecoderState.HALTING);
				if (m_Recorder != null) {
					try {
						m_Recorder.stop();
					} 
					catch (IllegalStateException e) {} 
					finally {
						m_Recorder.release();
						m_Recorder = null;
					}
				}
				// The native side is finished after the recorder is released and the state is
				// IDLE, while still holding LOCK so no buffer is being processed.
				transitionTo(DecoderState.IDLE);
				nativeFinishAudio();
				m_NativeInitialized = false;
			}
		}
	}

	private Runnable m_RecordRunnable = new Runnable() {

		@SuppressLint("MissingPermission")
		public void run() {
			boolean success = false;
			// Checked under LOCK so a stopCapture issued before the thread got going makes it exit
			// without opening the recorder.
			synchronized (LOCK) {
				if (getState() != DecoderState.STARTING) {
					return;
				}
			}
			try {

				synchronized (LOCK) {
					m_Recorder = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT,
					        m_BufferSize);
					m_Recorder.startRecording();
					success = transitionTo(DecoderState.RUNNING);
					m_NativeInitialized = nativeInitAudio(m_BufferSize);
				}
			} catch (IllegalArgumentException e) {
				reportError(VlcDecoderError.ERROR_DECODER, true, "AudioRecord: IllegalArgumentException");
			} catch (IllegalStateException e) {
				reportError(VlcDecoderError.ERROR_DECODER, true, "Unable to start Geo-VLC recording");
				return;
			}
			// The IllegalArgumentException path falls through with success false, so the partial
			// start is undone through stopCapture.
			if (!success) {
				stopCapture();
				return;
			}
			m_LastReadCount = 0;
			m_WarmupSamples = 0;
			short[] samples = new short[m_BufferSize];
			while (true) {
				if (Thread.interrupted()) {
					reportError(VlcDecoderError.ERROR_DECODER, false, "Audio thread has been interrupted");
					break;
				}

				// The read runs while holding LOCK, so stopCapture blocks until the current read
				// returns; nulling the recorder there ends this loop on the next pass.
				synchronized (LOCK) {
					if (m_Recorder == null || getState() != DecoderState.RUNNING) {
						break;
					}
					m_LastReadCount = m_Recorder.read(samples, 0, m_BufferSize); //blocking
				}

				// Every error code of read is negative, ERROR_INVALID_OPERATION and ERROR_BAD_VALUE
				// among them.
				if (m_LastReadCount < 0) {
					reportError(VlcDecoderError.ERROR_DECODER, false, "Unable to read audio buffer");
					break;
				}

				// skip the first samples after the recording has started
				if (m_WarmupSamples < WARMUP_SAMPLES) {
					m_WarmupSamples += m_LastReadCount;
				} else if (m_NativeInitialized) {
					nativeProcessAudioBuffer(samples, m_LastReadCount);
				}
			}
			// Only a loop that ended on its own (interrupt or read error) stops capture here; when
			// stopCapture already ran, the state is no longer RUNNING.
			if (getState() == DecoderState.RUNNING) {
				stopCapture();
			}
		}
	};

    //native methods
    @SuppressWarnings({"JniMissingFunction", "CanBeFinal"})
	private native boolean nativeInitAudio(final int _buffer_size);

    @SuppressWarnings({"JniMissingFunction", "CanBeFinal"})
	private native void nativeProcessAudioBuffer(final short buffer[], int buffer_length);

    @SuppressWarnings({"JniMissingFunction", "CanBeFinal"})
	private native void nativeFinishAudio();

}
