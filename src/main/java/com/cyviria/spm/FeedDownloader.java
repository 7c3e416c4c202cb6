/*
 * Fetches a URL with a blocking HTTP GET and returns the whole body as UTF-8 text. When anything
 * fails it logs the error and returns the empty string.
 */
package com.cyviria.spm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedDownloader {
	  public static String download(String url){
		// download JSON code from url
		    InputStream is = null;
		    String result = "";
		     
		    //http get
		    try{
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpGet httpget = new HttpGet(url);
		            HttpResponse response = httpclient.execute(httpget);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();
		          
		    }catch(Exception e){
		            Log.e("json_downloader", "Error in http connection "+e.toString());
		    }
		     
		    //convert response to string
		    try{
		            // If the request failed, the stream is still null here, so this step's catch
		            // runs as well and result stays empty.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                // readLine drops each line end, so every line gets one newline, the last
		                // included. A one-line body {} comes back as {} plus a newline.
		                sb.append(line).append("\n");
		            }
		            is.close();
		            result=sb.toString();
		    }catch(Exception e){
		            Log.e("json_downloader", "Error converting result "+e.toString());
		    }
		            
		    return result;
	  }
}
