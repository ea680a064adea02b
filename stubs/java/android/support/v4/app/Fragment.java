// Stand-in for the Android support library's Fragment, needed to compile Glide's overloads.
package android.support.v4.app;

public class Fragment {
}
