package fr.alvoro.aidant

/** Un réglage paramétrable : clé technique, libellé, unité, plage, groupe. */
data class SettingField(
    val key: String,
    val label: String,
    val unit: String,
    val min: Int,
    val max: Int,
    val group: String,
)
