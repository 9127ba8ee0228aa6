/*
 * Part of the NFC tag stand-in: Robolectric's own shadow makes connect and close of a tag technology no-ops, so
 * that the framework's Ndef and NdefFormatable could not run against SimulatedTag; this one lets the framework's
 * code run, so that connecting and closing go to the tag service of the discovered Tag.
 */
package nfc;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {
    @RealObject
    private Object realObject;

    @Implementation
    protected void connect() {
        reflector(TagTechnologyReflector.class, realObject).connect();
    }

    @Implementation
    protected void close() {
        reflector(TagTechnologyReflector.class, realObject).close();
    }

    @Implementation
    protected boolean isConnected() {
        return reflector(TagTechnologyReflector.class, realObject).isConnected();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TagTechnologyReflector {
        @Direct
        void connect();

        @Direct
        void close();

        @Direct
        boolean isConnected();
    }
}
