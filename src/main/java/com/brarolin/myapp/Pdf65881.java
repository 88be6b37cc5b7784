/*
 * Shows a bundled PDF by copying the asset named in a string resource to internal storage and
 * opening the copy through a content URI. runIntent sequences the work: subfolder creation, the
 * asset copy in createProviderFile, FileProvider URI creation, then a package-manager probe for
 * PDF viewers. A found viewer is launched by openUsingGenericViewer with a read grant. With none
 * found, or when that launch fails, openUsingAdobe tries one fixed reader package and, failing
 * that, offers a store page through a dialog. Each call starts from scratch with no shared state.
 */
package com.brarolin.myapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf65881 {
    /**
     * Swallows and prints close failures so callers' finally blocks complete; a null argument does
     * nothing.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the subfolder now exists, creating it with mkdirs if needed. runIntent
     * proceeds only on true.
     */
    private boolean createActivityFolder(Context appContext) {
        String folderName = appContext.getFilesDir() + File.separator + "Pdf65881";
        File folder = new File(folderName);
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Copies the named asset into providerFile. It yields false only when an IOException
     * interrupts opening, reading or writing, and a partial file may remain.
     */
    private boolean createProviderFile(Context appContext, String pathAssetFile, File providerFile) {
        boolean result = true;

        // Deletes the previous copy first; the outcome of delete is ignored.
        if (providerFile.exists()) { providerFile.delete(); }

        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = appContext.getAssets().open(pathAssetFile);
            myOutput = new FileOutputStream(providerFile);

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read gives -1 once the asset is exhausted. Writing length bytes each time keeps the
            // tail exact: 2048 bytes take two full passes, 2049 take a third pass of 1 byte.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Executed in every case; null streams from a failed open are skipped by close.
            close(myInput);
            close(myOutput);
        }

        return result;
    }

    /**
     * PDF VIEW intent with the default category and no permission flag, used by the reader probe
     * and the fixed-package launch.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The read grant lets the receiving app read the content URI. Because setFlags replaces the
     * flag set, this is the only flag on the intent.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri,"application/pdf");
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Asks the package manager for activities matching the base intent. MATCH_DEFAULT_ONLY keeps
     * those with the default category, and false results for a null context or an empty list.
     */
    boolean isPDFReaderInstalled(Context activityContext, Uri uri) {
        boolean result = false;

        if (activityContext != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = activityContext.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = (activities != null && !activities.isEmpty());
        }

        return result;
    }

    void openUsingAdobe(final Context activityContext, Uri uri) {

        if (activityContext != null || uri != null) {
            final Intent intent = getBasePDFIntent(uri);
            // Pinning the package stops the system from choosing another viewer. An uninstalled
            // package makes startActivity throw ActivityNotFoundException.
            intent.setPackage("com.adobe.reader");
            try {
                activityContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(activityContext);
                    dialog.setTitle("Adobe Reader")
                            .setMessage(R.string.pdf_reader_required)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    // AppStore checks are tried in order and the first that holds
                                    // wins, otherwise the default store is used. Every branch
                                    // gives an app-scheme link and a web fallback.
                                    if (AppStore.isAmazon()) AppStore
                                            .openStoreLink(activityContext, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    else if (AppStore.isSamsung()) {
                                        String url = AppStore.samsungAppUri("com.adobe.reader");
                                        AppStore.openStoreLink(activityContext, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else AppStore.openStoreLink(activityContext, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.create().show();

                } catch (ActivityNotFoundException f) {
                    Toast.makeText(activityContext, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            // Records the URI once the launch or the dialog step is done, on either path.
            AnalyticsTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    void openUsingGenericViewer(Context activityContext, Uri uri) {

        if (activityContext != null || uri != null) {
            Intent targetIntent = getDataAndTypePDFIntent(uri);
            try {
                activityContext.startActivity(targetIntent);
            } catch (ActivityNotFoundException e) {
                // When the granted intent finds no activity, the fixed-package attempt and its
                // store dialog take over.
                openUsingAdobe(activityContext, uri);
            }
        }
    }

    /**
     * Runs the steps in sequence, and any failing step stops the call without telling the user.
     */
    public void runIntent(Context appContext){
      String fileName = appContext
                          .getApplicationContext()
                          .getResources()
                          .getString(R.string.Pdf65881_pdf);

        // Nothing to open when the resource string is empty.
        if (!fileName.isEmpty()) {
            if (createActivityFolder(appContext)) {
                // The copy lands directly in the files directory under the asset name, next to the
                // subfolder rather than inside it.
                File providerPdfFile = new File(appContext.getFilesDir(), fileName);
                if (createProviderFile(appContext, fileName, providerPdfFile)) {
                    // getUriForFile throws IllegalArgumentException unless a provider with this
                    // authority is registered with a path covering the file.
                    Uri contentUri = FileProvider.getUriForFile(appContext, "com.brarolin.myapp", providerPdfFile);
                    // Selects only the first attempt; the generic path can still fall back to
                    // openUsingAdobe.
                    if (isPDFReaderInstalled(appContext, contentUri)) {
                        openUsingGenericViewer(appContext, contentUri);
                    } else {
                        openUsingAdobe(appContext, contentUri);
                    }
                }
            }
        }
    }
}
