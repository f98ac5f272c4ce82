/*
 * Lets JavaScript pick a file through the system picker and returns a path for it. chooseFile
 * first checks the read permission through checkReadAudioPermission, which either answers at once
 * or parks a callback that onRequestPermissionsResult invokes later. Once access is granted, it
 * stores requestStartActivityCallback and launches an ACTION_GET_CONTENT intent. onActivityResult
 * hands the chosen Uri to that callback. The callback turns the Uri into a filesystem path with
 * getPathFromUri and getDataColumn, falling back to the Uri text. Each of the two pending-callback
 * fields holds one request at a time and clears itself when used.
 */
package com.elrorex.uniplugin_choosefile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ChooseFileModule extends UniModule {


    /**
     * Set by chooseFile just before the picker launches; onActivityResult reads it, and the
     * callback sets it back to null on first use.
     */
    ActivityResultCallback requestStartActivityCallback;

    interface ActivityResultCallback {
        void onUriSelected(Uri uri);
    }

    /**
     * onActivityResult compares incoming results against this code to recognise the picker's
     * answer.
     */
    static final int REQ_CODE_CHOOSE_FILE = 10001;


    /**
     * get real file path from uri
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        // These stay null for plain content URIs, so getDataColumn then queries without a filter.
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs are dispatched by provider authority; all other URIs are handled by their
        // scheme.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document ID such as "primary:Music/a.mp3" splits into the volume "primary" and
                // the relative path "Music/a.mp3". That example resolves to the external storage
                // directory plus "/Music/a.mp3".
                String[] splitList = docId.split(":");
                String type = splitList[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + splitList[1];
                } else {
                    // Volumes other than the primary one yield null, and chooseFile then falls
                    // back to the Uri string.
                    return null;
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // On Android 10 and later, IDs that begin with "msf:" are looked up in
                // MediaStore.Downloads by the number after the colon.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && id.startsWith("msf:")) {
                    String textId = id.split(":")[1];
                    selectionArgs = new String[]{ textId };
                    return getDataColumn(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_id=?", selectionArgs);
                }
                // Any other ID is parsed as a long. A non-numeric ID throws NumberFormatException,
                // which chooseFile catches and reports as GET_PATH_FAILED.
                final Uri downloadUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                return getDataColumn(context, downloadUri, selection, selectionArgs);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                String[] splitList = docId.split(":");
                String type = splitList[0];
                // contentUri stays null for types other than image, video and audio.
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                // An ID such as "audio:42" queries the audio collection with _id=42.
                selectionArgs = new String[]{ splitList[1] };
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else {
            // Plain content URIs are queried directly for the DATA column, while file URIs already
            // carry their path.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getDataColumn(context, uri, selection, selectionArgs);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        // Reached by document URIs from any other authority.
        return null;
    }

    /**
     * get file path from content
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        // The DATA column holds a filesystem path. The method returns the first row's value, or
        // null when the cursor is null or empty, and the finally block closes the cursor even if
        // the query throws.
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = new String[]{ column };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException when the provider lacks the DATA column;
                // chooseFile's catch turns that into GET_PATH_FAILED.
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * These three checks match the authorities of the system's external storage, downloads and
     * media document providers.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @UniJSMethod(uiThread = false)
    public void chooseAudioFile(UniJSCallback callback) {
        // The second argument splits on ";" into the two picker MIME types "audio/mpeg" and
        // "audio/mp4".
        chooseFile("audio/*", "audio/mpeg;audio/mp4", callback);
    }

    static String TAG = "FilePicker";

    @UniJSMethod(uiThread = false)
    public void chooseFile(String fileType, String fileTypes, UniJSCallback callback) {
        // Every outcome of this call writes its "error" key into this one object, and the
        // JavaScript callback is invoked once per outcome.
        JSONObject data = new JSONObject();

        // Without an Activity, neither the permission request nor the picker can start, so
        // "EXCEPTION" is returned at once.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            data.put("error", "EXCEPTION");
            callback.invoke(data);
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();

        // This lambda runs synchronously when the permission is already held, otherwise later from
        // onRequestPermissionsResult.
        checkReadAudioPermission(activity, granted -> {
            if (!granted) {
                Log.d(TAG, "not granted");
                data.put("error", "NOT_GRANTED");
                callback.invoke(data);
                return;
            }

            Log.d(TAG, "granted: fileType=" + fileType );

            Intent intent = new Intent();
            intent.setType(fileType);
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // setType gives the broad filter, and EXTRA_MIME_TYPES narrows the choice to the
            // listed types.
            String[] mimetypes = fileTypes.split(";");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

            // This must be stored before startActivityForResult, because onActivityResult looks it
            // up when the picker returns.
            requestStartActivityCallback = audioUri -> {
                // Cleared first so that a later result cannot run this request's handler again.
                requestStartActivityCallback = null;
                Log.d(TAG, "audioUri: " + audioUri);

                String realPath = null;
                // Malformed document IDs and missing columns throw here; they are reported to
                // JavaScript rather than propagated.
                try {
                    realPath = getPathFromUri(activity, audioUri);
                } catch (Exception e) {
                    Log.e(TAG, "getPathFromUri", e);
                    data.put("error", "GET_PATH_FAILED:" + e.getMessage());
                    callback.invoke(data);
                    return;
                }

                // When no path can be resolved, the caller still receives the Uri in string form.
                if (realPath == null || realPath.isEmpty()) {
                    realPath = audioUri.toString();
                }

                Log.d(TAG, "realPath: " + realPath);
                data.put("error", "");
                data.put("uri", realPath);
                callback.invoke(data);
            };

            activity.startActivityForResult(intent, REQ_CODE_CHOOSE_FILE);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result carrying the picker's code reaches the stored callback; every
        // result is still passed on to the superclass.
        if (requestCode == REQ_CODE_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (requestStartActivityCallback != null) {
                requestStartActivityCallback.onUriSelected(uri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    interface PermissionResultCallback {
        void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    PermissionResultCallback requestPermissionsCallback;

    /**
     * onRequestPermissionsResult lambdas ignore any result whose code differs from this one.
     */
    static final int REQUEST_PERMISSION_CODE = 2001;

    private void checkReadAudioPermission(Activity activity, PermissionGrantCallback callback) {
        String permission;
        // Android 13 and later split storage access by media type, so audio needs READ_MEDIA_AUDIO
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            callback.onPermissionChecked(true);
        } else {
            requestPermissionsCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
                // A result with another code leaves the callback stored for a later matching
                // result.
                if (requestCode != REQUEST_PERMISSION_CODE) return;
                requestPermissionsCallback = null;

                // Exactly one permission was requested, so grantResults[0] is its result; an
                // interrupted request delivers empty results, which count as not granted.
                callback.onPermissionChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            };

            // The answer arrives asynchronously through onRequestPermissionsResult, which invokes
            // the lambda stored above.
            ActivityCompat.requestPermissions(activity, new String[]{ permission }, REQUEST_PERMISSION_CODE);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass is called first; the stored callback then filters by request code itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestPermissionsCallback != null) {
            requestPermissionsCallback.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }





}
