// Stand-in for the banner-ad SDK's downloader (com.google.ads.internals.GetAndSave): fetches a URL
// into a file.
package com.google.ads.internals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetAndSave {
    private final String url;
    private final String path;

    public GetAndSave(String url, String path) {
        this.url = url;
        this.path = path;
    }

    /** Downloads into the file and returns it, or null when the download failed. */
    public File save() {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(get(url));
            return file;
        } catch (IOException e) {
            MyLog.i("GetAndSave", "failed " + url + ": " + e);
            file.delete();
            return null;
        }
    }

    /** The body of a GET; a status of 400 or more is an IOException. */
    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
