package phone;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for part of the device: the phone's static wallpaper. Robolectric's wallpaper shadow
 * keeps a set bitmap but its getDrawable() gives null; a phone gives the set wallpaper, or its
 * default one (here a plain dark blue picture). Registered in robolectric.properties.
 */
@Implements(WallpaperManager.class)
public class PhoneWallpaperManager extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (wallpaper == null) {
            wallpaper = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(Color.rgb(16, 40, 80));
        }
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
