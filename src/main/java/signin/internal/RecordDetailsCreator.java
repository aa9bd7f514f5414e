package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class RecordDetailsCreator implements Parcelable.Creator {

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int requestId = m3.b_2.y(parcel);
    int flags = 0;
    int type = 0;
    int actionCode = 0;
    long timestampStart = 0L;
    long timestampEnd = 0L;
    String packageName = null;
    String label = null;
    int category = 0;

    while (parcel.dataPosition() < requestId) {
      int segment = m3.b_2.r(parcel);
      switch (m3.b_2.l(segment)) {
        case 1:
          flags = m3.b_2.t(parcel, segment);
          break;
        case 2:
          type = m3.b_2.t(parcel, segment);
          break;
        case 3:
          actionCode = m3.b_2.t(parcel, segment);
          break;
        case 4:
          timestampStart = m3.b_2.u(parcel, segment);
          break;
        case 5:
          timestampEnd = m3.b_2.u(parcel, segment);
          break;
        case 6:
          packageName = m3.b_2.f(parcel, segment);
          break;
        case 7:
          label = m3.b_2.f(parcel, segment);
          break;
        case 8:
          category = m3.b_2.t(parcel, segment);
          break;
        default:
          m3.b_2.x(parcel, segment);
      }
    }

    m3.b_2.k(parcel, requestId);
    return new RecordDetails(flags, type, actionCode, timestampStart, timestampEnd, packageName, label, category);
  }

  @Override
  public final Object[] newArray(int size) {
    return new RecordDetails[size];
  }
}
