package signin.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInRequestCreator implements Parcelable.Creator {


  @Override
  public final Object createFromParcel(Parcel src) {
    int objectStartIndex = m3.b_2.y(src);
    Account account = null;
    GoogleSignInAccount googleSignInAccount = null;
    int requestedScopes = 0;
    int versionCode = 0;

    while (src.dataPosition() < objectStartIndex) {
      int segment = m3.b_2.r(src);
      int segmentIndex = m3.b_2.l(segment);
      if (segmentIndex != 1) {
        if (segmentIndex != 2) {
          if (segmentIndex != 3) {
            if (segmentIndex != 4) {
              m3.b_2.x(src, segment);
            } else {
              googleSignInAccount = m3.b_2.e(src, segment, GoogleSignInAccount.CREATOR);
            }
          } else {
            requestedScopes = m3.b_2.t(src, segment);
          }
        } else {
          account = m3.b_2.e(src, segment, Account.CREATOR);
        }
      } else {
        versionCode = m3.b_2.t(src, segment);
      }
    }

    m3.b_2.k(src, objectStartIndex);
    return new SignInRequest(versionCode, account, requestedScopes, googleSignInAccount);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInRequest[size];
  }
}
