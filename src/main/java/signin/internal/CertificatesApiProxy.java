/*
 * Client side of CertificatesApi. Each call writes its arguments into a request parcel, sends it
 * over the wrapped binder under the IGoogleCertificatesApi descriptor, reads the answer and
 * recycles the reply parcel before returning. isValid, verifyCertificate and fetchCertificateInfo
 * use transaction codes 7, 5 and 6 respectively.
 */
package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;

public final class CertificatesApiProxy extends zza implements CertificatesApi {

  CertificatesApiProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
  }

  @Override
  public final boolean isValid() throws RemoteException {
    Parcel result = zzB(7, zza());
    boolean valid = zzc.zza(result);
    result.recycle();
    return valid;
  }

  @Override
  public final boolean verifyCertificate(com.google.android.gms.common.zzs callingPackage, IObjectWrapper wrappedCertificate) throws RemoteException {
    Parcel data = zza();
    // The argument order and the transaction code must match the order in which the service side
    // reads them.
    zzc.zzd(data, callingPackage);
    zzc.zzf(data, wrappedCertificate);
    Parcel result = zzB(5, data);
    boolean verified = zzc.zza(result);
    result.recycle();
    return verified;
  }

  @Override
  public final com.google.android.gms.common.zzq fetchCertificateInfo(com.google.android.gms.common.zzn certificateDetails) throws RemoteException {
    Parcel data = zza();
    zzc.zzd(data, certificateDetails);
    Parcel result = zzB(6, data);
    // The result is read before recycle, because a recycled parcel must not be read again.
    com.google.android.gms.common.zzq info = zzc.zzc(result, com.google.android.gms.common.zzq.CREATOR);
    result.recycle();
    return info;
  }
}
