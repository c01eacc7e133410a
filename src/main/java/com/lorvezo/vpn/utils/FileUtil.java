/*
 * Loads an image from the app assets by relative path and decodes it into a Bitmap.
 */
package com.lorvezo.vpn.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	 /**
	  * Returns null when the asset cannot be opened or is not a decodable image; an opened stream
	  * is closed in finally.
	  */
	 public static Bitmap getAssetsImage(Context context,  String name) {
        InputStream is = null;
        Bitmap image = null;
        AssetManager mAssetManager = context.getResources().getAssets();
        try {
            is = mAssetManager.open(name);
            image = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }
}
