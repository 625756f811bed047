/*
 * Constants named after Android Activity callbacks, plus onActivityResult.
 */
package galnofen.android.core.mediation;

public enum Lifecycle {
    onStart, onStop, onCreate, onPause, onResume, onDestroy, onRestart, onActivityResult
}
