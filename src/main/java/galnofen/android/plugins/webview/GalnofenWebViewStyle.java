/*
 * Holds a takeover's theme, animation and scroll setting. The constructor and later update calls
 * merge JSON style objects into it, and each key given overrides the earlier value.
 */
package galnofen.android.plugins.webview;

import org.json.JSONObject;

/**
 * Look of a webview takeover: the theme and window animation of its GalnofenActivity (resource
 * ids, 0 = unset) and whether the page scrolls. Read from the envars "style" object, from the
 * "style" of an API response and from the page's setStyle calls.
 */
public class GalnofenWebViewStyle {

    private int theme;
    private int animation;
    /**
     * Before any update, scrolling is on and theme and animation are 0.
     */
    private boolean scrollable = true;

    public GalnofenWebViewStyle(JSONObject style) {
        update(style);
    }

    /**
     * Takes the keys the given style sets and keeps the others; a null style changes nothing.
     */
    public void update(JSONObject style) {
        if (style != null) {
            // The current value is the fallback for each key. With {"scrollable":false}, scrolling
            // turns off while theme and animation keep their values.
            theme = style.optInt("theme", theme);
            animation = style.optInt("animation", animation);
            scrollable = style.optBoolean("scrollable", scrollable);
        }
    }

    public int getTheme() {
        return theme;
    }

    public int getAnimation() {
        return animation;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
