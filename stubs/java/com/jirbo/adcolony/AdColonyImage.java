// Stand-in for the AdColony SDK's skin image (the SDK is not served by any registry): a bitmap read
// from a downloaded file, drawn at a scale; width and height are the scaled size.
package com.jirbo.adcolony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

class AdColonyImage
{
   Bitmap bitmap;
   int width, height;

   AdColonyImage( String filepath )
   {
      bitmap = BitmapFactory.decodeFile( filepath );
      resize( 1.0 );
   }

   void resize( double scale )
   {
      if ( bitmap == null )
         return;
      width = (int)( bitmap.getWidth() * scale );
      height = (int)( bitmap.getHeight() * scale );
   }

   void draw( Canvas canvas, int x, int y )
   {
      if ( bitmap != null )
         canvas.drawBitmap( bitmap, null, new Rect( x, y, x + width, y + height ), null );
   }
}
