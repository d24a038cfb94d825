// Stand-in for the Stripe Terminal SDK's log levels (see Terminal.kt).
package com.stripe.stripeterminal.log

enum class LogLevel { NONE, ERROR, VERBOSE }
