/*
 * Helpers for reading assets and app-private files as text, cutting strings around marker
 * substrings, and adjusting or formatting colors. read, write and fileExists reach storage through
 * App.appContext, so the !! throws if that is still null when they run.
 */
package com.pelnorio.store.utils

import android.content.Context
import android.graphics.Color
import android.util.Log
import com.pelnorio.store.App
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

object Utils {
    fun stringFromAsset(context : Context, assetName: String) : String?{
        return try {
            val inputStream: InputStream = context.assets.open(assetName)

            // The whole buffer is sized from available() and filled by one read call.
            val size: Int = inputStream.available()

            val buffer = ByteArray(size)

            inputStream.read(buffer)

            inputStream.close()

            val charset: Charset = Charset.forName("UTF-8")

            String(buffer, charset)
        } catch (ex: IOException) {
            // A missing or unreadable asset gives null instead of throwing.
            null
        }
    }

    fun getSubStringTo(source: String, end: String) : String {
        // For source "a=1;b=2" and end ";", indexOf is 3, plus length 1 gives 4, so the result is
        // "a=1;", marker included.
        return source.substring(0,source.indexOf(end) + end.length)
    }

    fun getSubStringAfter(source: String, after: String) : String {
        // For "key=val" and "=", the cut starts at 3 + 1 = 4, giving "val".
        return source.substring(source.indexOf(after) + after.length)
    }

    fun getStringBetween(source: String, start: String, end: String) : String {
        var sub = source.substring(source.indexOf(start) + start.length)
        // end is searched only after start, so "<b>x</b>" with "<b>" and "</b>" gives "x".
        sub = sub.substring(0, sub.indexOf(end))
        return sub
    }

    fun darkerColor(color: Int, factor: Float): Int {
        val alpha = Color.alpha(color)
        // Each channel is scaled and rounded, e.g. red 200 at factor 0.8 becomes 160; a factor
        // above 1 brightens, capped at 255, and alpha is kept.
        val red = Math.round(Color.red(color) * factor)
        val green = Math.round(Color.green(color) * factor)
        val blue = Math.round(Color.blue(color) * factor)
        return Color.argb(alpha,
            Math.min(red, 255),
            Math.min(green, 255),
            Math.min(blue, 255)
        )
    }

    fun read(fileName: String) : String?{
        return try {
            val inStream = App.appContext!!.openFileInput(fileName)
            val inReader = InputStreamReader(inStream)
            val bufReader = BufferedReader(inReader)
            val stringBuilder = StringBuilder()
            var text: String? = null
            while (true) {
                text = bufReader.readLine()
                if (text == null)
                    break
                // readLine strips line breaks, so the lines are joined with no separator.
                stringBuilder.append(text)
            }
            bufReader.close()
            stringBuilder.toString()
        } catch (ex: IOException) {
            null
        }
    }

    fun write(fileName: String, jsonString: String?) : Boolean {
        try {
            val outStream = App.appContext!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            Log.d("cvt", "jsonString = " + jsonString)
            // A null string still truncates the file to empty and returns true. use closes the
            // stream when the write fails too.
            outStream.use {
                if (jsonString != null) {
                    it.write(jsonString.toByteArray())
                }
            }
            return true
        } catch (ex:IOException){
            return false
        }
    }

    fun fileExists(fileName: String) : Boolean{
        // filesDir is the directory that openFileInput and openFileOutput use.
        val file = File(App.appContext!!.filesDir.absolutePath + "/" + fileName)
        return file.exists()
    }

    fun hexColor(color: Int): String {
        // Masking drops the alpha byte, so 0xFF336699 becomes "#336699".
        return String.format("#%06X", 0xFFFFFF and color)
    }

}
