package model

import com.galrinex.sdk.extensions.toUrl
import com.galrinex.sdk.model.addPath
import com.galrinex.sdk.model.callUrl
import okhttp3.HttpUrl

/**
 * Where the call-code validation pattern is fetched from.
 */
fun codeRegexUrl(): HttpUrl = addPath(callUrl().toUrl(), "code-regex")

/**
 * The web site's base; pages such as signup and password reset are paths under it.
 */
fun webUrl(): String = "https://www.callapp.example"
