/*
 * Sends one HTTP POST to port 80 over a raw socket and returns the response body as a string, or
 * "ERROR" when any exception is thrown. The URL is split into host and path by hand, and the
 * request is written as text. The response header is read one byte at a time up to the blank line,
 * and its Content-Length value decides how many body bytes to read.
 */
package com.jirbo.adcolony;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

class HTTPRequest
{
    static String post( String url, String data, String type )     
    {   
        try
        {
            String page = "/";

            // Only an http prefix is removed. "host/a/b" gives domain "host" and page "/a/b", and
            // a bare "host" keeps page "/".
            if (url.toLowerCase().startsWith("http://"))
                url = url.substring(7);
            String domain = url;
            int i = url.indexOf('/');
            if (i != -1)
            {
                page = url.substring(i);
                domain = url.substring(0,i);
            }

            // Open socket/streams
            
            Socket socket = new Socket ( domain, 80 );
            // A stalled read throws after 30 seconds, which ends in the "ERROR" return.
            socket.setSoTimeout(30000);
            PrintStream out = new PrintStream( socket.getOutputStream() );            
            InputStream in = socket.getInputStream(); 

            // Send POST request
            
            String ln = "\r\n", lnln = "\r\n\r\n";
            
            String send = "POST " + page + " HTTP/1.1" + ln;
            send += "Host: " + domain + ln;
            send += "Content-Type: " + type + ln;
            // The extra 4 counts the CRLFCRLF written after data, so the declared length matches
            // the bytes sent.
            send += "Content-Length: " + (data.getBytes().length + 4) + lnln;
            send += data + lnln;
            out.print( send );
            out.flush();

            // Grab response header
            
            StringBuilder response = new StringBuilder();
            // Reading stops once the last four characters form the blank line that ends the
            // header, and only that tail is searched on each step.
            int c = in.read();
            for ( ; c != -1; c = in.read())
            {
                response.append((char)c);                
                if (response.length() >= 4)
                    if (response.indexOf(lnln,response.length()-4) >= 0)
                        break;
            }
            String header = response.toString();

            int content_length = -1;
            int value_start = header.indexOf("Content-Length:");

            if (value_start >= 0)
            {
                value_start += "Content-Length:".length();
                int value_end = header.indexOf(ln,value_start);
                // Spaces are trimmed from both ends before parsing, and a non-numeric value
                // throws, which ends in "ERROR".
                String number_str = header.substring(value_start,value_end);
                
                // trim string
                while (number_str.charAt(0) == ' ')
                    number_str = number_str.substring(1);
                while (number_str.charAt(number_str.length()-1) == ' ')
                    number_str = number_str.substring(0,number_str.length()-1);
                
                content_length = Integer.parseInt(number_str);
            }
            else
            {
                AdColony.logError("Missing Content-Length in response header (" + url + ").");
            }
            
            // Grab actual response
            
            StringBuilder body = new StringBuilder();
            // A missing header leaves content_length at -1, which never counts down, so the body
            // is read until the server closes. Each byte is cast straight to char, so multi-byte
            // text is not decoded.
            while (content_length != 0)
            {
                int ch = in.read();
                if (ch == -1)
                    break;
                
                body.append((char)ch);
                
                if (content_length > 0)
                    --content_length;
            }

            // Close streams & return
            
            socket.close();
            return body.toString();
	}
        catch (Exception e)
        {
            AdColony.logError("HTTP POST failed:");
            AdColony.logError(e.toString());
        }
        
        // Returned for every exception caught above.
        return "ERROR";
    }
}
