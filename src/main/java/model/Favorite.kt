package model

/**
 * A saved code. Equal codes are equal favorites, so a list can find and remove one by its code.
 */
data class Favorite(val code: String)
