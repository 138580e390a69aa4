/*
 * Fixed marketplace values shared as plain string constants.
 */
package se.cylanex.miniapps;

public class Constants {
    public static final String MARKETPLACE = "google";

    public static final String MARKETPLACE_URI = "market://details?id=";
}
