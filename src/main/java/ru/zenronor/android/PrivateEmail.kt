/*
 * Serializable email record whose fields all have defaults, so absent keys still decode.
 */
package ru.zenronor.android

import kotlinx.serialization.Serializable

@Serializable
data class PrivateEmail(val email: String = "", val verified:Boolean=false, val pendingEmail:String?=null)
