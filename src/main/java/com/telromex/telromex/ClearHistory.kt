package com.telromex.telromex

/** What onPageFinished does with the web view's history once the next page has loaded. */
class ClearHistory(
    val clearHistoryAfterLanguageChanged: Boolean,
    val clearHistoryAfterGoToHome: Boolean
)
