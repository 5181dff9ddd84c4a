package com.galrinex.sdk.model

import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView

/**
 * Each call reads mParentFragment.repository afresh, so the view never caches it.
 */
fun BottomControlsView.getCallControlsRepository(): ControlsRepository = mParentFragment.repository
fun WaitingView.getCallSharingRepository(): SharingRepository = mParentFragment.repository
fun TopControlbar.getCallControlsRepository(): ControlsRepository = mParentFragment.repository
