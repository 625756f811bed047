// Stand-in for the AdColony SDK's V4VC popups (the SDK is not served by any registry), as plain alert
// dialogs over the current activity: the pre-popup offers the reward and plays the video on Yes, the
// post-popup tells the reward earned and then reports the video finished, the maxed-out popup tells
// that no more rewards are left today. It is ready once AdColony is configured.
package com.jirbo.adcolony;

import android.app.AlertDialog;

public class AdColonyDialog
{
   static final int pre_popup = 0, post_popup = 1, maxed_out = 2;

   static boolean isReady()
   {
      return AdColony.isConfigured();
   }

   AdColonyDialog( String text, int type, final AdColonyVideoAd ad )
   {
      AlertDialog.Builder builder = new AlertDialog.Builder( AdColony.activity() );
      if ( type == pre_popup )
      {
         builder.setMessage( "Watch a video to earn " + text );
         builder.setPositiveButton( "Yes", ( dialog, which ) -> ad.show( ad.listener, true ) );
         builder.setNegativeButton( "No", null );
      }
      else if ( type == post_popup )
      {
         builder.setMessage( "You earned " + text );
         builder.setPositiveButton( "OK", ( dialog, which ) -> {
            if ( ad.listener != null )
               ad.listener.onAdColonyVideoFinished();
         } );
      }
      else
      {
         builder.setMessage( "No more rewards are available today." );
         builder.setPositiveButton( "OK", null );
      }
      builder.show();
   }
}
