package com.brisalio.network;

import android.content.Context;

import java.io.IOException;

/**
 * Serves the app's assets by their path, or 404 for a path that is not an asset.
 */
public class AssetRequestServerDelegate implements TristanWebServer.Delegate {
    private Context context;

    public AssetRequestServerDelegate(Context context) {
        this.context = context;
    }

    @Override
    public TristanHttpResponse fetch(String key) {
        try {
            return new TristanHttpResponse(context.getAssets().open(key), key);
        }
        catch(IOException e) {
            return new TristanHttpResponse();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
