// Stand-in for the support library's Fragment (com.android.support:support-v4 is served only as an
// AAR, which Maven leaves off the class path): the platform Fragment is all the app uses of it.
package android.support.v4.app;

/**
 * Extends the platform Fragment, where the support library's Fragment is a class of its own.
 */
public class Fragment extends android.app.Fragment {
}
