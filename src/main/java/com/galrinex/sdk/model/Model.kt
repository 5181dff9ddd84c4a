/*
 * Extension properties give three views their parent fragment's repository, typed as the controls
 * or sharing interface each needs and read anew on every access.
 */
package com.galrinex.sdk.model

import com.galrinex.sdk.ui.BottomControlsView
import com.galrinex.sdk.ui.TopControlbar
import com.galrinex.sdk.ui.WaitingView

val BottomControlsView.callControlsRepository: ControlsRepository get() = mParentFragment.repository
val WaitingView.callSharingRepository: SharingRepository get() = mParentFragment.repository
val TopControlbar.callControlsRepository: ControlsRepository get() = mParentFragment.repository
