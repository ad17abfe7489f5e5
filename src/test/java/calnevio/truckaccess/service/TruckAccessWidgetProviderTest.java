/*
 * Creates the home-screen widget after a sign-in and sync, and reads the next step's label and
 * town from its inflated views. It then clicks the widget's two buttons. The current-step button
 * must start DetailEtape with GET_NEXT set and the planning button must start Planning. Both
 * intents are read from the application's shadow, since no activity is involved.
 */
package calnevio.truckaccess.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.DetailEtape;
import calnevio.truckaccess.activities.Planning;

public class TruckAccessWidgetProviderTest extends HostTest {

	/** The widget shows the next step of the synced planning and its buttons open their screens. */
	@Test
	public void widgetShowsNextStepAndLinks() throws Exception {
		signInAndSync();
		org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the provider's update, which fills the views read below.
		int id = widgets.createWidget(TruckAccessWidgetProvider.class, R.layout.truckaccess_widget);
		View widget = widgets.getViewFor(id);
		assertEquals("Entrepôt Lyon Sud", ((TextView) widget.findViewById(R.id.currentEtapeButtonEtapeLib)).getText().toString());
		assertEquals("Lyon (69)", ((TextView) widget.findViewById(R.id.currentEtapeButtonEtapeVille)).getText().toString());

		widget.findViewById(R.id.currentEtapeButton).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailEtape.class.getName(), started.getComponent().getClassName());
		assertEquals(true, started.getBooleanExtra("GET_NEXT", false));
		widget.findViewById(R.id.planningButton).performClick();
		assertEquals(Planning.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
