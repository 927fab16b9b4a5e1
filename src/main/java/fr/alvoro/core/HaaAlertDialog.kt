package fr.alvoro.core

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

/** Boîte de dialogue de l'app : l'AlertDialog Material 3 aux formes du thème HAA. */
@Composable
fun HaaAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) = AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = confirmButton,
    dismissButton = dismissButton,
    title = title,
    text = text,
)
