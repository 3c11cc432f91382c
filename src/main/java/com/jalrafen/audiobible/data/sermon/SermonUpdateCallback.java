/*
 * Receives the result of fetching a sermon package. On success it copies the downloaded file into
 * the sermon folder as <id>_sermon.xml, reloads that file into the SermonsManager and passes the
 * package info to the wrapped callback. On any failure it reports an error through the manager
 * instead, and start and progress events are ignored.
 */
package com.jalrafen.audiobible.data.sermon;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;

class SermonUpdateCallback implements ManagerHelper.CallbackUIWithProgressAndResult<SermonAppContentItem> {
    final SermonsManager sermonsManager;
    final ManagerHelper.CallbackUIWithResult callback;
    final String packageId;

    SermonUpdateCallback(final SermonsManager sermonsManager, final ManagerHelper.CallbackUIWithResult callback, final String packageId) {

        this.sermonsManager = sermonsManager;
        this.callback = callback;
        this.packageId = packageId;
    }

    @Override
    public void onStart(SermonAppContentItem item) {
    }

    @Override
    public void onProgress(SermonAppContentItem item, float amount) {
    }

    @Override
    public void onError(int nErrorCode, String sError) {
        sermonsManager.handleCallbackError(callback, nErrorCode, sError);
    }

    @Override
    public void onSuccess(SermonAppContentItem item) {
        String sError = "";
        File downloadFile = new File(item.getLocalFile());

        if (downloadFile.exists()) {
            String destinationFilename = FileUtils.combine(sermonsManager.getSermonFileFolderPath(), String.format("%s_sermon.xml", item.getId()));
            File destFile = new File(destinationFilename);
            // Any earlier copy of this package file is deleted before the copy is written.
            destFile.delete();

            try {
                FileUtils.copy(downloadFile.getAbsolutePath(), destFile.getAbsolutePath(), true);

                sermonsManager.loadFromFile(destFile.getAbsolutePath());

                sermonsManager.handleCallbackWithResult(callback, sermonsManager.getSermonPackageInfo(packageId));

                // The download is removed only after the copy, the reload and the callback all
                // succeed; if any of them throws, the file stays on disk.
                downloadFile.delete();
            } catch (Exception ex) {
                sError = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        } else {
            sError = "Downloaded file not found";
        }
        // An empty message means success; any message is sent to the callback with error code -2.
        if (sError.length() > 0) {
            sermonsManager.handleCallbackError(callback, -2, sError);
        }
    }
}
