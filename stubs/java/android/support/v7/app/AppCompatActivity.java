// Stand-in for the Android support library's AppCompatActivity (not served by any registry here).
package android.support.v7.app;

public class AppCompatActivity extends android.support.v4.app.FragmentActivity {
}
