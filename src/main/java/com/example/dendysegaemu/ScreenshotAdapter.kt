/*
 * A RecyclerView adapter that shows a fixed list of drawable resource ids, one ImageView per item.
 * Glide loads each image center-cropped, with disk caching turned off.
 */
package com.example.dendysegaemu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ScreenshotAdapter(private val resIds: List<Int>) : RecyclerView.Adapter<ScreenshotAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast requires the root of item_screenshot to be an ImageView; any other root throws
         * ClassCastException.
         */
        val image: ImageView = view as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_screenshot, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // into on a recycled view replaces that view's earlier request, so a rebound row does not
        // show a stale image.
        Glide.with(holder.image)
            .load(resIds[position])
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop()
            .into(holder.image)
    }

    override fun getItemCount() = resIds.size
}
