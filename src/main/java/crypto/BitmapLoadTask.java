package crypto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class BitmapLoadTask extends AsyncTask {
    public WeakReference<ImageView> imageView;
    public Map<String, Bitmap> cache;

    public BitmapLoadTask(ImageView imageView, Map<String, Bitmap> cache) {
        this.imageView = new WeakReference<ImageView>(imageView);
        this.cache = cache;
    }

    @Override
    public Object doInBackground(Object[] params) {
        Bitmap bm = null;
        String url = ((String[])params)[0];

        try {
            if (cache == null)
                cache = new HashMap<String, Bitmap>();
            if (cache.containsKey(url)) {
                bm = cache.get(url);
            }
            else {
                URL aURL = new URL(url);
                try (InputStream in = aURL.openStream()) {
                    bm = BitmapFactory.decodeStream(in);
                }
                cache.put(url, bm);
            }
        } catch (Exception e) {
            ThreeDsSdk.INSTANCE2.logDebug(ChallengeUtil.decodeTitle(601, 30, 18) + url + ChallengeUtil.decodeTitle(631, 3, 53) + e.getMessage());
        }
        return bm;
    }

    @Override
    public void onPostExecute(Object bm) {
        if (imageView != null) {
            // The view may already have been collected.
            ImageView view = imageView.get();
            if (view != null)
                view.setImageBitmap((Bitmap)bm);
        }
    }
}
