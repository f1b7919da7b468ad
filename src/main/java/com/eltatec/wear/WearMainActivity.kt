/*
 * Renders the watch trip screen by choosing one of four views from two sources: this watch's
 * WearTripRecorder state and the latest phone stats in WearStatsRepository. Start first asks the
 * phone to begin a trip through WearCommandSender. When no node takes the message, it records on
 * the watch instead, asking for location permission if needed. Stop either ends the local
 * recording and pushes the finished trip through WearTripSync, or sends STOP_TRIP to the phone.
 * Buttons only change state; which screen shows is decided by the two flows that WearApp reads
 * back.
 */
package com.eltatec.wear

import android.Manifest
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Builds the recorder and the permission launcher once per activity instance and hands both to
 * WearApp; the composables keep no other link to the activity.
 */
class WearMainActivity : ComponentActivity() {

    private lateinit var localRecorder: WearTripRecorder
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is the Context given to the recorder; contextRef later reads the recorder's
        // "ctx" field back for the finished-trip push.
        localRecorder = WearTripRecorder(this)
        // El launcher se registra en onCreate, antes de onStart(), como exige
        // ComponentActivity.registerForActivityResult. El resultado no se usa aquí.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { }
        setContent { WearApp(localRecorder, permissionLauncher) }
    }
}

@Composable
private fun WearApp(
    recorder: WearTripRecorder,
    launcher: ActivityResultLauncher<Array<String>>,
) {
    // mobileState stays null until the phone's first stats arrive; each new value from either flow
    // recomposes WearApp, which is how taps elsewhere reach this screen choice.
    val mobileState by WearStatsRepository.flow.collectAsState()
    val watchState  by recorder.state.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        contentAlignment = Alignment.Center
    ) {
        // Branch order sets priority: a local recording wins over anything the phone reports, so
        // if both record, the watch shows its own stats. A phone trip in "CAR" mode stops at the
        // second branch and never reaches the third.
        when {
            watchState.recording -> {
                // durationS comes from the wall clock and only changes when this branch
                // recomposes; coerceAtLeast(0) keeps it from going negative if the clock is set
                // back past startedAtMs.
                val stats = TripStats(
                    recording   = true,
                    speedKmh    = watchState.speedKmh,
                    avgSpeedKmh = watchState.avgSpeedKmh,
                    distanceKm  = watchState.distanceKm,
                    elevationGainM  = watchState.elevationGainM,
                    elevationLossM  = watchState.elevationLossM,
                    slopePct    = watchState.slopePct,
                    durationS = ((System.currentTimeMillis() - watchState.startedAtMs) / 1000L)
                        .coerceAtLeast(0L),
                    vehicleType = watchState.vehicleType
                )
                // Once recorder state no longer reports recording, WearApp leaves this branch and
                // LiveStatsScreen's remembered scope is cancelled with it. The push is launched in
                // GlobalScope, which is not tied to the composition, so leaving the branch does
                // not cut it.
                LiveStatsScreen(stats) {
                    val final = recorder.stop()
                    // Push trip finalisé au mobile
                    GlobalScope.launch {
                        // The Context comes from the recorder, not LocalContext, because this
                        // lambda runs outside composition where LocalContext.current can't be
                        // read.
                        val ctx = recorder.contextRef()
                        WearTripSync.pushFinishedTrip(ctx, final)
                    }
                }
            }
            // mobileState is a delegated property, so the null check can't smart-cast and !! is
            // needed; it is non-null here because recording == true was just seen. Example:
            // vehicleType "CAR" shows WrongVehicleScreen.
            mobileState?.recording == true && !isSportVehicle(mobileState!!.vehicleType) -> {
                WrongVehicleScreen(mobileState!!.vehicleType)
            }
            // Only phone trips in BICYCLE or PEDESTRIAN mode get here; the null onStop makes Stop
            // send STOP_TRIP to the phone instead of touching the recorder.
            mobileState?.recording == true -> {
                LiveStatsScreen(mobileState!!, null)
            }
            else -> {
                // Reached when nothing records: no local session, and phone stats are absent or
                // report recording false.
                IdleScreen(recorder) {
                    // The launcher's result callback is empty, so after granting, the user must
                    // tap Start again to begin a local recording.
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }
    }
}

/**
 * Exact, case-sensitive match on the two sport names; null or any other value, such as "CAR" or
 * "bicycle", counts as motorised.
 */
private fun isSportVehicle(type: String?): Boolean =
    type == "BICYCLE" || type == "PEDESTRIAN"

// Accès au contexte du recorder par réflexion (champ privé "ctx")
private fun WearTripRecorder.contextRef(): Context {
    // getDeclaredField only sees fields declared in WearTripRecorder itself and throws
    // NoSuchFieldException if none is named "ctx"; the cast throws if the value is not a Context.
    val field = WearTripRecorder::class.java.getDeclaredField("ctx")
    // Required to read a private field; without it, get throws IllegalAccessException.
    field.isAccessible = true
    return field.get(this) as Context
}

/**
 * Start screen: it tries the phone first and falls back to a local recording. sending and
 * lastResult live only while this screen stays in composition.
 */
@Composable
private fun IdleScreen(recorder: WearTripRecorder, onRequestPermission: () -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // The button is never disabled; this flag makes onClick drop repeat taps while a send is in
    // flight and swaps the label for a spinner.
    var sending by remember { mutableStateOf(false) }
    var lastResult by remember { mutableStateOf<Result?>(null) }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment  = Alignment.CenterHorizontally,
    ) {
        Text(
            "EltaTec",
            color     = Color.White,
            fontSize  = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Vélo / marche",
            color     = Color(0xFF90A4AE),
            fontSize  = 10.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(10.dp))

        Button(
            onClick = {
                if (sending) return@Button
                sending = true
                lastResult = null
                scope.launch {
                    // send suspends on the IO dispatcher internally, while this scope resumes on
                    // the composition's main thread, so the state writes below happen there.
                    val nodeMsgOk = WearCommandSender.send(
                        context, WearCommandSender.Command.START_TRIP
                    )
                    // PHONE_OK starts nothing on the watch; the live screen appears only once
                    // phone stats with recording = true reach WearStatsRepository.
                    if (nodeMsgOk) {
                        sending = false
                        lastResult = Result.PHONE_OK
                    } else {
                        // Fallback montre autonome
                        if (!recorder.hasLocationPermission()) {
                            sending = false
                            lastResult = Result.NEED_PERMISSION
                            // Returns without starting: the local recording is not retried after
                            // the dialog, whatever the user answers.
                            onRequestPermission()
                            return@launch
                        }
                        // Only a last phone mode of PEDESTRIAN is kept; null stats, "BICYCLE" or
                        // "CAR" all give "BICYCLE", so a local recording is always one of the two
                        // sport types.
                        val type = if (WearStatsRepository.flow.value?.vehicleType == "PEDESTRIAN")
                            "PEDESTRIAN" else "BICYCLE"
                        // WearApp moves to the live screen only when recorder.state reports
                        // recording.
                        recorder.start(type)
                        sending = false
                        lastResult = Result.WATCH_LOCAL
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp),
            colors = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFF2E7D32),
                contentColor = Color.White
            )
        ) {
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    indicatorColor = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text("▶  Démarrer", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(6.dp))

        // Shows the message for the last tap's outcome; null, before any tap or while a send is
        // running, shows nothing.
        when (lastResult) {
            Result.PHONE_OK -> Text(
                "Envoyé au téléphone…",
                color = Color(0xFF81C784), fontSize = 10.sp, textAlign = TextAlign.Center
            )
            Result.WATCH_LOCAL -> Text(
                "Sans téléphone — sync à la reconnexion",
                color = Color(0xFFFFB74D), fontSize = 10.sp, textAlign = TextAlign.Center
            )
            Result.NEED_PERMISSION -> Text(
                "Autorise GPS sur la montre",
                color = Color(0xFFE57373), fontSize = 10.sp, textAlign = TextAlign.Center
            )
            else -> {}
        }
    }
}

/**
 * Shown while the phone records in a non-sport mode. It has no Stop button, so that trip can't be
 * stopped from the watch.
 */
@Composable
private fun WrongVehicleScreen(vehicleType: String) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment  = Alignment.CenterHorizontally
    ) {
        Text("🚗", fontSize = 28.sp)
        Spacer(Modifier.height(8.dp))
        Text("Mode véhicule motorisé",
            color = Color.White, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "La montre n'affiche les stats qu'en mode vélo ou marche.",
            color = Color(0xFFB0BEC5), fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Live stats for either source: onStop is the local stop for a watch recording, and null for a
 * phone trip, which Stop then ends by sending STOP_TRIP.
 */
@Composable
private fun LiveStatsScreen(stats: TripStats, onStop: (() -> Unit)?) {
    // Walking shows pace in min/km; every other type shows speed in km/h with one decimal.
    val isPedestrian = stats.vehicleType == "PEDESTRIAN"
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // Drops repeat taps and shows a spinner until the stop action returns.
    var stopping by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment  = Alignment.CenterHorizontally
    ) {
        if (isPedestrian) {
            val pace = formatPace(stats.speedKmh)
            Text(pace, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text("min/km", color = Color(0xFF90A4AE), fontSize = 10.sp)
        } else {
            Text(
                "%.1f".format(stats.speedKmh),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black
            )
            Text("km/h", color = Color(0xFF90A4AE), fontSize = 10.sp)
        }

        Spacer(Modifier.height(8.dp))

        // Distance shows one decimal, and elevation shows gain only. For slope, "+" is prepended
        // to the pattern before format, and only when slopePct ≥ 0, since format already signs
        // negatives; "%%" prints a literal percent. With a dot decimal locale, 3.24 gives "+3.2 %"
        // and -1.5 gives "-1.5 %"; decimals follow the default locale.
        Row3Stats(
            distance  = "%.1f km".format(stats.distanceKm),
            elevation = "+${stats.elevationGainM} m",
            slope     = "${if (stats.slopePct >= 0) "+" else ""}%.1f %%".format(stats.slopePct)
        )

        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                if (stopping) return@Button
                stopping = true
                scope.launch {
                    // onStop is a plain function, so it finishes before the reset below. In the
                    // phone branch, the screen changes only when phone stats later report
                    // recording false, not when send returns.
                    if (onStop != null) {
                        onStop()
                    } else {
                        // Pas d'arrêt local : on demande l'arrêt au téléphone
                        WearCommandSender.send(context, WearCommandSender.Command.STOP_TRIP)
                    }
                    stopping = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(32.dp),
            colors   = ButtonDefaults.primaryButtonColors(
                backgroundColor = Color(0xFFE53935),
                contentColor = Color.White
            )
        ) {
            if (stopping) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), indicatorColor = Color.White, strokeWidth = 2.dp
                )
            } else {
                Text("■  Arrêter", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Three equally spaced cells, each an icon above its value.
 */
@Composable
private fun Row3Stats(distance: String, elevation: String, slope: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        StatCell("📏", distance)
        StatCell("⛰", elevation)
        StatCell("📈", slope)
    }
}

@Composable
private fun StatCell(emoji: String, value: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji, fontSize = 14.sp)
        Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Pace in min:sec per kilometre, derived from km/h: 3600 / speed gives seconds per km, truncated
 * to whole seconds. For example, 12 km/h gives 300 s, shown as "5:00", and 7 km/h gives 514 s,
 * shown as "8:34". At 0.5 km/h or below it shows "--:--" instead of a huge or infinite value.
 * Minutes are capped at 99, which only speeds just above 0.5 km/h reach (6000 s per km or more).
 */
private fun formatPace(speedKmh: Float): String {
    if (speedKmh <= 0.5f) return "--:--"
    val secsPerKm = (3600f / speedKmh).toInt()
    val min = (secsPerKm / 60).coerceAtMost(99)
    val sec = secsPerKm % 60
    return "%d:%02d".format(min, sec)
}
