// Stand-in for the Android support library's FragmentActivity, needed to compile Glide's overloads.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
