package com.brisalio.network;

import com.brisalio.autour.db.Datastore;

import java.io.File;

/**
 * Serves the downloaded content file of the given name, or 404 when it is unknown or not on disk yet.
 */
public class FileRequestServerDelegate implements TristanWebServer.Delegate {
    @Override
    public TristanHttpResponse fetch(String key) {
        File file = Datastore.getFile(key);
        return file != null && file.exists() ? new TristanHttpResponse(file, key) : new TristanHttpResponse();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
