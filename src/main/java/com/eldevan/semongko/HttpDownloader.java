package com.eldevan.semongko;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into a local file.
 */
public final class HttpDownloader
{
    public interface ProgressListener
    {
        int getProgressInterval ();

        /**
         * Returning true stops the download.
         */
        boolean onProgress (long bytes);

        void setTotalBytes (long total);
    }

    /**
     * Sends a GET with the Accept header, when one is given. An HTTP error status, or a content
     * type listed as unacceptable, ends in an IOException whose message a user can read, and no
     * file is written. Otherwise the body is written to the file; the listener gets the content
     * length, and the bytes so far after each interval. When it answers true, or the transfer
     * fails, the partial file is removed, so it is never taken for a complete one.
     */
    public static void download (final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException
    {
        // openConnection does not connect; getResponseCode below sends the request.
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails, including a redirect that was not followed,
            // such as one from http to https.
            if ((status < 200) || (status >= 300))
                throw new IOException("Download failed: the server answered " + status + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null))
            {
                // Parameters after ';' are dropped and the type lowercased, so "Text/HTML;
                // charset=UTF-8" matches "text/html"; listed types must be lowercase.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Download failed: the server sent " + mimeType + " instead of the file");
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((!stopped) && ((count = in.read(buffer)) > 0))
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // The interval is read anew each time; e.g. interval 10000 with full 8192-byte
                    // reads reports at 16384, then 32768.
                    if (bytes - reported >= listener.getProgressInterval())
                    {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
            }
            catch (IOException ex)
            {
                toFile.delete();
                throw ex;
            }
            // Checked after the streams have closed, so the file is closed before it is deleted.
            if (stopped)
                toFile.delete();
        }
        finally
        {
            // Runs on every path, including the early IOException for a bad status or type.
            connection.disconnect();
        }
    }
}
