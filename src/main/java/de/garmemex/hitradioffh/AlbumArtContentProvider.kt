package de.garmemex.hitradioffh

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Serves artwork (station logos, Android Auto images) from the app's cache directory,
 * so that media browsers (Android Auto) can show it without loading it from the web.
 */
class AlbumArtContentProvider : ContentProvider() {

    companion object {
        /** the content uri under which the artwork of [uri] is cached; its path names the file in the cache directory */
        fun mapUri(uri: Uri, context: Context): Uri {
            // Example: the path "/logos/ffh.png" becomes "logos:ffh.png". The leading slash is
            // dropped and the other slashes become colons, so every cached file sits directly in
            // the cache directory. A uri without a path maps to Uri.EMPTY.
            val path = uri.encodedPath?.substring(1)?.replace('/', ':') ?: return Uri.EMPTY
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.packageName)
                .path(path)
                .build()
        }

        /** deletes the files in [dir] that were last modified [days] days ago or earlier */
        fun deleteOldFilesFirst(days: Long, dir: File) {
            // Example: with days = 7, a file last modified exactly seven days ago is deleted too
            // (<=). If dir is missing, listFiles gives null and nothing is deleted.
            val limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() <= limit) {
                    Timber.d("deleteOldFilesFirst: deleting ${file.name}")
                    file.delete()
                }
            }
        }
    }

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val context = this.context ?: return null
        // The path is resolved below cacheDir. A uri without a path fails like a missing file.
        val file = File(context.cacheDir, uri.path ?: throw FileNotFoundException(uri.toString()))
        // only files in the cache directory are served
        if (!file.exists() || !file.canonicalFile.startsWith(context.cacheDir.canonicalFile)) {
            throw FileNotFoundException(uri.path)
        }
        // The file is always opened read-only, whatever mode asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}

/**
 * Downloads the image of [imageUri] into the cache file that [mappedUri] (see [AlbumArtContentProvider.mapUri]) names,
 * unless it is cached already. Blocks: call it off the main thread.
 */
fun checkForCache(mappedUri: Uri, context: Context, imageUri: Uri) {
    // Without a path there is no file name, so nothing is downloaded.
    val file = File(context.cacheDir, mappedUri.path ?: return)
    if (file.exists()) {
        return
    }
    try {
        URL(imageUri.toString()).openStream().use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
    } catch (e: IOException) {
        // a download cut off midway leaves no file, so that the next call loads it again
        file.delete()
        // The failure is rethrown to the caller after the partial file is removed.
        throw e
    }
}
