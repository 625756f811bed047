// Stand-in for the host game: the activity that the launcher opens (config_vicky.txt "classname").
// It only shows that the game opened.
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HostGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Host game opened");
        setContentView(text);
    }
}
