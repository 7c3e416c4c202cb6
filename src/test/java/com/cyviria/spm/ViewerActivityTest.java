/*
 * Checks ViewerActivity, opened directly with a title and HTML content. It covers how the page is
 * loaded and converted between Myanmar encodings, the stored font mode, back handling, PDF saving,
 * the long-press image save and downloads started from the page. Page loads are read from the
 * WebView shadow's last loadDataWithBaseURL call. The context menu is built by calling
 * onCreateContextMenu directly after a hit-test result is set.
 */
package com.cyviria.spm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.myanmartools.TransliterateU2Z;
import com.google.myanmartools.TransliterateZ2U;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = ViewerActivityTest.AndroidPublicDirectory.class)
public class ViewerActivityTest extends AppTest {
    /**
     * Robolectric resolves a public directory's name as a path, so the viewer's "/Photography/"
     * would land at this machine's root; Android puts it in external storage, as this does.
     */
    @Implements(Environment.class)
    public static class AndroidPublicDirectory extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Asks the base shadow with no type and places the requested name under the folder it
            // returns.
            return new File(ShadowEnvironment.getExternalStoragePublicDirectory(null), type);
        }
    }

    /** "Myanmar" in Zawgyi. */
    private static final String ZAWGYI = "\u103b\u1019\u1014\u1039\u1019\u102c";

    private ViewerActivity open(String title, String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("title", title).putExtra("content", content);
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    }

    private static ShadowWebView.LoadDataWithBaseURL page(ViewerActivity viewer) {
        return shadowOf(viewer.wv).getLastLoadDataWithBaseURL();
    }

    @Test
    public void showsTitleAndContentInUnicode() {
        ViewerActivity viewer = open("Lesson", ZAWGYI);
        assertEquals("Lesson", ((TextView) viewer.findViewById(R.id.tvt)).getText());
        assertEquals("file:///", page(viewer).baseUrl);
        // Converting here proves the text really changes, so finding the converted form on the
        // page shows that the viewer converted it.
        String unicode = new TransliterateZ2U("").convert(ZAWGYI);
        assertNotEquals(ZAWGYI, unicode);
        // Content is shown in a green paragraph that ends with a br and a closing div.
        assertTrue(page(viewer).data.contains("<p style='color:green'>" + unicode + "<br></div>"));
    }

    @Test
    public void fontButtonCyclesModesAndKeepsThem() {
        ViewerActivity viewer = open("Lesson", ZAWGYI);
        String paragraph = "<p style='color:green'>" + ZAWGYI;
        // The tag is converted together with the text, so the expected string matches what the
        // page holds.
        String zawgyi = new TransliterateU2Z("").convert(paragraph);
        String unicode = new TransliterateZ2U("").convert(paragraph);
        // Clicks store modes 1, 2 and 0 in turn, as (i + 1) % 3 gives; mode 1 shows Zawgyi, and
        // modes 2 and 0 show Unicode.
        String[] shown = {zawgyi, unicode, unicode};
        for (int i = 0; i < 3; i++) {
            viewer._Font_Click(null);
            assertEquals((i + 1) % 3, viewer.getSharedPreferences("MyData", Context.MODE_PRIVATE).getInt("font_viewer", -1));
            assertTrue(page(viewer).data.contains(shown[i]));
        }
        // A fourth click stores 1 again, and a new viewer then opens in Zawgyi, so the mode
        // outlives the activity.
        viewer._Font_Click(null);
        assertTrue(page(open("Lesson", ZAWGYI)).data.contains(zawgyi));
    }

    @Test
    public void backClosesViewerOrGoesBackInPage() {
        ViewerActivity viewer = open("Lesson", "text");
        viewer._Back_Click(null);
        assertTrue(viewer.isFinishing());

        viewer = open("Lesson", "text");
        // With history, back goes back once in the page and keeps the viewer open; without
        // history, the viewer finishes.
        shadowOf(viewer.wv).setCanGoBack(true);
        viewer.onBackPressed();
        assertEquals(1, shadowOf(viewer.wv).getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        shadowOf(viewer.wv).setCanGoBack(false);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    private Dialog savePdf(String title) {
        ViewerActivity viewer = open(title, "text");
        viewer.svpdf(null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void savesPdfInPhotographyFolder() {
        Dialog dialog = savePdf("Lesson");
        File pdf = new File(Environment.getExternalStoragePublicDirectory("Photography"), "Lesson.pdf");
        assertTrue(pdf.isFile());
        assertEquals("Success", text(dialog, R.id.pdfptv));
        assertEquals("File Location ::" + pdf.getAbsolutePath(), text(dialog, R.id.pdfptvt));
    }

    @Test
    public void pdfThatCannotBeWrittenSaysError() {
        // The slash makes the name a path under a folder 1 that is never created, so writing
        // fails.
        assertEquals("Error", text(savePdf("1/2"), R.id.pdfptv));
    }

    /** Long-presses the page on a hit of the given type and gives the menu that the viewer offers. */
    private static ContextMenuBuilder contextMenu(ViewerActivity viewer, int type, String address) {
        shadowOf(viewer.wv).setHitTestResult(ShadowWebView.createHitTestResult(type, address));
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        // The menu info is null, so what the viewer offers depends only on the hit-test result set
        // above.
        viewer.onCreateContextMenu(menu, viewer.wv, null);
        return menu;
    }

    @Test
    public void savesImageOfThePageToDownloads() throws Exception {
        byte[] image = {1, 2, 3, 4};
        // Bytes 1 to 4 map to the same four chars in ISO-8859-1, and serve's UTF-8 encoding turns
        // them back into the same bytes; this holds for any byte below 128.
        serve("photo.png", new String(image, "ISO-8859-1"));
        ViewerActivity viewer = open("Lesson", "text");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder is made up front so that listFiles below returns an array rather than null.
        downloads.mkdirs();

        // Item 666 is the Save Image entry offered for an image hit.
        MenuItem save = contextMenu(viewer, WebView.HitTestResult.IMAGE_TYPE, "https://rules.example/photo.png").findItem(666);
        assertEquals("Save Image", save.getTitle());
        // An image inside a link also offers the entry. Performing it saves in the background, and
        // the toast wait covers that.
        contextMenu(viewer, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://rules.example/photo.png")
                .performIdentifierAction(666, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // One file holding exactly the served bytes shows the image was written unchanged.
        assertTrue(saved[0].getName().matches("photography_\\d+\\.png"));
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));

        ShadowToast.reset();
        contextMenu(viewer, WebView.HitTestResult.IMAGE_TYPE, "https://rules.example/missing.png").performIdentifierAction(666, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An address the server does not have ends in the failure toast instead.
        assertEquals("Something is not working...", ShadowToast.getTextOfLatestToast());

        // A plain link hit gets no save entry.
        assertNull(contextMenu(viewer, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://rules.example/").findItem(666));
    }

    @Test
    public void downloadInPageGoesToDownloadManager() {
        ViewerActivity viewer = open("Lesson", "text");
        String url = "https://rules.example/files/lesson.pdf";
        CookieManager.getInstance().setCookie(url, "session=1");
        // The listener receives the page's user agent, no content disposition, the PDF type and a
        // length of 10.
        shadowOf(viewer.wv).getDownloadListener().onDownloadStart(url, "TestAgent", null, "application/pdf", 10);

        DownloadManager dm = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // The cookie set above for this address must travel with the request, alongside the
        // listener's user agent.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "session=1")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("lesson.pdf", shadowOf(request).getTitle());
        // The title and file name come from the address's last segment, and the file goes into the
        // public downloads folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lesson.pdf").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }
}
