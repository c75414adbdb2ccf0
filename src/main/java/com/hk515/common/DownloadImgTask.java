/*
 * Downloads one image over HTTP on a background thread and shows it in an ImageZoomView, then
 * hides a placeholder ImageView and a ProgressBar. The caller passes the URL to execute as its
 * first argument. doInBackground keeps the whole body in memory, publishes the fraction read after
 * each 128-byte chunk, and then decodes the bytes to a Bitmap. onPostExecute runs on the UI thread
 * with that Bitmap, or with null when the request or the read failed.
 */
package com.hk515.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {
    private ImageZoomView img;
    private ImageView img_show;
    private ProgressBar pb;
    public DownloadImgTask(ImageZoomView img,ImageView img_show,ProgressBar pb){
    	this.img=img;
    	this.img_show=img_show;
    	this.pb=pb;
    }
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        HttpClient hc = new DefaultHttpClient();
        HttpGet hp = new HttpGet(params[0]);
        HttpResponse httpResponse = null;
        InputStream bis = null;
        ByteArrayOutputStream bos = null;
        Bitmap bitmap = null;
        try {
            httpResponse = hc.execute(hp);
            printHttpResponse(httpResponse);
            HttpEntity entity = httpResponse.getEntity();
            // The server's declared length is the divisor for progress; for example, 300 of 1200
            // bytes read publishes 0.25.
            final long totalRead = entity.getContentLength();
            bis = entity.getContent();
            int len;
            // When the entity has no content stream, no bitmap is built and control falls through
            // to return null.
            if(bis!=null) {
                bos = new ByteArrayOutputStream();
                byte[] b = new byte[128];
                int TotalReadLen = 0;
                while((len = bis.read(b)) != -1) {
                    bos.write(b, 0, len);
                    TotalReadLen += len;
                    publishProgress((float) TotalReadLen/(float)totalRead);
                }

                byte[] returnByte = bos.toByteArray();
                // decodeByteArray gives null when the bytes are not a decodable image, and that
                // null reaches onPostExecute as well.
                bitmap = BitmapFactory.decodeByteArray(returnByte, 0, returnByte.length);
                return bitmap;
            }
        } 
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Both streams are closed here, whether the bitmap was returned early or an exception
            // was caught.
            try {
                if(bos!=null)
                    bos.close();
                if(bis!=null)
                    bis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	// The placeholder and the progress bar are hidden even when result is null.
    	img_show.setVisibility(View.GONE);
    	pb.setVisibility(View.GONE);
    	img.setImage(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    private void printHttpResponse(HttpResponse response) {
        Header[] hs = response.getAllHeaders();
        for(Header h : hs) {
             
        }
        HttpParams hps = response.getParams();

    }
}
