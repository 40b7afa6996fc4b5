/*
 * Joins every filter of a pair with commas, so ("type", ["eq.a", "(x)"]) gives
 * "type.eq.a,type(x)".
 */
package com.evmevik.app.data.remote.db

import kotlin.Pair

object SharedMediaPairFormatter : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence =
        pair.second.joinToString(",", transform = SharedMediaFilterJoin(pair))
}
