// Test host only: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its
// methods, and the Android 15 framework jar that the tests run on lacks it, so WallpaperManager
// could not load. This empty class lets it load; nothing on Android 15 uses it.
package android.app.wallpaper

/**
 * The name and package must stay exactly as they are, or the shadow's references to this class do
 * not resolve.
 */
class WallpaperDescription
