/*
 * Lets a list move one item between two positions, answering with a Boolean.
 */
package app.listeners

interface FavoriteListListener {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
