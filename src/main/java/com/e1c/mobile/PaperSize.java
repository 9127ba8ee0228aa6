package com.e1c.mobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The paper sizes the core asks for, by their Windows DMPAPER codes; AUTO leaves the choice to the printer.
 */
public enum PaperSize implements Parcelable {
    AUTO(0),
    LETTER(1),
    LEGAL(5),
    EXECUTIVE(7),
    A4(9),
    A5(11),
    B5(13),
    ENV_10(20),
    ENV_DL(27),
    ENV_C6(31),
    JAPANESE_POSTCARD(43),
    A6(70),
    DBL_JAPANESE_POSTCARD_ROTATED(82),
    CUSTOM(256);

    public static final Parcelable.Creator<Enum<?>> CREATOR = new EnumParcelCreator();

    public final int code;

    PaperSize(int code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parceled by ordinal, not by code, so reordering or inserting constants changes what a
        // parcel holds.
        dest.writeInt(ordinal());
    }
}
