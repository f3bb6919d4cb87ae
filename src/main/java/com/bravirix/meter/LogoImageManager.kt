/*
 * Keeps an optional custom logo as a square PNG in app storage and exposes its decoded bitmap as
 * Compose state. initialize must run first, since logoFile is null without the stored context, and
 * save, delete and hasCustomLogo then do nothing or report false. save renders the preview crop
 * into a TARGET_PX square, writes it, then reloads it through loadFromDisk.
 */
package com.bravirix.meter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream

object LogoImageManager {
    val shared = this

    var customLogoBitmap: Bitmap? by mutableStateOf(null)
        private set

    private var appContext: Context? = null
    private val TARGET_PX = 130

    fun initialize(context: Context) {
        // Later calls keep the first context and do not reload.
        if (appContext != null) return
        appContext = context.applicationContext
        loadFromDisk()
    }

    private val logoFile: File?
        get() {
            val ctx = appContext ?: return null
            val dir = File(ctx.filesDir, "Preferences/UDPAudioMeter")
            // Reading logoFile creates the directory, even when it is reached through
            // hasCustomLogo.
            if (!dir.exists()) dir.mkdirs()
            return File(dir, "custom_logo.png")
        }

    val hasCustomLogo: Boolean
        get() = logoFile?.exists() == true

    fun loadFromDisk() {
        val file = logoFile
        customLogoBitmap = if (file != null && file.exists()) {
            // A file that cannot be decoded yields a null bitmap.
            BitmapFactory.decodeFile(file.absolutePath)
        } else null
    }

    fun save(rawData: ByteArray, offset: Offset, scale: Float, previewSize: Float = 200f) {
        val file = logoFile ?: return
        val src = BitmapFactory.decodeByteArray(rawData, 0, rawData.size) ?: return

        // Map the crop shown in the preview onto the TARGET_PX output bitmap.
        val ratio = TARGET_PX.toFloat() / previewSize
        val bw = src.width.toFloat()
        val bh = src.height.toFloat()
        // The shorter side fills previewSize, then the user zoom applies. For example, a 400x800
        // image with scale 1 and previewSize 200 gives fitScale 0.5, so it is drawn 200x400 at y
        // -100, which maps to 130x260 at y -65 in the output.
        val fitScale = previewSize / minOf(bw, bh) * scale
        val drawW = bw * fitScale
        val drawH = bh * fitScale
        val drawX = (previewSize - drawW) / 2f + offset.x
        val drawY = (previewSize - drawH) / 2f + offset.y
        val outX = drawX * ratio
        val outY = drawY * ratio
        val outW = drawW * ratio
        val outH = drawH * ratio

        val output = Bitmap.createBitmap(TARGET_PX, TARGET_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(src, null, RectF(outX, outY, outX + outW, outY + outH), paint)

        FileOutputStream(file).use { out ->
            output.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        loadFromDisk()
    }

    fun delete() {
        logoFile?.delete()
        customLogoBitmap = null
    }
}
