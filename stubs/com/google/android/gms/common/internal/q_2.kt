// Stand-in for the Play Services precondition helper: hands on to the real Preconditions.
package com.google.android.gms.common.internal

object q_2 {
    @JvmStatic
    fun i(o: Any?): Any? = Preconditions.checkNotNull(o)
}
