package app.chatsearch

import android.content.Context
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.config.StringRes

/** The search box shown as the first row of a list; typed text goes to the listener. */
class SearchAdapter(
    context: Context,
    private val listener: SearchView.OnQueryTextListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var currentQuery: String = ""
    private val searchView = SearchView(context).apply {
        setIconifiedByDefault(false)
        queryHint = context.getString(StringRes.search_hint)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String?): Boolean {
                currentQuery = text.orEmpty()
                return listener.onQueryTextSubmit(text)
            }

            override fun onQueryTextChange(text: String?): Boolean {
                currentQuery = text.orEmpty()
                return listener.onQueryTextChange(text)
            }
        })
    }

    fun queryText(): String = currentQuery

    val query: String get() = currentQuery

    /** Leaves the box (keyboard down, focus off); its text stays. */
    fun clear() = dismissKeyboard()

    fun setQuery(text: String) {
        searchView.setQuery(text, false)
        currentQuery = text
    }

    fun clearQuery() = setQuery("")

    fun dismissKeyboard() {
        val imm = searchView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)
        searchView.clearFocus()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        (searchView.parent as? ViewGroup)?.removeView(searchView)
        return object : RecyclerView.ViewHolder(searchView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun getItemCount(): Int = 1
}
