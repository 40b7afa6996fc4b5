/*
 * Prefixes a filter with the pair's first value, adding a dot unless the filter is parenthesised.
 */
package com.evmevik.app.data.remote.db

import kotlin.Pair

class SharedMediaFilterJoin(private val pair: Pair<String, List<String>>) : (String) -> CharSequence {
    override fun invoke(filter: String): CharSequence {
        val prefix = if (filter.startsWith("(") && filter.endsWith(")")) "" else "."
        return "${pair.first}$prefix$filter"
    }
}
