package api

import model.Favorite
import r5.a_2

/**
 * getFavorites passes e() of this as the type to read stored favorites into.
 */
class FavoritesListType : a_2<List<Favorite>>()
