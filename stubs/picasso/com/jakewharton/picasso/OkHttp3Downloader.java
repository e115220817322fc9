/*
 * Stand-in for com.jakewharton:picasso2-okhttp3-downloader, which no registry here serves: a
 * Picasso 2.5.2 Downloader that fetches each image over the OkHttpClient it is given. See
 * README.md.
 */
package com.jakewharton.picasso;

import android.net.Uri;

import com.squareup.picasso.Downloader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttp3Downloader implements Downloader {
    private final OkHttpClient client;

    public OkHttp3Downloader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        okhttp3.Response response = client.newCall(new Request.Builder().url(uri.toString()).build()).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful()) {
            body.close();
            throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
        }
        return new Response(body.byteStream(), response.cacheResponse() != null, body.contentLength());
    }

    @Override
    public void shutdown() {
    }
}
