package com.galrinex.sdk.ui

/**
 * Visible across the package, while the click limit below stays private to this file.
 */
const val SNAP_ANIMATION_DURATION = 300L

private const val CLICK_MAX_DURATION = 150
