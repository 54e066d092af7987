/*
 * Subclasses FileProvider unchanged and adds no behavior of its own.
 */
package com.prisadex.beyond;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
