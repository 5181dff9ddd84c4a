package api

import model.Favorite
import com.google.gson.reflect.TypeToken

/**
 * getFavorites passes getType() of this as the type to read stored favorites into.
 */
class FavoritesListType : TypeToken<List<Favorite>>()
