/*
 * Defines the app's colour constants and thin wrappers around Material 3 fields and buttons that
 * fix an 8 dp rounded shape and the shared colours, so screens pass only values, callbacks and
 * content. Notice, Choices and LoginRequired are built from these wrappers and constants, and
 * Choices leaves the actual selecting to SiteSelect.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared colours used by the wrappers here and by the screens.
 */
val ink = Color(0xFF0F172A)
val inkSoft = Color(0xFF334155)
val muted = Color(0xFF64748B)
val line = Color(0xFFE2E8F0)
val emerald = Color(0xFF047857)
val Fuchsia = Color(0xFFC026D3)
val siteFontFamily = FontFamily.SansSerif

@Composable
fun SiteTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Focus switches the border from line to emerald; the other field colours stay at the Material
    // defaults.
    OutlinedTextField(
        value, onValueChange, modifier,
        label = label, singleLine = singleLine, keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = emerald, unfocusedBorderColor = line),
    )
}

@Composable
fun SiteButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Filled button with a Fuchsia background and white content; enabled is passed through, so the
    // disabled look comes from Material defaults.
    Button(
        onClick, modifier, enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Fuchsia, contentColor = Color.White),
        content = content,
    )
}

@Composable
fun SiteOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Outlined counterpart with ink content and a fixed 1 dp border in line, the same whether
    // enabled or not.
    OutlinedButton(
        onClick, modifier, enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = ink),
        border = BorderStroke(1.dp, line),
        content = content,
    )
}

@Composable
fun Notice(text: String) {
    // The background is applied before padding, so the pale fill also covers the 12 dp inset
    // around the text.
    Text(
        text,
        Modifier.fillMaxWidth().background(Color(0xFFFEF9C3), RoundedCornerShape(8.dp)).padding(12.dp),
        color = inkSoft, fontSize = 14.sp,
    )
}

@Composable
fun Choices(label: String, values: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Callers pass key-to-label pairs and a selected key; both go unchanged to SiteSelect together
    // with the callback, under a small muted label.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = muted, fontSize = 13.sp)
        SiteSelect(values, selected, onSelect, Modifier.fillMaxWidth())
    }
}

@Composable
fun LoginRequired(login: () -> Unit) {
    // Shown in place of a section that needs an account; login is its only action.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Войдите в аккаунт", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Этот раздел доступен после входа по номеру телефона.", color = muted)
        SiteButton(login) { Text("Войти") }
    }
}
