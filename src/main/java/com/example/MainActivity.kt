/*
 * Hosts the whole app as one Compose tree that reads every piece of UI state from a single
 * GpsCameraViewModel and chooses what to draw in a fixed order: license gates first, then the
 * permission intro, then an animated switch among four screens held in a local screen variable.
 * Permission status is read once at first composition and afterwards changes only through the
 * multi-permission launcher callback. Location tracking is started from that callback, from two
 * launched effects and from onResume, so startTracking can run more than once per session. The
 * activation and update dialogs are drawn after the main content inside the Scaffold, so they sit
 * on top of whichever gate or screen is showing.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.license.LicenseState
import com.example.ui.GpsCameraViewModel
import com.example.ui.components.license.ActivationDialog
import com.example.ui.components.license.TrialBanner
import com.example.ui.components.license.UpdateDialog
import com.example.ui.screens.CameraScreen
import com.example.ui.screens.GalleryScreen
import com.example.ui.screens.PhotoDetailScreen
import com.example.ui.screens.StampCustomizerScreen
import com.example.ui.screens.license.HardLockoutScreen
import com.example.ui.screens.license.InitialHandshakeScreen
import com.example.ui.theme.MyApplicationTheme

/**
 * Holds no state of its own besides the view model; all navigation, permission and banner flags
 * live in remembered Compose state inside setContent.
 */
class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance is kept across configuration changes and
     * shared by every screen composed below.
     */
    private val viewModel: GpsCameraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why each gate screen and the content Box
        // apply the Scaffold's innerPadding.
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                val context = LocalContext.current
                // Remembered so the same host, and any snackbar it is showing, survives
                // recomposition.
                val snackbarHostState = remember { SnackbarHostState() }
                
                // Each collectAsStateWithLifecycle stops collecting while the activity is below
                // STARTED and resumes with the latest value when it returns.
                val userMessage by viewModel.userMessage.collectAsStateWithLifecycle()
                val selectedPhoto by viewModel.selectedPhoto.collectAsStateWithLifecycle()
                val licenseState by viewModel.licenseState.collectAsStateWithLifecycle()
                val updateInfo by viewModel.updateInfo.collectAsStateWithLifecycle()
                val showActivationDialog by viewModel.showActivationDialog.collectAsStateWithLifecycle()
                val isActivating by viewModel.isActivating.collectAsStateWithLifecycle()
                val activationError by viewModel.activationError.collectAsStateWithLifecycle()
                
                // Security & Licensing States
                val isHandshakeInProgress by viewModel.isHandshakeInProgress.collectAsStateWithLifecycle()
                val handshakeError by viewModel.handshakeError.collectAsStateWithLifecycle()
                val licenseDetails by viewModel.licenseDetails.collectAsStateWithLifecycle()

                // Plain remember, so a dismissed banner comes back after the activity is
                // recreated, for example on rotation.
                var showTrialBanner by remember { mutableStateOf(true) }
                
                // Screen Navigation State Handler
                var screen by remember { mutableStateOf(AppScreen.CAMERA) }
                
                // Permissions Request Setup
                val permissions = remember {
                    // Remembered so the launcher and the initial check always see the same three
                    // permissions in the same order.
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                }
                
                // Evaluated only on first composition; it is true only when all three are granted,
                // so camera granted but fine location denied gives false.
                var hasPermissions by remember {
                    mutableStateOf(
                        permissions.all { perm ->
                            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
                        }
                    )
                }
                
                // The intro starts visible only when something was missing at launch.
                var showPermissionIntro by remember { mutableStateOf(!hasPermissions) }

                // A result map can come back empty when the request is interrupted, and all on an
                // empty collection is true, so the isNotEmpty guard makes an empty result count as
                // denied.
                val launcher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { perms ->
                    val allGranted = perms.isNotEmpty() && perms.values.all { it }
                    hasPermissions = allGranted
                    showPermissionIntro = !allGranted
                    if (allGranted) {
                        // Flipping hasPermissions to true also restarts the LaunchedEffect keyed
                        // on it, so a successful grant here leads to two startTracking calls.
                        viewModel.startTracking()
                    }
                }

                // Bind Location Tracking based on status
                LaunchedEffect(hasPermissions) {
                    // Runs on first composition and again every time hasPermissions changes.
                    if (hasPermissions) {
                        viewModel.startTracking()
                    }
                }

                // Keyed on Unit, so it runs once when this composition first enters; when
                // permissions are already held it calls startTracking alongside the effect above.
                LaunchedEffect(Unit) {
                    if (!hasPermissions) {
                        // The system prompt is raised straight away; the intro screen composes
                        // underneath it and offers a second request if this one is denied.
                        launcher.launch(permissions)
                    } else {
                        viewModel.startTracking()
                    }
                }

                // Show user messages as Snackbars
                LaunchedEffect(userMessage) {
                    // showSnackbar suspends until the snackbar is dismissed or times out; if
                    // userMessage changes first, this effect is cancelled and restarted with the
                    // new value, so clearUserMessage is reached only for the last message shown.
                    userMessage?.let {
                        snackbarHostState.showSnackbar(it)
                        viewModel.clearUserMessage()
                    }
                }

                // Handle BackHandler for smooth navigation
                BackHandler(enabled = screen != AppScreen.CAMERA) {
                    // The handler is disabled on CAMERA so system back leaves the activity there;
                    // the empty CAMERA branch exists only to keep the when exhaustive.
                    when (screen) {
                        AppScreen.DETAIL -> {
                            screen = AppScreen.GALLERY
                            // Clearing the selection keeps a stale photo from reappearing the next
                            // time DETAIL opens.
                            viewModel.selectPhoto(null)
                        }
                        AppScreen.GALLERY, AppScreen.CUSTOMIZER -> screen = AppScreen.CAMERA
                        AppScreen.CAMERA -> {}
                    }
                }

                // Layout and Components Composition
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    snackbarHost = { SnackbarHost(snackbarHostState) }
                ) { innerPadding ->
                    // Enforced Security Guardrails
                    when (licenseState) {
                        is LicenseState.HandshakeRequired -> {
                            // HandshakeRequired and TrialExpired replace all app content,
                            // including the permission intro; every other license state falls
                            // through to the normal UI.
                            InitialHandshakeScreen(
                                deviceId = licenseDetails.deviceId,
                                deviceModel = licenseDetails.deviceModel,
                                isSynchronizing = isHandshakeInProgress,
                                syncError = handshakeError,
                                onSyncOnline = {
                                    viewModel.performOnlineHandshake()
                                },
                                onEnterKey = {
                                    viewModel.openActivationDialog()
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(innerPadding)
                            )
                        }
                        is LicenseState.TrialExpired -> {
                            // The explicit cast is needed because licenseState is a delegated
                            // property, so Kotlin cannot smart-cast it after the is check.
                            HardLockoutScreen(
                                deviceId = licenseDetails.deviceId,
                                deviceModel = licenseDetails.deviceModel,
                                reason = (licenseState as LicenseState.TrialExpired).message,
                                onEnterKey = {
                                    viewModel.openActivationDialog()
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(innerPadding)
                            )
                        }
                        else -> {
                            // TopStart alignment lets the trial banner place itself with
                            // align(TopCenter) over the animated screens.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(innerPadding),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Permission State Intro / Prompt screen
                                if (showPermissionIntro && !hasPermissions) {
                                    // Skipping only hides the intro; permissions stay missing and
                                    // the screens render without tracking until a later grant or
                                    // onResume sees location access.
                                    PermissionIntroScreen(
                                        onRequestPermission = {
                                            launcher.launch(permissions)
                                        },
                                        onSkipIntro = {
                                            showPermissionIntro = false
                                        },
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    // Main Navigation Switcher Transition
                                    AnimatedContent(
                                        targetState = screen,
                                        modifier = Modifier.fillMaxSize(),
                                        transitionSpec = {
                                            fadeIn() togetherWith fadeOut()
                                        },
                                        label = "ScreenTransition"
                                    ) { targetScreen ->
                                        when (targetScreen) {
                                            // Branches use targetScreen rather than screen so the
                                            // outgoing content keeps drawing its own screen while
                                            // it fades out.
                                            AppScreen.CAMERA -> {
                                                CameraScreen(
                                                    viewModel = viewModel,
                                                    onNavigateToGallery = { screen = AppScreen.GALLERY },
                                                    onNavigateToCustomizer = { screen = AppScreen.CUSTOMIZER }
                                                )
                                            }
                                            AppScreen.GALLERY -> {
                                                // The photo is selected before the screen switches
                                                // so DETAIL has a value on its first frame.
                                                GalleryScreen(
                                                    viewModel = viewModel,
                                                    onSelectPhoto = { photo ->
                                                        viewModel.selectPhoto(photo)
                                                        screen = AppScreen.DETAIL
                                                    },
                                                    onNavigateBack = { screen = AppScreen.CAMERA }
                                                )
                                            }
                                            AppScreen.CUSTOMIZER -> {
                                                StampCustomizerScreen(
                                                    viewModel = viewModel,
                                                    onNavigateBack = { screen = AppScreen.CAMERA }
                                                )
                                            }
                                            AppScreen.DETAIL -> {
                                                // On back from DETAIL the selection is cleared, then
                                                // screen becomes GALLERY; the fading-out DETAIL
                                                // content then sees null and sets GALLERY again,
                                                // which changes nothing. If DETAIL is entered with
                                                // no photo, this write during composition sends the
                                                // user back to the gallery.
                                                selectedPhoto?.let { photo ->
                                                    PhotoDetailScreen(
                                                        photo = photo,
                                                        viewModel = viewModel,
                                                        onNavigateBack = {
                                                            viewModel.selectPhoto(null)
                                                            screen = AppScreen.GALLERY
                                                        }
                                                    )
                                                } ?: run {
                                                    // Failsafe if photo is null
                                                    screen = AppScreen.GALLERY
                                                }
                                            }
                                        }
                                    }

                                    // Render a floating trial banner if in active trial mode
                                    if (screen == AppScreen.CAMERA && licenseState is LicenseState.TrialActive) {
                                        // The banner is composed only on CAMERA during an active
                                        // trial; showTrialBanner is passed in so the banner itself
                                        // decides whether to display.
                                        val trialDays = (licenseState as LicenseState.TrialActive).daysLeft
                                        TrialBanner(
                                            daysLeft = trialDays,
                                            showTrialBanner = showTrialBanner,
                                            onActivateKey = {
                                                viewModel.openActivationDialog()
                                            },
                                            onDismissBanner = {
                                                showTrialBanner = false
                                            },
                                            modifier = Modifier
                                                .align(Alignment.TopCenter)
                                                .padding(top = 90.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // --- Activation Dialog Modal -----------------------------------------------
                    if (showActivationDialog) {
                        // Not dismissible while the license is expired or a handshake is required
                        val isDismissible = licenseState !is LicenseState.TrialExpired && licenseState !is LicenseState.HandshakeRequired

                        // Drawn after the gates, so it can appear over the handshake and lockout
                        // screens; there isDismissible is false, leaving a valid key as the only
                        // way past those gates from this dialog.
                        ActivationDialog(
                            isActivating = isActivating,
                            activationError = activationError,
                            isDismissible = isDismissible,
                            onVerifyKey = { key ->
                                viewModel.activateLicense(key)
                            },
                            onCancel = {
                                viewModel.closeActivationDialog()
                            }
                        )
                    }

                    // --- Update Dialog Modal ---------------------------------------------------
                    updateInfo?.let { info ->
                        if (info.isUpdateAvailable) {
                            // Shown only when update info exists and reports an available update;
                            // dismissal is left to the view model, which owns updateInfo.
                            UpdateDialog(
                                updateInfo = info,
                                onDismiss = {
                                    viewModel.dismissUpdateDialog()
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers a return from system settings, where a permission granted outside the app is not seen
     * by the remembered hasPermissions state.
     */
    override fun onResume() {
        super.onResume()
        // Verify tracking status upon returning to app
        val fineGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        // Either location permission is enough here, unlike the Compose check, which also requires
        // the camera; the in-app hasPermissions flag is not updated by this path.
        if (fineGranted || coarseGranted) {
            viewModel.startTracking()
        }
    }
}
