/*
 * Draws the home-screen widget with Glance: it takes the preferences from the application object,
 * collects the widget-balance, lock and balance flows inside provideContent, and shows the balance
 * only when the setting allows it and the cabinet is not locked. Its button runs the RefreshWidget
 * callback.
 */
package ru.zalvafen.app.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import ru.zalvafen.app.ZalvafenApp

/** Виджет: баланс пихкоинов, если это разрешено в настройках и кабинет не заблокирован. */
class ZalvafenWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = (context.applicationContext as ZalvafenApp).graph.prefs
        provideContent {
            // Read inside the content, so every redraw sees the current settings.
            val show by prefs.widgetBalance.collectAsState(false)
            val lock by prefs.lock.collectAsState(false)
            val balance by prefs.balance.collectAsState(null)
            Column(GlanceModifier.fillMaxSize().background(Color.White).padding(12.dp)) {
                Text("Пихнём", style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp))
                // No balance, the setting off or the lock on each give the hidden text; balance
                // 1250 with show true and lock false gives the balance line.
                Text(balance?.takeIf { show && !lock }?.let { "Баланс: $it пихкоинов" } ?: "Баланс скрыт")
                Button("Обновить", actionRunCallback<RefreshWidget>())
            }
        }
    }
}
