package com.d.jigsaw.app

import com.d.jigsaw.R

/**
 * What a rewarded ad is offered for: the title and message of the offer dialog. None is never
 * offered.
 */
enum class RewardedType(val titleResId: Int, val msgResId: Int) {
    /**
     * None's resource ids are 0, so None must never reach the offer dialog.
     */
    None(0, 0),
    UnlockImage(R.string.unlock_image_title, R.string.unlock_image_msg),
    SaveToGallery(R.string.save_to_gallery, R.string.save_to_gallery_msg),
    /**
     * This value shares its title and message with SaveToGallery. Only its name marks the return
     * to the gallery afterwards.
     */
    SaveToGalleryAndReturnToGallery(R.string.save_to_gallery, R.string.save_to_gallery_msg),
    SetAsWallpaper(R.string.set_as_wallpaper, R.string.set_as_wallpaper_msg),
    SetAsWallpaperAndReturnToGallery(R.string.set_as_wallpaper, R.string.set_as_wallpaper_msg)
}
