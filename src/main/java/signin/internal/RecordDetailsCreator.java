/*
 * Rebuilds a MethodInvocation from a SafeParcel-encoded parcel. validateObjectHeader gives the end
 * position of the object, and the loop reads one field header at a time until it reaches that
 * position, storing fields 1 to 8 into locals. Unknown field ids are skipped, and absent fields
 * keep 0 or null. ensureAtEnd then checks that the object ended where its header said.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RecordDetailsCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int requestId = SafeParcelReader.validateObjectHeader(parcel);
    int flags = 0;
    int type = 0;
    int actionCode = 0;
    long timestampStart = 0L;
    long timestampEnd = 0L;
    String packageName = null;
    String label = null;
    int category = 0;

    // Example: a parcel holding only fields 1 and 6 yields a MethodInvocation with flags and
    // packageName set and every other value 0 or null.
    while (parcel.dataPosition() < requestId) {
      int segment = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(segment)) {
        case 1:
          flags = SafeParcelReader.readInt(parcel, segment);
          break;
        case 2:
          type = SafeParcelReader.readInt(parcel, segment);
          break;
        case 3:
          actionCode = SafeParcelReader.readInt(parcel, segment);
          break;
        case 4:
          timestampStart = SafeParcelReader.readLong(parcel, segment);
          break;
        case 5:
          timestampEnd = SafeParcelReader.readLong(parcel, segment);
          break;
        case 6:
          packageName = SafeParcelReader.createString(parcel, segment);
          break;
        case 7:
          label = SafeParcelReader.createString(parcel, segment);
          break;
        case 8:
          category = SafeParcelReader.readInt(parcel, segment);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, segment);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, requestId);
    // The constructor arguments follow field ids 1 to 8 in order.
    return new MethodInvocation(flags, type, actionCode, timestampStart, timestampEnd, packageName, label, category);
  }

  @Override
  public final Object[] newArray(int size) {
    return new MethodInvocation[size];
  }
}
