/*
 * Wraps the backup service's HTTP endpoints as suspend calls, sending JSON bodies through one of
 * two JsonHttp clients and turning the JSON replies into model objects. Quick reads, deletes and
 * reminder changes go through http, while saves, tests, formatting, backup runs and restores go
 * through longHttp. No state is kept between calls, and each method makes exactly one request.
 */
package fr.alvoro.creator

import fr.alvoro.core.JsonHttp
import org.json.JSONObject

// Calls that manage WebDAV settings, USB formatting, restore progress, and backup settings,
// runs, listings and restores.
class CreatorApi(
  private val http: JsonHttp,
  private val longHttp: JsonHttp,
) : TaskStore {

  suspend fun webdavSettings(): WebDavInfo? =
    http.request("GET", "/backup/webdav").toWebDavInfo()

  suspend fun saveWebdav(url: String, username: String, password: String?): WebDavInfo? =
    longHttp.request("PUT", "/backup/webdav", JSONObject().put("url", url).put("username", username).apply {
      // The password key is sent only when a non-empty value is given; null or "" leaves it out of
      // the body.
      if (!password.isNullOrEmpty()) put("password", password)
    }).toWebDavInfo()

  suspend fun testWebdav(): WebDavInfo? =
    longHttp.request("POST", "/backup/webdav/test").toWebDavInfo()

  suspend fun forgetWebdav() { http.request("DELETE", "/backup/webdav") }

  suspend fun formatUsb(device: String): String =
    longHttp.request("POST", "/backup/usb/format", JSONObject().put("device", device)).optString("message")

  suspend fun restoreProgress(): RestoreProgress =
    http.request("GET", "/restore/status").let {
      // Missing fields fall back to state "idle", an empty message and zero counts.
      RestoreProgress(it.optString("state", "idle"), it.optString("message"), it.optInt("done"), it.optInt("total"))
    }

  suspend fun saveBackupSettings(
    destination: String, schedule: String, time: String, password: String?,
  ): BackupSaveResult {
    val res = longHttp.request("PUT", "/backup/settings", JSONObject()
      .put("destination", destination).put("schedule", schedule).put("time", time).apply {
        if (!password.isNullOrEmpty()) put("password", password)
      })
    // transfer is null when the reply has no "transfer" object.
    val transfer = res.optJSONObject("transfer")?.let {
      BackupTransfer(
        it.optString("from"), it.optString("fromLabel"),
        it.optInt("configs"), it.optInt("videos"), it.optBoolean("removedFromSource"),
      )
    }
    return BackupSaveResult(res.toBackupStatus(), transfer)
  }

  suspend fun clearBackupCopies(destination: String) {
    // The destination sits in a path segment here, so any "+" that enc produces is rewritten to
    // "%20".
    http.request("DELETE", "/backup/copies/${enc(destination).replace("+", "%20")}")
  }

  suspend fun setBackupReminders(enabled: Boolean): BoxBackupStatus =
    http.request("PUT", "/backup/reminders", JSONObject().put("enabled", enabled)).toBackupStatus()

  suspend fun runBackup(): BackupLast = longHttp.request("POST", "/backup/run").toBackupLast()

  suspend fun listBackups(destination: String): List<BackupCopy> {
    val res = http.request("GET", "/backup/list?destination=${enc(destination)}")
    // A reply without a "backups" array yields an empty list rather than an error.
    val arr = res.optJSONArray("backups") ?: return emptyList()
    return (0 until arr.length()).map { i ->
      val o = arr.getJSONObject(i)
      // getString throws if a copy lacks a name, while createdAt and schema default to 0; the list
      // is then ordered newest first.
      BackupCopy(o.getString("name"), o.optLong("createdAt"), o.optInt("schema"))
    }.sortedByDescending { it.createdAt }
  }

  suspend fun restoreBackup(destination: String, password: String, configName: String?) {
    longHttp.request("POST", "/restore", JSONObject()
      .put("destination", destination).put("password", password).apply {
        // As with the password, the config key is left out when configName is null or empty.
        if (!configName.isNullOrEmpty()) put("config", configName)
      })
  }

  /**
   * Returns null when the reply has no "webdav" object; testedAt stays null when the key is absent
   * or JSON null, since isNull covers both cases.
   */
  private fun JSONObject.toWebDavInfo(): WebDavInfo? =
    optJSONObject("webdav")?.let {
      WebDavInfo(
        it.optString("url"), it.optString("username"),
        if (it.isNull("testedAt")) null else it.optLong("testedAt"),
        it.optStringOrNull("lastError"),
      )
    }

}
