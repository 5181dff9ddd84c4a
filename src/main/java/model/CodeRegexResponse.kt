package model

/**
 * The call-code validation pattern served at codeRegexUrl(), as {"codeRegex": "..."}.
 */
class CodeRegexResponse(private val codeRegex: String) {
    fun getCodeRegex(): String = codeRegex
}
