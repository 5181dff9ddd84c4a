package com.galrinex.sdk.model

import android.content.Context
import android.net.ConnectivityManager.TYPE_BLUETOOTH
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_VPN
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo

import com.galrinex.sdk.extensions.getConnectivityManager

class Connectivity {
  companion object {

    /***
     * Reports whether the active network is usable
     * @param context
     * @return ONLINE for a connected known network type, otherwise OFFLINE
     */
    fun getConnectivityStatus(context: Context): ConnectivityStatus {
      // Reading the active network needs the ACCESS_NETWORK_STATE permission.
      val cm = context.getConnectivityManager()
      val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

      // A null or not yet connected active network counts as OFFLINE.
      return if (activeNetwork != null && activeNetwork.isConnected) {
        // A connected network of a listed type counts as ONLINE.
        when (activeNetwork.type) {
          TYPE_MOBILE, TYPE_WIFI, TYPE_BLUETOOTH, TYPE_ETHERNET, TYPE_VPN -> ConnectivityStatus.ONLINE
          else -> ConnectivityStatus.OFFLINE
        }
      } else {
        ConnectivityStatus.OFFLINE
      }
    }
  }

  /**
   * getConnectivityStatus never returns UNKNOWN.
   */
  enum class ConnectivityStatus {
    UNKNOWN, ONLINE, OFFLINE
  }
}
