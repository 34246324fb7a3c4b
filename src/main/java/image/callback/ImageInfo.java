package image.callback;

/**
 * The server's detail of a loaded image, handed to ImageLoadCallback.onSuccess.
 */
public class ImageInfo {
}
