/*
 * Adapts HttpURLConnection to the downloader library's HttpClient so downloads send an HTTP Basic
 * Authorization header. The caller calls connect first, then reads the code, length and stream,
 * and finally calls close. clone gives each request a fresh instance carrying the same
 * credentials.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.util.Base64;

import com.downloader.httpclient.HttpClient;
import com.downloader.request.DownloadRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class eBEEOkHttpClient implements HttpClient {
    private URL url;
    private String authString;
    private String authorization;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public eBEEOkHttpClient(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public HttpClient clone() {
        return new eBEEOkHttpClient(authorization);
    }

    @Override
    public void connect(DownloadRequest downloadRequest) throws IOException {
        url = new URL(downloadRequest.getUrl());
        // The stored string is Base64-encoded as given; NO_WRAP keeps line breaks out of the
        // header value.
        authString = "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP);

        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", authString);
        connection.setRequestProperty("Connection", "close");
        connection.connect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseHeader(String s) {
        // Always null, so the downloader gets no header values from this client.
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        inputStream = connection.getInputStream();
        return inputStream;
    }

    @Override
    public void close() {
        try {
            connection.disconnect();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod("HEAD");
            connection.connect();
            connection.disconnect();
            connection = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getContentLength() {
        return connection.getContentLength();
    }
}
