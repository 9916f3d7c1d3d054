package com.alnorix.vlc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the permissions the app grants, the light signal a transmitter sends, and
 * the messages the app's handler gets.
 */
final class TestHost {

	/**
	 * 8 sync chips plus 24 bits of 2 chips each: 8 + 48 = 56.
	 */
	static final int FRAME_CHIPS = 56;

	private TestHost() { }

	/**
	 * Grants the permissions both ways the library asks: the package manager and the context.
	 */
	static Application grant(String... permissions) {
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(application.getPackageManager())
				.getInternalMutablePackageInfo(application.getPackageName());
		// Permissions the library reads through the package manager.
		info.requestedPermissions = permissions;
		// The flags must run parallel to the names, one for each.
		info.requestedPermissionsFlags = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
		}
		// Permissions the library checks through the context.
		shadowOf(application).grantPermissions(permissions);
		return application;
	}

	/**
	 * The chips of one frame: a sync of 4 on and 4 off, then the 24 bits of the UID, most
	 * significant first, 1 as on,off and 0 as off,on.
	 */
	static boolean[] frame(int uid) {
		boolean[] chips = new boolean[FRAME_CHIPS];
		// Chips 4 to 7 stay false as the off half of the sync.
		for (int i = 0; i < 4; i++) chips[i] = true;
		for (int bit = 0; bit < 24; bit++) {
			// For 0x123456, bit 0 is (uid >> 23) & 1 = 0, so chips 8 and 9 are off,on.
			boolean one = ((uid >> (23 - bit)) & 1) == 1;
			chips[8 + 2 * bit] = one;
			chips[9 + 2 * bit] = !one;
		}
		return chips;
	}

	/**
	 * The app's side: a handler callback that keeps every message it gets.
	 */
	static final class Inbox implements Handler.Callback {
		final List<Message> messages = new ArrayList<>();

		@Override
		public boolean handleMessage(Message message) {
			// Copied because the looper recycles the message once handleMessage returns.
			messages.add(Message.obtain(message));
			return true;
		}

		/**
		 * Runs the main looper until a message of that kind comes, and returns it.
		 */
		Message await(VlcDecoder.MsgWhat what, long timeoutMs) throws InterruptedException {
			return await(what, timeoutMs, () -> { });
		}

		/**
		 * The same, taking a step (such as sending a camera frame) before each look.
		 */
		Message await(VlcDecoder.MsgWhat what, long timeoutMs, Runnable step) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMs;
			// The step runs at least once, even when the time is already up.
			do {
				step.run();
				Thread.sleep(10);
				// Messages to the handler are delivered only when the main looper runs.
				ShadowLooper.idleMainLooper();
				for (Message message : messages) {
					// The list is never cleared, so a matching message from before this call is
					// returned at once.
					if (message.what == what.value) return message;
				}
			} while (System.currentTimeMillis() < end);
			fail("No " + what + " message; got " + kinds());
			return null;
		}

		int count(VlcDecoder.MsgWhat what) {
			// Delivers what is pending first, so the count includes it.
			ShadowLooper.idleMainLooper();
			int count = 0;
			for (Message message : messages) {
				if (message.what == what.value) count++;
			}
			return count;
		}

		List<Integer> kinds() {
			List<Integer> kinds = new ArrayList<>();
			for (Message message : messages) kinds.add(message.what);
			return kinds;
		}
	}
}
