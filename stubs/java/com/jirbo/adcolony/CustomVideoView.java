// Stand-in for the AdColony SDK's video view (the SDK is not served by any registry): a surface with
// its own media player, which plays a file by path or through a descriptor that this process opened
// (a private file that the media server may not open by path). Calls made before the player is
// prepared are kept and done once it is.
package com.jirbo.adcolony;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener
{
   MediaPlayer player = new MediaPlayer();
   MediaPlayer.OnErrorListener error_listener;
   boolean prepared, start_when_prepared, released;
   int seek_when_prepared;

   CustomVideoView( Context context )
   {
      super( context );
      getHolder().addCallback( this );
      player.setOnPreparedListener( this );
   }

   void setVideoPath( String path )
   {
      try
      {
         player.setDataSource( path );
         player.prepareAsync();
      }
      catch ( IOException | RuntimeException e )
      {
         failed();
      }
   }

   void setVideoPath( FileDescriptor fd )
   {
      try
      {
         player.setDataSource( fd );
         player.prepareAsync();
      }
      catch ( IOException | RuntimeException e )
      {
         failed();
      }
   }

   void failed()
   {
      if ( error_listener != null )
         error_listener.onError( player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
   }

   void setOnCompletionListener( MediaPlayer.OnCompletionListener listener )
   {
      player.setOnCompletionListener( listener );
   }

   void setOnErrorListener( MediaPlayer.OnErrorListener listener )
   {
      error_listener = listener;
      player.setOnErrorListener( listener );
   }

   @Override
   public void onPrepared( MediaPlayer mp )
   {
      prepared = true;
      if ( seek_when_prepared > 0 )
         player.seekTo( seek_when_prepared );
      if ( start_when_prepared )
         player.start();
   }

   void start()
   {
      if ( prepared )
         player.start();
      else
         start_when_prepared = true;
   }

   void pause()
   {
      start_when_prepared = false;
      if ( prepared && player.isPlaying() )
         player.pause();
   }

   void seekTo( int ms )
   {
      if ( prepared )
         player.seekTo( ms );
      else
         seek_when_prepared = ms;
   }

   int getCurrentPosition()
   {
      return prepared ? player.getCurrentPosition() : 0;
   }

   int getDuration()
   {
      return prepared ? player.getDuration() : -1;
   }

   void stopPlayback()
   {
      prepared = start_when_prepared = false;
      released = true;
      player.release();
   }

   @Override
   public void surfaceCreated( SurfaceHolder holder )
   {
      if ( !released )
         player.setDisplay( holder );
   }

   @Override
   public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
   {
   }

   @Override
   public void surfaceDestroyed( SurfaceHolder holder )
   {
   }
}
