/*
 * Robolectric tests of MainActivity's NZIStorage JavaScript bridge, which keeps one recovery file,
 * NZI_Live_Recovery.json, in a folder the user picks. Before each test, a file-backed documents
 * provider is registered over a temporary folder. A test then launches the activity and, where
 * needed, answers the folder picker with that folder's tree URI. The tests call the bridge object
 * on the WebView directly, so single writes and begin/append/end streamed writes land as real
 * files that fileText reads back.
 */
package com.zalrevan.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentsContentResolver.class, RecordingPrintManager.class})
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Uri tree;

    @Before public void host() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(p);
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The tree's document id is the root folder's absolute path, which fits the provider's
        // rule that ids are file paths, so children resolve to files inside the temporary folder.
        tree = DocumentsContract.buildTreeDocumentUri(info.authority, folder.getRoot().getPath());
    }

    private static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static MainActivity.NZIBridge storage(MainActivity a) {
        // Takes the object registered under the JavaScript name NZIStorage on the bridge's
        // WebView; the cast fails if another type is registered there.
        return (MainActivity.NZIBridge) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("NZIStorage");
    }

    /** Launches MainActivity and chooses the folder in the picker that the page opens. */
    private MainActivity launchAndChoose() {
        MainActivity a = launch();
        // The page's call must start the ACTION_OPEN_DOCUMENT_TREE picker with request code 7421,
        // because only a result carrying that code selects the folder.
        assertTrue(storage(a).chooseRecoveryFolder());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        assertEquals(7421, r.requestCode);
        // Delivers the tree URI as a successful picker result, which is the step that stores the
        // folder.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(tree));
        return a;
    }

    private String fileText() throws Exception {
        // Requiring exactly one file in the folder also proves that no extra file from a streamed
        // or aborted write is left behind.
        assertArrayEquals(new String[]{"NZI_Live_Recovery.json"}, folder.getRoot().list());
        return Files.readString(new File(folder.getRoot(), "NZI_Live_Recovery.json").toPath());
    }

    @Test public void launchWithoutFolderPutsStorageOnTheBridgeWebView() {
        MainActivity.NZIBridge s = storage(launch());
        // Without a folder, a read gives an empty string rather than null, and every write call
        // reports false.
        assertEquals("", s.readRecoveryFile());
        assertFalse(s.beginRecoveryWrite());
        assertFalse(s.writeRecoveryFile("{}"));
        assertFalse(s.appendRecoveryChunk("{}"));
        assertFalse(s.endRecoveryWrite());
    }

    @Test public void choosingAFolderKeepsItAndTellsThePage() {
        MainActivity a = launchAndChoose();
        assertEquals(tree, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), a.getSharedPreferences("nzi", Context.MODE_PRIVATE).getString("tree", null));
        // The notification script only shows up after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("try{nziRcNotify();}catch(e){}", shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void writeReplacesTheFile() throws Exception {
        MainActivity.NZIBridge s = storage(launchAndChoose());
        // Files.readString decodes UTF-8, so the round trip of ä and € checks that the bridge
        // writes UTF-8.
        assertTrue(s.writeRecoveryFile("{\"a\":\"Käse €\"}"));
        assertEquals("{\"a\":\"Käse €\"}", fileText());
        // A second write must replace the content, not append to it.
        assertTrue(s.writeRecoveryFile("{\"b\":2}"));
        assertEquals("{\"b\":2}", fileText());
        assertEquals("{\"b\":2}", s.readRecoveryFile());
    }

    @Test public void streamedWriteJoinsTheChunks() throws Exception {
        MainActivity.NZIBridge s = storage(launchAndChoose());
        assertTrue(s.beginRecoveryWrite());
        // The chunks split the JSON mid-object, so only their joined text is valid; ü is two bytes
        // in UTF-8.
        assertTrue(s.appendRecoveryChunk("{\"a\":"));
        assertTrue(s.appendRecoveryChunk("\"ü\"}"));
        assertTrue(s.endRecoveryWrite());
        assertEquals("{\"a\":\"ü\"}", fileText());
    }

    @Test public void abortKeepsThePreviousFile() throws Exception {
        MainActivity.NZIBridge s = storage(launchAndChoose());
        assertTrue(s.writeRecoveryFile("old"));
        assertTrue(s.beginRecoveryWrite());
        assertTrue(s.appendRecoveryChunk("new"));
        s.abortRecoveryWrite();
        assertEquals("old", fileText());
        // After the abort, end has no open write to finish and returns false, and the earlier
        // content is unchanged.
        assertFalse(s.endRecoveryWrite());
    }

    @Test public void launchRestoresTheChosenFolder() {
        assertTrue(storage(launchAndChoose()).writeRecoveryFile("kept"));
        // The second activity has no picker step, so it can only read the file if the folder
        // chosen in the first launch is restored.
        assertEquals("kept", storage(launch()).readRecoveryFile());
    }

    @Test public void printPageSendsTheWebViewToPrintManager() {
        MainActivity a = launch();
        storage(a).printPage();
        shadowOf(Looper.getMainLooper()).idle();
        // Shadow.extract returns the RecordingPrintManager that shadows the print service; it
        // holds the job name that printPage passed to print once the looper has run.
        RecordingPrintManager p = Shadow.extract(a.getSystemService(Context.PRINT_SERVICE));
        assertEquals("NZI Document", p.jobName);
    }
}
