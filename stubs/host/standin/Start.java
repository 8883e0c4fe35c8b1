/*
 * The start: runs the launcher, MarlightActivity, under Robolectric (the Android host) with the
 * host's part and three stand-in lamps, two with names the app knows and one it ignores; lets
 * the 3 s scan run out and prints the tiles of the home grid.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gartalor.tintlink.R;
import com.sydator.tintlink.MarlightActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		Host.start();
		Lamp[] lamps = {
				new Lamp("Tint B7", "00:11:22:33:44:01", new byte[] { 1, 0x55, 0, 0, 0 }),
				new Lamp("B710", "00:11:22:33:44:02", new byte[] { 1, 0x55, 0, 0, 0 }),
				new Lamp("Headset", "00:11:22:33:44:03", new byte[] { 1, 0x55, 0, 0, 0 }) };
		// never destroyed: MarlightActivity.onDestroy ends the process
		MarlightActivity home = Robolectric.buildActivity(MarlightActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (Lamp lamp : lamps) {
			lamp.advertise();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		ListAdapter adapter = grid.getAdapter();
		System.out.println("Home grid: " + adapter.getCount() + " tiles");
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, grid).findViewById(R.id.homeGridViewItemText);
			System.out.println("  " + text.getText());
		}
	}
}
