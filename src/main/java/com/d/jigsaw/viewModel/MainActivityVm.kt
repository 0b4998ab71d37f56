package com.d.jigsaw.viewModel

import android.app.Activity
import android.app.Application
import android.widget.ImageView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.copyFromAssetToGalleryAsync
import com.hadilq.liveevent.LiveEvent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Provides the UI with metadata of the images stored in the app's assets and handles
 * saving them to the device's gallery.
 */
class MainActivityVm(application: Application) : AndroidViewModel(application) {

    // Metadata of the full size images found in the assets
    val images = MutableLiveData(emptyList<AssetPreview>())
    // Metadata of the small size images found in the assets
    val previews = MutableLiveData(emptyList<AssetPreview>())

    /**
     * Properties involved in the operation of saving a bitmap to the device`s galery
     *
     * @property savedToGalleryEvent expose the event raised when saving operation end
     */
    private val savedToGalleryLiveEvent = LiveEvent<String>()
    val savedToGalleryEvent: LiveData<String> = savedToGalleryLiveEvent


    /**
     * This method is used to update values of [images] and [previews], containing respectively
     * a list of metadata to retrieve asset images full size and a list of metadata to retrieve asset
     * small size images.
     *
     * All "Asset preview" metadata are retrieved from the asset directory, using the folder`s name
     * containing the desired images.
     *
     * Since I/O operations are involved, it makes use of [loadFromAssets] method inside CoroutineScope
     */
    fun loadImages() {
        viewModelScope.launch {
            // Runs on the main dispatcher, so images is set before previews: an observer of images
            // may briefly see the new full-size list with the old (initially empty) previews list.
            images.value = loadFromAssets("fullsize")
            previews.value = loadFromAssets("smallsize")
        }
    }

    /**
     * This method is used to load a list of asset image metadata contained in the provided folder,
     * and returning an empty list in case of errors or lack of information
     *
     * All operation is done in background, ensuring not to block UI
     * @param folderName indicate the folder containing images to be listed
     * @return list of asset images containg in the selected folder
     */
    private suspend fun loadFromAssets(folderName: String) = withContext(Dispatchers.IO) {
        try {
            val assets = getApplication<Application>().assets
            // AssetManager.list returns null for a path it cannot list; that case and an empty
            // folder both yield an empty list, so callers never get null.
            assets.list(folderName)?.let { list ->
                if (list.isEmpty()) listOf()
                else {
                    val size = list.size
                    // Presized to the file count, since exactly one AssetPreview is added per
                    // name, in the order list returns them.
                    ArrayList<AssetPreview>(size).apply {
                        for (i in 0 until size) add(
                            AssetPreview(assets, folderName, list[i])
                        )
                    }
                }
            } ?: listOf()

        } catch (ioException: IOException) {
            // Only I/O failures are swallowed here and turned into an empty list; other exceptions
            // propagate out of the coroutine.
            ioException.printStackTrace()
            listOf<AssetPreview>()
        }
    }

    /**
     * Set an asset preview image to the property of the given
     * [ImageView][android.widget.ImageView] passed
     * Due to bitmap retrieving operation, involving I/O, this method is performed in a coroutine scope.
     * @param fromAsset represents the asset metadata containing the image
     * @param toImageView represents the visual component of the app`s UI
     */
    fun setPreviewBitmapTo(fromAsset: AssetPreview, toImageView: ImageView) {
        viewModelScope.launch {
            // The bitmap load is suspended, and the view is touched back on the main dispatcher;
            // if the ViewModel is cleared first, the launch is cancelled and the view is left
            // unchanged.
            toImageView.setImageBitmap(fromAsset.getImageBitmap())
        }
    }

    /**
     * This method performs the save operation of the desired asset bitmap into a folder in the
     * user`s device.
     *
     * @param activity needed to provide the context to perform the
     * operation on specific activitie's insntance
     * @param asset is the asset object containing the file to be saved
     */
    fun saveAssetToGallery(activity: Activity, asset: AssetPreview) {
        viewModelScope.launch {
            // LiveEvent delivers this result once per observer, so a configuration change does not
            // replay the saved notification.
            savedToGalleryLiveEvent.value = copyFromAssetToGalleryAsync(activity, asset)

        }
    }
}
