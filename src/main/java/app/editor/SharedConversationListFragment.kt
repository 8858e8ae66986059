package app.editor

import android.R
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.clientgroup.ClientGroupViewModel
import app.config.AppServices
import app.data.Resource
import app.util.BinderUtil
import com.belrazo.binder.ui.vo.UserTeamVO
import parcel.ParcelUtils

/**
 * All the conversations shared with a client group's clients (the group screen shows the first
 * few): the group comes as "UserTeamVO"; a tapped row opens its chat.
 */
class SharedConversationListFragment : Fragment() {
    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(inflater.context)
        return listView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this)[ClientGroupViewModel::class.java]
        viewModel.loadStatus.observe(viewLifecycleOwner) { res ->
            if (res.status != Resource.Status.COMPLETED) return@observe
            val conversations = ArrayList(viewModel.sharedConversations)
            listView.adapter = ArrayAdapter(requireContext(), R.layout.simple_list_item_1,
                conversations.map { BinderUtil.getBinderTitle(it) })
            listView.setOnItemClickListener { _, _, position, _ ->
                AppServices.openChat(conversations[position].binderId, 0L, null)
            }
        }
        val vo = ParcelUtils.unwrap<UserTeamVO>(arguments?.getParcelable<Parcelable>("UserTeamVO"))
        vo?.let { viewModel.loadTeam(it.toUserTeam()) }
    }

    companion object {
        const val REQUEST_CODE = 1307
    }
}
