/*
 * Opens the TestTouch screen and checks that its image view has a drawable and that the sound
 * button plays the R.raw.pi clip only after the pool reports the clip loaded.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.TouchImageView;

public class TestTouchTest extends HostTest {

	@Test
	public void playsItsClipOnceLoadedAndShowsTheImage() throws Exception {
		TestTouch a = Robolectric.buildActivity(TestTouch.class, new Intent(app, TestTouch.class)).setup().get();
		assertNotNull(((TouchImageView) a.findViewById(R.id.snoop)).getDrawable());
		// soundPool is private, so it is read by reflection to reach its Robolectric shadow;
		// renaming that field breaks this test.
		Field f = TestTouch.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(a));
		a.findViewById(R.id.btSound).performClick();
		// Before notifyResourceLoaded, a click must not play the clip.
		assertFalse(pool.wasResourcePlayed(R.raw.pi));
		pool.notifyResourceLoaded(R.raw.pi, true);
		a.findViewById(R.id.btSound).performClick();
		assertTrue(pool.wasResourcePlayed(R.raw.pi));
	}
}
