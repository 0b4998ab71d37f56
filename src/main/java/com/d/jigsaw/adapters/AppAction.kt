/*
 * A closed set of four app actions, so a when over them can be exhaustive.
 */
package com.d.jigsaw.adapters

enum class AppAction {
    Puzzles,
    Rate,
    MoreApps,
    OpenAppInGp
}
