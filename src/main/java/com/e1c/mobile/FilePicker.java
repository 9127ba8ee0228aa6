/*
 * Launches a system picker for files or for a directory tree and reports completion to native
 * code. show stores the native callback pointer and resets pickResult before launching, with
 * request code 7000 for files and 8000 for a tree. notifyResult sends one result and clears the
 * pointer, so further calls do nothing until the next show.
 */
package com.e1c.mobile;

import android.content.Intent;

public class FilePicker {

    public static int pickResult = 1;
    public static long nativeHandle = 0;

    public static void notifyResult(int error) {
        // Zero means no pending request; clearing the handle after the call lets the native
        // callback fire at most once per show.
        if(nativeHandle != 0) {
            NativeOnResult(nativeHandle, error);
            nativeHandle = 0;
        }
    }

    public static void show(long callbackPtr, final String mime, final boolean multiple, final int parameters) {
        App context = App.sActivity;

        nativeHandle = callbackPtr;
        pickResult = 1;

        Intent intent;
        switch(parameters) {
            // Unknown parameter values fail at once with error 1.
            default:
                notifyResult(1);
                break;
            case 0:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");

                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent.addCategory(Intent.CATEGORY_OPENABLE);

                if (!mime.isEmpty())
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mime.split(";"));

                // If no app can handle the intent, error 1 is reported instead of launching.
                if (intent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivityForResult(intent, 7000);
                else
                    notifyResult(1);
                break;
            case 1:
            case 2:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                if (intent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivityForResult(intent, 8000);
                else
                    notifyResult(1);
                break;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static native void NativeAddPickedFile(long callbackPtr, final String value);

    @SuppressWarnings("UnusedDeclaration")
    public static native void NativeSetPickedDirectory(long callbackPtr, final String value);

    public static native void NativeOnResult(long callbackPtr, final int value);
}
