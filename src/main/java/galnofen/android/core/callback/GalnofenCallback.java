package galnofen.android.core.callback;

/** This is the base callback interface that all callback interfaces needs to extend.
 *
 */
public interface GalnofenCallback {

}
