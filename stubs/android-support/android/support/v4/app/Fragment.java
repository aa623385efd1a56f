// Stand-in for the Android support library's Fragment (no reachable registry serves it): the
// platform's fragment, so that support fragments inflate from layouts.
package android.support.v4.app;

public class Fragment extends android.app.Fragment
{
}
