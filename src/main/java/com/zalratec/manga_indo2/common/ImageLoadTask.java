package com.zalratec.manga_indo2.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.net.URL;

/**
 * Saves an image as fileName in folder, then shows it while the view's tag still names that file.
 * Parameters: url, fileName, folder.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private String fileName;

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        fileName = params[1];
        try {
            if (AppConfig.downloadImage(new URL(params[0]), params[1], params[2])) {
                return AppConfig.loadCachedBitmap(params[1], params[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && fileName.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
