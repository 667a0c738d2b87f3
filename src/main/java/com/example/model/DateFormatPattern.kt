/*
 * Pairs four date labels with their formatting patterns.
 */
package com.example.model

enum class DateFormatPattern(val displayName: String, val pattern: String) { 
    YYYY_MM_DD("YYYY-MM-DD", "yyyy-MM-dd"), 
    DD_MM_YYYY("DD/MM/YYYY", "dd/MM/yyyy"), 
    MM_DD_YYYY("MM/DD/YYYY", "MM/dd/yyyy"), 
    /**
     * MMMM spells out the month name, not its number.
     */
    FULL_DATE("Month DD, YYYY", "MMMM dd, yyyy") 
}
