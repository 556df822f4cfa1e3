package dalrolia.gorgvpn.vpn.mainApp.api

import android.content.Context
import com.google.gson.Gson
import dalrolia.gorgvpn.vpn.R
import utils.SingletonHolder

/** The app's configuration, loaded from res/raw/config.json when it is created. */
class ServerApi(context: Context) {
    private val data: Data = context.resources.openRawResource(R.raw.config).reader().use {
        Gson().fromJson(it, Data::class.java)
    }

    val versionConfig: Data.VersionConfig?
        get() = data.versionConfig

    /** Ads are on when the version config's switch is true. */
    fun isEnabled(): Boolean = versionConfig?.switch == true

    fun getAd(): Data.Ad? = data.ad

    /** The current server. */
    fun strConfig(): Data.Server? = data.server

    /** Tells the listener the current server's address. */
    fun addIpListener(listener: IpListener) {
        strConfig()?.host?.let { listener.onIp(it) }
    }

    interface IpListener {
        fun onIp(host: String)
    }

    companion object : SingletonHolder<ServerApi, Context>(::ServerApi)
}
