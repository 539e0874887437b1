/*
 * Builds invitation keys by prefixing an id with friend: or group:.
 */
package ru.zenronor.android

fun friendInvitationKey(id: String): String = "friend:$id"

fun groupInvitationKey(id: String): String = "group:$id"
