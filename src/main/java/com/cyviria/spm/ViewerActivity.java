/*
 * Shows a post passed in the launching intent inside a WebView, and lets the user switch its text
 * conversion, save images, download files and export the page as a PDF. onCreate wraps the
 * "content" extra in a small HTML page kept in output, reads the saved font mode into currentFont
 * and calls showPost. showPost converts output with FontConverter and loads the result. changeFont
 * advances the mode, stores it and calls showPost again, so output and currentFont are the state
 * these methods share. Downloads go to the system DownloadManager, long-pressed images to a
 * background AsyncTask, and PDF export to PdfView with a progress dialog.
 */
package com.cyviria.spm;

import adrt.ADRTLogCatReader;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.webviewtopdf.PdfView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ViewerActivity extends AppCompatActivity {
	
	WebView wv;
	
	/**
	 * Mode values run 0 to 2, and changeFont relies on that order to cycle them.
	 */
	final int FONT_ZAWGYI = 1, 
			FONT_UNI = 2, 
			FONT_NONE = 0;
	
	/**
	 * Holds the mode across reloads; it is also persisted under "font_viewer" so the next viewer
	 * opens in the same mode.
	 */
	int currentFont = FONT_NONE;
	String output = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

ADRTLogCatReader.onContext(this,"com.aide.ui");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule_viewer);
		((TextView) findViewById(R.id.tvt)).setText(getIntent().getStringExtra("title"));
		wv = findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new ViewerWebViewClient());
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		// 1024*1024*8 bytes gives an 8 MiB application cache, stored in the app's private cache
		// directory.
		wv.getSettings().setAppCacheMaxSize(1024*1024*8);
		wv.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setAppCacheEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		wv.setDownloadListener(new ViewerDownloadListener());
		// Needed so a long press on the WebView reaches onCreateContextMenu, where the image save
		// item is added.
		this.registerForContextMenu(wv);
		
		String in_content = getIntent().getStringExtra("content");
		
		// output stays the unconverted page, so every font change converts from the same source
		// rather than from an earlier conversion.
		output = "<head><style>"
		+ "#div1 {"
		+ "padding: 2% 2%;"
		+ "}"
		+ "</style>"
		+ "</head>"
		+ "<body>";
		
		//real content..
		output = output + "<p style='color:green'>" + in_content + "<br></div><br>";
		
		
		final SharedPreferences preferences = getSharedPreferences("MyData", MODE_PRIVATE);
		currentFont = preferences.getInt("font_viewer", FONT_NONE);
		
		// Must come after currentFont is read, so the first render already uses the saved mode.
		showPost(); //loading...
	}
	
	private void showPost(){
		String out = "";
		// converts the page text according to the selected font mode
		switch (currentFont){
			case FONT_ZAWGYI:
			   out = FontConverter.uni2zg(output);
			   break;
			case FONT_UNI:
			   out = FontConverter.zg2uni(output);
			   break;
			// Mode 0 is converted the same way as FONT_UNI.
			default:
			   out = FontConverter.zg2uni(output);
			   break;
		}
		wv.loadDataWithBaseURL("file:///",out,"text/html","UTF-8",null);
	}
	
	private void changeFont(){
		// Cycles the mode, for example 0 to 1, 1 to 2, then 2 wraps back to 0 (FONT_NONE).
		currentFont ++;
		if (currentFont == 3)
		  currentFont = FONT_NONE;
		
		final SharedPreferences preferences = getSharedPreferences("MyData", MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("font_viewer", currentFont);
		// commit writes synchronously before the page is redrawn.
		edit.commit();
		
		showPost();
	}
	
	@Override
	public void onBackPressed() {
		// Steps back through pages opened inside the WebView before leaving the activity.
		if (wv.canGoBack()){
			wv.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	public void _Back_Click(View v){
		finish();
	}
	
	public void _Font_Click(View v){
		changeFont();
	}
	
	
	class ViewerWebViewClient
	extends WebViewClient {
	
	}
	
	class ViewerDownloadListener
	implements DownloadListener
	{

@Override
public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

request.setMimeType(mimetype);

//------------------------COOKIE!!------------------------
String cookies = CookieManager.getInstance().getCookie(url);

// Copies the WebView's cookies for this URL so the DownloadManager request carries the same
// session as the page.
request.addRequestHeader("cookie", cookies);

//------------------------COOKIE!!------------------------
request.addRequestHeader("User-Agent", userAgent);

request.setDescription("Downloading file...");

request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

request.allowScanningByMediaScanner();

request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

// The file name is guessed from the same inputs as the title, so the notification and the saved
// file agree.
request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

DownloadManager dm = (DownloadManager) ViewerActivity.this.getSystemService(DOWNLOAD_SERVICE);

dm.enqueue(request);

Toast.makeText(ViewerActivity.this.getApplicationContext(), "Downloading File", Toast.LENGTH_SHORT).show();

}

}
	
	
	class ImageSaveListener
	implements MenuItem.OnMenuItemClickListener
	{
	
		@Override
		public boolean onMenuItemClick(MenuItem p1){
			// getExtra holds the image URL for the image hit types that onCreateContextMenu
			// accepts, captured when the menu was built.
			new ImageDownloadTask().execute(result.getExtra());
			return true;
		}
	
		private final WebView.HitTestResult result;
		
		ImageSaveListener(WebView.HitTestResult res){
			result = res;
		}
	
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) {
	   super.onCreateContextMenu(menu, v, menuinfo);

		    // Only image hits get the save item; other long presses show the default menu.
		    WebView.HitTestResult hitted = wv.getHitTestResult();
		
		    ImageSaveListener isl = new ImageSaveListener(hitted);
			if (hitted.getType() == WebView.HitTestResult.IMAGE_TYPE ||
		        hitted.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
		        ) {
			       menu.add(0, 666, 0, "Save Image").setOnMenuItemClickListener(isl);
		    }
	}
	
	class ImageDownloadTask extends AsyncTask<String,Void,Boolean> {

		@Override
		protected Boolean doInBackground(String[] params) {
			try {
				// The millisecond timestamp keeps repeated saves from overwriting each other.
				String fileName = "photography_" + System.currentTimeMillis() + ".png";
				URL url = new URL(params[0]);
				InputStream input = url.openStream();
				OutputStream os = new FileOutputStream(
				new File(
				Environment.getExternalStoragePublicDirectory(
				Environment
				.DIRECTORY_DOWNLOADS
				).getAbsolutePath()
				, fileName)
				);

				byte[] b = new byte[1024];
				int count = input.read(b,0,b.length);
				// read returns -1 at end of stream, which ends the copy; it does not return 0 here
				// because the buffer length is 1024.
				while (count>0){
				os.write(b,0,count);
				count = input.read(b,0,b.length);
				}
				input.close();
				os.close();
				return true;
				
			} catch (Exception e){
				// Any failure, such as a bad URL, a network error or an unwritable directory,
				// shows up only as the failure toast.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				 Toast.makeText(getApplicationContext(),"Saving...",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),"Something is not working...",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

		
		
	}

	///svpdf
	public void svpdf(View v){
	   // mkdir creates only the last directory level, so it depends on the public storage root
	   // already existing.
	   File path_f = Environment.getExternalStoragePublicDirectory(File.separator + "Photography" + File.separator);
	   if (!path_f.exists()) path_f.mkdir();
	   // A missing "title" extra gives the file name "null.pdf", because Java concatenates null as
	   // text.
	   String filename = getIntent().getStringExtra("title") + ".pdf";
	   
	   ///dialog...
	   final AlertDialog ad = new AlertDialog.Builder(ViewerActivity.this).create();
	   final View tview = getLayoutInflater().inflate(R.layout.pdf_p,null);
	   ad.setView(tview);
	   
	   ad.show();
	   final ProgressBar pdfp = tview.findViewById(R.id.pdfp);
	   final TextView pdfpTv = tview.findViewById(R.id.pdfptv);
	   final TextView pdfLoc = tview.findViewById(R.id.pdfptvt);
	   pdfLoc.setVisibility(View.GONE);
	   pdfpTv.setText("Saving...");
	   
	   // The dialog stays open and PdfSaveCallback updates its views when the print job finishes.
	   PdfView.createWebPrintJob(ViewerActivity.this, wv, path_f, filename, new PdfSaveCallback(pdfp,pdfpTv,pdfLoc));
	}
	
	class PdfSaveCallback implements PdfView.Callback
	{
	  private final ProgressBar progress;
	  private final TextView status;
	  private final TextView location;

	  @Override
	  public void success(String path) {
		progress.setVisibility(View.GONE);
		status.setText("Success");
		location.setText("File Location ::" + path);
		location.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(),"Success",Toast.LENGTH_LONG).show();
	  }
 
	  @Override
	  public void failure() {
		progress.setVisibility(View.GONE);
		status.setText("Error");
		// Shows the location view, which stays empty on failure because it is never given text.
		location.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(),"Fail...",Toast.LENGTH_LONG).show();
	  }


	  PdfSaveCallback(ProgressBar pro,TextView st,TextView loc){
		progress = pro;
		status = st;
		location = loc;
	  }

	}
	
}
