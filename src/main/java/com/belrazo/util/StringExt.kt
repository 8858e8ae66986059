package com.belrazo.util

/** Upper-cases the first letter of each space-separated word. */
fun capitalizeWords(text: String): String =
    text.split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
