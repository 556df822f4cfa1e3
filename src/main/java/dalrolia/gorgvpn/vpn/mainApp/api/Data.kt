package dalrolia.gorgvpn.vpn.mainApp.api

/** The app's configuration, as res/raw/config.json holds it. */
class Data(val versionConfig: VersionConfig?, val ad: Ad?, val server: Server?) {
    class VersionConfig(val switch: Boolean?, val adService: AdService?)

    class AdService(val appodeal: AdNetwork?, val digitalTurbine: AdNetwork?, val bidMachine: AdNetwork?)

    class AdNetwork(
        val switch: Boolean?,
        val id: String?,
        val inter: List<AdPlacement>?,
        val rewarded: List<AdPlacement>?
    )

    class AdPlacement(val id: String?, val switch: Boolean?)

    /** [rewardedWait] is in seconds. */
    class Ad(val rewardedWait: Int?)

    /** [ping] is in milliseconds. */
    class Server(val label: String?, val ping: Int?, val host: String?)
}
