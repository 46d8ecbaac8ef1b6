/*
 * Turns either a banner answer or a ready status into one JSON string for Unity. Both public
 * constructors feed the private one; the ready-status form has no controller id or user
 * interaction. jsonString builds an array of templateId and status objects, then adds the optional
 * fields and shouldCollectConsent.
 */
package com.zalvaza.privacy.usercentrics.serialization

import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import org.json.JSONArray
import org.json.JSONObject

/**
 * The consent state sent to Unity as JSON: each service's consent, and the controller id and user
 * interaction where the user answered a banner.
 */
class ConsentResponse private constructor(
        private val consents: List<UsercentricsServiceConsent>,
        private val controllerId: String?,
        private val userInteraction: String?,
        private val shouldCollectConsent: Boolean) {

    constructor(response: UsercentricsConsentUserResponse, shouldCollectConsent: Boolean) :
            this(response.consents, response.controllerId, response.userInteraction.name, shouldCollectConsent)

    constructor(status: UsercentricsReadyStatus) :
            this(status.consents, null, null, status.shouldCollectConsent)

    fun jsonString(): String {
        val json = JSONObject()
        val consentsJson = JSONArray()
        for (consent in consents) {
            consentsJson.put(JSONObject().put("templateId", consent.templateId).put("status", consent.status))
        }
        json.put("consents", consentsJson)
        // putOpt skips a null value, so after a ready status these two keys are left out instead
        // of being written as null.
        json.putOpt("controllerId", controllerId)
        json.putOpt("userInteraction", userInteraction)
        json.put("shouldCollectConsent", shouldCollectConsent)
        return json.toString()
    }
}
