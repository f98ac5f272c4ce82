/*
 * Tests ChooseFileModule on a Robolectric page. A fake MediaStore provider and two registered
 * document-provider authorities let picked uris be resolved to file paths. The tests cover the
 * picker request, the mapping of file, document and MediaStore uris to paths, and the error
 * answers for a module with no activity, a denied or interrupted permission prompt, and a
 * cancelled pick.
 */
package com.elrorex.uniplugin_choosefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.elrorex.Page;
import com.taobao.weex.WXSDKInstance;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileModuleTest {
    private Activity activity;
    private ChooseFileModule module;

    /** MediaStore-like rows: _id 7 is /storage/music/song.mp3. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Takes the id from the selection arguments when given, otherwise from the uri's last
            // segment, so both query forms find the row.
            String id = args != null ? args[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Only id 7 has a row; any other id gets an empty cursor.
            if ("7".equals(id)) {
                cursor.addRow(new Object[]{"/storage/music/song.mp3"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new Page(activity).attach(new ChooseFileModule());
        // The fake provider answers for the whole MediaStore authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Registers both authorities as document providers with the package manager, so the
        // platform treats uris under them as document uris.
        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.media.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            info.providerInfo.packageName = "com.android.providers";
            info.providerInfo.name = authority;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
    }

    /**
     * Grants READ_MEDIA_AUDIO, so chooseAudioFile starts the picker without a prompt.
     */
    private void grantReadAudio() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** Picks uri in the host's picker and returns the plugin's answer, or null if none. */
    private JSONObject pick(Uri uri) {
        Page.Answers answers = new Page.Answers();
        module.chooseAudioFile(answers);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result reuses the picker's own request code.
        module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        return (JSONObject) answers.last();
    }

    @Test
    public void chooseAudioFileStartsThePickerAndAnswersThePickedPath() {
        // Granted first, so the picker is started at once.
        grantReadAudio();
        Page.Answers answers = new Page.Answers();
        module.chooseAudioFile(answers);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker uses request code 10001.
        assertEquals(10001, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("audio/*", started.intent.getType());
        // The extra MIME types narrow the choice to MP3 and MP4 audio.
        assertArrayEquals(new String[]{"audio/mpeg", "audio/mp4"}, started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // A file uri comes back as its plain path.
        module.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/Music/a.mp3"))));
        JSONObject answer = (JSONObject) answers.last();
        // Success is answered with an empty error string, not with a missing key.
        assertEquals("", answer.get("error"));
        assertEquals("/sdcard/Music/a.mp3", answer.get("uri"));
    }

    @Test
    public void pickedUrisMapToPaths() {
        grantReadAudio();
        String external = "com.android.externalstorage.documents";
        String media = "com.android.providers.media.documents";
        // A primary-volume document id maps under the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3",
                pick(DocumentsContract.buildDocumentUri(external, "primary:Music/a.mp3")).get("uri"));
        // Any volume other than primary is answered with the uri string unchanged.
        Uri otherVolume = DocumentsContract.buildDocumentUri(external, "1A2B-3C4D:Music/a.mp3");
        assertEquals(otherVolume.toString(), pick(otherVolume).get("uri"));
        // A media document id of audio:7 is looked up in the fake provider as row 7.
        assertEquals("/storage/music/song.mp3", pick(DocumentsContract.buildDocumentUri(media, "audio:7")).get("uri"));
        // A MediaStore content uri ending in 7 resolves to the same path.
        assertEquals("/storage/music/song.mp3",
                pick(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7")).get("uri"));

        // An id with no colon fails, and the error carries a detail after the GET_PATH_FAILED:
        // prefix.
        String error = (String) pick(DocumentsContract.buildDocumentUri(media, "audio7")).get("error");
        assertTrue(error, error.startsWith("GET_PATH_FAILED:") && error.length() > "GET_PATH_FAILED:".length());
    }

    @Test
    public void errorsAndUnansweredResults() {
        Page.Answers answers = new Page.Answers();
        // An instance built on the application, not an activity, is answered with EXCEPTION.
        ChooseFileModule noActivity = new ChooseFileModule();
        noActivity.mUniSDKInstance = new WXSDKInstance(activity.getApplication());
        noActivity.chooseAudioFile(answers);
        // This answer comes back at once, with no prompt.
        assertEquals("EXCEPTION", ((JSONObject) answers.last()).get("error"));

        // Without READ_MEDIA_AUDIO, the call prompts for it alone.
        module.chooseAudioFile(answers);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);
        // A denial is answered with NOT_GRANTED.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("NOT_GRANTED", ((JSONObject) answers.last()).get("error"));
        module.chooseAudioFile(answers);
        // Empty results, as from an interrupted prompt, are also answered with NOT_GRANTED.
        module.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // values.get(2) is the third answer, the one for the interrupted prompt.
        assertEquals("an interrupted prompt", "NOT_GRANTED", ((JSONObject) answers.values.get(2)).get("error"));

        grantReadAudio();
        module.chooseAudioFile(answers);
        // Counts the answers given so far, before the cancel.
        int before = answers.values.size();
        // A cancelled pick with null data gives no answer at all.
        module.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(before, answers.values.size());
        // The earlier answers stay unchanged and in order.
        assertEquals(List.of("EXCEPTION", "NOT_GRANTED"),
                List.of(((JSONObject) answers.values.get(0)).get("error"), ((JSONObject) answers.values.get(1)).get("error")));
    }
}
