/*
 * Receives either a successfully received image or an invalid image message error.
 */
package image;

import com.zello.channel.sdk.ImageInfo;
import com.zello.channel.sdk.InvalidImageMessageError;

public interface ImageCallback {
   void onImageError(InvalidImageMessageError error);

   void onImageReceived(ImageInfo info);
}
