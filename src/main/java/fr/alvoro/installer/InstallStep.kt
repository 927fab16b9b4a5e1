/*
 * Lists the ceremony's steps, from login and codes through label, Wi-Fi and house to maintenance,
 * sensors, journals and blocked.
 */
package fr.alvoro.installer

/** L'étape de la cérémonie en cours. */
enum class InstallStep {
    LOGIN,
    LOGIN_CODE,
    TOTP_SETUP,
    PASSWORD,
    MENU,
    CODES,
    LABEL,
    WIFI,
    HOUSE,
    DONE,
    MAINTENANCE,
    /** Les capteurs de la box posée : liste, puis détail. */
    SENSORS,
    SENSOR_DETAIL,
    BLOCKED,
    WIFI_CHANGE,
    HOUSE_JOURNAL,
    TECH_JOURNAL,
}
