/*
 * Pairs a form token string with a challenge string, both required.
 */
package ru.zalvafen.app.domain

data class LoginChallenge(val formToken: String, val challenge: String)
