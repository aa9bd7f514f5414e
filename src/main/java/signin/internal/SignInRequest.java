/*
 * Parcelable sign-in request holding a version, an Account, scope flags and a GoogleSignInAccount.
 * It is written as SafeParcel fields 1 to 4 and read back by SignInRequestCreator, and the public
 * constructor always sets version 2.
 */
package signin.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    final int version;
    private final Account account;
    private final int scopeFlags;
    private final GoogleSignInAccount signInAccount;

    SignInRequest(int version, Account account, int scopeFlags, GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.scopeFlags = scopeFlags;
        this.signInAccount = signInAccount;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start index returned here goes to finishObjectHeader, which completes the header
        // once all fields are written.
        int objectStartIndex = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        // With the last argument false, a null account or signInAccount is left out of the parcel,
        // and the creator then keeps its null default.
        SafeParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        SafeParcelWriter.writeInt(dest, 3, this.scopeFlags);
        SafeParcelWriter.writeParcelable(dest, 4, this.signInAccount, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, objectStartIndex);
    }

    public SignInRequest(Account acct, int scope, GoogleSignInAccount accountInfo) {
        this(2, acct, scope, accountInfo);
    }

}
