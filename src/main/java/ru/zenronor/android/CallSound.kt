/*
 * Serializable description of a call sound: id, name, emoji and file.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable data class CallSound(val id:String,val name:String,val emoji:String,val file:String)
