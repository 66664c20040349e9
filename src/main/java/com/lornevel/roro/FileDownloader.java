package com.lornevel.roro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on its worker thread and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. The bytes go to a ".part" file first, so a
 * failed or stopped download leaves no partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.lornevel.roro.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lornevel.roro.extra.";
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        try {
            if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                send(result("DOWNLOADING", request));
                if (!fetch(request, part)) {
                    part.delete();
                    send(result("CANCELLED", request));
                    return;
                }
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            }
            Intent downloaded = result("DOWNLOADED", request);
            downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            part.delete();
            Intent error = result("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        }
    }

    /** Writes the answer to part; false when the service was stopped before the end. */
    private boolean fetch(Intent request, File part) throws IOException {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            long totalBytes = connection.getContentLength();
            long soFarBytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (stopped) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    soFarBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", soFarBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
