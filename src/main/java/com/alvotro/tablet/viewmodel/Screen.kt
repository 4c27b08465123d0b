/*
 * Enumerates six screens; declaration order fixes each value's ordinal and iteration order.
 */
package com.alvotro.tablet.viewmodel

enum class Screen { SETTINGS, HOME, CONNECTING, WORKOUT, SUMMARY, PROFILE }
