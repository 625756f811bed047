// Stand-in for the host game: the activity that the launcher opens (config_vicky.txt "classname").
// It shows that the game opened and, as a game embedding the SDK does, forwards its lifecycle to
// Galnofen: its onCreate boots the SDK with the configuration its manifest names
// (standin.HostConfiguration).
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import galnofen.android.Galnofen;

public class HostGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Host game opened");
        setContentView(text);
        Galnofen.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Galnofen.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Galnofen.onResume(this);
    }

    @Override
    protected void onPause() {
        Galnofen.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Galnofen.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Galnofen.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Galnofen.onActivityResult(this, requestCode, resultCode, data);
    }
}
