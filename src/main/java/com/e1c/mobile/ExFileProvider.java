/*
 * Content provider that serves app files through content URIs of its own authority. toContentUri
 * maps absolute paths under the files, cache or exchange directory to files/, cache/ or docs/
 * paths and records each URI in the shared uriToFile map. delete, getType, openFile and query look
 * a URI up there first and otherwise defer to the FileProvider base. Foreign URIs can be wrapped
 * as external/<last segment>?o=<original>, which those methods unwrap and forward to the content
 * resolver. attachInfo refuses to start unless the provider is unexported and grants URI
 * permissions.
 */
package com.e1c.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExFileProvider extends androidx.core.content.FileProvider
{
    public static final String[] DEFAULT_PROJECTION = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public static String authority = null;
    /**
     * Keys are the exact content URIs toContentUri builds; access is synchronised because provider
     * calls can come from several threads.
     */
    public static final Map<Uri, File> uriToFile = Collections.synchronizedMap(new HashMap<>());

    public static Uri toContentUri(Context context, String filePath) {
        Uri uri = Uri.parse(filePath);

        String scheme = "";
        if(uri.isAbsolute()) {
            scheme = uri.getScheme();
            String loweredScheme = scheme.toLowerCase(Locale.ROOT);
            if(!scheme.equals(loweredScheme))
                uri = uri.buildUpon().scheme(loweredScheme).build();
        }

        boolean isFileUri = false;
        // A file: scheme or a bare path starting with '/' counts as local; anything else, such as
        // content: or http:, is returned with only its scheme lowered.
        if("file".compareToIgnoreCase(scheme) == 0)
            isFileUri = true;
        else if(filePath.startsWith("/"))
            isFileUri = true;

        if (isFileUri) {
            final String path = uri.getPath();
            final String authority = ExFileProvider.getAuthority();
            try {
                String rel = null;
                final String appDir = context.getFilesDir().getCanonicalPath();
                final String cacheDir = context.getCacheDir().getCanonicalPath();
                final String exchangeDir = Utils.getExchangeDirectory();
                final File file = new File(path);
                // Canonical paths resolve links and '..', so the prefix checks below compare real
                // locations.
                final String fileName = file.getCanonicalPath();
                if(fileName.startsWith(appDir)) {
                    rel = "files" + fileName.substring(appDir.length());
                } else if (fileName.startsWith(cacheDir)) {
                    rel = "cache" + fileName.substring(cacheDir.length());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The exchange directory is considered only on API 24 and later and only when
                    // Utils returns one.
                    if(exchangeDir != null && fileName.startsWith(exchangeDir))
                        rel = "docs" + fileName.substring(exchangeDir.length());
                }

                // A mapped URI is recorded so later provider calls resolve it straight back to
                // this File; a path outside the three roots uses the base FileProvider only if it
                // exists, and otherwise the file URI is returned unchanged.
                if (rel != null) {
                    uri = new Uri.Builder().scheme("content").authority(authority).path(rel).build();
                    uriToFile.put(uri, file);
                } else if (file.isFile() || file.isDirectory()) {
                    //fail-safe
                    uri = androidx.core.content.FileProvider.getUriForFile(context, authority, file);
                }
            } catch (IOException e) {
                // Canonical resolution failures surface as an unchecked exception, so callers need
                // no IOException handling.
                throw new IllegalArgumentException("Failed to resolve canonical path for " + path);
            }
        }
        return uri;
    }

    public static Uri wrapExternalUri(final Uri uri) {
        final String authority = ExFileProvider.getAuthority();

        String[] segments = uri.getPath().split("/");
        // Only the last path segment is kept as a readable name, e.g. .../docs/report.pdf gives
        // external/report.pdf, while the full original URI is carried in the o parameter.
        String seg = segments[segments.length - 1];

        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority)
                .appendPath("external").appendPath(seg)
                .appendQueryParameter("o", uri.toString());
        return builder.build();
    }

    /**
     * Built lazily from the package name plus ".fileprovider" and cached; App.sActivity must be
     * set before the first call.
     */
    public static String getAuthority() {
        if(authority == null)
            authority = App.sActivity.getApplicationContext().getPackageName() + ".fileprovider";
        return authority;
    }

    public static Uri unwrapExternalUri(final Uri uri) {
        // Null means the URI is not a wrapped external one, so callers treat it as one of this
        // provider's own files.
        if(!uri.getAuthority().equals(getAuthority()))
            return null;
        if(!uri.getPathSegments().get(0).equals("external"))
            return null;

        // return unwrapped uri
        return Uri.parse(uri.getQueryParameter("o"));
    }

    @Override
    public final int delete(final Uri external, final String selection, final String[] selectionArgs) {
        // Wrapped foreign URIs are never deleted here; 0 reports no rows removed.
        final Uri uri = unwrapExternalUri(external);
        if(uri != null)
            return 0;

        // Unknown URIs go to the FileProvider implementation; mapped ones delete the file and
        // report 1 or 0 rows.
        final File file = uriToFile.get(external);
        if (file == null) {
            // invoke default implementation
            return super.delete(external, selection, selectionArgs);
        }
        return file.delete() ? 1 : 0;
    }

    @Override
    public final String getType(final Uri external) {
        final Uri uri = unwrapExternalUri(external);
        if(uri != null)
            return getContext().getContentResolver().getType(uri);

        String extension = null;
        File file = uriToFile.get(external);
        if (file != null) {
            // The extension is the text after the last dot of the name, e.g. archive.tar.gz gives
            // gz.
            int pos = file.getName().lastIndexOf(".");
            if (pos >= 0)
                extension = file.getName().substring(pos + 1);
        }
        else {
            String path = external.getPath();
            int i = path.lastIndexOf('.');
            if (i >= 0)
                extension = path.substring(i + 1);
        }
        // No dot, or an extension MimeTypeMap does not know, yields the generic binary type.
        if (extension == null)
            return "application/octet-stream"; // = unknown-mime-type

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null)
            type = "application/octet-stream";
        return type;
    }

    @Override
    public final ParcelFileDescriptor openFile(final Uri external, final String mode) throws FileNotFoundException {
        final Uri uri = unwrapExternalUri(external);
        if(uri != null) {
            return getContext().getContentResolver().openFileDescriptor(uri, mode);
        }

        final File file = uriToFile.get(external);
        if (file == null)
            return super.openFile(external, mode);

        final int m;
        // Mode strings follow the ContentResolver convention; w truncates just like wt, and any
        // other string is rejected.
        if ("r".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            m = ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            m = ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        return ParcelFileDescriptor.open(file, m);
    }

    @Override
    public final Cursor query(final Uri external, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final Uri uri = unwrapExternalUri(external);
        if(uri != null) {
            return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        }

        File file = uriToFile.get(external);
        if (file == null) {
            // invoke default implementation
            return super.query(external, projection, selection, selectionArgs, sortOrder);
        }

        // A null projection means both default columns, display name and size.
        if (projection == null)
            projection = DEFAULT_PROJECTION;

        String[] missCols = new String[projection.length];
        Object[] missValues = new Object[projection.length];
        int numCols = 0;
        // Only display name and size are supported and other columns are dropped, e.g. [_data,
        // _size] yields a cursor with just _size.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                missCols[numCols] = OpenableColumns.DISPLAY_NAME;
                missValues[numCols++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                missCols[numCols] = OpenableColumns.SIZE;
                missValues[numCols++] = file.length();
            }
        }
        // Trims the arrays to the columns actually filled before building the single-row cursor.
        String[] cols = new String[numCols];
        System.arraycopy(missCols, 0, cols, 0, numCols);
        Object[] values = new Object[numCols];
        System.arraycopy(missValues, 0, values, 0, numCols);
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public final Uri insert(final Uri external, final ContentValues values) {
        return super.insert(external, values);
    }

    @Override
    public final boolean onCreate() {
        // Returns true without setup; the authority is resolved lazily by getAuthority.
        return true;
    }

    @Override
    public final int update(final Uri external, final ContentValues values, final String selection, final String[] selectionArgs) {
        return super.update(external, values, selection, selectionArgs);
    }

    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // These checks run after super.attachInfo and throw, stopping the provider from starting,
        // if the manifest entry is exported or lacks grantUriPermissions.
        if(info.exported)
            throw new SecurityException("Provider must not be exported");
        if(!info.grantUriPermissions)
            throw new SecurityException("Provider must grant uri permissions");
    }
}
