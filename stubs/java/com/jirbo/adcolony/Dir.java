// Stand-in for the AdColony SDK's folder helper (the SDK is not served by any registry): deletes a
// folder with all it holds; a missing one is left alone.
package com.jirbo.adcolony;

import java.io.File;

class Dir
{
   static void delete( File file )
   {
      File[] entries = file.listFiles();
      if ( entries != null )
         for ( File entry : entries )
            delete( entry );
      file.delete();
   }
}
