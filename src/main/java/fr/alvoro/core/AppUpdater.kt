/*
 * Runs the app's self-update and publishes its progress in one shared state flow. check asks the
 * server which release is published for this app and compares its versionCode with the installed
 * one. installInteractive downloads the file from the same server, resuming a partial download,
 * verifies it through AppUpdateRules and hands it to the system installer through a
 * PackageInstaller session whose status goes to AppUpdateReceiver. The receiver reports back
 * through installFailed and installCancelled; a success replaces the app and needs nothing here.
 */
package fr.alvoro.core

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** Mise à jour de l'app par elle-même, depuis le serveur. */
object AppUpdater {

    /** Où en est la mise à jour ; [installed] est la version installée. */
    sealed interface State {
        /** Rien de plus récent n'est publié (ou rien n'a encore été vérifié). */
        data object UpToDate : State

        /** Une version plus récente est publiée. */
        data class Available(val release: AppRelease, val installed: String) : State

        /** Téléchargement en cours ; [progress] en pourcentage. */
        data class Downloading(val release: AppRelease, val installed: String, val progress: Int) : State

        /** Fichier téléchargé et vérifié. */
        data class Ready(val release: AppRelease, val installed: String) : State

        /** Remis à l'installateur d'Android, en attente de sa réponse. */
        data class Installing(val release: AppRelease, val installed: String) : State

        /** Échec, avec un message lisible. */
        data class Failed(val release: AppRelease, val installed: String, val error: String) : State
    }

    private val _state = MutableStateFlow<State>(State.UpToDate)
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The running download/hand-over, so that a second click does not start another one. */
    private var work: Job? = null

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Demande au serveur la version publiée pour cette app. Sans réponse
     * lisible, l'état reste tel quel.
     */
    fun check(context: Context): Job {
        val app = context.applicationContext
        return scope.launch {
            // Packages without a server app id never update themselves.
            val appId = AppUpdateRules.appIdFor(app.packageName) ?: return@launch
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            val installedCode = PackageInfoCompat.getLongVersionCode(info)
            val installed = info.versionName.orEmpty()
            val release = try {
                val json = JsonHttp(AppPrefs(app).serverUrl, null)
                    .request("GET", "/api/apps/${URLEncoder.encode(appId, "UTF-8")}/release")
                AppUpdateRules.parseRelease(appId, json)
            } catch (_: ApiException) {
                return@launch
            }
            // A download or a hand-over under way keeps its state; so does any state that is
            // already about this same release (Ready, Failed…).
            val current = _state.value
            if (work?.isActive == true || current is State.Downloading || current is State.Installing) return@launch
            if (release != null && releaseOf(current) == release) return@launch
            _state.value =
                if (release != null && AppUpdateRules.isNewer(release, installedCode)) State.Available(release, installed)
                else State.UpToDate
        }
    }

    /**
     * Télécharge la version annoncée si besoin, la vérifie, puis la remet à
     * l'installateur d'Android, qui demande confirmation à l'utilisateur.
     */
    @Synchronized
    fun installInteractive(activity: Activity): Job {
        work?.takeIf { it.isActive }?.let { return it }
        val app = activity.applicationContext
        return scope.launch {
            val (release, installed) = when (val s = _state.value) {
                is State.Available -> s.release to s.installed
                is State.Ready -> s.release to s.installed
                is State.Failed -> s.release to s.installed
                else -> return@launch
            }
            try {
                val file = download(app, release, installed)
                _state.value = State.Ready(release, installed)
                // Set before the hand-over, so that the receiver's answer always finds it.
                _state.value = State.Installing(release, installed)
                install(app, file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Failed(release, installed, AppUpdateRules.describe(e))
            }
        }.also { work = it }
    }

    /** L'installateur a refusé la mise à jour : [message] est montré à l'utilisateur. */
    fun installFailed(message: String) {
        val s = _state.value as? State.Installing ?: return
        _state.value = State.Failed(s.release, s.installed, message)
    }

    /** L'utilisateur a annulé l'installation : la mise à jour reste proposée. */
    fun installCancelled() {
        val s = _state.value as? State.Installing ?: return
        _state.value = State.Available(s.release, s.installed)
    }

    private fun releaseOf(state: State): AppRelease? = when (state) {
        is State.Available -> state.release
        is State.Downloading -> state.release
        is State.Ready -> state.release
        is State.Installing -> state.release
        is State.Failed -> state.release
        State.UpToDate -> null
    }

    /** Télécharge le fichier de [release], en reprenant un début déjà reçu. */
    private fun download(context: Context, release: AppRelease, installed: String): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val file = File(dir, "${release.appId}-${release.versionCode}.apk")
        // A file left complete and verified by an earlier attempt is used as it is.
        if (AppUpdateRules.matches(file, release)) return file
        var from = AppUpdateRules.resumeFrom(file.length(), release)
        _state.value = State.Downloading(release, installed, (from * 100 / release.size).toInt())
        val request = Request.Builder().url(AppUpdateRules.downloadUrl(AppPrefs(context).serverUrl, release))
        if (from > 0) request.header("Range", "bytes=$from-")
        http.newCall(request.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(resp.code, "Erreur ${resp.code}")
            // A server that ignores the range sends the whole file with 200: start again from zero.
            if (resp.code != 206) from = 0
            val input = resp.body?.byteStream() ?: throw IOException("Réponse vide")
            FileOutputStream(file, from > 0).use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = from
                var shown = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    // The flow gets a new value only when the whole percentage changes.
                    val progress = (done * 100 / release.size).toInt().coerceIn(0, 100)
                    if (progress != shown) {
                        shown = progress
                        _state.value = State.Downloading(release, installed, progress)
                    }
                }
            }
        }
        // A short file is resumed on the next attempt; a full-size one with a wrong hash starts over.
        if (!AppUpdateRules.matches(file, release)) {
            throw IllegalStateException("Le fichier téléchargé est incomplet ou altéré. Réessaie.")
        }
        return file
    }

    /** Remet [file] à l'installateur d'Android ; sa réponse arrive à [AppUpdateReceiver]. */
    private fun install(context: Context, file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(file.length())
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The installer writes the status into the intent, so it must stay mutable from S on.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(context, AppUpdateReceiver::class.java), flags,
            )
            session.commit(status.intentSender)
        }
    }
}
