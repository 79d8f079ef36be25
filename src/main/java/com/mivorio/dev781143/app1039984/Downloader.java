package com.mivorio.dev781143.app1039984;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URL to a file over HTTP on the calling thread. The body goes to a ".part" file
 * beside the destination, which is renamed to it only when complete, so an error or a cancel
 * leaves no partial file under the destination's name.
 */
final class Downloader {

    /**
     * Receives the download's progress. setTotalBytes is called before the first read, then
     * publishProgress after each read of getBufferSize() bytes, with the bytes written so far.
     */
    interface DownloadCallback {
        /**
         * Returns true to cancel: the download stops and its partial file is deleted.
         */
        boolean publishProgress(long bytes);

        /**
         * The response's content length, or 0 when the server does not give one.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private Downloader() {
    }

    /**
     * Throws an IOException when the request fails or the response's content type (without its
     * parameters) is one of unacceptableMimeTypes. A cancel returns normally with no file written.
     */
    static void download(String url, File dest, String acceptMimeType, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(dest.getPath() + ".part");
        try {
            if (acceptMimeType != null) {
                connection.setRequestProperty("Accept", acceptMimeType);
            }
            InputStream in = connection.getInputStream();
            try {
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null) {
                    String mimeType = contentType.split(";")[0].trim();
                    for (String unacceptable : unacceptableMimeTypes) {
                        if (mimeType.equalsIgnoreCase(unacceptable)) {
                            throw new IOException("Unacceptable content type " + mimeType + " from " + url);
                        }
                    }
                }

                callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytes = 0;
                OutputStream out = new FileOutputStream(part);
                try {
                    int count;
                    while ((count = fill(in, buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (callback.publishProgress(bytes)) {
                            return;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to rename " + part + " to " + dest);
            }
        } finally {
            connection.disconnect();
            part.delete();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the bytes read, 0 at the end.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += count;
        }
        return total;
    }
}
