/*
 * Pairs an int code with a string label for parcel transport. The code is written as field 2 and
 * the label as field 3, and IntStringCreator supplies CREATOR for the reading side.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class IntStringParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntStringParcelable> CREATOR = new IntStringCreator();

    /**
     * Both fields are public and final and are set only in the constructor.
     */
    public final int code;

    public final String label;

    public IntStringParcelable(int code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.k(parcel, 2, this.code);
        SafeParcelWriter.p(parcel, 3, this.label, false);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
