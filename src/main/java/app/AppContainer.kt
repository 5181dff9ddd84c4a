package app

import android.content.Context
import api.HttpConfig
import api.SessionStore
import api.Task
import api.TaskRunner
import api.TaskState
import com.galrinex.galrinex_android.App
import com.galrinex.sdk.extensions.toUrl
import com.galrinex.sdk.model.Connectivity
import com.galrinex.sdk.model.securityUrl
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * The app's one store, HTTP client and task runner, made by App.onCreate. The runner reads the
 * server URL when it is first used.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val store = SessionStore(appContext)
    val client = OkHttpClient()
    val taskState = TaskState()

    private val taskRunner by lazy {
        TaskRunner(HttpConfig(client, securityUrl().toUrl(), Gson()), store, taskState)
    }

    fun isOnline(): Boolean =
        Connectivity.getConnectivityStatus(appContext) == Connectivity.ConnectivityStatus.ONLINE

    /**
     * Runs a login, logout or signup task; its outcome arrives through taskState.
     */
    fun <A> perform(task: Task<A>) = taskRunner.execute(task)

    companion object {
        fun from(context: Context): AppContainer = (context.applicationContext as App).container

        fun getAnalytics(context: Context): FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }
}
