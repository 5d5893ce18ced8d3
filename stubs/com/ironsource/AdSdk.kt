// Stand-in for the ironSource ad SDK: its event type and the listener interface the dispatcher implements.
package com.ironsource

class md

class b9_2 {
    fun interface d_2 {
        fun a(md: md)
    }
}
