/*
 * Dispatches incoming Binder transactions for the IGmsCallbacks descriptor. Codes 1 to 3 each read
 * an int, then a strong binder for codes 1 and 3, then a parcelable through the given CREATOR, in
 * that order, and call the matching method.
 */
package signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.zzi;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

public abstract class CallbacksStub extends zzb implements IGmsCallbacks {

  public CallbacksStub() {
    super("com.google.android.gms.common.internal.IGmsCallbacks");
  }

  @Override
  protected final boolean zza(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      case 1:
        onPostInitComplete(data.readInt(), data.readStrongBinder(), zzc.zzc(data, Bundle.CREATOR));
        break;
      case 2:
        zzb(data.readInt(), zzc.zzc(data, Bundle.CREATOR));
        break;
      case 3:
        zzc(data.readInt(), data.readStrongBinder(),
            zzc.zzc(data, zzi.CREATOR));
        break;
      default:
        return false;
    }

    // Only handled codes reach this point, so only they get a no-exception marker; unknown codes
    // return false without touching reply.
    reply.writeNoException();
    return true;
  }
}
