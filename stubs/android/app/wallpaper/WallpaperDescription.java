package android.app.wallpaper;

/**
 * Stand-in for part of the device: Robolectric's wallpaper shadow names this API 36 class, which
 * android-all 15 lacks. Without it WallpaperManager.getInstance fails under the tests.
 */
public final class WallpaperDescription {
}
