package signin.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInRequest extends m3.a_2 {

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
        int objectStartIndex = m3.c_2.a(dest);
        m3.c_2.k(dest, 1, this.version);
        m3.c_2.p(dest, 2, this.account, flags, false);
        m3.c_2.k(dest, 3, this.scopeFlags);
        m3.c_2.p(dest, 4, this.signInAccount, flags, false);
        m3.c_2.b(dest, objectStartIndex);
    }

    public SignInRequest(Account acct, int scope, GoogleSignInAccount accountInfo) {
        this(2, acct, scope, accountInfo);
    }

}
