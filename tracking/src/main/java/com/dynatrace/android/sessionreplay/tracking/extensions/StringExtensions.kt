/*
 * Masks text by replacing every character outside the allowed punctuation, currency and space set
 * with '*'. Length and separators stay in place.
 */
package com.dynatrace.android.sessionreplay.tracking.extensions

private const val SEPARATOR = ""
private const val MASKED_CHARACTER = '*'
private val ALLOWED_CHARACTERS: Set<Char> = hashSetOf(
    '^',
    '-',
    ' ',
    ':',
    '–',
    '/',
    '—',
    '.',
    '_',
    ';',
    ',',
    '(',
    ')',
    '=',
    '!',
    '?',
    '|',
    '<',
    '>',
    '+',
    '%',
    '€',
    '$',
    '¢',
    '¥',
    '£',
    '₽',
    '元',
    '₨',
    '₿',
    '\'',
    '"',
    '@',
    '&',
    '。',
    '、',
    '\\',
)

/**
 * Works per UTF-16 char, so "ab-12" becomes "**-**" and a surrogate pair becomes two asterisks.
 */
internal fun String.mask(): String = this.map { char ->
    if (ALLOWED_CHARACTERS.contains(char)) {
        char
    } else {
        MASKED_CHARACTER
    }
}.joinToString(SEPARATOR)
