/*
 * Names the two styles, Light and Dark, a gallery social bar takes.
 */
package app.evrania.android.features.gallery

enum class GallerySocialBarStyle {
    Light,
    Dark
}
