/*
 * Content URIs for the SMS and MMS providers, parsed once when the class loads.
 */
package com.e1c.mobile;

import android.net.Uri;

public abstract class SmsMmsUris {
   public static final Uri mmsUri;
   public static final Uri smsUri;

   static {
      smsUri = Uri.parse("content://sms?simple=true");
      mmsUri = Uri.parse("content://mms");
   }
}
