package kw.com.openware.km.km311;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Host fill for Robolectric's legacy graphics: SDK 35 opens a file source through
 * nCreate(FileDescriptor, long, boolean, Source), which ShadowImageDecoder lacks; this reads the
 * descriptor as a stream and hands it to ShadowImageDecoder's stream path.
 */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

  @Implementation(minSdk = 35)
  protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
    return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
  }
}
