package ru.zalvafen.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Система дёргает receiver при добавлении виджета — именно он связывает receiver и Glance-виджет. */
class ZalvafenWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * RefreshWidget's updateAll reaches only widgets whose receiver returns ZalvafenWidget.
     */
    override val glanceAppWidget: GlanceAppWidget = ZalvafenWidget()
}
