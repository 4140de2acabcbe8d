/*
 * Hosts the web app and gives page script a JavaScript object named NZIStorage for choosing a
 * folder through the system document-tree picker, saving a recovery JSON file into it, reading
 * that file back, and printing the page. The chosen tree URI is held in treeUri and in private
 * preferences, so onCreate restores it on later launches. A save streams into a temporary document
 * through the shared out field: beginRecoveryWrite opens it, appendRecoveryChunk adds text, and
 * endRecoveryWrite closes it, deletes the old file and renames the temporary one into place, while
 * abortRecoveryWrite discards it. Failures reach script as false or an empty string, never as
 * exceptions.
 */
package com.zalrevan.pos;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that links the picker launched in chooseRecoveryFolder to its result in
     * onActivityResult.
     */
    private static final int REQ_FOLDER = 7421;
    private static final String FILE = "NZI_Live_Recovery.json";
    private static final String TMP  = "NZI_Live_Recovery.json.tmp";
    /**
     * Stays null until a folder is chosen, and while it is null the begin and read methods return
     * their failure values.
     */
    private Uri treeUri = null;
    // streaming writer state
    private OutputStream out = null;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        String s = getSharedPreferences("nzi", MODE_PRIVATE).getString("tree", null);
        if (s != null) treeUri = Uri.parse(s);
        getBridge().getWebView().addJavascriptInterface(new NZIBridge(), "NZIStorage");
    }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // A cancelled picker or an empty result leaves the previous folder in use.
        if (req == REQ_FOLDER && res == RESULT_OK && d != null && d.getData() != null) {
            try {
                Uri t = d.getData();
                // Persisting the grant keeps the saved URI usable after the app restarts, because
                // ordinary URI grants end with the process.
                getContentResolver().takePersistableUriPermission(t, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                treeUri = t;
                getSharedPreferences("nzi", MODE_PRIVATE).edit().putString("tree", t.toString()).apply();
                // evaluateJavascript has to run on the WebView's thread, hence post, and the
                // script-side try keeps a missing nziRcNotify from raising an error.
                getBridge().getWebView().post(() ->
                    getBridge().getWebView().evaluateJavascript(
                        "try{nziRcNotify();}catch(e){}", null));
            } catch (Exception e) {}
        }
    }

    /**
     * Document URI of the chosen folder itself, used as the parent for createDocument.
     */
    private Uri parentDoc() {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }
    /**
     * Scans the folder's direct children and returns the first one whose display name matches, or
     * null if none matches or the query fails. Column indexes 0 and 1 follow the projection order.
     */
    private Uri findChild(String name) {
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Cursor c = null;
        try {
            c = getContentResolver().query(kids, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1)))
                    return DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0));
            }
        } catch (Exception e) {} finally { if (c != null) c.close(); }
        return null;
    }
    private void deleteIfExists(String name) {
        try {
            Uri u = findChild(name);
            if (u != null) DocumentsContract.deleteDocument(getContentResolver(), u);
        } catch (Exception e) {}
    }

    public class NZIBridge {
        @JavascriptInterface public boolean chooseRecoveryFolder() {
            // Calls on the JavaScript interface arrive off the UI thread, so the picker is
            // launched through runOnUiThread. Returning true only means the launch was queued.
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(i, REQ_FOLDER);
            });
            return true;
        }

        // ── STREAMING: open temp file for writing ──────────────────────
        @JavascriptInterface public synchronized boolean beginRecoveryWrite() {
            try {
                if (treeUri == null) return false;
                // A new save closes any unfinished stream without committing it.
                if (out != null) { try { out.close(); } catch (Exception e) {} out = null; }
                // Frees the temporary name, so that findChild(TMP) in endRecoveryWrite finds the
                // document created here.
                deleteIfExists(TMP); // drop stale leftover
                Uri tmp = DocumentsContract.createDocument(getContentResolver(), parentDoc(), "application/octet-stream", TMP);
                if (tmp == null) return false;
                // The 64 KiB buffer gathers many small chunk writes into fewer provider writes.
                out = new BufferedOutputStream(getContentResolver().openOutputStream(tmp, "w"), 65536);
                return true;
            } catch (Exception e) { out = null; return false; }
        }
        // ── STREAMING: append a chunk ──────────────────────────────────
        @JavascriptInterface public synchronized boolean appendRecoveryChunk(String chunk) {
            try {
                if (out == null) return false;
                // Returns false if no save is open or the write fails. The stream stays open until
                // begin or abort is called.
                out.write(chunk.getBytes("UTF-8"));
                return true;
            } catch (Exception e) { return false; }
        }
        // ── STREAMING: commit (delete old, rename tmp into place) ──────
        @JavascriptInterface public synchronized boolean endRecoveryWrite() {
            try {
                if (out == null) return false;
                out.flush();
                out.close(); out = null;
                // Clears the name for the rename. Between this delete and the rename, only the
                // temporary copy exists.
                deleteIfExists(FILE);
                Uri tmp = findChild(TMP);
                if (tmp == null) return false;
                // The provider may return a different URI, so only null counts as failure.
                Uri renamed = DocumentsContract.renameDocument(getContentResolver(), tmp, FILE);
                return renamed != null;
            } catch (Exception e) { out = null; return false; }
        }
        // ── STREAMING: abort and clean up temp only ────────────────────
        @JavascriptInterface public synchronized void abortRecoveryWrite() {
            try { if (out != null) out.close(); } catch (Exception e) {}
            out = null;
            if (treeUri != null) deleteIfExists(TMP);
        }

        // ── one-shot write ─────────────────────────────────────────────
        @JavascriptInterface public boolean writeRecoveryFile(String json) {
            // Short-circuits at the first failed step.
            return beginRecoveryWrite() && appendRecoveryChunk(json) && endRecoveryWrite();
        }
        /**
         * Returns an empty string when there is no folder, no file or a read error, so script
         * cannot tell these cases from an empty file.
         */
        @JavascriptInterface public String readRecoveryFile() {
            try {
                if (treeUri == null) return "";
                Uri u = findChild(FILE);
                if (u == null) return "";
                InputStream is = getContentResolver().openInputStream(u);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[65536]; int n;
                while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                // Decoded as UTF-8 to match the encoding used in appendRecoveryChunk.
                is.close(); return bo.toString("UTF-8");
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface public void printPage() {
            // Printing uses the live WebView's adapter on the UI thread, and any failure is
            // silently ignored.
            runOnUiThread(() -> {
                try {
                    WebView wv = getBridge().getWebView();
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    pm.print("NZI Document", wv.createPrintDocumentAdapter("NZI Document"), new PrintAttributes.Builder().build());
                } catch (Exception e) {}
            });
        }
    }
}
