// Stand-in for the support library's FragmentActivity (com.android.support:support-v4 is served only
// as an AAR, which Maven leaves off the class path): the platform Activity is all the app uses of it.
package android.support.v4.app;

/**
 * Empty, so there is no getSupportFragmentManager, which the library's class has.
 */
public class FragmentActivity extends android.app.Activity {
}
