package fr.alvoro.creator

/** URI RTSP d'un flux ONVIF : le principal, et le secondaire s'il existe. */
data class OnvifStreams(val rtspMain: String, val rtspSub: String?)
