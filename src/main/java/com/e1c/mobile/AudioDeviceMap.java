/*
 * Fills a table, sized from EnumValues.values(5), that setAudioDevice reads by device ordinal to
 * get a route code from 1 to 5; any slot not assigned here stays 0 and falls to that switch's
 * default.
 */
package com.e1c.mobile;

import enums.EnumValues;

// Maps audio device ordinals to the cases handled in AudioDeviceManager.setAudioDevice
public abstract class AudioDeviceMap {
   public static final int[] deviceMap = new int[EnumValues.values(5).length];

   static {
      try {
         deviceMap[0] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         deviceMap[1] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         deviceMap[3] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         deviceMap[2] = 4;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         deviceMap[4] = 5;
      } catch (NoSuchFieldError e) {
         ;
      }

   }
}
