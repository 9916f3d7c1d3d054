// Native side of the VLC decoders: finds the 24-bit UID of a light transmitter in a series of
// light levels, read from the microphone input (TxUid3AudioDecoder) or from the rows of a camera
// frame (TxUid3CameraDecoder), and reports it through TxUid3Decoder.retNativeNewUid.
//
// The signal: the light switches between two levels in chips of equal length. A frame is 56
// chips: a sync of 4 chips on then 4 chips off, then the 24 bits of the UID, most significant
// first, each as two chips (1 is on then off, 0 is off then on). Frames repeat back to back.

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NO_UID (-1)

#define SYNC_CHIPS 8
#define FRAME_CHIPS 56
#define UID_BITS 24

#define AUDIO_LEAST_SWING 2048
#define AUDIO_SAMPLES_UNTIL_LOST 44100

// Decoding a series of levels
// -------------------------------
// -------------------------------

// Scratch room for a series of up to n levels
typedef struct {
	int *level;
	int *run;
	unsigned char *chip;
} Series;

static void series_free(Series *series) {
	free(series->level);
	free(series->run);
	free(series->chip);
	memset(series, 0, sizeof(Series));
}

// Replaces the room the series held with room for n levels; false, holding none, when that fails.
static int series_alloc(Series *series, int n) {
	series_free(series);
	if (n <= 0) return 0;
	series->level = malloc(sizeof(int) * n);
	series->run = malloc(sizeof(int) * n);
	series->chip = malloc(n);
	if (series->level != NULL && series->run != NULL && series->chip != NULL) return 1;
	series_free(series);
	return 0;
}

// Returns the UID of the first whole frame that decodes in the n levels, or NO_UID. A level above
// the threshold, which shift moves from the middle of the swing by a part of its half, is on.
static int decode_series(Series *series, int n, int least_swing, double shift) {
	const int *level = series->level;
	int *run = series->run;
	unsigned char *chip = series->chip;
	int lo, hi, runs, shortest, inner, chips, first_on, i, j;
	double threshold, chip_length = 0;

	if (n <= 0) return NO_UID;
	lo = hi = level[0];
	for (i = 1; i < n; i++) {
		if (level[i] < lo) lo = level[i];
		if (level[i] > hi) hi = level[i];
	}
	if (hi - lo < least_swing) return NO_UID;
	threshold = (lo + hi) / 2.0 + shift * (hi - lo) / 2.0;

	// Runs of one state; the first and the last are cut off by the ends of the series
	first_on = level[0] > threshold;
	runs = 0;
	run[0] = 1;
	for (i = 1; i < n; i++) {
		if ((level[i] > threshold) == (level[i - 1] > threshold)) run[runs]++;
		else run[++runs] = 1;
	}
	runs++;
	if (runs < 3) return NO_UID;

	// The chip length is the mean of the inner runs no longer than 1.5 times the shortest one
	shortest = run[1];
	for (i = 2; i < runs - 1; i++) {
		if (run[i] < shortest) shortest = run[i];
	}
	inner = 0;
	for (i = 1; i < runs - 1; i++) {
		if (run[i] <= 1.5 * shortest) {
			chip_length += run[i];
			inner++;
		}
	}
	chip_length /= inner;

	chips = 0;
	for (i = 0; i < runs; i++) {
		int count = (int) (run[i] / chip_length + 0.5);
		if (count < 1) count = 1;
		for (j = 0; j < count; j++) chip[chips++] = (unsigned char) ((first_on + i) % 2);
	}

	// A frame starts after 4 on chips followed by 4 off chips; a pair that is neither on,off nor
	// off,on spoils it, and the search goes on at the next sync.
	for (i = 0; i + FRAME_CHIPS <= chips; i++) {
		int uid = 0, bit;
		if (!chip[i] || !chip[i + 1] || !chip[i + 2] || !chip[i + 3] ||
				chip[i + 4] || chip[i + 5] || chip[i + 6] || chip[i + 7]) continue;
		for (bit = 0; bit < UID_BITS; bit++) {
			const unsigned char *pair = chip + i + SYNC_CHIPS + 2 * bit;
			if (pair[0] == pair[1]) break;
			uid = (uid << 1) | pair[0];
		}
		if (bit == UID_BITS) return uid;
	}
	return NO_UID;
}

// Calls back the decoder object; never with a native lock held, since the callback is
// synchronized on the decoder and stop() holds that monitor while it finishes.
static void report_uid(JNIEnv *env, jobject decoder, int uid) {
	jclass decoderClass = (*env)->FindClass(env, "com/alnorix/vlc/TxUid3Decoder");
	jmethodID method;
	if (decoderClass == NULL) return;
	method = (*env)->GetMethodID(env, decoderClass, "retNativeNewUid", "(I)V");
	if (method != NULL) (*env)->CallVoidMethod(env, decoder, method, uid);
	(*env)->DeleteLocalRef(env, decoderClass);
}

// Whether a processed input is reported: a decoded frame always is, and input with none once it
// reaches the limit since the last decoded frame (its uid is then NO_UID).
static int should_report(int uid, int *since_frame, int amount, int limit) {
	if (uid != NO_UID) {
		*since_frame = 0;
		return 1;
	}
	*since_frame += amount;
	if (*since_frame < limit) return 0;
	*since_frame = 0;
	return 1;
}

// Audio
// -------------------------------
// -------------------------------

// The previous buffer and this one are decoded as one series, so that a frame that straddles two
// reads is found.
static struct {
	pthread_mutex_t lock;
	int ready;
	int buffer_size;
	int previous_length;
	int since_frame;
	Series series;
} audio = { PTHREAD_MUTEX_INITIALIZER };

JNIEXPORT jboolean JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeInitAudio(JNIEnv *env, jobject thiz, jint buffer_size) {
	int ready;
	pthread_mutex_lock(&audio.lock);
	ready = audio.ready = series_alloc(&audio.series, 2 * buffer_size);
	audio.buffer_size = buffer_size;
	audio.previous_length = 0;
	audio.since_frame = 0;
	pthread_mutex_unlock(&audio.lock);
	return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeProcessAudioBuffer(JNIEnv *env, jobject thiz, jshortArray buffer, jint length) {
	int reported = 0, uid, i;
	jshort *samples;

	pthread_mutex_lock(&audio.lock);
	if (audio.ready && length > 0) {
		int *level = audio.series.level;
		if (length > audio.buffer_size) length = audio.buffer_size;
		samples = (*env)->GetShortArrayElements(env, buffer, NULL);
		if (samples != NULL) {
			for (i = 0; i < length; i++) level[audio.previous_length + i] = samples[i];
			(*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
			uid = decode_series(&audio.series, audio.previous_length + length, AUDIO_LEAST_SWING, 0);
			reported = should_report(uid, &audio.since_frame, length, AUDIO_SAMPLES_UNTIL_LOST);
			memmove(level, level + audio.previous_length, sizeof(int) * length);
			audio.previous_length = length;
		}
	}
	pthread_mutex_unlock(&audio.lock);

	if (reported) report_uid(env, thiz, uid);
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeFinishAudio(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&audio.lock);
	audio.ready = 0;
	series_free(&audio.series);
	pthread_mutex_unlock(&audio.lock);
}

// Camera
// -------------------------------
// -------------------------------

#define CAMERA_LEAST_SWING 16
#define CAMERA_FRAMES_UNTIL_LOST 30

// The capture settings, by TxUid3CameraDecoder's PARAM_ index: target pixels (640x480), exposure
// front and back (a rate, 1/s), sensitivity front and back, AWB mode (off), colour correction mode
// (fast), AF mode (off), focus distance, AE mode (off: manual exposure), request template
// (preview).
static const jlong camera_params[] = { 307200, 8000, 8000, 800, 400, 0, 1, 0, 0, 0, 1 };

// The rolling shutter reads rows one after another, so the rows of a frame are its series of
// levels.
static struct {
	pthread_mutex_t lock;
	int ready;
	int camera_type;
	int preview_width, preview_height;
	int sensor_orientation;
	int frame_width, frame_height;
	float scale;
	int since_frame;
	Series series;
} camera = { PTHREAD_MUTEX_INITIALIZER };

JNIEXPORT jlong JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeGetParam(JNIEnv *env, jobject thiz, jint index) {
	if (index < 0 || index >= (jint) (sizeof(camera_params) / sizeof(camera_params[0]))) return 0;
	return camera_params[index];
}

JNIEXPORT jboolean JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeInitCamera(JNIEnv *env, jobject thiz, jint camera_type,
		jint preview_width, jint preview_height, jint sensor_orientation, jint frame_width, jint frame_height,
		jfloat scale) {
	int ready;
	pthread_mutex_lock(&camera.lock);
	ready = camera.ready = preview_width > 0 && frame_width > 0 && series_alloc(&camera.series, preview_height);
	camera.camera_type = camera_type;
	camera.preview_width = preview_width;
	camera.preview_height = preview_height;
	camera.sensor_orientation = sensor_orientation;
	camera.frame_width = frame_width;
	camera.frame_height = frame_height;
	camera.scale = scale;
	camera.since_frame = 0;
	pthread_mutex_unlock(&camera.lock);
	return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeProcessCameraBuffer(JNIEnv *env, jobject thiz, jbyteArray data) {
	int reported = 0, uid;

	pthread_mutex_lock(&camera.lock);
	if (camera.ready) {
		jsize length = (*env)->GetArrayLength(env, data);
		jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
		if (pixels != NULL) {
			// A row's level is the mean of the min(frameWidth, previewWidth) pixels centred in it
			int width = camera.frame_width < camera.preview_width ? camera.frame_width : camera.preview_width;
			int first = (camera.preview_width - width) / 2;
			int rows = length / camera.preview_width, row, column;
			if (rows > camera.preview_height) rows = camera.preview_height;
			for (row = 0; row < rows; row++) {
				const unsigned char *pixel = (const unsigned char *) pixels + row * camera.preview_width + first;
				long sum = 0;
				for (column = 0; column < width; column++) sum += pixel[column];
				camera.series.level[row] = (int) (sum / width);
			}
			(*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);
			uid = decode_series(&camera.series, rows, CAMERA_LEAST_SWING, camera.scale);
			reported = should_report(uid, &camera.since_frame, 1, CAMERA_FRAMES_UNTIL_LOST);
		}
	}
	pthread_mutex_unlock(&camera.lock);

	if (reported) report_uid(env, thiz, uid);
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeFinishCamera(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&camera.lock);
	camera.ready = 0;
	series_free(&camera.series);
	pthread_mutex_unlock(&camera.lock);
}
