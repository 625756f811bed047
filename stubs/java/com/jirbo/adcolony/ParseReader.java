// Stand-in for the AdColony SDK's JSON text reader (the SDK is not served by any registry): reads the
// text one character at a time for JSON. peek gives '\0' at the end; read and must_consume throw
// there, or on a mismatch.
package com.jirbo.adcolony;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class ParseReader
{
   String text;
   int position;

   ParseReader( String text )
   {
      this.text = text;
   }

   ParseReader( InputStream in ) throws IOException
   {
      this( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
   }

   char peek()
   {
      return position < text.length() ? text.charAt( position ) : '\0';
   }

   char read()
   {
      if ( position >= text.length() )
         throw new RuntimeException( "Unexpected end of JSON text." );
      return text.charAt( position++ );
   }

   boolean consume( char c )
   {
      if ( position >= text.length() || text.charAt( position ) != c )
         return false;
      position++;
      return true;
   }

   boolean consume( String s )
   {
      if ( !text.startsWith( s, position ) )
         return false;
      position += s.length();
      return true;
   }

   void must_consume( char c )
   {
      if ( !consume( c ) )
         throw new RuntimeException( "'" + c + "' expected at " + position + "." );
   }

   void must_consume( String s )
   {
      if ( !consume( s ) )
         throw new RuntimeException( "\"" + s + "\" expected at " + position + "." );
   }

   void consume_ws()
   {
      while ( consume( ' ' ) || consume( '\t' ) || consume( '\r' ) || consume( '\n' ) )
         ;
   }
}
