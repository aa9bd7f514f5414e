package signin.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CertificatesApiStub extends v3.b_2 implements CertificatesApi {

  public static CertificatesApi asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
      return iInterface instanceof CertificatesApi ? (CertificatesApi)iInterface : new CertificatesApiProxy(binder);
    }
  }

  protected CertificatesApiStub() {
    super(null);
  }
}
