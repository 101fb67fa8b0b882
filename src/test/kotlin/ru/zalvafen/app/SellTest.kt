/*
 * Robolectric tests of the sell form: publishing with two photos picked through the system picker,
 * and a form refused for an empty title. Photos are real PNG files made in the cache directory;
 * native graphics mode lets Bitmap actually encode them and the app decode and convert them.
 */
package ru.zalvafen.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SellTest {
    private val site = SiteRule()
    private val rules = appRules(site)
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    /**
     * Scrolls the field with the given label into view before typing, since the form is a
     * scrolling column.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    private fun openForm() {
        compose.login(site.site)
        compose.scrollClick("Подать объявление")
        compose.awaitText("Название")
    }

    /**
     * A 640×480 bitmap of one solid colour, written as a PNG at quality 100 and returned as a file
     * URI.
     */
    private fun photo(name: String, color: Int): Uri {
        val file = File(compose.activity.cacheDir, name)
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun publishesAListingWithTwoPhotos() {
        openForm()
        type("Название", "Самовар медный")
        type("Описание", "Тульский, рабочий.")
        type("Цена, ₽", "4500")
        // Each step clicks the first node reading Выбрать; the test expects the category selector
        // first, then the subcategory.
        compose.onAllNodes(hasText("Выбрать")).onFirst().performClick()
        compose.onNodeWithText("Разное").performClick()
        compose.onAllNodes(hasText("Выбрать")).onFirst().performClick()
        compose.onNodeWithText("Электроника").performClick()
        compose.scrollClick("Выбрать населённый пункт")
        compose.scrollClick("Балашиха")
        compose.scrollClick("Добавить фото")
        // The launch is caught by the shadow activity, and the result is fed back with two URIs in
        // ClipData, where the multiple-media contract reads them.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().apply {
            clipData = ClipData.newRawUri(null, photo("a.png", Color.RED)).apply { addItem(ClipData.Item(photo("b.png", Color.BLUE))) }
        }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        compose.awaitText("Фото: 2 из 10")
        compose.scrollClick("Опубликовать")
        compose.awaitText("Объявление отправлено на модерацию.")
        compose.awaitText("Самовар медный")
        compose.awaitText("4 500 ₽ · На модерации", substring = true)
        val sent = site.site.uploads.single().photos
        assertEquals(2, sent.size)
        // Every upload starts with RIFF and has WEBP at byte 8, so both PNGs reached the site as
        // WebP.
        assertTrue(sent.all { String(it, 0, 4) == "RIFF" && String(it, 8, 4) == "WEBP" })
    }

    @Test
    fun anEmptyTitleIsRefusedAndNothingIsUploaded() {
        openForm()
        type("Цена, ₽", "4500")
        compose.scrollClick("Опубликовать")
        // The refusal comes while the site's uploads stay empty.
        compose.awaitText("Проверьте название (до 500 байт)")
        assertTrue(site.site.uploads.isEmpty())
    }
}
