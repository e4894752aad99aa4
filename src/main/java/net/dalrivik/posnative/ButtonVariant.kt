/*
 * Lists the style variants a button can take; none carries data.
 */
package net.dalrivik.posnative

// Varian gaya tombol.
enum class ButtonVariant {
    Primary,
    Success,
    Warning,
    Danger,
    Info,
    Outline,
    OutlineDanger
}
