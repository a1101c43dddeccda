/*
 * Rebuilds a ConnectionEvent from a Parcel: id 2 is a ChannelClient read through
 * ChannelClient.CREATOR, and ids 3, 4 and 5 are ints, each left at null or 0 when absent.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionEventCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ConnectionEvent[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.x(parcel);
        int field4 = 0;
        int field5 = 0;
        ChannelClient channelClient = null;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.q(parcel);
            int fieldId = SafeParcelReader.k(header);
            // Each id is tested in turn from 2 to 5, and anything else is handed to w with its
            // header.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        if (fieldId != 5) {
                            SafeParcelReader.w(parcel, header);
                        } else {
                            field5 = SafeParcelReader.s(parcel, header);
                        }
                    } else {
                        field4 = SafeParcelReader.s(parcel, header);
                    }
                } else {
                    field3 = SafeParcelReader.s(parcel, header);
                }
            } else {
                channelClient = SafeParcelReader.d(parcel, header, ChannelClient.CREATOR);
            }
        }
        SafeParcelReader.j(parcel, end);
        // Arguments follow id order 2, 3, 4, 5, not the order the locals are declared in, so a
        // change to the constructor must keep that mapping.
        return new ConnectionEvent(channelClient, field3, field4, field5);
    }
}
