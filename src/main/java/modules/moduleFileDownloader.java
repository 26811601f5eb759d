package modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on a new thread. Every listener is called on that thread, not on the
 * UI thread.
 */
public class moduleFileDownloader {

    private HttpURLConnection connection;
    // A disconnect from another thread may let a read go on, or end it as if the file were whole,
    // so the download loop checks this flag too.
    private volatile boolean cancelled;

    public interface OnProgressDownloadListener {
        void onProgressDownload(int progress, int downloadedBytes, int totalBytes);
    }
    public interface onDownloadCompeleteListener {
        void onDownloadCompelete();
    }
    public interface onDownlaodFaildListener {
        void onDownlaodFaild();
    }


    /**
     * Any existing file at filepath is deleted first. Any exception reaches the failed listener
     * and can leave a partly written file behind.
     */
    public void download(final String downloadPath, final String filepath, final OnProgressDownloadListener progressListener,
                         final onDownloadCompeleteListener completeListener, final onDownlaodFaildListener failedListener) {
        cancelled = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(downloadPath);
                    // The connection is kept in a field so cancelDownload can reach it. A second
                    // download started on the same instance replaces it.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileSize = connection.getContentLength();

                    File file = new File(filepath);
                    if (file.exists()) {
                        file.delete();
                    }
                    outputStream = new FileOutputStream(filepath);

                    inputStream = connection.getInputStream();

                    byte[] buffer = new byte[8192];
                    int len;
                    int downloadedSize = 0;

                    // read returns -1 at end of stream, which ends the loop, as does a cancel.
                    while ((len = inputStream.read(buffer)) > 0 && !cancelled) {
                        outputStream.write(buffer, 0, len);
                        downloadedSize += len;

                        //****To Publish Progress****//

                        if (progressListener != null) {
                            // For example, 4096 of 16384 bytes gives 25. With a length of -1 the
                            // value is negative, and with a length of 0 it is Infinity.
                            progressListener.onProgressDownload((int) (100.0F * downloadedSize / fileSize), downloadedSize, fileSize);
                        }
                    }


                    // close the streams when complete //
                    try {
                        // Close errors are only logged, and completion is still reported.
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (cancelled) {
                        throw new IOException("download cancelled");
                    }
                    // Completion is reported before the connection is disconnected.
                    if (completeListener != null) {
                        completeListener.onDownloadCompelete();

                    }
                    connection.disconnect();


                } catch (Exception e) {
                    e.printStackTrace();
                    // The streams and the connection are released on this path too.
                    try {
                        if (outputStream != null) outputStream.close();
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (failedListener != null) {
                        failedListener.onDownlaodFaild();
                    }

                }

            }
        });

        thread.start();

    }

    /**
     * Disconnects only the connection of the most recent download on this instance.
     */
    public void cancelDownload() {
        cancelled = true;

        // the download thread may not have opened the connection yet
        if (connection != null) {
            connection.disconnect();
        }


    }


}
