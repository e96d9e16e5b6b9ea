package com.bumptech.glide

object d_2 {
    /** A failed result holding [throwable]. */
    @JvmStatic
    fun h(throwable: Throwable): Result<Nothing> = Result.failure(throwable)
}
