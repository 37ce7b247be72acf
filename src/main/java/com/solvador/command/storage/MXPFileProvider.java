/*
 * Declares a FileProvider subclass with no added behavior; all file-sharing logic comes from
 * FileProvider.
 */
package com.solvador.command.storage;

import androidx.core.content.FileProvider;

public class MXPFileProvider extends FileProvider {}
