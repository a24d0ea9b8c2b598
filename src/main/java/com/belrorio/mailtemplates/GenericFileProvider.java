/*
 * Subclasses the AndroidX FileProvider without adding any behaviour, giving the app its own
 * provider class.
 */
package com.belrorio.mailtemplates;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
