// Stand-in for Google UMP consent (not served here): see UserMessagingPlatform.
package com.google.android.ump;

/**
 * Has no error code or message, unlike UMP's FormError.
 */
public class FormError {}
