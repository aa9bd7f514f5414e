/*
 * Reads a SignInRequest from a SafeParcel by looping over field headers until the end position
 * from validateObjectHeader. Fields 1 to 4 are kept as the version, account, scope flags and
 * sign-in account, and unknown ids are skipped.
 */
package signin.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {


  @Override
  public final Object createFromParcel(Parcel src) {
    int objectStartIndex = SafeParcelReader.validateObjectHeader(src);
    Account account = null;
    GoogleSignInAccount googleSignInAccount = null;
    int requestedScopes = 0;
    int versionCode = 0;

    // The nested ifs act as a switch on the field id. A parcel lacking field 1 yields version 0,
    // not the 2 that the public SignInRequest constructor sets.
    while (src.dataPosition() < objectStartIndex) {
      int segment = SafeParcelReader.readHeader(src);
      int segmentIndex = SafeParcelReader.getFieldId(segment);
      if (segmentIndex != 1) {
        if (segmentIndex != 2) {
          if (segmentIndex != 3) {
            if (segmentIndex != 4) {
              SafeParcelReader.skipUnknownField(src, segment);
            } else {
              googleSignInAccount = SafeParcelReader.createParcelable(src, segment, GoogleSignInAccount.CREATOR);
            }
          } else {
            requestedScopes = SafeParcelReader.readInt(src, segment);
          }
        } else {
          account = SafeParcelReader.createParcelable(src, segment, Account.CREATOR);
        }
      } else {
        versionCode = SafeParcelReader.readInt(src, segment);
      }
    }

    // ensureAtEnd checks that reading stopped exactly at the object's end.
    SafeParcelReader.ensureAtEnd(src, objectStartIndex);
    return new SignInRequest(versionCode, account, requestedScopes, googleSignInAccount);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInRequest[size];
  }
}
