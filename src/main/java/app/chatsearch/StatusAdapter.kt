/*
 * Shows a single status row with a title, subtitle and two optional buttons. update stores string
 * resource ids and listeners, and onBindViewHolder applies them to the one row. update does not
 * notify the adapter, so a row already bound keeps its old content until the caller triggers a
 * rebind.
 */
package app.chatsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes

class StatusAdapter : RecyclerView.Adapter<StatusViewHolder>() {

    /**
     * Both ids stay 0 until update runs, and setText with 0 fails because it looks the id up as a
     * string resource.
     */
    private var titleRes = 0
    private var subtitleRes = 0

    private var clearClickListener: View.OnClickListener? = null
    private var createWorkspaceClickListener: View.OnClickListener? = null

    override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
        holder.titleView.setText(titleRes)
        holder.subtitleView.setText(subtitleRes)
        holder.clearButton.setOnClickListener(clearClickListener)
        // A null listener hides its button, so passing null to update removes that action from the
        // row.
        holder.clearButton.visibility = if (clearClickListener == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        holder.createWorkspaceButton.setOnClickListener(createWorkspaceClickListener)
        holder.createWorkspaceButton.visibility = if (createWorkspaceClickListener == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(LayoutRes.item_empty_status, parent, false)
        return StatusViewHolder(view)
    }

    fun update(titleRes: Int, subtitleRes: Int, clearClickListener: View.OnClickListener?, createWorkspaceClickListener: View.OnClickListener?) {
        this.titleRes = titleRes
        this.subtitleRes = subtitleRes
        this.clearClickListener = clearClickListener
        this.createWorkspaceClickListener = createWorkspaceClickListener
    }

    override fun getItemCount(): Int {
        return 1
    }

}
