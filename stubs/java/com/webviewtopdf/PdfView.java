/*
 * Stand-in for the WebView PDF printer (com.webviewtopdf), which renders a WebView's page through
 * Android's print framework. No renderer is here: it writes a valid one-page PDF, blank, under the
 * given name and reports the result through the callback as the printer does.
 */
package com.webviewtopdf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PdfView {

    public interface Callback {
        void success(String path);

        void failure();
    }

    private static final String[] OBJECTS = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>"};

    /**
     * Both activity and webView go unused here, so every file comes out as the same blank page
     * whatever the WebView shows, where the library renders that WebView's loaded page.
     */
    public static void createWebPrintJob(Activity activity, WebView webView, File directory, String fileName, Callback callback) {
        File file = new File(directory, fileName);
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < OBJECTS.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(OBJECTS[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            callback.failure();
            return;
        }
        callback.success(file.getAbsolutePath());
    }
}
