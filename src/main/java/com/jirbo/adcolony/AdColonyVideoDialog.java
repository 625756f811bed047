/*
 * Draws and handles the confirmation shown when a reward video is being skipped: a dimmed
 * backdrop, a background panel, three lines of warning text and Yes/No buttons. The artwork, scale
 * and text paint are static and loaded once by isReady, and the constructor registers the instance
 * in current only if loading succeeded. Layout is worked out again from the video view's drawing
 * rectangle on every draw, and touch hit-tests reuse the button positions from the latest draw. No
 * or Back resumes the video, while Yes undoes the play count, closes the player and reports an
 * unfinished view.
 */
package com.jirbo.adcolony;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AdColonyVideoDialog
{
   /**
    * The dialog currently on screen, or null; every dismissal path clears it.
    */
   static AdColonyVideoDialog current;
   
   /**
    * The only type with text, buttons and touch handling; other types draw just the backdrop and
    * panel.
    */
   public static int cancel_v4vc  = 1;

   static Rect bounds = new Rect();
   
   int dialog_type;
   long start_ms = System.currentTimeMillis();
   
   static AdColonyImage img_bg, img_confirm, img_cancel, img_logo;

   /**
    * Set while the skip dialog is being drawn and cleared on every dismissal.
    */
   static boolean skip_dialog = false;
   
   static Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   /**
    * Scratch buffer for per-character widths used by textWidthOf; it has room for 80 characters.
    */
   static float[] widths = new float[80];
   
   AdColonyVideo video;
   
   /**
    * Shared layout factor for image sizes, text size and margins.
    */
   static double scale;
   
   int center_x, center_y, left_x, top_y;
   
   int button_x1, button_x2;
   
   int button_y;
   
   public static boolean isReady()
   {
      // Once img_bg exists, the art is treated as fully loaded and nothing is recomputed.
      if ( img_bg != null )
         return true;
      
      AdManager.ResourceGroup resources = AdColony.adManager().resources;
      if ( !resources.isReady("v4vc-alert-bg@2x") ) return false;
      if ( !resources.isReady("v4vc-alert-logo@2x") ) return false;
      if ( !resources.isReady("v4vc-btn-confirm@2x") ) return false;
      if ( !resources.isReady("v4vc-btn-cancel@2x") ) return false;
         
      img_bg = new AdColonyImage( resources.get("v4vc-alert-bg@2x").filepath() );
      img_logo = new AdColonyImage( resources.get("v4vc-alert-logo@2x").filepath() );
      img_confirm = new AdColonyImage( resources.get("v4vc-btn-confirm@2x").filepath() );
      img_cancel = new AdColonyImage( resources.get("v4vc-btn-cancel@2x").filepath() );
      
      Display display = AdColony.activity().getWindowManager().getDefaultDisplay();
      int screen_w = display.getWidth(),
          screen_h = display.getHeight();

      // The scale comes from the smaller screen side capped at 480, relative to 320. For example,
      // an 800x480 screen gives 480/320 = 1.5, images resized by 0.75 and text size 24.
      if ( screen_w > 480 ) screen_w = 480;
      if ( screen_h > 480 ) screen_h = 480;
      
      if ( screen_w < screen_h )
         scale = screen_w/320.0;
      else
         scale = screen_h/320.0;
      
      img_bg.resize( scale/2.0 );
      img_logo.resize( scale/2.0 );
      img_confirm.resize( scale/2.0 );
      img_cancel.resize( scale/2.0 );
      
      text_paint.setTextSize( (float)(scale * 16.0) );
      text_paint.setFakeBoldText( true );

      return true;
   }
   
   boolean buttonContains(int x, int y, int bx, int by)
   {
      // Both buttons are hit-tested with the confirm image's size; the right and bottom edges are
      // exclusive.
      return ( x >= bx && y >= by &&
               x < bx + img_confirm.width && 
               y < by + img_confirm.height );
   }
   
   void calculatePosition()
   {
      video.video_view.getDrawingRect( bounds );
      int screen_w = bounds.width(),
          screen_h = bounds.height();

      // Centres the panel in the view; for example, an 800x480 view with a 300x200 panel gives
      // left_x 250, top_y 140 and a centre of (400, 240).
      left_x = (screen_w - img_bg.width)/2;
      top_y = (screen_h - img_bg.height)/2;
      
      center_x = left_x + img_bg.width/2;
      center_y = top_y + img_bg.height/2;
      
      // Buttons sit 16*scale above the panel's bottom edge.
      button_y = top_y + (int)(img_bg.height - (img_confirm.height + scale*16.0));

      // Two buttons are inset 16*scale from the left and right edges; any other type gets one
      // centred button and button_x2 is left unchanged.
      if ( dialog_type == cancel_v4vc )
      {
         button_x1 = left_x + (int)(scale*16.0);
         button_x2 = left_x + (int)(img_bg.width - (img_confirm.width + scale*16.0));
      }
      else 
         button_x1 = center_x - img_confirm.width/2;
   }
   
   void drawButtonText(String str, int x, int y, Canvas canv)
   {
      x += img_confirm.width/2;
      y += img_confirm.height/2;
      // Moves the baseline down by 40% of the text size so the glyphs look vertically centred on
      // the button.
      y += fontHeight()*4/10;
      drawShadowText(str,x,y,canv);      
   }
   
   void drawEmbossedText(String t, int x, int y, Canvas canv)
   {
      // A light copy one pixel down and right, then grey on top, gives an engraved look; x is the
      // centre of the text.
      x -= textWidthOf( t )/2;
      text_paint.setColor( 0xfff0f0f0 );
      canv.drawText( t, x+1, y+1, text_paint );
      text_paint.setColor( 0xff808080 );
      canv.drawText( t, x, y, text_paint );
   }

   void drawShadowText(String t, int x, int y, Canvas canv)
   {
      // A grey copy two pixels down and right, then white on top, gives a drop shadow.
      x -= textWidthOf( t )/2;
      text_paint.setColor( 0xff808080 );
      canv.drawText( t, x+2, y+2, text_paint );
      text_paint.setColor( 0xffffffff );
      canv.drawText( t, x, y, text_paint );
   }

   int fontHeight()
   {
      // The text size in pixels stands in for line height.
      return (int)text_paint.getTextSize();
   }
   
   public AdColonyVideoDialog(int type, AdColonyVideo video)
   {
      dialog_type = type;
      this.video = video;
      
      if ( isReady() )
         current = this;
   }

   void onDraw(Canvas canv)
   {
      if ( video.video_view == null )
         return;
            
      calculatePosition();
      // The backdrop fades in at 255 alpha per 1000 ms and stops at 128, reached after about 502
      // ms.
      int alpha = (int)(System.currentTimeMillis() - start_ms);
      alpha = alpha * 255 / 1000;
      if ( alpha > 128 ) alpha = 128;

      canv.drawARGB( alpha, 0, 0, 0 );

      img_bg.draw( canv, left_x, top_y );
      
      int line_height = fontHeight() * 3/2;
      
      if ( dialog_type == cancel_v4vc )
      {
         drawEmbossedText( "Completion is required to receive", center_x, center_y - line_height*2, canv );
         drawEmbossedText( "your reward.", center_x, center_y - line_height, canv );
         drawEmbossedText( "Are you sure you want to skip?", center_x, center_y, canv );
         skip_dialog = true;
         img_confirm.draw( canv, button_x1, button_y );
         img_cancel.draw( canv, button_x2, button_y );
         drawButtonText( "Yes", button_x1, button_y, canv );
         drawButtonText( "No", button_x2, button_y, canv );
      }
      
   }

   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if ( video.video_view == null )
         return false;

      // Back dismisses the dialog, resumes playback and consumes the key.
      if ( keyCode ==  KeyEvent.KEYCODE_BACK )
      {
         current = null;
         video.video_view.start();
         skip_dialog = false;
         return true;
      }

      return false;
   }

   public boolean onTouchEvent(MotionEvent event)
   {
      if ( video.video_view == null )
         return false;

      if ( event.getAction() == MotionEvent.ACTION_DOWN )
      {
         int x = (int)event.getX(),
             y = (int)event.getY();

         if ( dialog_type == cancel_v4vc )
         {
            // Yes undoes the play count added in show, marks the video inactive, closes the player
            // and reports an unfinished view, so no reward is given.
            if ( buttonContains(x,y,button_x1,button_y) )
            {
               current = null;
               video.video_ad.zone_info.setCurPlays( video.video_ad.zone_info.getCurPlays() - 1 );
               video.active = false;
               video.finish();
               video.video_ad.onFinished( false );
               skip_dialog = false;
               return true;
            }
            // No dismisses the dialog and resumes playback; touches outside both buttons are not
            // consumed.
            if ( buttonContains(x,y,button_x2,button_y) )
            {
               current = null;
               video.video_view.start();
               skip_dialog = false;
               return true;
            }
         }
      }

      return false;
   }

   int textWidthOf(String t)
   {
      // Sums the per-character widths to get the pixel width of the string, truncated to an int.
      text_paint.getTextWidths(t,widths);
      float w = 0.0f;
      int length = t.length();
      for ( int i = 0; i < length; ++i )
         w += widths[i];
      return (int)w;
   }
}
