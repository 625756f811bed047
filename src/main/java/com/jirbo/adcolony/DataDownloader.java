/*
 * Fetches a URL over HTTP with up to three attempts, keeping the body either in memory or in a
 * file on disk. With no filepath, the body is read fully into data; in tracking mode only a
 * response code is needed and the body is skipped. With a filepath, the download is skipped when
 * the existing file matches the server's Last-Modified value. Otherwise the body streams into a
 * temp file while a SHA-1 digest is computed, is checked against sha1_hash when one is given, and
 * is then renamed onto the target. Callers read the outcome from the public fields success, data
 * and timestamp after run returns.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DataDownloader implements Runnable 
{  
    /**
     * timestamp is the Last-Modified value last seen for filepath, with 0 meaning none is known; a
     * null sha1_hash turns off the hash check.
     */
    public DataDownloader(String url, String filepath, long timestamp, String sha1_hash)
    {
        this.url = url;
        this.filepath = filepath;
        this.timestamp = timestamp;
        this.sha1_hash = sha1_hash;
    }
    
    /**
     * Runs on the calling thread and returns null if every attempt fails, because data is only
     * assigned on success.
     */
    public static byte[] download(String url)
    {
        DataDownloader downloader = new DataDownloader(url,null,0,null);
        downloader.run();
        return downloader.data;
    }

    /**
     * With only_track true, any positive response code gives an empty array, the body is never
     * read and redirects are not followed.
     */
    public static byte[] download(String url, boolean only_track)
    {
        DataDownloader downloader = new DataDownloader(url,null,0,null);
        downloader.tracking_only = only_track;
        downloader.run();
        return downloader.data;
    }

    public void run()
    {
        int max_tries = 3;
        
        // The label lets success and unrecoverable errors leave from inside the nested try blocks,
        // while falling through or using continue moves on to the next attempt.
        after_final_attempt:
        for (int attempt_number = 1; attempt_number <= max_tries; ++attempt_number)
        {
            HttpURLConnection http = null;
            
            try
            {
                long t = System.currentTimeMillis();
                
                http = (HttpURLConnection)new URL(url).openConnection();
                
                http.setReadTimeout(30000);
                
                // Redirects are not followed, so the first response, including a redirect status,
                // counts as a tracking hit.
                if (tracking_only)
                    http.setInstanceFollowRedirects(false);
                
                if (filepath == null)
                {
                    // getResponseCode sends the request and waits for the status line.
                    if (tracking_only && http.getResponseCode() > 0)
                    {
                        data = new byte[0];
                        success = true;
                        break after_final_attempt;
                    }
                    
                    InputStream in = http.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte buffer[] = new byte[1024];
                    int read = in.read(buffer,0,1024);
                    while (read != -1)
                    {
                        out.write(buffer,0,read);
                        read = in.read(buffer,0,1024);
                    }
                    out.close();
                    data = out.toByteArray();
                    in.close();
                    
                    t = System.currentTimeMillis() - t;
                    // t/100/10.0 gives seconds to one decimal: 2345 ms becomes 23 by long
                    // division, then 2.3.
                    AdColony.logInfo("Downloaded " + url + " in " + t/100/10.0 + "s");
                    success = true;
                    break after_final_attempt;
                }
                else
                {
                    File f = new File(filepath);
                    long last_modified = http.getLastModified();
                    boolean file_exists = f.exists();
                    
                    // The download is skipped when the file exists and either the stored timestamp
                    // equals the server's Last-Modified value or the server sends none (0). A
                    // stored timestamp of 0 with Last-Modified 1000 still downloads.
                    if (file_exists && ((timestamp != 0 && timestamp == last_modified) || last_modified == 0))
                    {
                        success = true;
                        break after_final_attempt;
                    }
                    
                    // The new value goes back into the field so the caller can keep it for the
                    // next comparison.
                    timestamp = http.getLastModified();
                    
                    MessageDigest digest = null;
                    
                    try
                    {
                        digest = MessageDigest.getInstance("SHA1");
                    }
                    catch (Exception e)
                    {
                        AdColony.logError(e.toString());
                        // Without a digest there is no retry and success stays false.
                        break after_final_attempt;
                    }
                    
                    // The current time in the name keeps a partial download apart from the real
                    // file and from earlier temp files.
                    String temppath = filepath + "-" + System.currentTimeMillis() + ".tmp";
                    OutputStream out = new FileOutputStream(temppath);
                    
                    InputStream in = http.getInputStream();
                    
                    // This is -1 when the server sends no length, and then reading runs until the
                    // end of the stream.
                    int remaining_bytes = http.getContentLength();
                    
                    byte buffer[] = new byte[1024];
                    
                    int read = in.read(buffer,0,1024);
                    while (read != -1)
                    {
                        // Writes are capped at the declared length. For 2500 bytes, reads of 1024,
                        // 1024 and 452 bring the count to 0, and the loop stops without waiting
                        // for the end of the stream.
                        if (remaining_bytes > 0)
                        {
                            if (read > remaining_bytes)
                                read = remaining_bytes;
                            remaining_bytes -= read;
                        }

                        out.write(buffer,0,read);
                        digest.update(buffer,0,read);

                        read = in.read(buffer,0,1024); 

                        if (remaining_bytes == 0)
                            break;
                    }
                    
                    in.close();
                    out.flush();
                    out.close();
                    
                    t = System.currentTimeMillis() - t;
                    AdColony.logInfo("Downloaded " + url + " to " + temppath + " in " + t/100/10.0 + "s");
                    
                    File temp_file = new File(temppath);
                    
                    if (sha1_hash != null)
                    {
                        // Each byte becomes two lowercase hex digits, high nibble first, so 0x3F
                        // gives "3f". The comparison is case-sensitive, so sha1_hash must also be
                        // lowercase.
                        byte bytes[] = digest.digest();
                        StringBuilder hex = new StringBuilder(bytes.length*2);
                        
                        for (int i = 0; i < bytes.length; ++i)
                        {
                            int b1 = (bytes[i] >> 4) & 0xF;
                            int b2 = bytes[i] & 0xF;

                            if (b1 < 10)
                                hex.append((char)('0'+ b1));
                            else
                                hex.append((char)('a' + (b1-10)));

                            if (b2 < 10)
                                hex.append((char)('0'+ b2));
                            else
                                hex.append((char)('a' + (b2-10)));
                        }
                        
                        String finger_print = hex.toString();
                        
                        if (!finger_print.equals(sha1_hash))
                        {
                            AdColony.logError("Incorrect hash.");
                            AdColony.logError("  Expected: " + sha1_hash);
                            AdColony.logError("  Current:  " + finger_print);
                            temp_file.delete();
                            // A mismatch deletes the temp file and counts as a failed attempt, so
                            // the download is retried.
                            continue;
                        }
                    }
                    
                    File real_file = new File(filepath);

                    if (temp_file.renameTo(real_file))
                    {
                        AdColony.logDebug("Renamed to " + filepath);
                        success = true;
                        break after_final_attempt;
                    }
                    else
                    {
                        // A failed rename ends without a retry and leaves success false.
                        temp_file.delete();
                        AdColony.logError("Error renaming " + temppath + ".");
                        break after_final_attempt;
                    }
                }
            }
            catch(IOException e)
            {
                // In tracking mode, an IOException after the connection's URL no longer contains
                // the requested URL still counts as a hit.
                if (tracking_only)
                    if (http != null && !http.getURL().toString().contains(url))
                    {
                        data = new byte[0];
                        success = true;
                        break after_final_attempt;
                    }
                
                AdColony.logError("Download of " + url + " failed:\n" + e.toString());
            }
            catch (Exception e)
            {
                // Other exceptions are printed to standard output and the loop moves on to the
                // next attempt.
                System.out.println("[ADC] other error: " + e.toString());
            }
            
            if (attempt_number == max_tries)
                break;
            else
                AdColony.logInfo("Trying again (" + (attempt_number + 1) + "/" + max_tries + ")");
        }
    }

    /**
     * Set to true only on the paths that break out with a usable result.
     */
    public boolean success;
    public String url, filepath;
    public long timestamp;
    public byte data[];
    public String sha1_hash;
    public boolean tracking_only;
}
