/*
 * Overlays a large centered progress spinner on a given view and shows it from construction on.
 * The hide and show methods toggle only the spinner.
 */
package galnofen.android.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressbarLayout extends FrameLayout
{
	
	private ProgressBar progressBar;
	
	public ProgressbarLayout(Context context, View view)
	{
		super(context);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);

		// The wrapped view is added first, so the spinner, added after it, draws on top.
		addView(view);
		addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		showProgressbar();
	}
	
	public void hideProgressbar()
	{
		// INVISIBLE keeps the spinner's layout space, unlike GONE.
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	public void showProgressbar()
	{
		progressBar.setVisibility(View.VISIBLE);
		// This keeps the spinner above any children added after construction.
		progressBar.bringToFront();
	}
}
