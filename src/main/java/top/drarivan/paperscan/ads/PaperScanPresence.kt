/*
 * Forwards app-activity notices to the heartbeat sender and keeps two fixed vendor page URLs for
 * the customer portal and support hub.
 */
package top.drarivan.paperscan.ads

import android.content.Context
import top.drarivan.paperscan.data.updater.DrarivanHeartbeat

object PaperScanPresence {
    /**
     * Reports that the app is in active use by sending an asynchronous heartbeat.
     */
    fun notifyActive(context: Context) {
        DrarivanHeartbeat.pingAsync(context)
    }

    /** Customer portal URL. */
    const val PORTAL_URL = "https://vendor.example/paperscan/"

    /** Support hub for customers. */
    const val SUPPORT_URL = "https://vendor.example/soporte/"
}
