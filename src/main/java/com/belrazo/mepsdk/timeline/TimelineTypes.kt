package com.belrazo.mepsdk.timeline

import app.chatsearch.SearchFilterData

fun SearchFilterData.getUnreadChecked() = isUnreadChecked
fun SearchFilterData.getClientChecked() = isClientChecked
fun SearchFilterData.getInternalChecked() = isInternalChecked
fun SearchFilterData.getDirectChecked() = isDirectChecked
fun SearchFilterData.getGroupChecked() = isGroupChecked
fun SearchFilterData.getFlowChecked() = isFlowChecked
fun SearchFilterData.setUnreadChecked(v: Boolean) { isUnreadChecked = v }
fun SearchFilterData.setClientChecked(v: Boolean) { isClientChecked = v }
fun SearchFilterData.setInternalChecked(v: Boolean) { isInternalChecked = v }
fun SearchFilterData.setDirectChecked(v: Boolean) { isDirectChecked = v }
fun SearchFilterData.setGroupChecked(v: Boolean) { isGroupChecked = v }
fun SearchFilterData.setFlowChecked(v: Boolean) { isFlowChecked = v }
fun SearchFilterData.hasMemberTypeFilter() = isMemberTypeEnabled
fun SearchFilterData.hasChatTypeFilter() = isConversationTypeEnabled
