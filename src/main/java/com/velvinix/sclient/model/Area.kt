/*
 * Holds one area's name, address, status and hybrid flags, plus a checked flag that starts false.
 */
package com.velvinix.sclient.model

class Area(var name: String?, var address: String?, var status: Boolean?, var hybrid: Boolean?) {
    var checked: Boolean? = false
}
