// Stand-in for the Usercentrics SDK (not here): how much the SDK logs.
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }
