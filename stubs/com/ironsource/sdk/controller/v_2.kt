// Stand-in for the ironSource ad SDK's controller: keeps the events it is given.
package com.ironsource.sdk.controller

import com.ironsource.md

class v_2 {
    val events = ArrayList<md>()

    companion object {
        @JvmStatic
        fun a(controller: v_2, md: md) {
            controller.events.add(md)
        }
    }
}
