/*
 * Defines the Room migration from schema 1 to 2, which drops the radars table. IF EXISTS keeps the
 * migration from failing when that table is absent.
 */
package ru.zalvafen.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DataMigrations {
    val REMOVE_RADARS = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS radars")
        }
    }
}
