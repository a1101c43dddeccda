/*
 * Immutable value holding an entity id byte, an attribute id byte and a string, exposed as an
 * AmsEntityUpdate and sent through parcels. writeToParcel emits them as fields 2, 3 and 4, and
 * AmsEntityUpdateCreator reads them back through CREATOR. equals, hashCode and toString all cover
 * the same three fields.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;
import wearableapi.AmsEntityUpdate;

public final class AmsEntityUpdateParcelable extends AbstractSafeParcelable implements AmsEntityUpdate {
    /**
     * The parcel framework uses this to recreate instances, so its field ids must stay in step
     * with writeToParcel.
     */
    public static final Parcelable.Creator<AmsEntityUpdateParcelable> CREATOR = new AmsEntityUpdateCreator();

    private final byte entityId;

    private final byte attributeId;

    private final String value;

    public AmsEntityUpdateParcelable(byte entityId, byte attributeId, String value) {
        this.entityId = entityId;
        this.attributeId = attributeId;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the exact class rather than using instanceof; because the class is final, no
        // subclass instance can appear.
        if (o == null || AmsEntityUpdateParcelable.class != o.getClass()) {
            return false;
        }
        AmsEntityUpdateParcelable amsEntityUpdateParcelable = (AmsEntityUpdateParcelable) o;
        if (this.entityId != amsEntityUpdateParcelable.entityId) {
            return false;
        }
        if (this.attributeId != amsEntityUpdateParcelable.attributeId) {
            return false;
        }
        // Objects.equals treats two null values as equal.
        if (!Objects.equals(this.value, amsEntityUpdateParcelable.value)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination. For entityId 1, attributeId 2 and a null value
        // (hash 0) the result is ((1+31)*31+2)*31 = 30814; negative bytes contribute negative
        // terms.
        return ((((this.entityId + 31) * 31) + this.attributeId) * 31) + Objects.hashCode(this.value);
    }

    @Override
    public final String toString() {
        byte entityId = this.entityId;
        byte attributeId = this.attributeId;
        String value = this.value;
        // The initial capacity is the value's length (4 for null, since String.valueOf gives
        // "null") plus room for the fixed text and both byte values.
        StringBuilder sb = new StringBuilder(String.valueOf(value).length() + 73);
        sb.append("AmsEntityUpdateParcelable{, mEntityId=");
        sb.append(entityId);
        sb.append(", mAttributeId=");
        sb.append(attributeId);
        sb.append(", mValue='");
        sb.append(value);
        sb.append("'}");
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fields are written between the a and b calls that share headerStart. Renumbering ids 2
        // to 4 here needs the same change in AmsEntityUpdateCreator.
        int headerStart = SafeParcelWriter.a(parcel);
        SafeParcelWriter.f(parcel, 2, this.entityId);
        SafeParcelWriter.f(parcel, 3, this.attributeId);
        SafeParcelWriter.p(parcel, 4, this.value, false);
        SafeParcelWriter.b(parcel, headerStart);
    }
}
