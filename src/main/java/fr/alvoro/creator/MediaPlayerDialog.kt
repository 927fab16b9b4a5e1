/*
 * Shows a media preview in a dialog and plays it through one ExoPlayer per URI, with the given
 * headers added to its HTTP requests. MediaPreviewDialog wraps MediaPlayerView, which builds the
 * player and mirrors its listener callbacks and a 200 ms position poll into Compose state. That
 * state drives the play button, the seek slider, the time label and, for audio, the WaveformBars
 * drawing. The player is released when it leaves composition or is rebuilt for a new URI.
 */
package fr.alvoro.creator

import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import fr.alvoro.core.HaaSpacing
import kotlinx.coroutines.delay

/**
 * Bar count handed to waveformBars when building the audio visualisation.
 */
private const val WAVE_BARS = 48

/** A dialog showing a titled media preview with the shared player. */
@Composable
fun MediaPreviewDialog(title: String, kind: String, uri: Uri, headers: Map<String, String> = emptyMap(), onClose: () -> Unit) {
  // A back press or an outside tap goes through onClose, just like the close button.
  Dialog(onDismissRequest = onClose) {
    Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface) {
      Column(modifier = Modifier.padding(HaaSpacing.lg), verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        MediaPlayerView(kind = kind, uri = uri, headers = headers)
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Fermer") }
      }
    }
  }
}

/**
 * Shared media player (Media3 / ExoPlayer).
 *
 * - kind="video" → a PlayerView.
 * - kind="audio" → a WAVEFORM VISUALISATION (bars with a played/unplayed fill).
 * - play/pause/replay + elapsed/total in both cases; the given headers are sent with the player's
 *   HTTP requests.
 */
@Composable
fun MediaPlayerView(kind: String, uri: Uri, headers: Map<String, String> = emptyMap(), modifier: Modifier = Modifier) {
  val context = LocalContext.current
  // Keyed on uri, so a new URI builds a new player; the DisposableEffect below releases the old
  // one.
  val player = remember(uri) {
    // Apply the access headers to the player's HTTP requests.
    val httpFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
    ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
      .build()
      .apply { setMediaItem(MediaItem.fromUri(uri)); prepare(); playWhenReady = true }
  }

  // Starts true to match playWhenReady = true, before the first onIsPlayingChanged arrives.
  var playing by remember(uri) { mutableStateOf(true) }
  var ended by remember(uri) { mutableStateOf(false) }
  var failed by remember(uri) { mutableStateOf(false) }
  var position by remember(uri) { mutableLongStateOf(0L) }
  var duration by remember(uri) { mutableLongStateOf(0L) }
  // Null until loading finishes; the audio branch then draws bars from an empty list.
  var amplitudes by remember(uri) { mutableStateOf<List<Int>?>(null) }

  DisposableEffect(player) {
    val listener = object : Player.Listener {
      override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
      override fun onPlaybackStateChanged(state: Int) {
        // An unknown duration comes back negative from Media3 and is clamped to 0, which keeps
        // progress at 0 and makes the slider ignore drags.
        duration = player.duration.coerceAtLeast(0)
        // After the end, the button switches to replay until playback restarts.
        if (state == Player.STATE_ENDED) { ended = true; playing = false }
      }
      override fun onPlayerError(error: PlaybackException) { failed = true }
    }
    player.addListener(listener)
    // Removing the listener before release stops late callbacks from writing state for a player
    // that is gone.
    onDispose { player.removeListener(listener); player.release() }
  }

  // Poll the playback position; for audio, load the amplitudes for the waveform.
  LaunchedEffect(player) { while (true) { position = player.currentPosition; delay(200) } }
  // A null result becomes an empty list, so a failed load is not retried on recomposition.
  if (kind == "audio") LaunchedEffect(uri) { amplitudes = loadAmplitudes(context, uri, headers) ?: emptyList() }

  val cs = MaterialTheme.colorScheme
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(HaaSpacing.sm), horizontalAlignment = Alignment.Start) {
    // Content area: the video view, or the audio waveform visualisation.
    Box(
      modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))
        .background(if (kind == "audio") cs.surfaceVariant else Color.Black),
      contentAlignment = Alignment.Center,
    ) {
      if (kind == "audio") {
        // Rebuilt only when amplitudes change, not on every 200 ms position tick.
        val bars = remember(amplitudes) { waveformBars(amplitudes ?: emptyList(), WAVE_BARS) }
        // Unlike the slider, this progress is not clamped. A value above 1 just marks every bar as
        // played.
        WaveformBars(bars = bars, progress = if (duration > 0) position.toFloat() / duration else 0f, modifier = Modifier.fillMaxSize().padding(HaaSpacing.lg))
      } else {
        // The view is inflated once; update hands it the current player on each recomposition.
        AndroidView(
          factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.haa_preview_player, null) as PlayerView },
          modifier = Modifier.fillMaxSize(),
          update = { it.player = player },
        )
      }
    }
    // Play/pause + seek slider + elapsed/total.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HaaSpacing.sm)) {
      FilledIconButton(onClick = {
        when {
          // From the ended state, playback seeks to the start before play, because play alone
          // would stay at the end.
          ended -> { ended = false; player.seekTo(0); player.play() }
          playing -> player.pause()
          else -> player.play()
        }
      }) { Text(if (ended) "↺" else if (playing) "⏸" else "▶") }
      // For example, a position of 15000 with a duration of 60000 gives 0.25. The clamp keeps the
      // slider in range if the poll reads past the duration.
      val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
      // Position is written at once so the label and slider follow the drag before the next poll.
      // For example, v = 0.25 on a 60000 ms file seeks to 15000.
      Slider(value = progress, onValueChange = { v -> if (duration > 0) { position = (duration * v).toLong(); player.seekTo(position) } }, modifier = Modifier.weight(1f))
      Text("${formatElapsed(position)} / ${formatElapsed(duration)}", style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
    }
    if (failed) Text("⚠ Impossible de lire ce fichier.", style = MaterialTheme.typography.bodySmall, color = cs.error)
  }
}

/** A waveform visualisation: vertical bars, height by amplitude, coloured by play progress. */
@Composable
fun WaveformBars(bars: List<Float>, progress: Float?, modifier: Modifier = Modifier) {
  val played = MaterialTheme.colorScheme.primary
  val unplayed = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
  Canvas(modifier) {
    // An empty list draws nothing and avoids dividing the width by zero.
    if (bars.isEmpty()) return@Canvas
    val step = size.width / bars.size
    // For example, a width of 480 with 48 bars gives a step of 10 and a bar width of 6, so bar i
    // starts at i*10+2, centred in its slot.
    val barWidth = step * 0.6f
    bars.forEachIndexed { i, amp ->
      val h = (size.height * amp).coerceAtLeast(4f)
      val x = i * step + (step - barWidth) / 2f
      // A bar counts as played once progress reaches its centre. Bar 0 of 48 needs progress ≥
      // 0.5/48 ≈ 0.0104, and a null progress leaves every bar unplayed.
      val isPlayed = progress != null && ((i + 0.5f) / bars.size) <= progress
      drawRoundRect(
        color = if (isPlayed) played else unplayed,
        topLeft = Offset(x, (size.height - h) / 2f),
        size = Size(barWidth, h),
        cornerRadius = CornerRadius(barWidth / 2f),
      )
    }
  }
}
