/*
 * Rebuilds a PaperSize from a parcel by reading its ordinal. An out-of-range int throws
 * ArrayIndexOutOfBoundsException.
 */
package com.e1c.mobile;

public final class EnumParcelCreator implements android.os.Parcelable.Creator<Enum<?>> {
    @Override
    public final Enum<?> createFromParcel(final android.os.Parcel source)
    {
        return com.e1c.mobile.PaperSize.values()[source.readInt()];
    }
    
    @Override
    public final Enum<?>[] newArray(final int size)
    {
        return new com.e1c.mobile.PaperSize[size];
    }
}
