package api

import model.RecentCall
import r5.a_2

/**
 * getRecentCalls passes e() of this as the type to read stored recent calls into.
 */
class RecentCallsListType : a_2<List<RecentCall>>()
