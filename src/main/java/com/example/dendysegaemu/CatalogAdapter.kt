/*
 * Shows catalog entries as cards with a cover, age rating, title, category and a favorite star.
 * The caller replaces the whole list through submitList. Each bind reads the star state from
 * Favorites, and a tap on the star writes the new state back and then calls onFavoriteChanged. A
 * click on a card passes its entry to onClick.
 */
package com.example.dendysegaemu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class CatalogAdapter(
    private var items: List<GameCatalogEntry>,
    private val onClick: (GameCatalogEntry) -> Unit,
    private val onFavoriteChanged: () -> Unit
) : RecyclerView.Adapter<CatalogAdapter.ViewHolder>() {

    /**
     * No diff is computed, so every row is rebound after the swap.
     */
    fun submitList(newItems: List<GameCatalogEntry>) {
        items = newItems
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.game_icon)
        val age: TextView = view.findViewById(R.id.game_age)
        val title: TextView = view.findViewById(R.id.game_title)
        val category: TextView = view.findViewById(R.id.game_category)
        val favorite: ImageView = view.findViewById(R.id.game_favorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_game, parent, false)
        // Keeps the star out of focus navigation so the card itself stays the focus target, while
        // the star still reacts to touch.
        view.findViewById<View>(R.id.game_favorite).isFocusable = false
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val game = items[position]
        Glide.with(holder.itemView)
            .load(
                game.coverFilePath
                    ?: game.coverAssetPath?.let { "file:///android_asset/$it" }
                    ?: game.iconRes
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop()
            .placeholder(R.drawable.ic_game_placeholder)
            .into(holder.icon)
        holder.age.text = game.ageRating
        holder.title.text = game.title
        holder.category.text = game.category
        holder.favorite.setImageResource(
            if (Favorites.isFavorite(holder.itemView.context, game.id)) {
                R.drawable.ic_favorite_on
            } else {
                R.drawable.ic_favorite_off
            }
        )
        // Holders are recycled, so the listeners are set again on every bind and each closure
        // captures the entry for the current position.
        holder.favorite.setOnClickListener {
            val favorite = Favorites.toggle(holder.itemView.context, game.id)
            holder.favorite.setImageResource(if (favorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off)
            onFavoriteChanged()
        }

        holder.itemView.setOnClickListener { onClick(game) }
        // A focused card grows to 106% over 120 ms and shrinks back when it loses focus.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.animate()
                .scaleX(if (hasFocus) 1.06f else 1f)
                .scaleY(if (hasFocus) 1.06f else 1f)
                .setDuration(120)
                .start()
        }
    }

    override fun getItemCount(): Int = items.size
}
