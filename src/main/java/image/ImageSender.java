/*
 * Contract for sending images, files and raw bytes, with a static helper that applies sendImage's
 * optional caption.
 */
package image;

import android.graphics.Bitmap;

import app.signaling.SignalingSession;

import kotlin.jvm.functions.Function2;

public interface ImageSender {
   /**
    * A non-null handler throws UnsupportedOperationException. When mask has the bit of value 4
    * set, the caption is replaced by null before delegating: mask 4 sends no caption, while mask 0
    * keeps the one passed in.
    */
   static void sendImage$default(ImageSender sender, Bitmap bitmap, SignalingSession session, String caption, Function2 callback, int mask, Object handler) {
      if (handler != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendImage");
      } else {
         if ((mask & 4) != 0) {
            caption = null;
         }

         sender.sendImage(bitmap, session, caption, callback);
      }
   }

   boolean canSend(String value);

   void sendBytes(int first, int second, byte[] data);

   void sendFile(int id, String path, FileCallback callback);

   void sendImage(Bitmap bitmap, SignalingSession session, String caption, Function2 callback);
}
