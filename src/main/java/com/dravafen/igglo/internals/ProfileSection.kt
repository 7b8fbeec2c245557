/*
 * Sections of a profile, as eight enum constants with no extra data.
 */
package com.dravafen.igglo.internals

enum class ProfileSection { ABOUT_ME, AGENT, CIRCLES, CREDIT_CHECK, DEPOSIT, HISTORY, RECOMMENDATIONS, TRIO }
