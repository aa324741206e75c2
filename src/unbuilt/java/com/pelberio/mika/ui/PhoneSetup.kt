/*
 * Compose forms for typing setup values by hand: a collapsible pairing-code form with an optional
 * pairing-port field, and a separate connect-port field. Each form keeps its raw text in saveable
 * state and clears its error on every edit. It validates only when its pill button is pressed, and
 * calls onSubmit only with parsed values. Error state uses plain remember, so typed text survives
 * rotation but a shown error does not.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.PairingCode
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * A clickable toggle text flips open; the hint, code field, optional port field, error text and
 * submit button compose only while open is true.
 */
@Composable
internal fun ManualCode(
    needsPairingPort: Boolean,
    onSubmit: (code: String, pairingPort: Int?) -> Unit,
) {
    // Survive rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // Not saveable, so a validation message disappears after rotation; any edit to either field
    // also clears it.
    var error by remember { mutableStateOf<String?>(null) }
    Text(
        PhoneSetupCopy.MANUAL_TOGGLE,
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
        modifier =
            Modifier
                .padding(top = 8.dp)
                .clickable { open = !open }
                .padding(vertical = 4.dp)
                .testTag("setup-manual"),
    )
    // Early return while collapsed; code and port keep their saved values, so reopening shows the
    // earlier input.
    if (!open) return
    Text(
        PhoneSetupCopy.MANUAL_HINT,
        color = MikaTheme.colors.ink3,
        fontSize = 12.5.sp,
        lineHeight = 17.sp,
    )
    OutlinedTextField(
        value = code,
        onValueChange = {
            code = it
            error = null
        },
        label = { Text(PhoneSetupCopy.CODE_LABEL) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .keepsKeyboard()
                .testTag("setup-code"),
    )
    // The port field is shown only when the caller asks for it; the submit handler checks the same
    // flag so a hidden field is never validated.
    if (needsPairingPort) {
        OutlinedTextField(
            value = port,
            onValueChange = {
                port = it
                error = null
            },
            label = { Text(PhoneSetupCopy.PORT_LABEL) },
            supportingText = { Text(PhoneSetupCopy.PORT_HINT) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .keepsKeyboard()
                    .testTag("setup-port"),
        )
    }
    error?.let {
        Text(
            it,
            color = MikaTheme.colors.bad,
            fontSize = 12.5.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    PillButton(
        PhoneSetupCopy.SUBMIT,
        primary = true,
        tag = "setup-submit",
    ) {
        // A null result from normalize is treated as an invalid code.
        val normalized = PairingCode.normalize(code)
        // Only read the port when the field is actually on screen.
        val pairingPort = if (needsPairingPort && port.isNotBlank()) PairingCode.port(port) else null
        // The code check comes first, so a bad code hides any port error. A blank port is not an
        // error: a valid code with an empty port submits with a null port.
        error =
            when {
                normalized == null -> PhoneSetupCopy.CODE_INVALID
                needsPairingPort && port.isNotBlank() && pairingPort == null -> PhoneSetupCopy.PORT_INVALID
                else -> null
            }
        // error being null already implies a non-null code; the second check lets normalized pass
        // as a non-null String.
        if (error == null && normalized != null) onSubmit(normalized, pairingPort)
    }
}

/** The connect-port input. Validation is [ConnectPortInput.parse]. */
@Composable
internal fun ConnectPort(onSubmit: (port: Int) -> Unit) {
    var port by rememberSaveable { mutableStateOf("") }
    // When true, the supporting text switches from the hint to the invalid-port message and the
    // field shows its error style; typing resets it.
    var invalid by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = port,
        onValueChange = {
            port = it
            invalid = false
        },
        label = { Text(PhoneSetupCopy.CONNECT_PORT_LABEL) },
        supportingText = {
            Text(
                text = if (invalid) PhoneSetupCopy.PORT_INVALID else PhoneSetupCopy.CONNECT_PORT_HINT,
                color = if (invalid) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            )
        },
        isError = invalid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .keepsKeyboard()
                .testTag("setup-connect-port"),
    )
    PillButton(PhoneSetupCopy.CONNECT_PORT_SUBMIT, primary = false, tag = "setup-connect-port-submit") {
        // A null parse result marks the field invalid and skips onSubmit; a parsed port clears the
        // flag and is passed on.
        val parsed = ConnectPortInput.parse(port)
        invalid = parsed == null
        if (parsed != null) onSubmit(parsed)
    }
}
