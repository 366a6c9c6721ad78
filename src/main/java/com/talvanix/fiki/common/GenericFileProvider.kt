package com.talvanix.fiki.common

import android.support.v4.content.FileProvider

/**
 * GenericFileProvider is just a place holder to distinguish this class from other declared
 * classes that must extend FileProvider
 */
class GenericFileProvider : FileProvider() { }
