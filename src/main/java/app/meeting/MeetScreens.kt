package app.meeting

import android.content.Context
import app.model.UserBinder
import com.belrazo.mepsdk.domain.OpenChat

/** Opens a meet the user was invited to: its conversation, where it is joined or its details read. */
fun Context.openMelroVio(meet: UserBinder) {
    OpenChat(this, null).openBinder(meet)
}
