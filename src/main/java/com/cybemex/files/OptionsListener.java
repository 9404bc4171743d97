package com.cybemex.files;

/**
 * Handed to the window with a program's options; the window keeps only the options.
 */
public class OptionsListener {
}
