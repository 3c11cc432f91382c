/*
 * Shows a stored image file with a caption in a zoomable view, taking the path and caption from
 * the fragment arguments under IMAGE_FILE and IMAGE_DESCRIPTION. The layout is inflated first,
 * then filled in onViewCreated. Nothing is set when the path is missing or the file doesn't exist.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.widget.ZoomableImageView

class ImageViewerFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageFilePath = arguments?.getString(IMAGE_FILE)
        val imageDescription = arguments?.getString(IMAGE_DESCRIPTION)

        // Both checks gate the whole block, so the caption is also left unset when there is no
        // image to show.
        if (imageFilePath != null && FileUtils.exists(imageFilePath)) {
            val imageView: ZoomableImageView = view.findViewById(R.id.image_viewer_image_view)
            val bitmap = BitmapFactory.decodeFile(imageFilePath)
            imageView.setImageBitmap(bitmap)

            view.findViewById<TextView>(R.id.image_viewer_description_text_view).text = imageDescription

        }
    }

    /**
     * Argument keys that callers put into this fragment's bundle.
     */
    companion object {
        const val IMAGE_FILE: String = "imageFile"
        const val IMAGE_DESCRIPTION: String = "imageDescription"
    }
}
