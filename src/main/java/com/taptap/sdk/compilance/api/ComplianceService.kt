/*
 * An interface through which another module supplies an age-range scope string, or null.
 */
package com.taptap.sdk.compilance.api

/**
 * Given by the compliance module through Koin, when the game has it.
 */
interface ComplianceService {
    fun getAgeRangeScope(): String?
}
