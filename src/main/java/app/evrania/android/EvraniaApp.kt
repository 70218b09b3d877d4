/*
 * Sets up the service locator at process start and supplies Coil's singleton image loader, which
 * crossfades and fetches network images through the locator's shared OkHttp client.
 */
package app.evrania.android

import android.app.Application
import android.content.Context

import app.evrania.android.core.ServiceLocator

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade

/** Coil con [ServiceLocator.okHttpClient] per il fetch di rete. */
class EvraniaApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() {
        super.onCreate()
        // Runs before any image request, since newImageLoader reads the locator's client.
        ServiceLocator.init(this)
    }

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .crossfade(true)
            .components {
                add(OkHttpNetworkFetcherFactory(ServiceLocator.okHttpClient))
            }
            .build()
}
