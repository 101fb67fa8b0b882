package ru.zalvafen.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import ru.zalvafen.app.ZalvafenApp
import java.util.concurrent.CancellationException

/** Обновляет профиль данными с сервера и перерисовывает все виджеты. */
class RefreshWidget : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val graph = (context.applicationContext as ZalvafenApp).graph
        // Ошибка загрузки не мешает перерисовке: виджет обновится в любом случае.
        if (graph.session.loggedIn()) {
            try {
                graph.repository.profile()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // ошибку загрузки игнорируем
            }
        }
        // A fresh ZalvafenWidget instance suffices: updateAll redraws every placed widget of this
        // class.
        ZalvafenWidget().updateAll(context)
    }
}
