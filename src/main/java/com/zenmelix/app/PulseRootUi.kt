/*
 * Builds the app's root UI, choosing between two layouts: a TV layout with a side rail, and a
 * phone layout with a floating dock that folds on scroll and sits over a blurred copy of the
 * content. It also hosts the navigation graph, the trailer overlays and the app-wide prompts.
 * PulseNav owns the top-level state (update info, announcements, pending routes, dock fold) and
 * passes navController and the repositories into PulseNavGraph, which adds the external-player
 * warning and a one-time account migration dialog. Playback requests go through playRequest, which
 * reads the preferred-player setting and either hands the request to the built-in player through
 * repository.pendingPlayback and the "player" route, or calls playExternal. playExternal may first
 * raise the warning by writing MutableState objects that PulseNavGraph reads. Every tab switch
 * uses the same popUpTo/saveState/restoreState pattern, so each tab keeps its own back stack.
 */
package com.zenmelix.app

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zenmelix.app.data.AppConfig
import com.zenmelix.app.data.CustomListsRepository
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.PlayerChoice
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.cloud.PlavioAccountManager
import com.zenmelix.app.data.notifications.NotificationNav
import com.zenmelix.app.data.update.UpdateChecker
import com.zenmelix.app.data.update.UpdateInfo
import com.zenmelix.app.ui.components.AnnouncementPrompt
import com.zenmelix.app.ui.components.LocalAnimatedVisibilityScope
import com.zenmelix.app.ui.components.LocalSharedTransitionScope
import com.zenmelix.app.ui.components.TrailerFullscreen
import com.zenmelix.app.ui.components.TrailerMiniController
import com.zenmelix.app.ui.components.TrailerMiniPlayer
import com.zenmelix.app.ui.components.TrailerPlayerState
import com.zenmelix.app.ui.components.UpdatePrompt
import com.zenmelix.app.ui.nav.Routes
import com.zenmelix.app.ui.screens.HomeCatalogPickerSheet
import com.zenmelix.app.ui.screens.resolveDetailTarget
import com.zenmelix.app.ui.screens.systemAnimationsEnabled
import com.zenmelix.app.ui.theme.LocalPalette
import com.zenmelix.app.ui.theme.ZenmeLixTheme
import com.zenmelix.app.ui.theme.asDark
import com.zenmelix.app.ui.tv.TvBottomBar
import com.zenmelix.app.ui.tv.rememberIsTv
import com.zenmelix.app.ui.tv.tvFocusRing
import com.zenmelix.app.util.ExternalPlayer
import java.io.File
import kotlinx.coroutines.launch

/** One destination of the dock, the TV rail and the tab list. */
internal data class Tab(val route: String, val label: String, val icon: ImageVector)

/** The root UI that MainActivity shows; a theme change bumps [restartTick] to rebuild the palette. */
@Composable
internal fun MainContent(restartTick: MutableIntState) {
    /**
     * The lambda only increments the counter, so PulseNav and everything below it see a theme
     * change just as a callback and never read the tick itself.
     */
    PulseNav(onThemeChanged = { restartTick.intValue++ })
}

/**
 * Composable only because stringResource needs a composition, so labels follow the current locale
 * on recomposition. The routes must equal the route strings registered in the nav graph, since
 * PulseNav compares them by equality for selection and for onTabRoute.
 */
@Composable
private fun appTabs(): List<Tab> = listOf(
    Tab("home", stringResource(R.string.nav_home), Icons.Filled.Home),
    Tab("library", stringResource(R.string.nav_library), Icons.Filled.MenuBook),
    Tab("search", stringResource(R.string.nav_search), Icons.Filled.Search),
    Tab("settings", stringResource(R.string.nav_settings), Icons.Filled.Settings),
)

// One item of the floating dock pill. The selected item gets a gradient pill
// (pastel accent on light palettes, frosted white with a hairline on dark ones).
// labelFraction fades and collapses the label as the dock folds.
@Composable
internal fun DockItem(
    tab: Tab,
    selected: Boolean,
    labelFraction: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    labelSizeSp: Float = 10f,
    onLongClick: (() -> Unit)? = null,
) {
    // The palette is read once and decides both the selected background and the tint below, so a
    // light/dark switch restyles the pill and its icon and label together.
    val palette = LocalPalette.current
    // RoundedCornerShape(50) means 50 percent of the smaller side, which gives a full pill. The
    // same shape is used for the clip, the gradient and the border, so the hairline follows the
    // clipped edge.
    val shape = RoundedCornerShape(50)
    // Outer padding comes before clip, leaving a 2dp gap between neighbouring pills. The inner
    // padding comes after the click handler, so the padded area is still part of the tap target.
    val base = modifier
        .fillMaxWidth()
        .padding(horizontal = 2.dp)
        .clip(shape)
        .then(
            if (selected) {
                // The lerp fractions are how far the base moves toward the accent. That is 32
                // percent at the top and 12 percent at the bottom, so the pill is most tinted at
                // its top edge.
                if (palette.light) {
                    // Light: pastel gradient blended toward the accent.
                    val base = Color(0xFFF7F3EC)
                    Modifier.background(
                        Brush.verticalGradient(
                            listOf(
                                lerp(base, palette.accent, 0.32f),
                                lerp(base, palette.accent, 0.12f),
                            ),
                        ),
                        shape,
                    )
                } else {
                    // Dark: a frosted white tile with a bright hairline.
                    Modifier
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.22f),
                                    Color.White.copy(alpha = 0.13f),
                                ),
                            ),
                            shape,
                        )
                        .border(1.dp, Color.White.copy(alpha = 0.16f), shape)
                }
            } else {
                // Unselected items add no background, so the dock's own backdrop shows through
                // them.
                Modifier
            },
        )
        .then(
            if (onLongClick != null) {
                // Both click branches set indication to null, so a tap draws no ripple and the
                // selected pill is the only visual feedback. Each branch remembers its own
                // interaction source.
                val source = remember { MutableInteractionSource() }
                // combinedClickable is used only when a long-press handler is given; in PulseNav
                // that is only the home tab.
                Modifier.combinedClickable(
                    interactionSource = source,
                    indication = null,
                    onLongClick = onLongClick,
                    onClick = onClick,
                )
            } else {
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
            },
        )
        .padding(horizontal = 3.dp, vertical = 5.dp)
    // Selected: white on dark palettes, the accent text color on light ones.
    // Inactive items are muted.
    val tint = when {
        // Cases are checked in order. For example, a selected item on a light palette fails the
        // first case and gets accentText, while an inactive item on a dark palette falls through
        // to translucent white.
        selected && !palette.light -> Color.White
        selected -> palette.accentText
        palette.light -> palette.textPrimary.copy(alpha = 0.72f)
        else -> Color.White.copy(alpha = 0.82f)
    }
    // The column centres its children, so as the label's height shrinks to zero the icon stays
    // centred in the shrinking dock.
    Column(
        modifier = base,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The content description is the tab label, so the item stays announced even when the
        // visible label has collapsed to nothing.
        Icon(
            tab.icon, tab.label, Modifier.size(22.dp), tint,
        )
        // The label fades and collapses in height with labelFraction.
        Box(
            Modifier
                .height((15f * labelFraction).dp)
                .clipToBounds()
                .graphicsLayer { alpha = labelFraction },
            contentAlignment = Alignment.Center,
        ) {
            // labelSizeSp is turned into dp and then into sp, so the label keeps a fixed physical
            // size whatever the user's font scale. For example, 10f becomes 10.dp; toSp divides by
            // a font scale of 1.3 to about 7.7sp, which renders at the same 10dp. At labelFraction
            // 0.5 the box is 7.5dp high and half transparent, and the single line ellipsizes
            // instead of wrapping.
            Text(
                tab.label,
                color = tint,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = with(LocalDensity.current) { labelSizeSp.dp.toSp() },
                ),
            )
        }
    }
}

// Video renders over black regardless of the app theme, so content inside
// uses the dark variant of the current palette.
@Composable
internal fun DarkVideoSurface(content: @Composable () -> Unit) {
    val palette = LocalPalette.current
    // Only the palette given to the theme changes. Everything outside content keeps the caller's
    // palette.
    ZenmeLixTheme(palette.asDark(), false, content)
}

@Composable
internal fun PulseNav(onThemeChanged: () -> Unit) {
    // Read once through remember, so a change to the system animation setting takes effect only
    // after this composable is recreated.
    val animationsEnabled = remember { systemAnimationsEnabled() }
    val navController = rememberNavController()
    val appContext = LocalContext.current.applicationContext
    // The cast requires the application object to be PulseApp; any other Application type throws
    // ClassCastException here.
    val app = appContext as PulseApp
    val repository = remember { app.repository }
    // Remembered so a single lists repository instance is shared by both layout branches for the
    // life of this composition.
    val listsRepository = remember { CustomListsRepository(app.database) }
    val activity = LocalContext.current as? Activity

    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Runs once when PulseNav enters composition. A null result leaves updateInfo untouched, so it
    // never clears a value already set by the minimum-version check.
    LaunchedEffect(Unit) {
        val info = UpdateChecker.check(appContext)
        if (info != null) updateInfo = info
    }

    val appConfig by AppConfig.state.collectAsState()
    var minVersionPromptDone by remember { mutableStateOf(false) }
    // A remote minimum version above this build forces a one-time update check.
    LaunchedEffect(appConfig.minVersionCode) {
        // minVersionPromptDone limits this to one attempt per composition, even if the remote
        // config changes minVersionCode again. An updateInfo that is already set is kept, and the
        // second check is skipped.
        if (!minVersionPromptDone && appConfig.minVersionCode > 204) {
            minVersionPromptDone = true
            if (updateInfo == null) {
                updateInfo = UpdateChecker.checkMinVersion(appContext)
            }
        }
    }

    var dismissedAnnouncementId by remember { mutableStateOf<String?>(null) }
    // Announcements wait for the update prompt and show once per id.
    val announcement = appConfig.announcement?.takeIf {
        updateInfo == null &&
            it.id != dismissedAnnouncementId &&
            it.id != AppConfig.seenAnnouncementId(appContext)
    }

    // Null until the graph has a destination; the effects below treat null like splash and wait.
    val currentDestination = navController.currentBackStackEntryAsState().value?.destination
    val isTv = rememberIsTv()
    // One remembered controller is shared by the trailer overlays and the phone-layout nav graph.
    val trailerMini = remember { TrailerMiniController() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer moves to a new owner if it changes and is
    // removed on dispose. Only ON_PAUSE is handled; nothing here restarts playback.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) trailerMini.pauseForBackground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Pending addon installs open the addons screen once past splash/onboarding.
    val pendingBundle by repository.pendingAddonBundle.collectAsState()
    val pendingManifestUrl by repository.pendingManifestUrl.collectAsState()
    // Keyed on both pending values and the destination, so an install requested during splash is
    // acted on as soon as navigation reaches a real screen. Nothing here clears the pending
    // values, so the effect runs again on each destination change while either is set.
    // launchSingleTop stops a repeat from stacking a second addons entry while addons is on top.
    LaunchedEffect(pendingBundle, pendingManifestUrl, currentDestination) {
        val route = currentDestination?.route
        if ((pendingBundle != null || pendingManifestUrl != null) &&
            route != null && route != "splash" && route != "onboarding"
        ) {
            navController.navigate("addons") {
                // Pops back to the start destination while saving its state, reuses the top entry
                // if it is already addons, and restores any saved state of that route.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Routes requested from notifications, handled once past splash/onboarding.
    val pendingRoute by NotificationNav.pendingRoute.collectAsState()
    LaunchedEffect(pendingRoute, currentDestination) {
        val target = pendingRoute
        val route = currentDestination?.route
        if (target != null && route != null && route != "splash" && route != "onboarding") {
            // Cleared before navigating, so the next destination change, which re-runs this
            // effect, does not navigate to the same target again.
            NotificationNav.pendingRoute.value = null
            navController.navigate(target) { launchSingleTop = true }
        }
    }

    // In the TV layout a home button and TvBottomBar sit in a row beside the graph. The trailer
    // controller is not passed here, so this layout has no trailer overlays.
    if (isTv) {
        val hiddenRoutes = setOf("splash", "onboarding", "player")
        // The hierarchy includes the current destination and its parent graphs, so the rail hides
        // if any of their routes is hidden. With no destination the sequence is empty and the rail
        // shows.
        val showRail = (currentDestination?.hierarchy?.mapNotNull { it.route } ?: emptySequence())
            .none { it in hiddenRoutes }
        // Shared with TvBottomBar so the home button can move focus to it after navigating.
        val homeFocus = remember { FocusRequester() }
        Row(Modifier.fillMaxSize().background(LocalPalette.current.background)) {
            if (showRail) {
                Column(
                    Modifier.fillMaxHeight().padding(start = 12.dp, end = 8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // After navigating home, focus is requested on homeFocus. runCatching absorbs
                    // the IllegalStateException that requestFocus throws when the requester is not
                    // yet attached to a focusable node.
                    IconButton(
                        onClick = {
                            navController.navigate("home") {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                            runCatching { homeFocus.requestFocus() }
                        },
                        modifier = Modifier.tvFocusRing(RoundedCornerShape(50)),
                    ) {
                        Icon(Icons.Filled.Home, contentDescription = stringResource(R.string.nav_home))
                    }
                }
            }
            Row(Modifier.weight(1f).fillMaxHeight()) {
                if (showRail) {
                    Box(contentAlignment = Alignment.Center) {
                        // Navigation uses the same popUpTo/saveState/restoreState pattern as the
                        // phone dock, so both layouts keep tab back stacks the same way.
                        TvBottomBar(
                            currentDestination,
                            { route ->
                                navController.navigate(route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            homeFocus,
                        )
                    }
                }
                // weight(1f) gives the graph all the width left after the rail and the bar.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    PulseNavGraph(navController, repository, listsRepository, onThemeChanged)
                }
            }
        }
    } else {
        val tabs = appTabs()
        var showHomeCatalogPicker by remember { mutableStateOf(false) }
        // This is exact route equality, not the hierarchy, so only the four top-level tab screens
        // get the dock and the blur pass.
        val onTabRoute = tabs.any { it.route == currentDestination?.route }
        var compactNav by remember { mutableStateOf(false) }
        // BlurEffect relies on the platform render effect available from API 31. Below that the
        // dock skips the blurred backdrop and uses a more opaque fill.
        val blurSupported = Build.VERSION.SDK_INT >= 31
        // contentLayer holds the plain content drawing, and blurLayer replays it with a blur. Both
        // survive recomposition and are filled during the content box's draw pass.
        val contentLayer = rememberGraphicsLayer()
        val blurLayer = rememberGraphicsLayer()
        // These are the root positions of the content box and the dock, updated on every layout
        // pass; their difference aligns the blurred copy under the dock.
        var contentOriginPx by remember { mutableStateOf(Offset.Zero) }
        var dockOriginPx by remember { mutableStateOf(Offset.Zero) }
        // Scrolling down folds the dock, scrolling up unfolds it.
        val nestedScrollConnection = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // A drag toward the top of the screen gives a negative y. Deltas within 10px
                    // either way change nothing, so small jitter does not toggle the dock.
                    // Returning Offset.Zero consumes nothing and leaves the whole scroll to the
                    // child.
                    if (available.y < -10f) {
                        compactNav = true
                    } else if (available.y > 10f) {
                        compactNav = false
                    }
                    return Offset.Zero
                }
            }
        }
        Box(Modifier.fillMaxSize().nestedScroll(nestedScrollConnection)) {
            val density = LocalDensity.current
            // The status bar inset pads only the content; the dock handles the bottom inset itself
            // with navigationBarsPadding.
            val statusBarTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
            Box(
                Modifier
                    .fillMaxSize()
                    .background(LocalPalette.current.background)
                    .padding(top = statusBarTop)
                    .onGloballyPositioned { contentOriginPx = it.positionInRoot() }
                    .drawWithContent {
                        // On tab routes the content is recorded once more into a
                        // blurred layer that the dock draws behind itself.
                        if (blurSupported && onTabRoute) {
                            // The order matters. Content is recorded into contentLayer and drawn
                            // on screen once, then the blur effect is set and blurLayer records a
                            // replay of contentLayer. The dock, drawn later as a sibling, reads
                            // blurLayer. The radius follows density: 22dp at density 3 is 66px.
                            contentLayer.record { this@drawWithContent.drawContent() }
                            drawLayer(contentLayer)
                            val radius = 22.dp.toPx()
                            blurLayer.renderEffect = BlurEffect(radius, radius, TileMode.Clamp)
                            blurLayer.record { drawLayer(contentLayer) }
                        } else {
                            // blurLayer is not updated on this path. Off tab routes nothing reads
                            // it, because the dock is shown only on tab routes.
                            drawContent()
                        }
                    },
            ) {
                PulseNavGraph(navController, repository, listsRepository, onThemeChanged, trailerMini)
            }
            if (onTabRoute) {
                // Fold progress runs from 0 (open) to 1 (folded). It is remembered inside the
                // onTabRoute branch, so leaving tab routes drops it; on return it starts at 0 and
                // the effect animates it to the current compactNav.
                val foldAnim = remember { Animatable(0f) }
                // Each change of compactNav cancels the running animation and springs on from the
                // current value. A damping ratio of 0.92 gives almost no overshoot.
                LaunchedEffect(compactNav) {
                    foldAnim.animateTo(
                        if (compactNav) 1f else 0f,
                        spring(dampingRatio = 0.92f, stiffness = 205f),
                    )
                }
                val fold = foldAnim.value
                BoxWithConstraints(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // As fold goes from 0 to 1, width shrinks to 85 percent and height goes from
                    // 62dp to 47dp. For example, with maxWidth 360dp the dock is 306dp by 47dp at
                    // fold 1, and 333dp by 54.5dp at fold 0.5.
                    val dockWidth = lerp(maxWidth, maxWidth * 0.85f, fold)
                    val dockHeight = lerp(62.dp, 47.dp, fold)
                    // Label size steps down from a fifth of the available width. For example,
                    // 360dp gives 72dp, which meets the 70dp step and picks 10; 300dp gives 60dp
                    // and picks 9.
                    val itemWidth = maxWidth / 5
                    val labelSize = when {
                        itemWidth >= 76.dp -> 10.5f
                        itemWidth >= 70.dp -> 10f
                        itemWidth >= 64.dp -> 9.5f
                        itemWidth >= 58.dp -> 9f
                        else -> 8.5f
                    }
                    // This backdrop box sits under the Surface. It clips to the pill, draws the
                    // blurred content behind itself, then lays a translucent tint on top.
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .width(dockWidth)
                            .height(dockHeight)
                            .clip(RoundedCornerShape(50))
                            .onGloballyPositioned { dockOriginPx = it.positionInRoot() }
                            .drawBehind {
                                if (blurSupported) {
                                    // Shifts blurLayer back by the dock's offset from the content
                                    // box so the blurred pixels match what is under the dock. For
                                    // example, content at (0, 80) and the dock at (16, 1900) give
                                    // an offset of (16, 1820); drawing at (-16, -1820) puts
                                    // content point (16, 1820) at the dock's top-left corner.
                                    val offset = dockOriginPx - contentOriginPx
                                    translate(-offset.x, -offset.y) { drawLayer(blurLayer) }
                                }
                            }
                            .background(
                                when {
                                    // Light palettes get a mostly opaque white with or without
                                    // blur. Dark palettes use 38 percent black over the blur, or
                                    // 48 percent when there is no blur to soften the content
                                    // beneath.
                                    LocalPalette.current.light -> Color.White.copy(alpha = 0.82f)
                                    blurSupported -> Color.Black.copy(alpha = 0.38f)
                                    else -> Color.Black.copy(alpha = 0.48f)
                                },
                                RoundedCornerShape(50),
                            ),
                    )
                    // A transparent, shadowless Surface of the same size sits over the backdrop
                    // and clips the item row to the pill shape.
                    Surface(
                        modifier = Modifier.width(dockWidth).height(dockHeight),
                        shape = RoundedCornerShape(50),
                        color = Color.Transparent,
                        shadowElevation = 0.dp,
                    ) {
                        Row(
                            Modifier.fillMaxSize(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selection matches any route in the destination's hierarchy, while
                            // labelFraction shrinks the labels as fold rises.
                            tabs.forEach { tab ->
                                DockItem(
                                    tab = tab,
                                    selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true,
                                    labelFraction = 1f - fold,
                                    onClick = {
                                        navController.navigate(tab.route) {
                                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    labelSizeSp = labelSize,
                                    onLongClick = if (tab.route == "home") {
                                        { showHomeCatalogPicker = true }
                                    } else {
                                        // Only the home tab has a long press, and it opens the
                                        // catalog picker sheet.
                                        null
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // The sheet is composed after the dock, so it draws above it; its close callback
            // resets the flag.
            if (showHomeCatalogPicker) {
                HomeCatalogPickerSheet(repository) { showHomeCatalogPicker = false }
            }
            // Full and Mini are separate values of one playerState, so at most one overlay is
            // targeted visible, though one can still be exiting while the other enters. Full
            // slides in by its own full height from the bottom.
            AnimatedVisibility(
                visible = trailerMini.playerState == TrailerPlayerState.Full,
                enter = if (animationsEnabled) {
                    slideInVertically(spring(dampingRatio = 0.88f, stiffness = 450f)) { it } +
                        fadeIn(tween(280))
                } else {
                    EnterTransition.None
                },
                exit = if (animationsEnabled) {
                    slideOutVertically(tween(380, easing = FastOutSlowInEasing)) { it } +
                        fadeOut(tween(300))
                } else {
                    ExitTransition.None
                },
            ) {
                TrailerFullscreen(trailerMini, repository)
            }
            AnimatedVisibility(
                visible = trailerMini.playerState == TrailerPlayerState.Mini,
                enter = if (animationsEnabled) {
                    // The mini player waits 120ms, then fades in and scales from 60 percent about
                    // its bottom-right corner. Its exit shrinks back toward that same corner in
                    // 200ms.
                    fadeIn(tween(220, 120)) +
                        scaleIn(
                            tween(300, 120, FastOutSlowInEasing),
                            initialScale = 0.6f,
                            transformOrigin = TransformOrigin(1f, 1f),
                        )
                } else {
                    EnterTransition.None
                },
                exit = if (animationsEnabled) {
                    fadeOut(tween(200)) +
                        scaleOut(
                            tween(200, easing = FastOutSlowInEasing),
                            targetScale = 0.6f,
                            transformOrigin = TransformOrigin(1f, 1f),
                        )
                } else {
                    ExitTransition.None
                },
            ) {
                // The mini player is wrapped in DarkVideoSurface so its controls use the dark
                // palette over video.
                DarkVideoSurface {
                    TrailerMiniPlayer(trailerMini)
                }
            }
        }
    }

    // Dismissing the update prompt clears updateInfo, which is also what lets a waiting
    // announcement through on the next recomposition.
    UpdatePrompt(updateInfo) { updateInfo = null }
    // Both writes are needed. The stored seen id keeps the announcement hidden on later launches.
    // dismissedAnnouncementId hides it in this session through local state, without relying on the
    // stored value.
    AnnouncementPrompt(announcement) {
        if (announcement != null) {
            AppConfig.markAnnouncementSeen(appContext, announcement.id)
        }
        dismissedAnnouncementId = announcement?.id
    }
}

// NavHost inside a shared transition scope, plus the external-player warning
// and the one-shot Google migration prompt.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun PulseNavGraph(
    navController: NavHostController,
    repository: StreamRepository,
    listsRepository: CustomListsRepository,
    onThemeChanged: () -> Unit,
    trailerMini: TrailerMiniController? = null,
) {
    val appContext = LocalContext.current.applicationContext
    val activity = LocalContext.current as? Activity
    val navScope = rememberCoroutineScope()
    // The warning request and its checkbox are MutableState objects, so the plain functions
    // playRequest and playExternal can write them. The delegated vars below read them and
    // recompose the dialog.
    val externalWarnReqState = remember { mutableStateOf<PlaybackRequest?>(null) }
    val externalWarnHideState = remember { mutableStateOf(false) }
    var externalWarnReq by externalWarnReqState
    var externalWarnHide by externalWarnHideState

    // This local one-argument playRequest forwards to the top-level seven-argument function. The
    // argument count picks the overload, so it does not call itself.
    fun playRequest(req: PlaybackRequest) =
        playRequest(repository, navController, activity, appContext, externalWarnHideState, externalWarnReqState, req)

    // Plays a downloaded local file through the usual player routing.
    val playDownloadedFile: (String, String) -> Unit = { filePath, title ->
        val file = File(filePath)
        if (file.exists() && file.canRead()) {
            playRequest(
                PlaybackRequest(
                    streamUrl = "file://" + filePath,
                    title = title,
                    poster = null,
                    videoId = "download_${filePath.hashCode()}",
                ),
            )
        } else {
            // A missing or unreadable file shows a long toast instead of starting playback.
            Toast.makeText(
                appContext,
                "Downloaded file not found — it may have been deleted.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // Shared transition scope so screens can opt into shared-element transitions.
    SharedTransitionLayout {
    // Inside SharedTransitionLayout, this is the SharedTransitionScope, provided to all
    // descendants. With no Activity the block returns early and no graph content is composed.
    // Otherwise PulseNavGraphContent returns a composable function, and the trailing parentheses
    // invoke it in place.
    CompositionLocalProvider(LocalSharedTransitionScope provides this) {
        // One NavHost registers every route of Routes with its fullest body.
        PulseNavGraphContent(
            navController, repository, listsRepository, navScope, activity ?: return@CompositionLocalProvider,
            appContext, trailerMini, playDownloadedFile, onThemeChanged,
            externalWarnHideState, externalWarnReqState,
        )()
    }
    }

    // Warning shown by playExternal before handing a request to another app.
    val warnReq = externalWarnReq
    // warnReq is a local copy, so the button lambdas keep the request that opened the dialog even
    // after externalWarnReq is cleared.
    if (warnReq != null) {
        // The Activity context is preferred for launching another app; the application context is
        // the fallback.
        val warnCtx = activity ?: appContext
        // Open saves the "don't show again" choice only if it is ticked, then closes the dialog by
        // clearing the request before trying the external app.
        AlertDialog(
            onDismissRequest = { externalWarnReq = null },
            confirmButton = {
                TextButton(onClick = {
                    if (externalWarnHide) ExternalPlayer.setWarningSuppressed(warnCtx, true)
                    externalWarnReq = null
                    if (!ExternalPlayer.play(warnCtx, warnReq)) {
                        // If ExternalPlayer.play returns false, playback falls back to the
                        // built-in player with the same hand-off that playExternal uses.
                        repository.pendingPlayback = warnReq
                        navController.navigate("player")
                    }
                }) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = { externalWarnReq = null }) { Text("Cancel") } },
            title = { Text("Open in external player?") },
            text = {
                Column {
                    Text("This source uses protected headers, which stay in Plavio \u2014 the other app may not be able to play this link.")
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // playExternal resets this checkbox to false each time a new warning
                        // opens.
                        Checkbox(checked = externalWarnHide, onCheckedChange = { externalWarnHide = it })
                        Text("Don't show again")
                    }
                }
            },
        )
    }

    // One-shot prompt for users who still have a legacy Google account name,
    // haven't seen the prompt yet and aren't signed in to a Plavio account.
    var showGoogleMigration by remember {
        // Evaluated once, when first composed; later changes to these settings or to sign-in state
        // neither open nor close the dialog.
        mutableStateOf(
            repository.settings.legacyGoogleAccountName() != null &&
                !repository.settings.googleMigrationPromptShown &&
                !PlavioAccountManager(appContext, repository).isSignedIn(),
        )
    }
    // Every exit path (outside dismiss, Link account, Not now) sets googleMigrationPromptShown, so
    // the condition above fails in later compositions. Link account also navigates to the account
    // route.
    if (showGoogleMigration) {
        AlertDialog(
            onDismissRequest = {
                repository.settings.googleMigrationPromptShown = true
                showGoogleMigration = false
            },
            confirmButton = {
                TextButton(onClick = {
                    repository.settings.googleMigrationPromptShown = true
                    showGoogleMigration = false
                    navController.navigate("account")
                }) { Text("Link account") }
            },
            dismissButton = {
                TextButton(onClick = {
                    repository.settings.googleMigrationPromptShown = true
                    showGoogleMigration = false
                }) { Text("Not now") }
            },
            title = { Text("Link your Google account") },
            text = {
                Text(
                    "You previously backed up with a Google account. Sign in to a Plavio " +
                        "account to keep using those backups.",
                )
            },
        )
    }
}

// Provides the route's AnimatedVisibilityScope to its content so shared-element
// transitions can find it.
@Composable
internal fun ArtScope(scope: AnimatedVisibilityScope, content: @Composable () -> Unit) {
    // The scope is visible only to content. Shared-element code outside this call does not see it.
    CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) { content() }
}

// Resolves the catalog item to its detail target asynchronously, then opens it.
internal fun openResolvedDetail(
    navScope: CoroutineScope,
    repository: StreamRepository,
    navController: NavHostController,
    addonId: String,
    type: String,
    metaId: String,
) {
    // If navScope is cancelled before resolveDetailTarget returns, the coroutine stops and no
    // navigation happens.
    navScope.launch {
        val target = resolveDetailTarget(repository, addonId, type, metaId)
        // Navigation uses the ids from the resolved target, which may differ from the addonId,
        // type and metaId passed in.
        navController.navigate(Routes.detail(target.addonId, target.type, target.metaId))
    }
}

// Shows the warning first when needed; falls back to the built-in player
// when no external app takes the request.
private fun playExternal(
    repository: StreamRepository,
    navController: NavHostController,
    activity: Activity?,
    appContext: Context,
    externalWarnHide: MutableState<Boolean>,
    externalWarnReq: MutableState<PlaybackRequest?>,
    req: PlaybackRequest,
) {
    // The Activity is preferred so that any launch of another app starts from an Activity context.
    val ctx = activity ?: appContext
    if (ExternalPlayer.needsWarning(ctx, req)) {
        // Resetting the checkbox first means every warning opens unticked. Setting the request
        // opens the dialog in PulseNavGraph, and nothing plays until the user confirms there.
        externalWarnHide.value = false
        externalWarnReq.value = req
    } else if (!ExternalPlayer.play(ctx, req)) {
        // In the fallback the request is parked in pendingPlayback before navigating to "player",
        // the same hand-off as every built-in path in this file.
        repository.pendingPlayback = req
        navController.navigate("player")
    }
}

// Routes playback by the preferred player setting: built-in, external, or
// ask with a chooser (built-in when there is no Activity to host it).
internal fun playRequest(
    repository: StreamRepository,
    navController: NavHostController,
    activity: Activity?,
    appContext: Context,
    externalWarnHide: MutableState<Boolean>,
    externalWarnReq: MutableState<PlaybackRequest?>,
    req: PlaybackRequest,
) {
    // This local one-argument helper forwards to the top-level seven-argument playExternal; the
    // argument count selects the overload, so there is no self-call.
    fun playExternal(req: PlaybackRequest) =
        playExternal(repository, navController, activity, appContext, externalWarnHide, externalWarnReq, req)
    // fromName maps the stored setting name to a choice, and the three branches cover BUILT_IN,
    // EXTERNAL and ASK.
    when (PlayerChoice.fromName(repository.settings.preferredPlayer)) {
        PlayerChoice.BUILT_IN -> {
            repository.pendingPlayback = req
            navController.navigate("player")
        }
        PlayerChoice.EXTERNAL -> playExternal(req)
        // The chooser is a platform AlertDialog, which needs a live Activity window. With no
        // Activity, or one that is finishing, playback goes straight to the built-in player.
        PlayerChoice.ASK -> if (activity != null && !activity.isFinishing) {
            android.app.AlertDialog.Builder(activity)
                .setTitle("Play with")
                .setItems(arrayOf("Built-in player", "External player")) { _, which ->
                    if (which == 1) {
                        // Item index 1 is "External player" and any other index takes the built-in
                        // path. Cancel has a null listener, so it only closes the chooser and
                        // nothing plays.
                        playExternal(req)
                    } else {
                        repository.pendingPlayback = req
                        navController.navigate("player")
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            repository.pendingPlayback = req
            navController.navigate("player")
        }
    }
}
