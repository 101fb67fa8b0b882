/*
 * Draws shared page chrome with Compose: a top header with a brand link, a search entry and an
 * account entry, a rounded search bar, a dropdown select and a star icon. The only state these
 * composables keep is local open/closed flags held with remember. Navigation, text edits and
 * selections go back to the caller through lambdas, and destinations are passed as plain strings.
 * The search bar sends both the keyboard's Search action and its trailing button through one
 * submit lambda, so both paths run the same steps before calling search.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun SiteHeader(loggedIn: Boolean, navigate: (String) -> Unit) {
    // The flag belongs to this header instance. It survives recomposition, and it starts false
    // whenever the header enters composition, so the dropdown opens closed.
    var menuOpen by remember { mutableStateOf(false) }
    // statusBarsPadding is applied after background, so the white fill reaches under the status
    // bar while the content sits below it.
    Column(Modifier.background(Color.White).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the brand row all the width the two text buttons leave free, which
            // pushes those buttons to the right edge. The whole brand row is the tap target for
            // "home".
            Row(
                Modifier.weight(1f).clickable { navigate("home") },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Image(
                    painterResource(R.drawable.brand_mark),
                    null,
                    Modifier.size(28.dp).clip(RoundedCornerShape(9.dp))
                )
                Text("Пихнём", color = ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            }
            TextButton({ navigate("search") }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text("Поиск", color = ink, fontSize = 14.sp)
            }
            Box {
                // A logged-out user is sent straight to "login". A logged-in user only opens the
                // menu, and nothing navigates until an item is chosen.
                TextButton({ if (loggedIn) menuOpen = true else navigate("login") }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Text(if (loggedIn) "Кабинет⌄" else "Войти", color = ink, fontSize = 14.sp)
                }
                // Dismissing the menu, by an outside tap or back, only closes it and never
                // navigates.
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    // Each pair maps a visible label to a destination string that is passed
                    // unchanged to navigate. The item closes the menu before it navigates.
                    listOf("Мои объявления" to "profile", "Избранное" to "favorites", "Пихкоины" to "wallet", "Настройки" to "settings").forEach { (label, dest) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; navigate(dest) })
                    }
                }
            }
        }
        HorizontalDivider(color = line, thickness = 1.dp)
    }
}

@Composable
fun SiteSearchBar(
    query: String,
    change: (String) -> Unit,
    settings: () -> Unit,
    search: () -> Unit
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // remember is keyed on keyboard, focus and search, so a new search lambda from the caller
    // builds a fresh submit instead of keeping a stale one.
    val submit = remember(keyboard, focus, search) {
        {
            // Close IME and return focus to the page before the request starts.
            keyboard?.hide()
            focus.clearFocus()
            search()
        }
    }
    Row(
        Modifier.fillMaxWidth().height(54.dp).background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            settings,
            Modifier.size(48.dp).semantics { contentDescription = "Настройки поиска" }) {
            Text("⌁", color = inkSoft, fontSize = 20.sp)
        }
        BasicTextField(
            query, change, Modifier.weight(1f),
            textStyle = TextStyle(ink, 16.sp, fontFamily = siteFontFamily),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
            singleLine = true,
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only when the query is exactly empty, so a
                    // whitespace-only query hides it. inner() is drawn after the placeholder, so
                    // the cursor and text sit on top.
                    if (query.isEmpty()) Text("Поиск объявлений", color = muted, fontSize = 16.sp)
                    inner()
                }
            }
        )
        // The clear button needs a non-blank query. A query of "  " therefore shows neither the
        // placeholder nor the clear button.
        if (query.isNotBlank()) IconButton({ change("") }, Modifier.size(36.dp)) {
            Text("×", color = inkSoft, fontSize = 22.sp)
        }
        // The same submit runs as for the IME Search action, so the keyboard is hidden and focus
        // cleared here too.
        IconButton(submit, Modifier.size(48.dp)) {
            Text("⌕", color = Fuchsia, fontSize = 24.sp)
        }
    }
}

@Composable
fun SiteSelect(values: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The label falls back to "Выбрать" when no id equals selected, for example with an empty
        // list or an outdated id. If ids repeat, the first match supplies the label.
        val current = values.firstOrNull { it.first == selected }?.second ?: "Выбрать"
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .background(Color.White, RoundedCornerShape(8.dp)).border(1.dp, line, RoundedCornerShape(8.dp))
                .clickable { expanded = true }.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(current, Modifier.weight(1f), color = ink, fontSize = 13.sp, maxLines = 2)
            Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(18.dp), tint = muted)
        }
        // The menu height is capped at 360.dp. onSelect is called before the menu closes, and the
        // shown label changes only once the caller passes the new id back as selected.
        DropdownMenu(expanded, { expanded = false }, modifier = Modifier.heightIn(max = 360.dp)) {
            values.forEach { (id, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(id); expanded = false })
            }
        }
    }
}

@Composable
fun SiteStar(selected: Boolean) {
    Canvas(
        Modifier.size(23.dp)
            .semantics { contentDescription = if (selected) "В избранном" else "В избранное" }
    ) {
        val path = Path()
        // The loop makes ten vertices 36° apart, alternating between an outer radius of 0.45 and
        // an inner radius of 0.21 of the smaller side. At 23px the outer radius is 10.35 and the
        // inner 4.83. Index 0 is at angle −π/2, which gives (center.x, center.y − 10.35), the top
        // tip, since canvas y grows downward.
        repeat(10) { index ->
            val radius = size.minDimension * (if (index % 2 == 0) 0.45f else 0.21f)
            val angle = Math.PI * index / 5 - Math.PI / 2
            val x = center.x + (cos(angle) * radius).toFloat()
            val y = center.y + (sin(angle) * radius).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // The fill is drawn only when selected. The outline is always drawn afterwards on top of
        // it, so an unselected star is a white outline alone.
        if (selected) drawPath(path, Color(0xFFFBBF24))
        drawPath(path, color = if (selected) Color(0xFFB45309) else Color.White, style = Stroke(width = 1.7.dp.toPx(), join = StrokeJoin.Round))
    }
}
