package com.alvotro.tablet.data

/**
 * Hardcoded screen ID → Android device ID mapping for spare screens.
 * To add a new spare device, add its screen ID and Android ID here.
 */
object SpareDevices {
    /**
     * linkedMapOf keeps insertion order, so iteration and reverse lookup walk screens in the order
     * listed.
     */
    val TABLET_DEVICE_IDS: Map<String, String> = linkedMapOf(
        "sca" to "58f21dab4a5a94e6",
        "scb" to "87a563a2a66cc3fe",
        "scc" to "f859c610a692555f",
        "scd" to "51e7470e7f7e8318",
        "sce" to "e82e725882152799",
        "scf" to "a32fc7886aff84d2",
        "scg" to "202abae172aff300",
        "sch" to "2529c9ca8f720dd9",
        "sci" to "a4453cee22e18ddb",
        "scj" to "7f6e8b22a9b3827e"
    )

    /**
     * Reverse lookup by Android ID; returns null when the device is not listed, and the first
     * listed screen wins if an ID repeats.
     */
    fun screenIdFor(androidId: String): String? {
        return TABLET_DEVICE_IDS.entries.firstOrNull { it.value == androidId }?.key
    }
}
