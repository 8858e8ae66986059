/*
 * Holds the views of the search bar row, namely its layout, search view, filter icon and filter
 * button, all found by id once at construction.
 */
package app.chatsearch

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import app.config.FeatureConfig
import config.R
import app.links.SearchViewHelper

class SearchHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val searchLayout: View
    val searchView: SearchView
    val filterIcon: ImageView
    val filterButton: MaterialButton

    init {
        searchLayout = itemView.findViewById(R.id.timeline_search_layout)
        searchView = itemView.findViewById(R.id.timeline_search_view)
        filterIcon = itemView.findViewById(R.id.timeline_search_filter_icon)
        filterButton = itemView.findViewById(R.id.timeline_search_filter_button)
        // The custom theme is applied only when the holder is created, so changing the feature
        // flag later does not restyle holders that already exist.
        if (FeatureConfig.isCustomThemeEnabled()) {
            SearchViewHelper().applyTheme(searchLayout)
        }
    }
}
