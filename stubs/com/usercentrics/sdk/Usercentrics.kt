// Stand-in for the Usercentrics consent SDK (not here), working against UsercentricsConsole. It
// keeps the options that it was initialized with; its ready status tells whether consent must
// still be collected for their rule set or settings id, the stored consents of its services and
// the location from the device's locale. Answers are stored in the app's shared preferences and
// come later on the main thread.
package com.usercentrics.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import java.util.UUID

class UsercentricsOptions(
    var settingsId: String = "",
    var ruleSetId: String = "",
    var loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
)

data class UsercentricsServiceConsent(val templateId: String, val status: Boolean)

data class UsercentricsLocation(val countryCode: String, val regionCode: String)

data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>,
    val location: UsercentricsLocation,
)

enum class UsercentricsUserInteraction { ACCEPT_ALL, DENY_ALL }

data class UsercentricsConsentUserResponse(
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
    val userInteraction: UsercentricsUserInteraction,
)

class UsercentricsError(message: String, cause: Throwable? = null) : Exception(message, cause)

object Usercentrics {
    private const val STORAGE = "usercentrics"
    private const val CONTROLLER_ID = "controllerId"
    private val mainHandler = Handler(Looper.getMainLooper())

    internal var options: UsercentricsOptions? = null
    internal var context: Context? = null

    fun initialize(context: Context, options: UsercentricsOptions) {
        this.context = context.applicationContext
        this.options = options
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        mainHandler.post {
            val context = context
            val id = currentId()
            when {
                context == null || id == null -> onFailure(UsercentricsError("Usercentrics SDK is not initialized"))
                id !in UsercentricsConsole.services -> onFailure(UsercentricsError("No configuration found for id $id"))
                else -> onSuccess(readyStatus(context, id))
            }
        }
    }

    private fun currentId(): String? = options?.let { it.ruleSetId.ifBlank { it.settingsId } }?.ifBlank { null }

    private fun readyStatus(context: Context, id: String): UsercentricsReadyStatus {
        val stored = storage(context)
        val services = UsercentricsConsole.services.getValue(id)
        val locale = context.resources.configuration.locales[0]
        return UsercentricsReadyStatus(
            shouldCollectConsent = services.any { !stored.contains("$id/$it") },
            consents = services.map { UsercentricsServiceConsent(it, stored.getBoolean("$id/$it", false)) },
            location = UsercentricsLocation(locale.country, ""),
        )
    }

    /** Stores the user's answer for every service of the current id. */
    internal fun answer(acceptAll: Boolean): UsercentricsConsentUserResponse {
        val context = context!!
        val id = currentId()!!
        val services = UsercentricsConsole.services.getValue(id)
        val stored = storage(context)
        val editor = stored.edit()
        services.forEach { editor.putBoolean("$id/$it", acceptAll) }
        val controllerId = stored.getString(CONTROLLER_ID, null) ?: UUID.randomUUID().toString()
        editor.putString(CONTROLLER_ID, controllerId).apply()
        return UsercentricsConsentUserResponse(
            services.map { UsercentricsServiceConsent(it, acceptAll) },
            controllerId,
            if (acceptAll) UsercentricsUserInteraction.ACCEPT_ALL else UsercentricsUserInteraction.DENY_ALL,
        )
    }

    private fun storage(context: Context) = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
}
