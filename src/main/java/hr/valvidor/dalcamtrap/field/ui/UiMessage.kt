/*
 * Text shown to the user. isError defaults to false, so plain messages can omit it.
 */
package hr.valvidor.dalcamtrap.field.ui

data class UiMessage(val text: String, val isError: Boolean = false)
