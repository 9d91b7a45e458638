/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package unnamed;

public final class ImageLoadException extends Exception {
}
