/*
 * Holds a single integer session id in an immutable, value-compared record.
 */
package com.alvotro.tablet.data.api

data class EndSessionRequest(val sessionId: Int)
