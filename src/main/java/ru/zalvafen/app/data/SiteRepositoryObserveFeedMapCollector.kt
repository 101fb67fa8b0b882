package ru.zalvafen.app.data
