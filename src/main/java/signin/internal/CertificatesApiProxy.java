package signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CertificatesApiProxy extends v3.a_2 implements CertificatesApi {

  CertificatesApiProxy(IBinder binder) {
    super(binder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
  }

  @Override
  public final boolean isValid() throws RemoteException {
    Parcel result = f0(7, q0());
    boolean valid = v3.c_2.a(result);
    result.recycle();
    return valid;
  }

  @Override
  public final boolean verifyCertificate(com.google.android.gms.common.q_2 callingPackage, r3.a_2 wrappedCertificate) throws RemoteException {
    Parcel data = q0();
    v3.c_2.d(data, callingPackage);
    v3.c_2.e(data, wrappedCertificate);
    Parcel result = f0(5, data);
    boolean verified = v3.c_2.a(result);
    result.recycle();
    return verified;
  }

  @Override
  public final com.google.android.gms.common.o_2 fetchCertificateInfo(com.google.android.gms.common.l_2 certificateDetails) throws RemoteException {
    Parcel data = q0();
    v3.c_2.d(data, certificateDetails);
    Parcel result = f0(6, data);
    com.google.android.gms.common.o_2 info = v3.c_2.c(result, com.google.android.gms.common.o_2.CREATOR);
    result.recycle();
    return info;
  }
}
