/*
 * Names the four screens the app can show, one constant each.
 */
package com.example

enum class AppScreen {
    CAMERA, GALLERY, DETAIL, CUSTOMIZER
}
