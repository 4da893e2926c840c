/*
 * A stand-in for a class that Robolectric's wallpaper shadow (ShadowWallpaperManager, 4.18.1) names
 * and the SDK 35 jar lacks: android.app.wallpaper.WallpaperDescription comes with Android 16.
 * Without it WallpaperManager cannot load here. Only the shadow's Android 16 methods use it, so it
 * is empty. Compiled with the tests and the start.
 */
package android.app.wallpaper

class WallpaperDescription
