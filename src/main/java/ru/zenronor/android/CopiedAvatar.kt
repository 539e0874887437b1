/*
 * Pairs a copied avatar file with its MIME type.
 */
package ru.zenronor.android

import java.io.File

data class CopiedAvatar(val file: File, val mime: String)
