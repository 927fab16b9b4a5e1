/*
 * Stands in for com.google.android.gms.common.api.OptionalModuleApi (from
 * com.google.android.gms:play-services-base): an API whose features come in an optional module.
 */
package com.google.android.gms.common.api

import com.google.android.gms.common.Feature

interface OptionalModuleApi {
    val optionalFeatures: Array<Feature>
}
