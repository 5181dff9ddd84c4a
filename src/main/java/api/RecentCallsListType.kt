package api

import model.RecentCall
import com.google.gson.reflect.TypeToken

/**
 * getRecentCalls passes getType() of this as the type to read stored recent calls into.
 */
class RecentCallsListType : TypeToken<List<RecentCall>>()
