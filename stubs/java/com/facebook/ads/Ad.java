// Stand-in for the Audience Network ad SDK (not rebuilt here): ads never fill.
package com.facebook.ads;

/**
 * Declares no methods, unlike the SDK's Ad interface.
 */
public interface Ad {
}
