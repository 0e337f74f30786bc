package com.soldelin.core.singlesignon;

/**
 * Annotation to identify external methods
 */
public @interface ExternalMethod {
}
