// Stand-in for the ad SDK's dialogs (com.nativex.monetization.manager.DialogManager): plain alert
// dialogs for the featured offer, the redeem messages and the rate/upgrade prompts; closing one
// reports its action complete.
package com.nativex.monetization.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.nativex.monetization.Constants;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.custom.views.CustomImageView;
import com.nativex.monetization.listeners.ClickListenerBase;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
	private static DialogManager instance;

	public static synchronized DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/** The offer's image, title and text; its button opens the offer. A featured interstitial reports as 12. */
	public void showFeaturedOfferDialog(Activity activity, GetFeaturedOfferResponseData offer) {
		int actionId = MonetizationSharedDataManager.getFeaturedOfferType() == Constants.FEATURED_OFFER_TYPE_INTERSTITIAL ? 12 : 3;
		CustomImageView image = new CustomImageView(activity);
		image.setImageFromInternet(offer.getImageUrl());
		show(activity, null, offer.getTitle(), offer.getText(), image, "Get it",
				new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getClickUrl())), null, 0, actionId);
	}

	public void showMessagesDialog(Context context, List<String> messages, List<String> violations, int actionId) {
		List<String> lines = new ArrayList<String>();
		if (messages != null) {
			lines.addAll(messages);
		}
		if (violations != null) {
			lines.addAll(violations);
		}
		show(context, null, null, TextUtils.join("\n", lines), null, null, null, null, 0, actionId);
	}

	/** The button opens the app's store page and tells the listener the action type. */
	public void showRateUpgradeDialog(Activity activity, Drawable icon, String title, String message, String button,
			String packageName, ClickListenerBase listener, int actionId, int actionType) {
		show(activity, icon, title, message, null, button,
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), listener, actionType, actionId);
	}

	private void show(final Context context, Drawable icon, String title, String message, View view, String button,
			final Intent open, final ClickListenerBase listener, final int actionType, final int actionId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(icon).setTitle(title)
				.setMessage(message).setView(view).setNegativeButton("Close", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SDKResultManager.actionComplete(actionId);
					}
				});
		if (button != null) {
			builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onClick(actionType);
					}
					context.startActivity(open);
				}
			});
		}
		builder.show();
	}
}
