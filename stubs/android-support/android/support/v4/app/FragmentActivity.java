// Stand-in for the Android support library's FragmentActivity (no reachable registry serves it):
// the support fragment manager is the platform's, which inflates layout <fragment> tags.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity
{
	public FragmentManager getSupportFragmentManager()
	{
		return getFragmentManager();
	}
}
