package app.listeners

/**
 * A list row that shows whether it is being dragged.
 */
interface BackgroundStyled {
    fun setSelectableBackground()
    fun setSelectedBackground()
}
