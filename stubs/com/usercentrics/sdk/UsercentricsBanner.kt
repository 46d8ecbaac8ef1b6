// Stand-in for the Usercentrics consent banner (not here). Each layer is a dialog whose title
// names its layout: accept all, deny all, or closed without an answer (a null response).
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context

enum class PopupPosition { CENTER, BOTTOM }

sealed class UsercentricsLayout {
    object Sheet : UsercentricsLayout()
    object Full : UsercentricsLayout()
    class Popup(val position: PopupPosition) : UsercentricsLayout()
}

class GeneralStyleSettings(val disableSystemBackButton: Boolean? = null)

class FirstLayerStyleSettings(val layout: UsercentricsLayout? = null)

class BannerSettings(
    val generalStyleSettings: GeneralStyleSettings? = null,
    val firstLayerStyleSettings: FirstLayerStyleSettings? = null,
)

class UsercentricsBanner(private val context: Context, private val bannerSettings: BannerSettings? = null) {

    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val layout = when (val layout = bannerSettings?.firstLayerStyleSettings?.layout) {
            null -> "default"
            UsercentricsLayout.Sheet -> "Sheet"
            UsercentricsLayout.Full -> "Full"
            is UsercentricsLayout.Popup -> "Popup ${layout.position}"
        }
        show("Privacy settings ($layout)", callback)
    }

    /**
     * Offers only accept all and deny all, unlike the SDK's second layer, which lets the user set
     * each service.
     */
    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        show("Privacy settings (second layer)", callback)
    }

    private fun show(title: String, callback: (UsercentricsConsentUserResponse?) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setPositiveButton("Accept all") { _, _ -> callback(Usercentrics.answer(true)) }
            .setNegativeButton("Deny all") { _, _ -> callback(Usercentrics.answer(false)) }
            .setOnCancelListener { callback(null) }
            .setCancelable(bannerSettings?.generalStyleSettings?.disableSystemBackButton != true)
            .show()
    }
}
