/*
 * Adds nothing to DebugLogger; ImageCache calls logError through this class.
 */
package cz.selratec.iSport.billing;

import cz.dornetix.ads.DebugLogger;

public class ImageCacheBase extends DebugLogger {
}
