/*
 * File helpers on plain folder paths: reads give null when the file is absent or is a folder, w
 * creates the folder before writing, and asset reads give null on IOException.
 */
package com.renravik.vrxt

import android.content.Context
import java.io.File

object Utilities {

    /**
     * Must be assigned before any use; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resDir: String
    val fileSeparator: String = File.separator

    fun readText(name: String, dir: String): String? {
        val file = File(dir, name)
        return if (file.isFile) file.readText() else null
    }

    fun saveText(name: String, text: String, dir: String) {
        File(dir, name).writeText(text)
    }

    fun check(dir: String) {
        val folder = File(dir)
        if (!folder.exists()) folder.mkdirs()
    }

    fun w(name: String, text: String, dir: String) {
        check(dir)
        saveText(name, text, dir)
    }

    fun nz(text: String?): String {
        return text ?: "0"
    }

    fun loadAssetTextAsString(context: Context, name: String): String? {
        return try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (ex: java.io.IOException) {
            null
        }
    }
}
