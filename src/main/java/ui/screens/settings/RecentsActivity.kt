/*
 * Shows the recent calls for one code passed in the intent, with a favorite star that toggles that
 * code in the stored favorites. onCreate reads the code, filters the stored recent calls by it and
 * hands them to the adapter. Unless the intent marks a location, it observes the favorites, and
 * each emission redraws the star and rebinds its click listener. A click edits the emitted list
 * and writes it back to the store, and the star only changes when the observer runs again.
 */
package ui.screens.settings

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.deeplink.hide
import app.deeplink.isTablet
import app.ui.RecentCallsNoCodeAdapter
import com.galrinex.sdk.extensions.keepLabelsWithControls
import com.galrinex.galrinex_android.R
import locale.LocaleWrapper
import model.Favorite
import app.AppContainer
import com.galrinex.galrinex_android.R.id as ResourceIds

class RecentsActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recents)
        // The word under the favorite star hides with it.
        findViewById<View>(android.R.id.content).keepLabelsWithControls()
        setupActionBar()
        // A missing extra yields an empty code, used as is for the label, the filter and the
        // favorite lookup.
        val code: String = intent.getStringExtra("galrinex.CODE") ?: ""
        findViewById<TextView>(ResourceIds.recentsCode).text = code

        val store = AppContainer.from(this).store
        // Filtered once at creation: only calls whose code equals the intent code reach the
        // adapter.
        val recents = store.getRecentCalls().filter { it.code == code }

        val recentsAdapter = RecentCallsNoCodeAdapter(this, recents)
        findViewById<RecyclerView>(ResourceIds.recentsList).adapter = recentsAdapter

        // Location entries get no star at all, so no favorites observer is registered for them.
        if (intent.getBooleanExtra("galrinex.IS_LOCATION", false)) {
            findViewById<ImageView>(ResourceIds.recentsFavorite).hide()
        } else {
            bindFavoriteIcon(code)
        }

        // Tablets follow the sensor; other devices stay in portrait.
        this@RecentsActivity.requestedOrientation =
            if (isTablet()) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        private fun updateFavoriteIcon(activity: RecentsActivity, code: String, favorites: ArrayList<Favorite>) {
            // isFavorite is true when any entry has the code, for example favorites with codes A
            // and B and code B gives true.
            var isFavorite = false
            for (f in favorites) {
                if (f.code == code) isFavorite = true
            }
            val image = activity.findViewById<ImageView>(ResourceIds.recentsFavorite)
            image.setImageDrawable(
                ContextCompat.getDrawable(
                    activity,
                    if (isFavorite) R.drawable.ic_favorites_enabled else R.drawable.ic_favorites_disabled
                )
            )
            // The listener captures this emission's isFavorite and list; the next emission
            // replaces it.
            image.setOnClickListener {
                onFavoriteClicked(isFavorite, favorites, code, activity, it)
            }
        }

        private fun onFavoriteClicked(
            isFavorite: Boolean,
            favorites: ArrayList<Favorite>,
            code: String,
            activity: RecentsActivity,
            view: View
        ) {
            // Removal relies on Favorite equality with a newly built Favorite(code), and the same
            // list instance, now edited, is passed to updateFavorites.
            if (isFavorite) favorites.remove(Favorite(code))
            else favorites.add(Favorite(code))
            AppContainer.from(activity).store.updateFavorites(favorites)
        }
    }

    private fun bindFavoriteIcon(code: String) {
        observe(
            AppContainer.from(this).store.favoritesObservable
        ) { updateFavoriteIcon(this, code, it) }
    }

    private fun setupActionBar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }
}
