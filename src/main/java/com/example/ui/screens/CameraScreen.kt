/*
 * Composes the camera screen from the view model's state flows: a top bar, a viewfinder shaped
 * like the photo, and a bottom bar of capture controls. With camera permission, a DisposableEffect
 * binds a CameraX preview and ImageCapture for the current lens. The boundCamera and isCameraBound
 * states it fills let the shutter and tap-to-focus reach that binding. A capture either goes
 * through ImageCapture and the viewfinder callback or, when nothing is bound, uses a simulated
 * scene of the same size; both paths end in viewModel.processAndSavePhoto. LocationStatusChip
 * reports whether a location fix is possible and asks for a new one when tapped.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Size
import android.view.Surface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.GridOff
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.LocationDisabled
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.model.StampPosition
import com.example.ui.CameraAspectRatio
import com.example.ui.FlashMode
import com.example.ui.GpsCameraViewModel
import com.example.ui.components.CameraViewfinderDisposableEffect
import com.example.ui.components.LiveStampOverlay
import com.example.ui.components.ViewfinderImageCaptureCallback
import com.example.ui.components.createSimulatedSceneBitmap
import com.example.ui.theme.GpsGreen
import com.example.ui.theme.SignalAmber
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The viewfinder with the live stamp over it and the capture controls. Without camera permission
 * (preview mode) the viewfinder shows a simulated scene and a capture stamps that scene.
 */
@Composable
fun CameraScreen(
    viewModel: GpsCameraViewModel,
    onNavigateToGallery: () -> Unit,
    onNavigateToCustomizer: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    // Read from LocalConfiguration, so it changes on rotation and recomputes both the capture size
    // and the viewfinder shape.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // flows are not observed while the screen is in the background.
    val metadata by viewModel.liveMetadata.collectAsStateWithLifecycle()
    val stampConfig by viewModel.stampConfig.collectAsStateWithLifecycle()
    val lensFacing by viewModel.lensFacing.collectAsStateWithLifecycle()
    val flashMode by viewModel.flashMode.collectAsStateWithLifecycle()
    val aspectRatio by viewModel.aspectRatio.collectAsStateWithLifecycle()
    val gridLinesEnabled by viewModel.gridLinesEnabled.collectAsStateWithLifecycle()
    val isCapturing by viewModel.isCapturing.collectAsStateWithLifecycle()
    val photoCount by viewModel.photoCount.collectAsStateWithLifecycle()

    // Read on every composition, so a grant made while the screen was away counts on return.
    val hasCameraPermission = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    // Photos are 1080 px on the short side; ratio is width over height of the landscape frame.
    val longSide = (1080 * aspectRatio.ratio).roundToInt()
    // Example: a ratio of 4/3 gives longSide 1440, so landscape captures are 1440×1080 and
    // portrait ones 1080×1440.
    val captureWidth = if (isLandscape) longSide else 1080
    val captureHeight = if (isLandscape) 1080 else longSide

    // The compass heading follows the screen, so it needs the display rotation after each turn.
    LaunchedEffect(isLandscape) {
        // display is null while the view is not attached to a window; ROTATION_0 is used then.
        viewModel.updateDisplayRotation(view.display?.rotation ?: Surface.ROTATION_0)
    }

    // A single PreviewView serves the whole composition, so the AndroidView, the surface provider
    // and the metering factory share it across every rebinding.
    val previewView = remember { PreviewView(context) }
    // Keyed on the capture size, so a new aspect ratio or orientation builds a new ImageCapture.
    // Being a key of the binding effect below, that new instance also rebinds the camera.
    val imageCapture = remember(captureWidth, captureHeight) {
        ImageCapture.Builder()
            .setTargetResolution(Size(captureWidth, captureHeight))
            .build()
    }
    // The flash mode is set on the current instance after every composition, so cycling the flash
    // needs no rebuild or rebind. A freshly built ImageCapture gets the mode right after the
    // composition that created it.
    SideEffect {
        imageCapture.flashMode = when (flashMode) {
            FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
            FlashMode.ON -> ImageCapture.FLASH_MODE_ON
            FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
        }
    }
    // Disposing the binding shuts its executor down, so each binding gets a fresh one.
    val cameraExecutor = remember(lifecycleOwner, lensFacing, imageCapture) {
        Executors.newSingleThreadExecutor()
    }
    // These live outside the effect so they outlast any one binding; the shutter and the focus
    // handler read them at tap time.
    val boundCamera = remember { mutableStateOf<Camera?>(null) }
    val isCameraBound = remember { mutableStateOf(false) }

    // Without permission the effect never runs and isCameraBound stays false, so the shutter falls
    // back to the simulated scene.
    if (hasCameraPermission) {
        DisposableEffect(lifecycleOwner, lensFacing, imageCapture) {
            // get() waits on the provider's future before anything is bound.
            val cameraProvider = ProcessCameraProvider.getInstance(context).get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            try {
                // The provider is shared by the whole process, so the use cases of an earlier lens
                // or an earlier ImageCapture are released before the new set is bound.
                cameraProvider.unbindAll()
                boundCamera.value = cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture)
                // Set only once bindToLifecycle has returned, so a failed bind leaves this flag as
                // it was.
                isCameraBound.value = true
            } catch (e: Exception) {
                // With no camera for this lens, captures fall back to the simulated scene.
                e.printStackTrace()
            }
            // Its result is this effect's dispose action, which runs when lifecycleOwner,
            // lensFacing or imageCapture changes and when the screen leaves composition.
            CameraViewfinderDisposableEffect(context, cameraExecutor, boundCamera, isCameraBound)
        }
    }

    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A cancelled pick returns null.
        uri?.let { viewModel.processGalleryImage(it) }
    }

    // The path is chosen when the shutter is tapped, not when this lambda is created, because
    // isCameraBound is read inside it.
    val onCapture: () -> Unit = {
        if (isCameraBound.value) {
            // The callback runs on cameraExecutor and gets the orientation as it was at the tap.
            imageCapture.takePicture(
                cameraExecutor,
                ViewfinderImageCaptureCallback(
                    context,
                    onBitmapReady = { bitmap -> viewModel.processAndSavePhoto(bitmap) },
                    isLandscapeCapture = isLandscape
                )
            )
        } else {
            // The scene has the same size as a real capture, so the stamp is laid out the same way
            // on either path.
            viewModel.processAndSavePhoto(createSimulatedSceneBitmap(captureWidth, captureHeight))
        }
    }

    // Tap position in the viewfinder's pixels; null hides the focus ring.
    var focusPoint by remember { mutableStateOf<Offset?>(null) }
    val touchToFocus = stampConfig.touchToFocus

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Top bar: flash, grid, aspect ratio, location state
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon follows the mode, and the tint is amber whenever the flash is not off.
            IconButton(onClick = { viewModel.cycleFlashMode() }) {
                Icon(
                    when (flashMode) {
                        FlashMode.AUTO -> Icons.Default.FlashAuto
                        FlashMode.ON -> Icons.Default.FlashOn
                        FlashMode.OFF -> Icons.Default.FlashOff
                    },
                    contentDescription = "Flash ${flashMode.label}",
                    tint = if (flashMode == FlashMode.OFF) Color.White else SignalAmber
                )
            }
            IconButton(onClick = { viewModel.toggleGridLines() }) {
                Icon(
                    if (gridLinesEnabled) Icons.Default.GridOn else Icons.Default.GridOff,
                    contentDescription = "Grid Lines",
                    tint = Color.White
                )
            }
            Text(
                aspectRatio.displayName,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .clickable {
                        // Steps to the next ratio and wraps from the last entry back to the first,
                        // because (ordinal + 1) % size is 0 for the last one.
                        val ratios = CameraAspectRatio.entries
                        viewModel.setAspectRatio(ratios[(aspectRatio.ordinal + 1) % ratios.size])
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
            Spacer(Modifier.weight(1f))
            // Both checks are plain calls made during composition, so the chip reflects them only
            // when something else causes a recomposition.
            LocationStatusChip(
                hasLocationPermission = viewModel.hasLocationPermission(),
                isLocationEnabled = viewModel.isLocationEnabled(),
                accuracyMeters = metadata.accuracyMeters,
                onRefresh = { viewModel.refreshLocation() }
            )
        }
        // The area takes all the height between the bars. The inner box's aspect ratio is the
        // capture's width over height: the ratio in landscape and its inverse in portrait, so
        // 1080:1440 upright for 4/3.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Viewfinder, shaped like the photo it will take
            Box(
                modifier = Modifier.aspectRatio(if (isLandscape) aspectRatio.ratio else 1f / aspectRatio.ratio)
            ) {
                // The live preview appears only with permission; otherwise a still scene stands
                // in.
                if (hasCameraPermission) {
                    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
                } else {
                    // Remembered per capture size, so the scene is redrawn only when that size
                    // changes. Crop fills the frame without letterboxing.
                    val scene = remember(captureWidth, captureHeight) {
                        createSimulatedSceneBitmap(captureWidth, captureHeight).asImageBitmap()
                    }
                    Image(
                        bitmap = scene,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                    // The badge tells the user that captures will stamp this simulated scene.
                    Text(
                        "Preview Mode",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }

                // An empty box layered over the preview catches taps. Keyed on touchToFocus, the
                // handler restarts when the setting flips; when it is off the block returns at
                // once and no taps are detected.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(touchToFocus) {
                            if (!touchToFocus) return@pointerInput
                            detectTapGestures { offset ->
                                focusPoint = offset
                                // boundCamera is null in preview mode, so a tap there only shows
                                // the ring. The metering factory maps the view offset onto the
                                // camera's frame.
                                boundCamera.value?.let { camera ->
                                    val point = previewView.meteringPointFactory.createPoint(offset.x, offset.y)
                                    camera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
                                }
                            }
                        }
                )

                if (gridLinesEnabled) {
                    // Two lines each way at one third and two thirds of the frame make the
                    // rule-of-thirds grid.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val lineColor = Color.White.copy(alpha = 0.35f)
                        for (i in 1..2) {
                            val x = size.width * i / 3f
                            val y = size.height * i / 3f
                            drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                        }
                    }
                }

                // The ring is 64 dp wide and shifted 32 dp left and up, so it is centred on the
                // tap.
                focusPoint?.let { point ->
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(point.x.roundToInt() - 32.dp.roundToPx(), point.y.roundToInt() - 32.dp.roundToPx()) }
                            .size(64.dp)
                            .border(2.dp, SignalAmber, CircleShape)
                    )
                    // Keyed on the point, so a new tap cancels the old timer and starts a fresh
                    // second. Clearing focusPoint removes the ring and this effect with it.
                    LaunchedEffect(point) {
                        delay(1000)
                        focusPoint = null
                    }
                }

                // Full-width positions use the whole viewfinder width; corner positions use three
                // quarters of it.
                val isFullWidth = stampConfig.position == StampPosition.BOTTOM_FULL || stampConfig.position == StampPosition.TOP_FULL
                // Placed last in the box, the stamp draws above the preview, the grid and the
                // focus ring.
                LiveStampOverlay(
                    metadata = metadata,
                    config = stampConfig,
                    modifier = Modifier
                        .align(
                            when (stampConfig.position) {
                                StampPosition.TOP_FULL -> Alignment.TopCenter
                                StampPosition.BOTTOM_FULL -> Alignment.BottomCenter
                                StampPosition.BOTTOM_LEFT -> Alignment.BottomStart
                                StampPosition.BOTTOM_RIGHT -> Alignment.BottomEnd
                            }
                        )
                        .fillMaxWidth(if (isFullWidth) 1f else 0.75f)
                        .padding(8.dp),
                    isLandscape = isLandscape
                )
            }
        }

        // Bottom bar: import, gallery, shutter, lens switch, settings
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { pickImageLauncher.launch("image/*") }) {
                Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Import from Gallery", tint = Color.White)
            }
            IconButton(onClick = onNavigateToGallery) {
                // The badge is left out at zero, so an empty gallery shows a plain icon.
                BadgedBox(
                    badge = {
                        if (photoCount > 0) {
                            Badge(containerColor = Color(0xFF38BDF8), contentColor = Color(0xFF0F172A)) {
                                Text("$photoCount")
                            }
                        }
                    }
                ) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = "Open Gallery", tint = Color.White)
                }
            }
            // While a capture is processing, the shutter is dimmed, shows a spinner and ignores
            // taps, so a second capture cannot start.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .border(4.dp, Color.White, CircleShape)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(if (isCapturing) Color.White.copy(alpha = 0.4f) else Color.White)
                    .clickable(enabled = !isCapturing, onClick = onCapture)
                    .semantics { contentDescription = "Capture Photo" },
                contentAlignment = Alignment.Center
            ) {
                if (isCapturing) {
                    CircularProgressIndicator(color = Color(0xFF0F172A), strokeWidth = 3.dp, modifier = Modifier.size(28.dp))
                }
            }
            // Changing lensFacing changes a key of the binding effect and of the executor, so the
            // camera is unbound and bound again on the other lens.
            IconButton(onClick = { viewModel.toggleCameraFacing() }) {
                Icon(Icons.Default.Cameraswitch, contentDescription = "Switch Camera", tint = Color.White)
            }
            IconButton(onClick = onNavigateToCustomizer) {
                Icon(Icons.Default.Settings, contentDescription = "Stamp Settings", tint = Color.White)
            }
        }
    }
}

/**
 * Whether the stamp can get a fix: permission, location services, then the current accuracy.
 * Tapping asks for a fresh fix.
 */
@Composable
private fun LocationStatusChip(
    hasLocationPermission: Boolean,
    isLocationEnabled: Boolean,
    accuracyMeters: Float,
    onRefresh: () -> Unit
) {
    // The checks run in order: without permission the chip says so even if GPS is also off. Only
    // with both in place is the accuracy shown, rounded, so 12.6 m reads "±13 m".
    val (icon, label, color) = when {
        !hasLocationPermission -> Triple(Icons.Default.LocationDisabled, "No Location Permission", Color(0xFFF87171))
        !isLocationEnabled -> Triple(Icons.Default.GpsOff, "GPS Off", SignalAmber)
        else -> Triple(Icons.Default.GpsFixed, "±${accuracyMeters.roundToInt()} m", GpsGreen)
    }
    // The whole chip calls onRefresh in every state, including when permission or GPS is missing.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onRefresh)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        Icon(Icons.Default.Refresh, contentDescription = "Refresh Location", tint = Color.White, modifier = Modifier.size(16.dp))
    }
}
