/*
 * Broadcast receiver that reports changes in network availability to one shared listener.
 * Construction records the current state in the companion's wasConnected. Each broadcast waits 2.5
 * seconds, checks availability again, and calls the listener only when the result differs from the
 * recorded state, which it then updates. The listener and the state live in the companion, so
 * every receiver instance shares them.
 */
package com.pelnorio.store.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.util.Log

class ConnectivityReceiver(context: Context?) : BroadcastReceiver() {

    init {
        wasConnected = isNetworkAvailable(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {


        // Handler() with no looper binds to the looper of the thread running onReceive. The 2500
        // ms delay lets the network settle before it is checked again.
        Handler().postDelayed(Runnable {


            // With no listener set, wasConnected is not updated. The change is then reported on a
            // later broadcast once a listener exists, if the state still differs.
            if (connectivityReceiverListener != null && wasConnected != isNetworkAvailable(context)) {
                wasConnected = isNetworkAvailable(context)
                connectivityReceiverListener!!.onNetworkConnectionChanged(
                    isNetworkAvailable(context!!)
                )

            }

        }, 2500)


    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? =null
        var wasConnected = false
        fun isNetworkAvailable(context: Context?): Boolean {

            // A null context counts as no network and does not reach the log below.
            if (context == null) {
                return false
            }

            val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // On Android Q and later, the active network counts as available only with cellular,
            // Wi-Fi or Ethernet transport. No active network, null capabilities or any other
            // transport falls through to false.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q){


                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)



                capabilities?.let {

                    when{
                        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)->return true
                        it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)->return true
                        it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)->return true
                    }

                }



            }
            else {

                // Below Q this uses NetworkInfo.isConnected. Any exception is logged and treated
                // as no network.
                try {

                    val activeNetworkInfo = connectivityManager.activeNetworkInfo

                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        Log.i("update_statut", "Network is available : true")
                        return true
                    }

                } catch (e: Exception) {
                    Log.i("update_statut", "" + e.message)
                }
            }


            Log.i("update_statut", "Network is available : FALSE ")
            return false
        }
    }
}
