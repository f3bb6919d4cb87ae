/*
 * Shows a form that lets the user pick an image with either the system photo picker or a document
 * picker, pan it by dragging and zoom it with a slider inside a square preview, then hand the
 * result to the shared LogoImageManager. Both launchers read the chosen URI's bytes into
 * loadImageData, which decodes a bitmap and resets zoom and offset. A non-null imageBytes switches
 * the whole form into adjust mode. Cancel and Save both return to the initial state through
 * resetAdjustState, and Save first passes the bytes, offset, zoom and preview size to save.
 * Outside adjust mode the preview shows the manager's bitmap or a bundled placeholder.
 */
package com.bravirix.meter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Form for choosing a custom logo image.
 *
 * Two-step flow:
 * 1. "Choose Image" / "Browse Files" → system photo picker or file picker
 * 2. Pick → adjust zoom+drag → Save
 *
 * Parameters:
 *  - onDismiss: () -> Unit — called when user dismisses the picker
 *  - modifier: Modifier = Modifier
 */
@Composable
fun LogoPickerView(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is needed only inside the launcher callbacks, where its contentResolver opens
    // the picked URI.
    val context = LocalContext.current
    // The preview reads customLogoBitmap and hasCustomLogo from this one shared instance, and the
    // Save and Remove buttons call it.
    val imageManager = LogoImageManager.shared

    // These raw bytes, not the decoded bitmap, are what Save hands on, and their being non-null is
    // the sole test for adjust mode.
    var imageBytes by remember { mutableStateOf<ByteArray?>(null) }
    var displayBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Zoom and pan together describe the adjustment. Both return to 1 and zero on every load and
    // reset, so a previous image's adjustment never carries over to the next one.
    var zoomFactor by remember { mutableStateOf(1f) }
    var accumulatedOffset by remember { mutableStateOf(Offset.Zero) }
    // Only loadImageData sets this, around the decode, and while it is true the preview shows a
    // spinner instead of the image.
    var isLoading by remember { mutableStateOf(false) }

    // Both launcher callbacks call this with the full contents of the picked stream, and the image
    // is decoded at full size.
    fun loadImageData(bytes: ByteArray) {
        isLoading = true
        imageBytes = bytes
        // BitmapFactory returns null for bytes it cannot decode. Because imageBytes is already
        // set, the form still enters adjust mode, but the preview skips the gesture branch and
        // falls through to the stored bitmap or the placeholder.
        displayBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        zoomFactor = 1f
        accumulatedOffset = Offset.Zero
        isLoading = false
    }

    // Clearing imageBytes is what leaves adjust mode. Nothing is sent to the manager here.
    fun resetAdjustState() {
        imageBytes = null
        displayBitmap = null
        zoomFactor = 1f
        accumulatedOffset = Offset.Zero
    }

    // A picked image stays in adjust mode until it is saved or cancelled
    val isAdjusting = imageBytes != null

    // Pick from photo library
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The URI is null when the user backs out of the picker. If openInputStream returns
            // null nothing loads, and use closes the stream even if readBytes throws.
            context.contentResolver.openInputStream(uri)?.use {
                loadImageData(it.readBytes())
            }
        }
    }

    // Pick from file
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // The MIME filter for OpenDocument comes from the array passed to launch, and the
            // loading path is the same as for the photo picker.
            context.contentResolver.openInputStream(uri)?.use {
                loadImageData(it.readBytes())
            }
        }
    }

    PrefsAccentTheme {
        Surface(
            color = Color.Black,
            modifier = modifier,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title
                Text(
                    text = if (isAdjusting) "Adjust & Crop" else "Custom Logo",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White
                )

                // Preview area (100×100dp)
                Box(
                    modifier = Modifier
                        .size(K_PREVIEW_SIZE.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The branches are tried in order: spinner, then the pending image, then the
                    // manager's bitmap, then the placeholder. The first one that matches wins.
                    if (isLoading) {
                        CircularProgressIndicator(color = Color.White)
                    } else if (isAdjusting && displayBitmap != null) {
                        // Show loaded image with zoom+drag gestures
                        val bitmap = displayBitmap!!
                        // Keyed on the bitmap, the ImageBitmap wrapper is rebuilt only when a new
                        // image is decoded, not on each recomposition caused by a drag or a slider
                        // move.
                        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

                        // Clipping comes before the image is drawn, so any part of the scaled or
                        // moved image outside the rounded square is hidden.
                        Box(
                            modifier = Modifier
                                .size(K_PREVIEW_SIZE.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .pointerInput(Unit) {
                                    // With Unit as its key, the detector keeps running across
                                    // recompositions. It still sees the current offset because it
                                    // reads and writes the state through the delegate. Consuming
                                    // each change keeps parent handlers from also reacting to the
                                    // drag.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Drag amounts are in pixels and add up without limit. For
                                        // example, drags of (30, 0) and then (-10, 5) give an
                                        // offset of (20, 5), and the image can be dragged entirely
                                        // out of view.
                                        accumulatedOffset = Offset(
                                            accumulatedOffset.x + dragAmount.x,
                                            accumulatedOffset.y + dragAmount.y
                                        )
                                    }
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // ContentScale.Crop first fills the square, cropping a non-square
                            // source about its centre. graphicsLayer then scales about the layer
                            // centre, so zoom 2 draws it at 200dp with 50dp on each side lying
                            // outside the clip. The pixel translation is applied without being
                            // scaled by the zoom.
                            Image(
                                bitmap = imageBitmap,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(K_PREVIEW_SIZE.dp)
                                    .graphicsLayer(
                                        scaleX = zoomFactor,
                                        scaleY = zoomFactor,
                                        translationX = accumulatedOffset.x,
                                        translationY = accumulatedOffset.y
                                    ),
                                contentScale = ContentScale.Crop
                            )
                        }

                        // Crop boundary ring (centered at origin since graphicsLayer
                        // doesn't move the layout position)
                        Box(
                            modifier = Modifier
                                .size(K_PREVIEW_SIZE.dp)
                                .border(
                                    1.5.dp,
                                    Color.White.copy(alpha = 0.35f),
                                    RoundedCornerShape(10.dp)
                                )
                        )
                    } else if (imageManager.customLogoBitmap != null) {
                        // No pending image — show the current custom logo
                        val logoImageBitmap = remember(imageManager.customLogoBitmap) {
                            // The non-null assertion depends on the null check in the enclosing
                            // else-if, and keying remember on the bitmap re-wraps it only when the
                            // manager's bitmap changes.
                            imageManager.customLogoBitmap!!.asImageBitmap()
                        }

                        // Unlike the pending image, the stored bitmap is drawn with no zoom or
                        // offset.
                        Image(
                            bitmap = logoImageBitmap,
                            contentDescription = null,
                            modifier = Modifier
                                .size(K_PREVIEW_SIZE.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Default placeholder
                        Image(
                            painter = painterResource(R.mipmap.logo_b_foreground),
                            contentDescription = null,
                            modifier = Modifier.size(K_PREVIEW_SIZE.dp)
                        )
                    }
                }

                // Adjust mode shows the zoom slider with Cancel and Save. Otherwise the pick,
                // remove and close buttons are shown.
                if (isAdjusting) {
                    // Zoom controls (only when in adjust mode)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "−", color = Color.White.copy(alpha = 0.6f))
                            // The slider writes zoomFactor directly. Its range of 0.5 to 4 lets
                            // the image shrink to 50dp, leaving empty corners in the preview, or
                            // grow to 400dp.
                            Slider(
                                value = zoomFactor,
                                onValueChange = { zoomFactor = it },
                                valueRange = 0.5f..4.0f,
                                modifier = Modifier.width(180.dp),
                                colors = SliderDefaults.colors(
                                    thumbColor = Color.Gray.copy(alpha = 0.6f),
                                    activeTrackColor = Color.Gray.copy(alpha = 0.6f),
                                    inactiveTrackColor = Color.Gray.copy(alpha = 0.2f),
                                )
                            )
                            Text(text = "+", color = Color.White.copy(alpha = 0.6f))
                        }
                        Text(
                            text = "Drag to reposition · Slider to zoom",
                            fontSize = 11.sp,
                            color = Color.White.copy(alpha = 0.5f)
                        )
                    }

                    // Buttons in adjust mode
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel only drops the pending bytes and the adjustment, and the manager
                        // is not called.
                        PrefsFilledButton(
                            onClick = { resetAdjustState() },
                            modifier = Modifier.weight(1f),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            Text("Cancel")
                        }

                        // save receives the original bytes, the pixel offset, the zoom and the dp
                        // number of the preview size. resetAdjustState runs after it, and also
                        // when imageBytes is null and nothing is saved.
                        PrefsFilledButton(
                            onClick = {
                                imageBytes?.let { sourceBytes ->
                                    imageManager.save(
                                        sourceBytes,
                                        accumulatedOffset,
                                        zoomFactor,
                                        K_PREVIEW_SIZE,
                                    )
                                }
                                // Reset state after save
                                resetAdjustState()
                            },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Save")
                        }
                    }
                } else {
                    // Initial state: show pick buttons
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // ImageOnly limits the photo picker to still images.
                        PrefsFilledButton(
                            onClick = { pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            modifier = Modifier.weight(1f),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            Text("Choose Image")
                        }

                        PrefsFilledButton(
                            onClick = { filePickerLauncher.launch(arrayOf("image/*")) },
                            modifier = Modifier.weight(1f),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            Text("Browse Files")
                        }
                    }

                    // This button appears only while the manager reports hasCustomLogo. Pressing
                    // it calls delete and leaves the form open.
                    if (imageManager.hasCustomLogo) {
                        PrefsFilledButton(
                            onClick = { imageManager.delete() },
                            modifier = Modifier.fillMaxWidth(),
                            contentColor = Color.Red,
                        ) {
                            Text("Remove Custom Logo")
                        }
                    }

                    // Close button
                    PrefsFilledButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Close is reachable only outside adjust mode, so dismissing never skips
                        // past a pending Save or Cancel.
                        Text("Close")
                    }
                }
            }
        }
    }
}

/**
 * One value sizes the preview box, the image, the ring and the size argument to save. Changing it
 * keeps all of them in step.
 */
private const val K_PREVIEW_SIZE = 100f
