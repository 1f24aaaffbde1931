/*
 * Makes the SDK's resource helper available in this package, adding nothing.
 */
package com.solnomex.utils;

public class ResourceHelper extends com.melredor.sdk.utils.ResourceHelper {
}
