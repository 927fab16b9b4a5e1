/*
 * Names the fields of a form, one constant per field.
 */
package fr.alvoro.creator

enum class FormField { TITLE, DAYS, FROM, UNTIL, DATE, TIME, MEDIA, QUESTION, REPEAT, AIDANTS, LINK_KIND, LINK_DELAY, LINK_SENSOR }
